/*
 * Starts DsanActivity under Robolectric against a local web server built by Start.webServer over a
 * temporary folder, and checks the launcher's jobs. These cover making the work folder, the
 * permission and folder errors, the notice and its hide setting, the board's result, link buttons,
 * language switch, blog reminder and rotating ads. Each test writes what the server should return
 * into site and sets default shared preferences before launch. It then drives buttons and dialogs
 * and checks started intents, toasts, stored preferences and views. Native graphics mode lets ad
 * pixels be read back, and the WebView shadow reports page loads to the view's client.
 */
package kr.belvarex.dsanapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The launcher's jobs, driven from DsanActivity with the replacement web server on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LauncherJobsTest.LoadingWebView.class)
public class LauncherJobsTest {
    /** A device's WebView finishes loading a page and tells its client; Robolectric's does so only when asked. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The client's page-started and page-finished callbacks run first, then the base call
         * records the load that getLastLoadDataWithBaseURL returns.
         */
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /**
     * A fresh folder per test, so files served in one test never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private web.WebServer server;
    private File site;

    @Before
    public void setUp() throws Exception {
        app = Start.prepareHost();
        site = tmp.newFolder("site");
        server = Start.webServer(site);
    }

    @After
    public void tearDown() {
        // The server is stopped after every test so the next test's server can use the same
        // loopback port.
        server.stop();
    }

    private void serve(String path, byte[] data) throws Exception {
        // The path is relative to site; serving the same path again replaces its content, as the
        // notice test does to change the notice.
        File file = new File(site, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Each call builds a new launcher; ms is the time allowed for its startup and server requests
     * before the test checks anything.
     */
    private ActivityController<DsanActivity> launch(int ms) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<DsanActivity> controller = Robolectric.buildActivity(DsanActivity.class, intent).setup();
        Start.run(ms);
        return controller;
    }

    private Intent clicked(DsanActivity launcher, int id) {
        launcher.findViewById(id).performClick();
        // Returns null when the click started no activity, as with the dial button, which opens a
        // dialog first.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Taps a dialog's positive button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling the main looper, the button's listener would not yet have run when press
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView noticeView(AlertDialog dialog) {
        return dialog.findViewById(R.id.webView);
    }

    @Test
    public void startMakesTheWorkFolderShowsTheNoticeAndOpensTheDrawer() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "SITE/PHOTOS");
        // image_directory picks the work folder, and startup must create it, including the missing
        // SITE parent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_directory", folder.getPath()).commit();
        serve("DsanApps/notice.html", "<p>Version 1.0 notice</p>".getBytes(StandardCharsets.UTF_8));

        DsanActivity launcher = launch(1500).get();
        assertTrue(folder.isDirectory());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(noticeView(notice)).getLastLoadDataWithBaseURL();
        // The base URL is the server's DsanApps folder, where notice.html is fetched from; the
        // page data is the file's text unchanged.
        assertEquals("http://127.0.0.1:8765/DsanApps/", page.baseUrl);
        assertEquals("<p>Version 1.0 notice</p>", page.data);

        SlidingDrawer drawer = launcher.findViewById(R.id.slidingCenter);
        // The drawer opens only after further time has passed, not as soon as startup ends.
        assertFalse(drawer.isOpened());
        Start.run(1500);
        assertTrue(drawer.isOpened());
    }

    @Test
    public void deniedPermissionShowsTheErrorAndCloses() throws Exception {
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        DsanActivity launcher = launch(200).get();
        // Robolectric records the request without answering it, so the denied result is fed to
        // onRequestPermissionsResult by hand.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.CAMERA"}, request.requestedPermissions);

        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.permission_error_message), shadowOf(error).getMessage().toString());
        press(error);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aWorkFolderThatCannotBeMadeGivesAToastAndCloses() throws Exception {
        File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
        // A plain file stands where a parent folder is needed, so creating blocker/BOARD fails.
        Files.write(blocker.toPath(), new byte[] {1});
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("image_directory", new File(blocker, "BOARD").getPath()).commit();

        DsanActivity launcher = launch(200).get();
        assertEquals(launcher.getString(R.string.unable_create_work_folder), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aHiddenNoticeComesBackOnlyWhenItsTextOrVersionChanges() throws Exception {
        serve("DsanApps/notice.html", "first".getBytes(StandardCharsets.UTF_8));
        launch(1000);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(R.id.checkHide)).setChecked(true);
        press(notice);
        // Checking the box and pressing OK stores hide_notice.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hide_notice", false));

        // Clearing the recorded dialogs makes a null latest dialog prove the next launch showed
        // none.
        ShadowDialog.reset();
        launch(1000);
        assertNull(ShadowDialog.getLatestDialog());

        // New notice text brings the dialog back, with the box still checked from the stored
        // setting.
        serve("DsanApps/notice.html", "second".getBytes(StandardCharsets.UTF_8));
        launch(1000);
        notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("second", shadowOf(noticeView(notice)).getLastLoadDataWithBaseURL().data);
        assertTrue(((CheckBox) notice.findViewById(R.id.checkHide)).isChecked());

        ShadowDialog.reset();
        // A check_version of 0 no longer matches what the launcher stored, so the unchanged notice
        // shows again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("check_version", 0).commit();
        launch(1000);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noticeButtonShowsTheStoredNoticeWithItsHideBox() throws Exception {
        DsanActivity launcher = launch(500).get();
        assertNull(ShadowDialog.getLatestDialog()); // the server has no notice
        // These are written after launch; the notice button reads check_notice and hide_notice
        // when clicked, not at startup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("check_notice", "stored notice").putBoolean("hide_notice", true).commit();

        launcher.findViewById(R.id.notice).performClick();
        Start.run(200);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("stored notice", shadowOf(noticeView(notice)).getLastLoadDataWithBaseURL().data);
        assertTrue(((CheckBox) notice.findViewById(R.id.checkHide)).isChecked());
    }

    @Test
    public void theBoardsReturnRereadsTheWorkFolderThatTheGalleryGets() throws Exception {
        DsanActivity launcher = launch(300).get();
        launcher.findViewById(R.id.runBoard).performClick();
        ShadowActivity.IntentForResult board = shadowOf(launcher).getNextStartedActivityForResult();
        // The board is started for a result, and the request code marks its return.
        assertEquals(DsanActivity.REQUEST_BOARD, board.requestCode);

        File moved = new File(Environment.getExternalStorageDirectory(), "OTHER/BOARD");
        // The folder changes while the board is open; the RESULT_OK return makes the launcher
        // reread image_directory and create the new folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_directory", moved.getPath()).commit();
        shadowOf(launcher).receiveResult(board.intent, android.app.Activity.RESULT_OK, null);

        Intent gallery = clicked(launcher, R.id.runDesc);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives the absolute path of the reread folder.
        assertEquals(moved.getAbsolutePath(), gallery.getStringExtra("workdir"));
        assertTrue(moved.isDirectory());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanLinkButtonsOpenTheLinksAndTheDialDialog() throws Exception {
        DsanActivity launcher = launch(300).get();
        assertEquals("http://m.blog.example/posts/1001", clicked(launcher, R.id.imageView2).getDataString());
        assertEquals("http://m.blog.example/posts/1002", clicked(launcher, R.id.imageView3).getDataString());
        assertEquals("http://m.otherblog.example/posts/2001", clicked(launcher, R.id.imageView4).getDataString());

        // The dial button starts nothing at once; its confirm dialog does, with an ACTION_DIAL
        // intent for the number.
        assertNull(clicked(launcher, R.id.imageView5));
        AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.you_want_call), shadowOf(dial).getTitle().toString());
        press(dial);
        Intent call = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:01000000000", call.getDataString());
    }

    @Test
    public void shareSendsTheAppsLinkAndHelpOpensTheHelpPage() throws Exception {
        DsanActivity launcher = launch(300).get();
        // Share wraps an ACTION_SEND with the app's store page link in a chooser.
        Intent chooser = clicked(launcher, R.id.shareApp);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=kr.belvarex.dsanapps", share.getStringExtra(Intent.EXTRA_TEXT));

        Intent help = clicked(launcher, R.id.help);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://blog.example/posts/1003", help.getDataString());
    }

    @Test
    public void languageIsStoredAndTheScreenIsMadeAgainInIt() throws Exception {
        ActivityController<DsanActivity> controller = launch(300);
        DsanActivity launcher = controller.get();
        // Under the default locale the Korean-only link buttons stay invisible.
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.imageView2).getVisibility());

        launcher.findViewById(R.id.language).performClick();
        // Item 1 stores "ko" and makes the screen again, so controller.get returns a new activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Korean
        Start.run(500);
        assertEquals("ko", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));

        DsanActivity korean = controller.get();
        assertTrue(korean != launcher);
        assertEquals("ko", korean.getResources().getConfiguration().locale.getLanguage());
        assertEquals(View.VISIBLE, korean.findViewById(R.id.imageView2).getVisibility());
        ImageView runBoard = korean.findViewById(R.id.runBoard);
        // The recreated screen takes Korean resources, seen in the runBoard image's resource id.
        assertEquals(R.drawable.board_run, shadowOf(runBoard.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theBlogReminderComesAfterThirtyDays() throws Exception {
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("check_update", now - 2 * day).putLong("check_time", now - 31 * day).commit();

        DsanActivity launcher = launch(300).get();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.visit_blog_to_watch_news), shadowOf(reminder).getMessage().toString());
        press(reminder);
        assertEquals("http://m.blog.example/", shadowOf(launcher).getNextStartedActivity().getDataString());
        // Pressing the reminder opens the blog and resets check_time to at least the moment the
        // test began.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("check_time", 0) >= now);
    }

    private static byte[] image(int color) throws Exception {
        // PNG is lossless, so the center pixel matches the color exactly, which a JPEG would not
        // guarantee.
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int shownColor(ImageView ad) {
        // Reading pixels needs the native graphics mode set on the class.
        Bitmap shown = ((BitmapDrawable) ad.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    @Test
    public void adsRotateFromTheCacheWithTheirMenuAndCanBeHidden() throws Exception {
        serve("ads/red.png", image(Color.RED));
        serve("ads/blue.png", image(Color.BLUE));
        // Each linkN line holds an image path, a web link and an optional phone link; link1 has
        // all three, link2 only two.
        serve("DsanApps/ad.ini", ("[advertising]\nlink1=/ads/red.png,http://shop.example/,phone://010-1234-5678\n"
                + "link2=/ads/blue.png,http://other.example/\n").getBytes(StandardCharsets.UTF_8));

        DsanActivity launcher = launch(1500).get();
        ViewGroup title = launcher.findViewById(R.id.titleLayout);
        // The ad view is titleLayout's second child.
        ImageView ad = (ImageView) title.getChildAt(1);
        assertEquals(Color.RED, shownColor(ad));
        // Eight seconds moves the rotation to the next ad, and Start.run lets its image arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Start.run(1000);
        assertEquals(Color.BLUE, shownColor(ad));

        // ad.db in the work folder holds one row per ad, 2 here.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DsanActivity.mWorkdir, "ad.db").getPath(), null, 0);
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "ad"));
        db.close();
        new File(site, "ads/red.png").delete(); // from now on only the cache has it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Start.run(300);
        // The rotation wraps back to red, and red.png now comes only from the cache.
        assertEquals(Color.RED, shownColor(ad));

        ad.performClick();
        // The ad menu's items are web link, phone dial and hide; the dial strips dashes, so
        // 010-1234-5678 becomes tel:01012345678.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("http://shop.example/", shadowOf(launcher).getNextStartedActivity().getDataString());
        ad.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("tel:01012345678", shadowOf(launcher).getNextStartedActivity().getDataString());
        ad.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // hide
        assertEquals(View.GONE, ad.getVisibility());
        // Twenty seconds of rotation do not bring a hidden ad back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.GONE, ad.getVisibility());

        // imageView1 offers to show the ads again; confirming makes the ad visible with an image.
        launcher.findViewById(R.id.imageView1).performClick();
        AlertDialog wantSee = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.want_see_ad), shadowOf(wantSee).getMessage().toString());
        press(wantSee);
        Start.run(300);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNotNull(ad.getDrawable());
    }
}
