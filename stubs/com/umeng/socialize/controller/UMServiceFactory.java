// Stand-in for the Umeng social kit's factory: keeps one service per descriptor, and shares
// through Android's share chooser instead of the kit's own share screen.
package com.umeng.socialize.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class UMServiceFactory {

	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			services.put(descriptor, service);
		}
		return service;
	}

	/**
	 * Offers the text, and the PNG picture where given, to any app that takes ACTION_SEND. The
	 * picture is written to the cache (external where there is one) so the other app can read it.
	 */
	public static void shareTo(Activity activity, String text, byte[] picture) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_TEXT, text);
		send.setType("text/plain");
		if (picture != null) {
			File dir = activity.getExternalCacheDir();
			if (dir == null) {
				dir = activity.getCacheDir();
			}
			File file = new File(dir, "share.png");
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(picture);
				} finally {
					out.close();
				}
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				send.setType("image/png");
			} catch (IOException e) {
				Log.e("UMServiceFactory", "Failed to write the picture, sharing the text alone", e);
			}
		}
		activity.startActivity(Intent.createChooser(send,
				activity.getApplicationInfo().loadLabel(activity.getPackageManager())));
	}
}
