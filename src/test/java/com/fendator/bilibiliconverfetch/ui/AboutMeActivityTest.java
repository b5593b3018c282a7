/*
 * Checks the about screen: that the home menu opens it, that it shows both QR images, and that it
 * asks for storage permission only when that permission is not yet held. It also checks that a tap
 * or a long press on an image writes exactly one file into the cover folder on external storage,
 * with one toast per save.
 */
package com.fendator.bilibiliconverfetch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fendator.bilibiliconverfetch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AboutMeActivityTest {
    @Test
    public void homeMenuOpensTheAboutScreen() {
        HomeActivity home = HomeActivityTest.launch();
        // Robolectric records started intents instead of launching them, so the test reads the
        // target class back from the shadow.
        shadowOf(home).clickMenuItem(R.id.aboutMe);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutMeActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void aboutScreenShowsTheQrImagesAndAsksForStorageOnce() {
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        assertNotNull(((ImageView) about.findViewById(R.id.zfb_qr)).getDrawable());
        assertNotNull(((ImageView) about.findViewById(R.id.wx_qr)).getDrawable());
        // No storage permission is granted on first setup, so exactly one permission request is
        // expected.
        String[] asked = shadowOf(about).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // Request code 1 is fed back directly; a grant must show no toast, and a denial must show
        // the deny text.
        about.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        about.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(HomeActivityTest.string(R.string.permission_deny_txt), ShadowToast.getTextOfLatestToast());

        // With the permission already held, a freshly built screen must not request it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AboutMeActivity granted = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void tapOrLongPressSavesTheQrImageOnce() throws Exception {
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        // The counts below assume this folder starts empty, so each save adds exactly one entry.
        File dir = new File(Environment.getExternalStorageDirectory(), "bilibiliCover");
        about.findViewById(R.id.zfb_qr).performClick();
        assertEquals(1, dir.list().length);
        assertEquals(HomeActivityTest.string(R.string.me_tips), ShadowToast.getTextOfLatestToast());

        // Lets the clock move on before the second save, since two separate files are expected
        // afterwards.
        Thread.sleep(5);
        View wx = about.findViewById(R.id.wx_qr);
        long down = SystemClock.uptimeMillis();
        wx.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper 2 seconds while the finger is still down passes the long-press
        // timeout, so the long-press handler runs before the release.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The release keeps the original down time; the later totals of 2 files and 2 toasts show
        // the release itself adds no save.
        wx.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(2, dir.list().length);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
