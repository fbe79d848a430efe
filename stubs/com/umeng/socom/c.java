// Stand-in for the Umeng common kit's resource lookup: finds the app's R.id values by name.
package com.umeng.socom;

import android.content.Context;

public class c {

	private final Context context;

	private c(Context context) {
		this.context = context;
	}

	public static c a(Context context) {
		return new c(context);
	}

	/** The id of the app's R.id resource with this name, 0 when there is none. */
	public int d(String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
