package weldefen.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the shell's screens. Subclasses look their views up in initView and wire them in
 * initEvent; both run right after setContentView(int). release runs when the activity is
 * destroyed.
 */
public abstract class ActivityBase extends FragmentActivity {

	public abstract void initView();

	public abstract void initEvent();

	public abstract void release();

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initView();
		initEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}

	/**
	 * Starts the activity of the given class from activity.
	 */
	public static void show(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	public ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate,
				cancelable);
	}

	/**
	 * A count as the screens show it: 10000 and above in whole 万 (25000 gives "2万"), below that
	 * the number itself.
	 */
	public String getFormated(int number) {
		if (number >= 10000) {
			return String.valueOf(number / 10000) + "万";
		}
		return String.valueOf(number);
	}
}
