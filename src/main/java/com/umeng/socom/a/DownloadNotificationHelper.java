/*
 * Returns an integer id for the name "umeng_common_download_notification" by passing the given
 * context to another helper.
 */
package com.umeng.socom.a;

import android.content.Context;

public class DownloadNotificationHelper {

    public static int getDownloadNotificationId(Context context) {
        return com.umeng.socom.c.a(context).d("umeng_common_download_notification");
    }
}
