/*
 * Holds a second, inner LoadingDialog. The one-argument constructor builds it with the custom
 * style and the loading_dialog layout, and showLoading and dismissLoading act on that inner dialog
 * rather than the outer one. After dismissLoading clears the reference, the next showLoading
 * builds a fresh dialog from the stored context.
 */
package com.fendator.bilibiliconverfetch.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.fendator.bilibiliconverfetch.R;

public class LoadingDialog extends Dialog {

    private LoadingDialog dialog = null;
    private String tipText;
    private Context context = null;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
        dialog = createDialog(context);
    }

    /**
     * Used by createDialog for the inner dialog, so that instance keeps dialog and context null.
     */
    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public LoadingDialog createDialog(Context context) {
        this.context = context;
        dialog = new LoadingDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.loading_dialog);
        // dimAmount darkens what lies behind the dialog, while alpha makes the dialog itself
        // partly transparent.
        dialog.getWindow().getAttributes().dimAmount = 0.8f;
        dialog.getWindow().getAttributes().alpha = 0.8f;
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return dialog;
    }

    public void showLoading() {
        if (dialog == null && context != null) {
            dialog = createDialog(context);
            dialog.show();
        } else {
            dialog.show();
        }
        // tipText is never assigned in this class, so the default parsing message is what appears.
        TextView contentTxt = dialog.findViewById(R.id.tip);
        if (tipText != null)
            contentTxt.setText(tipText);
        else
            contentTxt.setText("正在解析...");
    }

    public void dismissLoading() {
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (dialog == null) {
            return;
        }
    }

}
