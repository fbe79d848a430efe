/*
 * Backs the store list. The constructor copies the non-null packages, and getView binds each one
 * to a PackageNewItemView, reusing the recycled row when it is one.
 */
package weldefen.android.view.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import weldefen.android.billing.GoldPackage;
import weldefen.android.utils.RUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's rows: one PackageNewItemView a package. The pay proxy keeps null entries in its
 * list; they get no row.
 */
public class PackageListAdapter extends BaseAdapter {

	private Activity context;

	/**
	 * A private copy, so later changes to the caller's list don't reach the adapter; positions
	 * count only the non-null packages.
	 */
	private List<GoldPackage> list = new ArrayList<GoldPackage>();

	public PackageListAdapter(Activity context, List<GoldPackage> list) {
		this.context = context;
		for (GoldPackage pack : list) {
			if (pack != null) {
				this.list.add(pack);
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PackageNewItemView view;
		// instanceof is also false for a null convertView, so that case gets a new row too.
		if (convertView instanceof PackageNewItemView) {
			view = (PackageNewItemView) convertView;
		} else {
			view = new PackageNewItemView(context,
					RUtils.getLayoutId("hl_pay_package_item"), true);
		}
		view.buildView(list.get(position));
		return view;
	}
}
