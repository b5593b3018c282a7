/*
 * Drives the home screen against LocalWeb, covering a fetch from a typed number or a pasted link
 * and the error toasts for empty input or an unusable page. It also covers the clipboard prefill
 * with its undo snackbar, opening the cover full screen, and saving it on long press with and
 * without storage permission. The static helpers launch, waitFor, string and fetch are also used
 * by AboutMeActivityTest. Results arrive over real sockets, so waits poll the main looper with
 * real sleeps rather than idling once.
 */
package com.fendator.bilibiliconverfetch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendator.bilibiliconverfetch.App;
import com.fendator.bilibiliconverfetch.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * As a rule, the servers and proxy properties are set up fresh before each test and cleared
     * after it.
     */
    @Rule
    public final LocalWeb web = new LocalWeb();

    static HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Polls every 10 ms for up to 20 seconds, idling the main looper each round so callbacks
     * posted from other threads get run; once the deadline passes it fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the text, taps Fetch and waits for the toast, or the cover and the dialog gone. */
    static Dialog fetch(HomeActivity home, String text) throws InterruptedException {
        // The count is captured before the tap, so only a toast raised by this fetch ends the
        // wait.
        final int toasts = ShadowToast.shownToastCount();
        final ImageView cover = home.findViewById(R.id.cover);
        ((TextView) home.findViewById(R.id.textinput)).setText(text);
        home.findViewById(R.id.btnFetch).performClick();
        // If the tap opened no dialog this is null, and on empty input the test expects exactly
        // that; the toast check or the still-empty cover short-circuits before isShowing is
        // reached.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowToast.shownToastCount() > toasts || cover.getDrawable() != null && !dialog.isShowing());
        return dialog;
    }

    @Test
    public void appStartsWithTheHomeScreen() {
        HomeActivity home = launch();
        // The app is expected to store the same Application instance in App.appContext.
        assertSame(home.getApplication(), App.appContext);
        assertTrue(home.findViewById(R.id.cover).isShown());
        assertTrue(home.findViewById(R.id.textinput).isShown());
        assertTrue(home.findViewById(R.id.btnFetch).isShown());
    }

    @Test
    public void fetchShowsTheCover() throws Exception {
        // The image source has no scheme; the request line checked below expects it to be fetched
        // over plain http through the covers proxy.
        web.page = "<html><body><img src=\"//i0.cover.test/a.png\"></body></html>";
        HomeActivity home = launch();
        Dialog dialog = fetch(home, "123");
        assertEquals("正在解析...", ((TextView) dialog.findViewById(R.id.tip)).getText().toString());
        assertNotNull(((ImageView) home.findViewById(R.id.cover)).getDrawable());
        // The typed number 123 is expected to become the page path /video/av123/.
        assertEquals("/video/av123/", web.nextPagePath());
        assertEquals("GET http://i0.cover.test/a.png HTTP/1.1", web.covers.takeRequest().getRequestLine());
    }

    @Test
    public void fetchMistakesShowArgError() throws Exception {
        HomeActivity home = launch();
        // Empty input must give no dialog, the please-input toast and no page request at all.
        assertNull(fetch(home, ""));
        assertEquals(string(R.string.please_input_url), ShadowToast.getTextOfLatestToast());
        assertEquals(0, web.pages.getRequestCount());

        // With the img inside a div rather than directly in body, the fetch is expected to end in
        // arg_error with its dialog closed.
        web.page = "<html><body><div><img src=\"http://i0.cover.test/a.png\"></div></body></html>";
        assertFalse(fetch(home, "123").isShowing());
        assertEquals(string(R.string.arg_error), ShadowToast.getTextOfLatestToast());

        // Once the pages server is shut down, the connection fails, and the same arg_error toast
        // is expected.
        web.pages.shutdown();
        assertFalse(fetch(home, "123").isShowing());
        assertEquals(string(R.string.arg_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avNumberComesFromALinkOrIsNull() throws Exception {
        HomeActivity home = launch();
        // Only the number after av is kept from the link; the query string does not reach the
        // path.
        fetch(home, "https://www.bilibili.com/video/av456/?p=2");
        assertEquals("/video/av456/", web.nextPagePath());
        // Text with no number yields the literal null in the requested path.
        fetch(home, "no number");
        assertEquals("/video/null/", web.nextPagePath());
    }

    @Test
    public void clipboardTextFillsTheFieldWithUndo() {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "av789"));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TextView input = home.findViewById(R.id.textinput);
        assertEquals("av789", input.getText().toString());
        // The snackbar appears only after posted main-looper work has run.
        ShadowLooper.idleMainLooper();
        TextView message = home.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(string(R.string.auto_to_clipboard), message.getText().toString());
        // The snackbar action is the undo, which empties the field.
        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("", input.getText().toString());

        // Ten seconds lets the snackbar time out and leave the view tree.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(home.findViewById(android.support.design.R.id.snackbar_text));
        input.setText("av789");
        // The field already holds the clip text, so pausing and resuming must not show the
        // snackbar again.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(home.findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void tapOnTheCoverOpensItFullScreen() throws Exception {
        web.page = "<html><body><img src=\"http://i0.cover.test/b.png\"></body></html>";
        HomeActivity home = launch();
        fetch(home, "123");
        home.findViewById(R.id.cover).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the resolved absolute cover URL from the fetch.
        assertEquals("http://i0.cover.test/b.png", intent.getStringExtra("coverUrl"));
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // The title is av followed by the fetched number, here av123.
        assertEquals("av123", image.getSupportActionBar().getTitle());
        final ImageView full = image.findViewById(R.id.img_cover);
        waitFor(() -> full.getDrawable() != null);

        // Without the coverUrl extra, the image screen is expected to stay blank even after a
        // second of looper time.
        ImageActivity blank = Robolectric.buildActivity(ImageActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(((ImageView) blank.findViewById(R.id.img_cover)).getDrawable());
    }

    @Test
    public void longPressSavesTheCoverWithPermission() throws Exception {
        web.page = "<html><body><img src=\"//i0.cover.test/c.png\"></body></html>";
        HomeActivity home = launch();
        fetch(home, "123");
        File dir = new File(Environment.getExternalStorageDirectory(), "bilibiliCover");
        // A plain file where the folder should be makes the save fail, giving the save_fail toast;
        // it is deleted before the next step.
        assertTrue(dir.createNewFile());
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int toasts = ShadowToast.shownToastCount();
        home.findViewById(R.id.cover).performLongClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(string(R.string.save_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(dir.delete());

        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.cover).performLongClick();
        // The permission request may follow asynchronous work, so the test polls for it.
        waitFor(() -> shadowOf(home).getLastRequestedPermission() != null);
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // A denial must show the deny toast and write nothing; the following grant must save one
        // .jpg and report success.
        home.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.permission_deny_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());
        home.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(string(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(dir.list()[0].endsWith(".jpg"));
    }
}
