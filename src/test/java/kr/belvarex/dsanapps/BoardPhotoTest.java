package kr.belvarex.dsanapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import board.ImageListAdapter;

/**
 * The board screen's photo jobs, from the launcher's runBoard: each photo is made here (a solid blue
 * JPEG), the camera app or the gallery is stood in for by its result, and the file written is
 * checked. The default table puts "Earthworks" in the folder cell and "Block A" in the file cell.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardPhotoTest {
    /**
     * Every photo made by writePhoto in this class is 800x600 unless a caller passes another size.
     */
    static final int W = 800, H = 600;
    Application app;
    ActivityController<BoardActivity> controller;
    BoardActivity board;

    /** The device's media store, where a deleted original's row is removed. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * This list is static, so openBoard clears it. Otherwise a delete recorded by an earlier
         * test could be read as this one's.
         */
        static java.util.List<String> deleted = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        /**
         * Each delete is recorded as "uri selection [args]", the form the callCamera2 test
         * compares against. It reports one row removed.
         */
        @Override public int delete(Uri u, String s, String[] a) {
            deleted.add(u + " " + s + " " + java.util.Arrays.toString(a));
            return 1;
        }
    }

    /** The launcher's runBoard, then the board screen it starts. */
    void openBoard() throws Exception {
        app = Start.prepareHost();
        MediaStoreStandIn.deleted.clear();
        // Registered under MediaStore.AUTHORITY, so the board's media-store deletes reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DsanActivity launcher = Robolectric.buildActivity(DsanActivity.class, launch).setup().get();
        Start.run(300);
        launcher.findViewById(R.id.runBoard).performClick();
        // runBoard starts the board for a result. Its intent is reused so the board gets the same
        // extras the launcher set.
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(BoardActivity.class, intent).setup();
        board = controller.get();
        Start.run(300);
        controller.windowFocusChanged(true); // the window gets the focus: the preview is measured
    }

    /**
     * Writes a solid blue JPEG at quality 95 and closes the stream, so each call needs a fresh
     * stream.
     */
    static void writePhoto(OutputStream out, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    /**
     * Idling the main looper after the click runs the work the button handler posted before the
     * caller asserts.
     */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The next started-for-result entry is taken off the queue, so a later call sees only newer
     * starts.
     */
    ShadowActivity.IntentForResult click(int id) {
        board.findViewById(id).performClick();
        return shadowOf(board).getNextStartedActivityForResult();
    }

    /** callCamera2 with the camera app stood in for: a JPEG written to EXTRA_OUTPUT, RESULT_OK. */
    File captureWithSystemCamera() throws Exception {
        ShadowActivity.IntentForResult started = click(R.id.callCamera2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(1, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera must be told to write into ORIGINAL under captureFileName. The board reads
        // the shot back from there.
        assertTrue(output.getPath().endsWith("/ORIGINAL/" + board.captureFileName));
        writePhoto(app.getContentResolver().openOutputStream(output), W, H);
        // Request code 1 is the camera request, as asserted above.
        shadowOf(board).receiveResult(started.intent, BoardActivity.RESULT_OK, new Intent());
        return savedPhoto();
    }

    File savedPhoto() {
        return new File(DsanActivity.getImagePath(board.folderName, board.fileName));
    }

    String today() {
        return new SimpleDateFormat("yyMMdd").format(new Date());
    }

    /** Share of near-white pixels in a 60x40 box at one corner of the saved photo. */
    static float whiteAt(Bitmap b, boolean right, boolean top) {
        // The 60x40 box sits at one corner, so the bitmap must be at least 60 wide and 40 high. On
        // the blue photo, red and green stay far below 200, so only caption pixels pass the test.
        int x0 = right ? b.getWidth() - 60 : 0, y0 = top ? 0 : b.getHeight() - 40, white = 0;
        for (int y = y0; y < y0 + 40; y++) {
            for (int x = x0; x < x0 + 60; x++) {
                int p = b.getPixel(x, y);
                if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) white++;
            }
        }
        // 2400 is 60 times 40, so the result runs from 0 to 1; for example, 1200 white pixels give
        // 0.5.
        return white / 2400f;
    }

    /**
     * The default caption is a white box at the bottom left. The top-right corner must stay free
     * of white.
     */
    static void assertCaptionBottomLeft(File photo) {
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        assertTrue(whiteAt(b, false, false) > 0.5f);
        assertEquals(0f, whiteAt(b, true, true), 0f);
    }

    @Test
    public void callCamera1CaptionsTheCameraScreensShot() throws Exception {
        openBoard();
        ShadowActivity.IntentForResult started = click(R.id.callCamera1);
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        String path = started.intent.getStringExtra("path");
        // The original is named with the date as yyMMdd followed by 000.jpg, under ORIGINAL.
        File original = new File(DsanActivity.getRootPath() + "/ORIGINAL/" + today() + "000.jpg");
        assertEquals(original.getPath(), path);
        // The contents extra carries the table text, including the file cell.
        assertTrue(started.intent.getStringExtra("contents").contains("Block A"));

        // The camera screen's shot: its picture callback writes the JPEG to path and ends with RESULT_OK.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        writePhoto(jpeg, W, H);
        // The picture callback is driven directly with the JPEG bytes and no camera object.
        camera.pictureCallback.onPictureTaken(jpeg.toByteArray(), null);
        assertEquals(CameraActivity.RESULT_OK, shadowOf(camera).getResultCode());
        // The camera screen's own result code and intent are passed back, as the platform would
        // deliver them.
        shadowOf(board).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        // The saved photo goes under the folder cell's text, named by the file cell with its space
        // dropped ("Block A" becomes "BlockA") plus the date and 000.
        File photo = new File(DsanActivity.getRootPath() + "/Earthworks/BlockA" + today() + "000.jpg");
        assertEquals(photo, savedPhoto());
        assertCaptionBottomLeft(photo);
        assertNotNull(board.previewBitmap);
        assertTrue(original.isFile()); // saveOriginal is on by default
        // The button is shown here while the original is kept. With saveOriginal off, the
        // callCamera2 test expects GONE.
        assertEquals(View.VISIBLE, board.bottomButton.getVisibility());
        // The text history holds the cells' texts under their titles.
        android.database.Cursor c = board.textDbHelper.getReadableDatabase()
            .rawQuery("select text2 from text where text1='Location'", null);
        assertTrue(c.moveToNext());
        assertEquals("Block A", c.getString(0));
        c.close();
    }

    @Test
    public void callCamera2CaptionsAndDeletesTheOriginalWhenNotKept() throws Exception {
        openBoard();
        // Set directly before capturing, so the board deletes the ORIGINAL file once the caption
        // is written.
        board.saveOriginal = false;
        File photo = captureWithSystemCamera();
        assertEquals(new File(DsanActivity.getRootPath() + "/Earthworks/BlockA" + today() + "000.jpg"), photo);
        assertCaptionBottomLeft(photo);
        File original = new File(DsanActivity.getRootPath() + "/ORIGINAL/" + today() + "000.jpg");
        assertFalse(original.exists());
        // The media-store row is removed by _data match. The argument is the canonical path, not
        // getPath.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " _data=? [" + original.getCanonicalPath() + "]",
            MediaStoreStandIn.deleted.get(0));
        assertEquals(View.GONE, board.bottomButton.getVisibility());
    }

    @Test
    public void callGalleryCaptionsAnEarlierPhotoWithoutRefreshingDates() throws Exception {
        openBoard();
        // The date cell is found by value type 1; the last match wins. A table without one leaves
        // this null.
        Util.LayoutCell date = null;
        for (Util.LayoutCell cell : board.tableView.grid.cells) {
            if (cell.value.type == 1) date = cell;
        }
        date.value.text = "2020.01.02"; // the day the photo was taken, typed in
        File earlier = new File(DsanActivity.getRootPath(), "old.jpg");
        writePhoto(new FileOutputStream(earlier), W, H);
        ShadowActivity.IntentForResult started = click(R.id.callGallery);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(2, started.requestCode);
        Uri picked = Util.UriFromFile(app, earlier);
        shadowOf(board).receiveResult(started.intent, BoardActivity.RESULT_OK, new Intent().setData(picked));

        // A picked photo keeps its own name, "old.jpg", after the file cell, instead of the date
        // and 000.
        File photo = new File(DsanActivity.getRootPath() + "/Earthworks/BlockAold.jpg");
        assertEquals(photo, savedPhoto());
        assertCaptionBottomLeft(photo);
        assertTrue(earlier.isFile());
        assertEquals("2020.01.02", date.value.text); // not refreshed to today
    }

    @Test
    public void aPickedPhotosGpsTagsFillTheGpsCellWithTheirHemispheres() throws Exception {
        app = Start.prepareHost();
        // Each cell is a position line, a text line and a type line. Type 3 marks the GPS value
        // cell, whose text starts as "0, 0".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("project_inf",
            "table(3,2)\n1,1,1,1\nWork item\n0\n1,2,1,1\nEarthworks\n0\n2,1,1,1\nLocation\n0\n2,2,1,1\nBlock A\n0\n"
            + "3,1,1,1\nGPS\n0\n3,2,1,1\n0, 0\n3\n").commit();
        openBoard();
        File south = new File(DsanActivity.getRootPath(), "south.jpg");
        writePhoto(new FileOutputStream(south), W, H);
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(south.getPath());
        // 33/1,52/1,30/1 gives 33 + 52/60 + 30/3600 = 33.875, and S makes it -33.8750. The
        // longitude 70 + 40/60 = 70.6667 turns negative through W.
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, "33/1,52/1,30/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, "70/1,40/1,0/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        ShadowActivity.IntentForResult started = click(R.id.callGallery);
        shadowOf(board).receiveResult(started.intent, BoardActivity.RESULT_OK, new Intent().setData(Util.UriFromFile(app, south)));
        // The table text is the failure message, so a mismatch shows what was written.
        assertTrue(board.tableView.toText(), board.tableView.toText().contains("\n-33.8750, -70.6667\n3\n"));
    }

    /**
     * Down time and event time are the same and meta state is 0, so each event stands alone.
     */
    void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void draggingThePreviewMovesTheCaptionAndTheButtonRotatesThePhoto() throws Exception {
        openBoard();
        File photo = captureWithSystemCamera();
        // Drag the frame from the bottom left to the top right.
        touch(board.previewImage, MotionEvent.ACTION_DOWN, 60, 180);
        touch(board.previewImage, MotionEvent.ACTION_MOVE, 180, 100);
        touch(board.previewImage, MotionEvent.ACTION_UP, 300, 10);
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(board).getInt("positionX", -1));
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(board).getInt("positionY", -1));
        // The saved file itself is redrawn with the caption at its new place.
        Bitmap moved = BitmapFactory.decodeFile(photo.getPath());
        assertTrue(whiteAt(moved, true, true) > 0.5f);
        assertEquals(0f, whiteAt(moved, false, false), 0f);

        // The button gets raw touch events, not performClick, so its touch handling runs before
        // the click.
        touch(board.bottomButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(board.bottomButton, MotionEvent.ACTION_UP, 1, 1);
        Start.run(200); // the tap's click
        Bitmap rotated = BitmapFactory.decodeFile(photo.getPath());
        // Rotating a quarter turn swaps width and height.
        assertEquals(moved.getHeight(), rotated.getWidth());
        assertEquals(moved.getWidth(), rotated.getHeight());
        // The caption is still at the top right after rotating, so it does not turn with the
        // picture.
        assertTrue(whiteAt(rotated, true, true) > 0.5f);
    }

    /** The work folder a user set earlier: a table whose value cell 3 shows an image. */
    static final String IMAGE_TABLE = "table(2,2)\n1,1,1,1\nWork item\n0\n1,2,1,1\nEarthworks\n0\n"
        + "2,1,1,1\nLogo\n0\n2,2,1,1\n@default\n2//60x40\n";

    @Test
    public void imageCellDialogListsLoadsDeletesAndApplies() throws Exception {
        File imageFolder = new File(android.os.Environment.getExternalStorageDirectory(), "DONGSAN/IMAGE");
        imageFolder.mkdirs();
        writePhoto(new FileOutputStream(new File(imageFolder, "a.jpg")), 40, 40);
        app = Start.prepareHost();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("project_inf", IMAGE_TABLE).commit();
        openBoard();
        Util.LayoutCell cell = null;
        for (Util.LayoutCell c : board.tableView.grid.cells) {
            if (c.value.type == 2) cell = c;
        }
        // The cell's centre in table units is converted to screen units, so the tap lands inside
        // the image cell.
        float x = board.tableView.toScreenX(cell.x + cell.width / 2), y = board.tableView.toScreenY(cell.y + cell.height / 2);
        touch(board.tableView, MotionEvent.ACTION_DOWN, x, y);
        touch(board.tableView, MotionEvent.ACTION_UP, x, y);
        assertNotNull(board.imageDialog);
        ListView list = board.imageDialog.findViewById(R.id.imageList);
        ImageListAdapter adapter = (ImageListAdapter) list.getAdapter();
        // The two entries are "@default" and the a.jpg written into IMAGE before the board opened.
        assertEquals(2, adapter.getCount());
        assertEquals("@default", adapter.getSelected().name);

        // load: a picture from the gallery is copied whole into the IMAGE folder.
        File picture = new File(DsanActivity.getRootPath(), "b.jpg");
        writePhoto(new FileOutputStream(picture), 300, 200);
        ShadowActivity.IntentForResult started = click(R.id.load);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(board).receiveResult(started.intent, BoardActivity.RESULT_OK, new Intent().setData(Util.UriFromFile(app, picture)));
        // The load keeps the picked file byte for byte, not re-encoded.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(imageFolder, "b.jpg").toPath()));
        adapter = (ImageListAdapter) list.getAdapter();
        assertEquals(3, adapter.getCount());

        // delete the chosen one.
        list.performItemClick(null, 1, 1);
        String deleted = adapter.getSelected().name;
        board.imageDialog.findViewById(R.id.delete).performClick();
        assertFalse(new File(imageFolder, deleted).exists());
        assertEquals(2, ((ImageListAdapter) list.getAdapter()).getCount());

        // apply the other with the size typed.
        adapter = (ImageListAdapter) list.getAdapter();
        // After the delete, position 1 holds the other remaining file.
        list.performItemClick(null, 1, 1);
        String kept = adapter.getSelected().name;
        ((EditText) board.imageDialog.findViewById(R.id.imageDX)).setText("30");
        ((EditText) board.imageDialog.findViewById(R.id.imageDY)).setText("20");
        board.imageDialog.findViewById(R.id.apply).performClick();
        // Apply and cancel both set imageDialog back to null.
        assertNull(board.imageDialog);
        assertEquals(kept, cell.value.text);
        // The typed sizes become one "DXxDY" argument, written after the type as "2//30x20".
        assertEquals("30x20", cell.value.args[0]);
        assertTrue(board.tableView.toText().contains(kept + "\n2//30x20"));

        // cancel closes and changes nothing.
        touch(board.tableView, MotionEvent.ACTION_DOWN, x, y);
        touch(board.tableView, MotionEvent.ACTION_UP, x, y);
        board.imageDialog.findViewById(R.id.cancel).performClick();
        assertNull(board.imageDialog);
        assertEquals(kept, cell.value.text);
    }

    @Test
    public void setTextWritesTheMemoOfTheLastPhoto() throws Exception {
        openBoard();
        board.findViewById(R.id.setText).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no photo taken yet, the memo is refused with a toast.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(board.getString(R.string.not_create_note_no_image), ShadowToast.getTextOfLatestToast());

        File photo = captureWithSystemCamera();
        board.findViewById(R.id.setText).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText editor = (EditText) shadowOf(dialog).getView();
        editor.setText("north wall");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The memo sits beside the photo. Note that replace changes every ".jpg" in the path, not
        // only the last.
        File memo = new File(photo.getPath().replace(".jpg", ".txt"));
        assertEquals("north wall", new String(Files.readAllBytes(memo.toPath()), "UTF-8"));
    }

    @Test
    public void setVoiceRecordsPlaysSavesAndDeletesTheMemo() throws Exception {
        openBoard();
        File photo = captureWithSystemCamera();
        File memo = new File(photo.getPath().replace(".jpg", ".3gp"));
        // The microphone is asked for first: Deny shows the error, the dialog follows Allow.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        board.findViewById(R.id.setVoice).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(board).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Request code 1 is the microphone request.
        board.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(board.getString(R.string.permission_error_message), shadowOf(error).getMessage().toString());
        press(error, DialogInterface.BUTTON_POSITIVE);
        assertFalse(error.isShowing());
        board.findViewById(R.id.setVoice).performClick();
        request = shadowOf(board).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission reads as
        // granted.
        board.onRequestPermissionsResult(1, request.requestedPermissions, new int[request.requestedPermissions.length]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        View record = dialog.findViewById(R.id.record), play = dialog.findViewById(R.id.play);
        TextView status = dialog.findViewById(R.id.message);
        record.performClick();
        assertEquals(board.getString(R.string.recording), status.getText().toString());
        // The microphone: the recorder's output file gets the sound.
        File recording = new File(DsanActivity.getRootPath(), "recaudio.3gp");
        // Written between the two record taps. Saving later copies these three bytes into the
        // memo.
        Files.write(recording.toPath(), new byte[] {1, 2, 3});
        record.performClick();

        // The playback lasts 500 ms with no preparation delay. Running 800 ms below passes its
        // end, so the completion message shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        play.performClick();
        assertEquals(board.getString(R.string.playing), status.getText().toString());
        Start.run(800);
        assertEquals(board.getString(R.string.playback_complete), status.getText().toString());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(memo.toPath()));

        board.findViewById(R.id.setVoice).performClick();
        // The neutral button deletes the memo.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(memo.exists());
    }

    @Test
    public void sharedSendsTheLastPhotoThroughTheFileProvider() throws Exception {
        openBoard();
        File photo = captureWithSystemCamera();
        board.findViewById(R.id.shared).performClick();
        Intent chooser = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is sent through the app's file provider, and reading it back must give the
        // saved file's bytes.
        assertEquals("kr.belvarex.dsanapps.fileprovider", uri.getAuthority());
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        in.close();
    }

    @Test
    public void callSetupAppliesTheReturnedTableAndKeepsItOnPause() throws Exception {
        openBoard();
        ShadowActivity.IntentForResult started = click(R.id.callSetup);
        assertEquals(BoardSetActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 5 is the table editor.
        assertEquals(5, started.requestCode);
        assertEquals(board.tableView.toText(), started.intent.getStringExtra("contents"));
        // The layout editor: a row added, 7 history items, originals not kept; Back returns them.
        BoardSetActivity setup = Robolectric.buildActivity(BoardSetActivity.class, started.intent).setup().get();
        Start.run(300);
        setup.findViewById(R.id.addRow).performClick();
        ((EditText) setup.findViewById(R.id.itemSize)).setText("7");
        ((android.widget.CheckBox) setup.findViewById(R.id.saveOrgImage)).setChecked(false);
        Start.run(300);
        setup.onBackPressed();
        shadowOf(board).receiveResult(started.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        Start.run(300);
        // The default table has 5 rows; addRow makes 6.
        assertEquals(6, board.tableView.grid.rowCount);
        assertEquals(7, board.historyLimit);
        assertFalse(board.saveOriginal);
        // The settings are written to preferences on pause, so they are read only after this.
        controller.pause();
        android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(board);
        assertTrue(pref.getString("project_inf", null).startsWith("table(6,2)"));
        // Cells are counted from 0 row by row, so 3 is the "Block A" file cell.
        assertEquals(3, pref.getInt("item_file", -1));
        assertEquals(7, pref.getInt("item_size", -1));
        assertFalse(pref.getBoolean("save_original", true));
    }
}
