/*
 * Reuses one Toast built from App.appContext, so a new hint replaces the current text instead of
 * queueing another toast.
 */
package com.fendator.bilibiliconverfetch.Utils;

import android.widget.Toast;

import com.fendator.bilibiliconverfetch.App;

public class ToastHelper {
    private static Toast toast;
    public static void showToast(String hint){
        if(toast == null){
            toast = Toast.makeText(App.appContext,hint, Toast.LENGTH_SHORT);
        }
        toast.setText(hint);
        toast.show();
    }
}
