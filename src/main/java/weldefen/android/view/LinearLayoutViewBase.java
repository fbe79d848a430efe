package weldefen.android.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A view made from a layout and filled from one object of type T. The layout is inflated into
 * rootView, which is this view's only child; buildView(T) puts the object into rootView's tag.
 * initView and initEvent may run inside this constructor, before a subclass's field initializers.
 */
public abstract class LinearLayoutViewBase<T> extends LinearLayout {

	protected View rootView;

	protected Activity context;

	private int layoutId;

	private T object;

	public LinearLayoutViewBase(Activity context, int layoutId,
			boolean shouldInit) {
		super(context);
		this.context = context;
		this.layoutId = layoutId;
		if (shouldInit) {
			initLayout();
		}
	}

	/**
	 * Inflates the layout into rootView, then calls initView and initEvent.
	 */
	public void initLayout() {
		rootView = LayoutInflater.from(context).inflate(layoutId, this, false);
		addView(rootView);
		initView();
		initEvent();
	}

	public abstract void initView();

	public abstract void initEvent();

	public abstract void initData(T object);

	/**
	 * @return the object last given to buildView
	 */
	public T initData() {
		return object;
	}

	/**
	 * Keeps the object, puts it into rootView's tag and fills the views from it.
	 */
	public void buildView(T object) {
		this.object = object;
		rootView.setTag(object);
		initData(object);
	}
}
