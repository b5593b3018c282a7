/*
 * Shows the cover whose URL arrives in the coverUrl extra, with the av extra as the action bar
 * title. When the URL is missing or empty, nothing is loaded and the title is left as it is. Umeng
 * page tracking runs in onResume and onPause.
 */
package com.fendator.bilibiliconverfetch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fendator.bilibiliconverfetch.R;

import com.umeng.analytics.MobclickAgent;

public class ImageActivity extends AppCompatActivity {
    private ImageView coverView;
    private String coverUrl;
    private String avNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        Intent intent = getIntent();
        if (intent != null) {
            coverUrl = intent.getStringExtra("coverUrl");
            avNumber = intent.getStringExtra("av");
        }
        coverView = findViewById(R.id.img_cover);
        if (!TextUtils.isEmpty(coverUrl)) {
            // The title and the image are set only together, so without a URL the screen keeps its
            // default title.
            getSupportActionBar().setTitle(avNumber);
            Glide.with(this).load(coverUrl).into(coverView);
        }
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
        // Paired with MobclickAgent.onResume so Umeng records this screen's session.
        MobclickAgent.onPause(this);
    }
}
