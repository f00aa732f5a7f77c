package com.xm.sdk.ads.common.download.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a downloaded file with the app that handles its type (the installer for an APK).
 */
public class DownloadFileHelper {

    public static void openFile(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, context.getContentResolver().getType(uri));
        // The receiver's context is no Activity, and the viewer needs to read the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
