/*
 * Writes a bitmap as a JPEG at quality 60 into a bilibiliCover folder at the external storage
 * root. The file is named by the current time in milliseconds, and the media scanner is then asked
 * to index it. Returns true only when compression reported success and no IOException was thrown.
 */
package com.fendator.bilibiliconverfetch.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File
                .separator + "bilibiliCover";
        // If creating the folder fails, opening the stream below throws and the method returns
        // false.
        if (!new File(dir).exists()) {
            new File(dir).mkdir();
        }

        boolean isSuccess = false;
        String filename = System.currentTimeMillis() + ".jpg";
        File file = new File(dir, filename);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            // The result depends on compress alone; the scan broadcast above is sent even when
            // compress returned false.
            isSuccess = compressed;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (isSuccess) {
            return true;
        } else {
            return false;
        }
    }
}
