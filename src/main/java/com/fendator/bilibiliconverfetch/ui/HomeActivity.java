/*
 * Takes a video link or number, fetches the video page with OkHttp, pulls the cover image URL out
 * of the HTML and shows it with Glide. The OkHttp callback and the worker thread for full-size
 * loading never touch views directly. Instead they post numbered messages to handler on the main
 * thread, which updates the image, dismisses the loading dialog or saves. The fetch sets coverUrl
 * and avNumber, a tap passes them to ImageActivity, and a long press loads coverUrl at original
 * size into coverBitmap before it is saved. On resume the input field is filled from the
 * clipboard.
 */
package com.fendator.bilibiliconverfetch.ui;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.fendator.bilibiliconverfetch.R;
import com.fendator.bilibiliconverfetch.Utils.BitmapSaver;
import com.fendator.bilibiliconverfetch.Utils.ImageUrlExtractor;
import com.fendator.bilibiliconverfetch.Utils.LoadingDialog;
import com.fendator.bilibiliconverfetch.Utils.ToastHelper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.umeng.analytics.MobclickAgent;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView coverView;
    private TextInputEditText urlInput;
    private Button fetchButton;
    private ClipboardManager clipboardManager;
    /**
     * avNumber is set at the start of every fetch, but coverUrl only when a cover URL is found, so
     * a failed fetch keeps the previous cover URL.
     */
    private String coverUrl, avNumber;
    /**
     * Written by the long-press worker thread and read by saveCover on the main thread after
     * message 3 arrives.
     */
    private Bitmap coverBitmap;
    private LoadingDialog loadingDialog;

    /**
     * Created on the main thread, so network and Glide worker threads post here to touch views.
     * Code 1 carries a found cover URL, 2 signals failure, 3 means coverBitmap is ready to
     * save, and 4 means the cover could not be loaded for saving.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String relUrl = (String) msg.obj;
                    // onResponse already sends message 2 for an empty URL, so this branch only
                    // shows the error if an empty string still arrives as code 1.
                    if (!TextUtils.isEmpty(relUrl)) {
                        coverUrl = relUrl;
                        // DiskCacheStrategy.ALL keeps both the downloaded source and the resized
                        // result on disk, so a later full-size load of the same URL can come from
                        // cache.
                        Glide.with(HomeActivity.this).load(coverUrl).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(coverView);
                    } else {
                        ToastHelper.showToast(getResources().getString(R.string.arg_error));
                    }
                    // Dismissed in both branches so the dialog does not stay up after a reply.
                    loadingDialog.dismissLoading();
                    break;
                case 2:
                    ToastHelper.showToast(getResources().getString(R.string.arg_error));
                    loadingDialog.dismissLoading();
                    break;
                case 3:
                    // Before M, storage access is granted at install, so saving goes ahead
                    // directly. On M and later a missing grant triggers a request, and
                    // onRequestPermissionsResult saves once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        } else {
                            saveCover();
                        }
                    } else {
                        saveCover();
                    }
                    break;
                case 4:
                    ToastHelper.showToast(getResources().getString(R.string.save_fail));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initViews();
        setListeners();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 友盟统计分析
        MobclickAgent.onResume(this);
        // hasPrimaryClip guards the getPrimaryClip call below against an empty clipboard.
        if (clipboardManager.hasPrimaryClip()) {
            updateFromClipboard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void updateFromClipboard() {
        // Only the first clip item is read; getText is null for items without text, and the check
        // below skips those.
        CharSequence clip = clipboardManager.getPrimaryClip().getItemAt(0).getText();
        // Skipping text that already matches stops every resume from refilling the field and
        // showing the Snackbar for the same clip. Undo clears the field rather than restoring the
        // earlier text.
        if (clip != null && !urlInput.getText().toString().equals(clip.toString())) {
            urlInput.setText(clip);
            Snackbar.make(findViewById(android.R.id.content), R.string.auto_to_clipboard, Snackbar.LENGTH_SHORT).setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    urlInput.setText("");
                }
            }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 1 comes from handler case 3, so a grant here saves the coverBitmap
                // that the long press already loaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveCover();
                } else {
                    Toast.makeText(HomeActivity.this, R.string.permission_deny_txt, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void initViews() {
        coverView = findViewById(R.id.cover);
        urlInput = findViewById(R.id.textinput);
        fetchButton = findViewById(R.id.btnFetch);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.aboutMe:
                Intent intent = new Intent(HomeActivity.this, AboutMeActivity.class);
                startActivity(intent);
                break;
        }
        // Returns true for every item, marking the selection as handled.
        return true;
    }

    private void saveCover() {
        // Saves whatever bitmap the most recent long press loaded.
        boolean isSuccess = BitmapSaver.saveBitmap(HomeActivity.this, coverBitmap);
        if (isSuccess) {
            ToastHelper.showToast(getResources().getString(R.string.save_success));
        } else {
            ToastHelper.showToast(getResources().getString(R.string.save_fail));
        }
    }

    private void setListeners() {
        fetchButton.setOnClickListener(this);
        coverView.setOnClickListener(this);
        coverView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The full-size load blocks, so it runs off the main thread and hands the result
                // back through message 3. A failure is reported through message 4.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // into with SIZE_ORIGINAL for both sides asks Glide for the image at
                            // its own dimensions, and get waits on this thread until the load
                            // completes or throws.
                            coverBitmap = Glide.with(HomeActivity.this)
                                    .load(coverUrl)
                                    .asBitmap()
                                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                            handler.sendEmptyMessage(3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(4);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(4);
                        }
                    }
                }).start();
                // Consuming the long press keeps the tap handler from also opening ImageActivity.
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFetch:
                String inputText = urlInput.getText().toString();
                if (TextUtils.isEmpty(inputText)) {
                    ToastHelper.showToast(getResources().getString(R.string.please_input_url));
                } else {
                    // A new dialog is made for each fetch; the handler dismisses it.
                    loadingDialog = new LoadingDialog(this);
                    loadingDialog.showLoading();
                    // For example, input 170001 becomes av170001, and a pasted link containing
                    // av170001 gives the same result; buildVideoUrl then puts it into the video
                    // page path.
                    avNumber = extractAvNumber(inputText);
                    String videoUrl = buildVideoUrl(avNumber);
                    // A new client is built for each fetch. enqueue runs the call on OkHttp's own
                    // threads and returns at once, so the dialog stays up until a message arrives.
                    new OkHttpClient().newCall(new Request.Builder().url(videoUrl).build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            handler.sendEmptyMessage(2);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // onResponse runs on a worker thread, so results, failures included,
                            // go through handler.
                            try {
                                // The whole page is read into a string; any exception here or
                                // during parsing is caught below and reported as message 2.
                                String html = response.body().string();
                                String coverRealUrl = ImageUrlExtractor.extractCoverUrl(html);
                                if (TextUtils.isEmpty(coverRealUrl)) {
                                    handler.sendEmptyMessage(2);
                                } else {
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = coverRealUrl;
                                    handler.sendMessage(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(2);
                            }
                        }
                    });
                }
                break;
            case R.id.cover:
                Intent intent = new Intent(HomeActivity.this, ImageActivity.class);
                // The extras may be null if no cover has been found yet, and ImageActivity then
                // loads nothing.
                intent.putExtra("coverUrl", coverUrl);
                intent.putExtra("av", avNumber);
                startActivity(intent);
                break;
        }
    }

    private String buildVideoUrl(String av) {
        // The av value fills the path segment, with a trailing slash after it.
        return String.format("https://www.bilibili.com/video/%s/", av);
    }

    /**
     * Turns a bare number into an av id, then returns the first av followed by digits found
     * anywhere in the text. Input with no such run, for example a link holding only another kind
     * of id, yields null.
     */
    private String extractAvNumber(String destAv) {
        if (Pattern.matches("\\d+", destAv)) {
            destAv = "av" + destAv;
        }
        // find searches anywhere in the text, so the scheme, host and any trailing text of a
        // pasted link are ignored.
        Pattern pattern = Pattern.compile("av\\d+");
        Matcher matcher = pattern.matcher(destAv);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }
}
