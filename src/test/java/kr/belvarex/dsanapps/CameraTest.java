/*
 * Covers the camera screen the board opens under request code 1: preview, buttons, caption overlay
 * placement and settings, flash, rotation, zoom, font download and camera switching. Results are
 * checked through the preferences the screen writes and the Camera parameters it sets. JpegCamera
 * replaces Robolectric's takePicture so that a shot delivers a real JPEG. Each test gets a single
 * back camera and a started board, and startCamera then switches to landscape, builds the activity
 * and performs the surface creation and sizing steps by hand. A shot is the shutter action
 * followed by a successful autofocus callback, because the picture is taken only after focus.
 */
package kr.belvarex.dsanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.dialog.CameraPreview;
import app.dialog.FontManager;

/** The camera screen, started from the board's callCamera1 button as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = CameraTest.JpegCamera.class)
public class CameraTest {
    /** Robolectric's camera, except that a shot hands back a JPEG picture as a device's camera does. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera behind this shadow; it is passed to the callback as a device passes its own
         * camera.
         */
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is called, with a gray 320 by 240 picture at quality 90. The
            // shutter and raw callbacks are ignored, and a null jpeg callback would throw.
            Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    BoardActivity board;
    ActivityController<CameraActivity> controller;
    CameraActivity cam;
    String path;
    ShadowActivity.IntentForResult started;
    SharedPreferences prefs;
    LocationManager locations;

    @Before
    public void openBoard() throws Exception {
        // Camera info is static shadow state; clearing it before adding camera 0 leaves exactly
        // one back camera unless a test adds more.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        android.app.Application app = Start.prepareHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DsanActivity launcher = Robolectric.buildActivity(DsanActivity.class, launch).setup().get();
        Start.run(200);
        launcher.findViewById(R.id.runBoard).performClick();
        board = Robolectric.buildActivity(BoardActivity.class, shadowOf(launcher).getNextStartedActivityForResult().intent).setup().get();
        Start.run(200);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Front cameras report a sensor orientation of 270 and back cameras 90.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The board's camera button; the screen turns to landscape and the surface comes up. */
    void startCamera() {
        board.findViewById(R.id.callCamera1).performClick();
        // The started request's intent carries the "path" the picture must be written to.
        started = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        path = started.intent.getStringExtra("path");
        // Adding land before the build creates the activity in landscape; the qualifier stays in
        // force for later builds in the same test.
        RuntimeEnvironment.setQualifiers("+land");
        controller = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().windowFocusChanged(true);
        cam = controller.get();
        CameraPreview preview = cam.cameraPreview;
        // Robolectric never creates the surface itself, so its callback is called here; after it
        // the camera is previewing.
        preview.surfaceCreated(preview.getHolder());
        // Robolectric's surface reports no size; this is what surfaceChanged does with one.
        cam.lockOrientation();
        preview.resizeToAspect(cam.screenWidth, cam.screenHeight);
        cam.onPreviewChanged();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Camera camera() {
        return cam.cameraPreview.camera;
    }

    Camera.Parameters params() {
        return camera().getParameters();
    }

    FrameLayout.LayoutParams overlay() {
        return (FrameLayout.LayoutParams) cam.boardView.getLayoutParams();
    }

    int previewWidth() {
        return cam.cameraPreview.getLayoutParams().width;
    }

    int previewHeight() {
        return cam.cameraPreview.getLayoutParams().height;
    }

    /** A touch with one finger per (x, y) pair. */
    void touch(int action, float... xy) {
        // Coordinates come in x, y pairs, so two pairs make a two-finger event; a trailing odd
        // value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All fingers share down time and event time 0 and the given action; a pointer-down action
        // carries the new finger's index in its high bits, as pinchZooms builds it.
        cam.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    float overlayX() {
        return overlay().leftMargin + overlay().width / 2f;
    }

    float overlayY() {
        // The overlay's margins are measured below statusBarTop, so it is added to land the touch
        // on the overlay's centre in window coordinates.
        return overlay().topMargin + overlay().height / 2f + cam.statusBarTop;
    }

    /** A tap on the caption overlay: its settings dialog. */
    AlertDialog tapOverlay() {
        touch(MotionEvent.ACTION_DOWN, overlayX(), overlayY());
        // Down and up at one point with no move in between count as a tap, not a drag.
        touch(MotionEvent.ACTION_UP, overlayX(), overlayY());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The shutter: the camera focuses, then shoots. */
    void shoot(Runnable shutter) {
        shutter.run();
        // The shot waits on focus, and reporting success is what lets the picture be taken.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    static int icon(ImageView view) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    File captioned(String original) {
        // The board's captioned copy lands in the Earthworks folder, named BlockA followed by the
        // original's file name.
        return new File(DsanActivity.getFolderPath("Earthworks"), "BlockA" + new File(original).getName());
    }

    @Test
    public void startShowsPreviewButtonsAndTheOverlayAtItsStoredPlace() throws Exception {
        // 100 and 100 put the overlay at the preview's right edge and top, and 30 sets its font
        // size.
        prefs.edit().putInt("positionX", 100).putInt("positionY", 100).putInt("fontSize", 30).commit();
        startCamera();
        assertTrue(shadowOf(camera()).isPreviewing());
        for (ImageView button : new ImageView[] {cam.settingsButton, cam.flashButton, cam.captureButton, cam.rotateButton}) {
            assertTrue(button.isShown());
        }
        // The overlay draws the board's five-row default table.
        assertEquals(5, cam.cellTable.rowCount);
        Point size = cam.computeBoardSize(previewWidth(), previewHeight());
        assertEquals(size.x, overlay().width);
        assertEquals(size.y, overlay().height);
        // Worked: the preview is centred, so its left edge is (screenWidth - previewWidth) / 2,
        // and adding previewWidth - size.x right-aligns the overlay.
        assertEquals((cam.screenWidth - previewWidth()) / 2 + previewWidth() - size.x, overlay().leftMargin);
        assertEquals((cam.screenHeight - previewHeight()) / 2, overlay().topMargin);

        // With no camera info left, the second start cannot open a camera and says so in a toast.
        ShadowCamera.clearCameraInfo();
        startCamera();
        assertEquals(cam.getString(R.string.unavailable_camera), toast());
    }

    @Test
    public void captureWritesThePictureAndTheBoardCaptionsIt() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        fix.setAccuracy(4);
        fix.setTime(1000);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known fix is what the capture writes into the picture's parameters.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        startCamera();
        shoot(() -> cam.captureButton.performClick());
        assertTrue(new File(path).length() > 0);
        assertEquals("37.5", params().get("gps-latitude"));
        assertEquals("127.25", params().get("gps-longitude"));
        // The written picture is handed to the media scanner by its canonical path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(path).getCanonicalPath()));
        // Single-shot mode ends the screen with RESULT_OK right after the shot.
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        // Handing the result back makes the board write its captioned copy.
        shadowOf(board).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(captioned(path).length() > 0);

        // continuous mode, by the volume key: each shot goes to the board, the screen stays
        prefs.edit().putInt("howto_capture", 1).commit();
        startCamera();
        String first = path;
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        shoot(() -> cam.dispatchKeyEvent(volume));
        // Each shot takes a fresh savePath, so two shots leave two different files.
        String second = cam.savePath;
        shoot(() -> cam.dispatchKeyEvent(volume));
        assertFalse(cam.isFinishing());
        assertTrue(captioned(first).length() > 0);
        assertTrue(captioned(second).length() > 0);
        assertNotEquals(first, second);

        // the 3 s mode counts down first
        prefs.edit().putInt("howto_capture", 2).commit();
        startCamera();
        cam.captureButton.performClick();
        // After 400 ms the countdown shows 3 and nothing has been written yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(cam.countdownView.isShown());
        assertEquals("3", cam.countdownView.text);
        assertFalse(new File(path).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once the countdown ends the shot starts by itself, so only the focus callback is left to
        // deliver.
        shoot(() -> { });
        assertTrue(new File(path).length() > 0);
        assertTrue(cam.isFinishing());
    }

    @Test
    public void flashTogglesWithItsIconAndGoesOffWhenTheCameraCloses() throws Exception {
        startCamera();
        cam.flashButton.performClick(); // this camera has "on" and "off", no torch
        assertEquals("on", params().getFlashMode());
        assertEquals(R.drawable.light_on, icon(cam.flashButton));
        // The parameters are kept from before closing, so the test can see the flash turned off on
        // the way out.
        Camera.Parameters closed = params();
        cam.cameraPreview.surfaceDestroyed(cam.cameraPreview.getHolder()); // the screen goes away
        assertEquals("off", closed.getFlashMode());
        assertFalse(cam.flashOn);
        assertEquals(R.drawable.light_off, icon(cam.flashButton));

        cam.cameraPreview.surfaceCreated(cam.cameraPreview.getHolder());
        // With torch among the modes, the button switches between torch and off instead of on and
        // off.
        shadowOf(params()).setSupportedFlashModes("off", "torch");
        cam.flashButton.performClick();
        assertEquals("torch", params().getFlashMode());
        assertEquals(R.drawable.light_on, icon(cam.flashButton));
        cam.flashButton.performClick();
        assertEquals("off", params().getFlashMode());
        assertEquals(R.drawable.light_off, icon(cam.flashButton));

        // With no flash modes at all, the button only shows a toast.
        shadowOf(params()).setSupportedFlashModes();
        cam.flashButton.performClick();
        assertEquals(cam.getString(R.string.not_support_flash), toast());
    }

    @Test
    public void rotateTurnsIconsOverlayAndPicture() throws Exception {
        startCamera();
        int width = overlay().width, height = overlay().height;
        // Turning stores RotatedInfo, turns the icons by a matrix and swaps the overlay's width
        // and height.
        cam.rotateButton.performClick();
        assertTrue(prefs.getBoolean("RotatedInfo", false));
        assertEquals(ImageView.ScaleType.MATRIX, cam.captureButton.getScaleType());
        assertEquals(height, overlay().width);
        assertEquals(width, overlay().height);
        // The picture rotation is the display orientation plus 90, modulo 360: 90 becomes 180.
        assertEquals((cam.cameraPreview.displayOrientation + 90) % 360, shadowOf(params()).getRotation());
        startCamera(); // the next start keeps the portrait mode
        assertTrue(cam.rotated);
        assertEquals(ImageView.ScaleType.MATRIX, cam.captureButton.getScaleType());
        assertEquals(height, overlay().width);
    }

    @Test
    public void pinchZooms() throws Exception {
        startCamera();
        // Zoom is enabled with a maximum of 30 and starts at 0.
        params().set("zoom-supported", "true");
        params().set("max-zoom", "30");
        params().setZoom(0);
        touch(MotionEvent.ACTION_DOWN, 300, 100);
        // The second finger goes down 50 pixels below the first, as pointer index 1 in the
        // action's high bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 100, 300, 150);
        touch(MotionEvent.ACTION_MOVE, 300, 100, 300, 150 + cam.screenHeight / 2f);
        // Spreading the fingers by half the screen height zooms to half the maximum: 30 / 2 = 15.
        assertEquals(15, params().getZoom());
    }

    @Test
    public void draggingTheOverlayMovesAndStoresIt() throws Exception {
        startCamera();
        float x = overlayX(), y = overlayY();
        // The room the overlay can move in on each axis; positions are stored as percentages of
        // it.
        int freeX = previewWidth() - overlay().width, freeY = previewHeight() - overlay().height;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 100, y - 50);
        touch(MotionEvent.ACTION_UP, x + 100, y - 50);
        // Worked: with a freeX of 400, a move of 100 pixels to the right stores 25. Moving up by
        // 50 raises positionY, since 100 is the top.
        int positionX = (int) (100 * 100f / freeX), positionY = (int) (50 * 100f / freeY);
        assertEquals(positionX, prefs.getInt("positionX", -1));
        assertEquals(positionY, prefs.getInt("positionY", -1));
        // The margin is rebuilt from the stored whole percentage, so the percentage's rounding
        // carries into the margin.
        assertEquals((cam.screenWidth - previewWidth()) / 2 + positionX * freeX / 100, overlay().leftMargin);
    }

    @Test
    public void tappingTheOverlayOpensItsSettings() throws Exception {
        startCamera();
        int width = overlay().width;
        AlertDialog dialog = tapOverlay();
        dialog.findViewById(R.id.posUser).performClick();
        // The user-position choice first explains itself in a message dialog.
        assertEquals(cam.getString(R.string.click_move_setup_board), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((SeekBar) dialog.findViewById(R.id.seekScale)).setProgress(15);
        ((RadioGroup) dialog.findViewById(R.id.backGroup)).check(R.id.backTrans);
        ((RadioGroup) dialog.findViewById(R.id.positionGroup)).check(R.id.posRT);
        ((Spinner) dialog.findViewById(R.id.setResolution)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.setResolution2)).setSelection(3);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Seek position 15 gives a font size of 30, the transparent background gives colorInfo 1,
        // and the right-top position gives 100 and 100.
        assertEquals(30, prefs.getInt("fontSize", 0));
        assertEquals(1, prefs.getInt("colorInfo", 0));
        assertEquals(100, prefs.getInt("positionX", 0));
        assertEquals(100, prefs.getInt("positionY", 0));
        assertEquals(1, prefs.getInt("Resolution", 0));
        // Index 3 of the second resolution spinner is an image size of 4096; the font stays
        // system_basic.
        assertEquals(4096, prefs.getInt("ImageSize", 0));
        assertEquals(cam.getString(R.string.system_basic), prefs.getString("fontInfoS", null));
        assertTrue(overlay().width > width);
        // The larger overlay stays right-aligned to the preview and top-aligned.
        assertEquals((cam.screenWidth + previewWidth()) / 2 - overlay().width, overlay().leftMargin);
        assertEquals((cam.screenHeight - previewHeight()) / 2, overlay().topMargin);
    }

    /** Read me, pick the font, read its licence; returns the licence dialog. */
    AlertDialog offerFont() throws Exception {
        RadioGroup fonts = (RadioGroup) tapOverlay().findViewById(R.id.fontGroup);
        // The font group's last radio button starts the download offer.
        fonts.getChildAt(fonts.getChildCount() - 1).performClick();
        Start.run(1500);
        // The first listed font is DejaVu Sans, the only section in readme.txt.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Start.run(1500);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void fontsInstallOnlyWhenTheLicenceIsAccepted() throws Exception {
        // A temporary web root holding fonts/readme.txt and the font and licence files its section
        // names, as paths relative to fonts.
        File www = Files.createTempDirectory("www").toFile();
        File dejavu = new File(www, "fonts/dejavu");
        dejavu.mkdirs();
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), new File(dejavu, "DejaVuSans.ttf").toPath());
        Files.write(new File(dejavu, "LICENSE.txt").toPath(), "Free to use.".getBytes());
        Files.write(new File(www, "fonts/readme.txt").toPath(), "[DejaVu Sans]\nlicense=/dejavu/LICENSE.txt\nfile1=/dejavu/DejaVuSans.ttf\n".getBytes());
        File installed = new File(Environment.getExternalStorageDirectory(), "DONGSAN/FONTS/DejaVuSans.ttf");
        // Served for the whole download part and stopped in finally, even when an assertion fails.
        web.WebServer server = Start.webServer(www);
        try {
            startCamera();
            offerFont().cancel();                                   // the back key
            idle();
            assertEquals(cam.getString(R.string.font_installation_cancel), toast());
            AlertDialog licence = offerFont();
            assertEquals("Free to use.", shadowOf(licence).getMessage().toString());
            // Declining the licence also cancels, and no font file is written.
            press(licence, DialogInterface.BUTTON_NEGATIVE);
            assertEquals(cam.getString(R.string.font_installation_cancel), toast());
            assertFalse(installed.exists());

            press(offerFont(), DialogInterface.BUTTON_POSITIVE);
            Start.run(1500);
            assertEquals(cam.getString(R.string.font_installed), toast());
            // The installed file has the source font's length, and fontMap now maps the family
            // name to it.
            assertEquals(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").length(), installed.length());
            assertEquals(installed.getAbsolutePath(), FontManager.fontMap.get("DejaVu Sans"));
        } finally {
            server.stop();
        }
        AlertDialog dialog = tapOverlay();
        RadioGroup fonts = (RadioGroup) dialog.findViewById(R.id.fontGroup);
        // Radio id 1 picks the installed family; saving stores its name and loads a typeface other
        // than the default.
        fonts.check(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("DejaVu Sans", prefs.getString("fontInfoS", null));
        assertNotEquals(Typeface.DEFAULT, cam.typeface);
    }

    @Test
    public void cameraSettingsSwitchToTheFrontCamera() throws Exception {
        // A second camera, facing front, so the settings offer two faces.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startCamera();
        shadowOf(cam.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_0);  // held upright
        cam.settingsButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup faces = (RadioGroup) dialog.findViewById(R.id.camFace);
        assertEquals(2, faces.getChildCount());
        // Face 1 is the front camera; capture mode index 3 and resolution index 0 are saved with
        // it.
        faces.check(1);
        ((Spinner) dialog.findViewById(R.id.setHowtoCapture)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.setImgResolution)).setSelection(0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("CameraID", 0));
        assertEquals(3, prefs.getInt("howto_capture", 0));
        // Resolution index 0 is an image size of 1024.
        assertEquals(1024, prefs.getInt("ImageSize", 0));
        // Saving reopens camera 1 and restarts its preview.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cam.cameraPreview.currentInfo.facing);
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());   // the mirrored preview, upright
        assertEquals(270, cam.cameraPreview.displayOrientation);        // the picture's rotation
    }

    @Test
    public void locationUpdatesKeepTheMostAccurateFixWhileShown() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startCamera();
        // Fixes arrive with accuracies of 20, 5 and 50. Each fix's latitude equals its accuracy,
        // so the kept fix shows which one won.
        for (float accuracy : new float[] {20, 5, 50}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(accuracy);
            fix.setAccuracy(accuracy);
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // one fix a second at most
        }
        // The fix with accuracy 50 arrived last but is less accurate, so the one with accuracy 5
        // stays.
        assertEquals(5, cam.lastLocation.getAccuracy(), 0);
        shoot(() -> cam.captureButton.performClick());
        // The kept fix's latitude, 5, is what goes into the picture's parameters.
        assertEquals("5.0", params().get("gps-latitude"));
        controller.pause();
        // Pausing removes every location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
