/*
 * Shows two QR images and saves the tapped or long-pressed one to external storage through
 * BitmapSaver, toasting a tip when the save succeeds. On Android M and later it asks for
 * write-storage permission when the screen opens. A denial only produces a toast, and later taps
 * still attempt the save. Umeng page tracking runs in onResume and onPause.
 */
package com.fendator.bilibiliconverfetch.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fendator.bilibiliconverfetch.R;
import com.fendator.bilibiliconverfetch.Utils.BitmapSaver;
import com.fendator.bilibiliconverfetch.Utils.ToastHelper;

import com.umeng.analytics.MobclickAgent;

public class AboutMeActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    private ImageView zfbQrView, wxQrView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        initViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A grant needs no action here because saving happens on later taps.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, R.string.permission_deny_txt, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void initViews() {
        zfbQrView = findViewById(R.id.zfb_qr);
        wxQrView = findViewById(R.id.wx_qr);
        zfbQrView.setOnClickListener(this);
        wxQrView.setOnClickListener(this);
        zfbQrView.setOnLongClickListener(this);
        wxQrView.setOnLongClickListener(this);
    }

    /**
     * A tap and a long press run the same save for each image.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zfb_qr:
                saveQrImage(R.drawable.zfb_qr);
                break;
            case R.id.wx_qr:
                saveQrImage(R.drawable.wx_qr);
                break;
        }
    }

    /**
     * Decodes the drawable at its resource density and writes it out; a failed save shows no
     * message.
     */
    private void saveQrImage(int qr) {
        Bitmap qrBitmap = BitmapFactory.decodeResource(getResources(), qr);
        boolean isSuccess = BitmapSaver.saveBitmap(AboutMeActivity.this, qrBitmap);
        if (isSuccess) {
            ToastHelper.showToast(getResources().getString(R.string.me_tips));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.zfb_qr:
                saveQrImage(R.drawable.zfb_qr);
                break;
            case R.id.wx_qr:
                saveQrImage(R.drawable.wx_qr);
                break;
        }
        // Returning true consumes the long press, so the click handler does not also fire and save
        // the same image a second time.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 友盟统计分析
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so Umeng can measure time spent on this screen.
        MobclickAgent.onPause(this);
    }
}
