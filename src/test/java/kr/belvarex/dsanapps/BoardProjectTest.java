/*
 * Drives the board screen through Robolectric as a user would. Before each test, a fresh launcher
 * is built, its board button is tapped, and BoardActivity is built from the intent that tap
 * started, with a web.WebServer serving a temporary folder. The helpers turn taps, dialog buttons
 * and activity results into single calls, and read back what the screen persisted: project rows in
 * project.db, captioned photos on external storage, uploads in the served folder, and preferences.
 * The tests cover saving, opening, deleting, sending and receiving projects, how caption settings
 * change the next photo, and font installs gated by a licence. Each step ends with Start.run
 * before anything is asserted.
 */
package kr.belvarex.dsanapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.dialog.FontManager;

/** The board screen's project, form, caption-settings and font jobs, against the replacement web server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardProjectTest {
    /** A 2x2 table (cells 0-3 row by row) whose last cell shows the image photo.png. */
    static final String TABLE = "table(2,2)\n1,1,1,1,5\nSite\n0\n1,2,1,1,5\nTowerB\n0\n"
        + "2,1,1,1,5\nPhoto\n0\n2,2,1,1,9\nphoto.png\n2//120x80\n";

    /**
     * Root of the folder the web server serves; tests put upload/ and fonts/ files here and read
     * uploads back from it, and JUnit removes it after each test.
     */
    @Rule public TemporaryFolder served = new TemporaryFolder();
    web.WebServer server;
    /**
     * Built fresh in openBoard; the tests read its fields tableView, folderIndex, fileIndex,
     * folderName, fileName, ratioX and ratioY directly.
     */
    BoardActivity board;

    @Before
    public void openBoard() throws Exception {
        Application app = Start.prepareHost();
        server = Start.webServer(served.getRoot());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher starts from the package's own launch intent, the same way a home-screen
        // start would.
        DsanActivity launcher = Robolectric.buildActivity(DsanActivity.class, launch).setup().get();
        Start.run(300);
        launcher.findViewById(R.id.runBoard).performClick();
        // The board is built from the intent the launcher actually started for result, so it
        // receives whatever extras the launcher put on it.
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        board = Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
        Start.run(300);
    }

    @After
    public void stopServer() {
        // openBoard starts a new server for every test, so each one is stopped here.
        server.stop();
    }

    // ---- helpers: the user's taps ----

    void tap(int id) throws Exception {
        board.findViewById(id).performClick();
        Start.run(200);
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * getButton only returns a button once the dialog is showing, so this is called on dialogs
     * that were opened by a tap.
     */
    void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        Start.run(200);
    }

    /** The table editor (callSetup) hands back a table with its folder and file cells. */
    void editTable(String contents, int folder, int file) throws Exception {
        tap(R.id.callSetup);
        // The setup tap has to start an activity for result; the next line fails the test unless
        // that activity is BoardSetActivity.
        ShadowActivity.IntentForResult setup = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(BoardSetActivity.class.getName(), setup.intent.getComponent().getClassName());
        // Mimics the editor's reply: the table text plus the folder and file cell indexes, for
        // example 1 and 2 to pick TowerB and Photo in TABLE.
        Intent result = new Intent().putExtra("contents", contents).putExtra("folder", folder).putExtra("file", file);
        // Hands RESULT_OK back against the very intent the board started, so the board handles it
        // as the answer to its own request.
        shadowOf(board).receiveResult(setup.intent, Activity.RESULT_OK, result);
        Start.run(300);
    }

    void saveAs(String name) throws Exception {
        tap(R.id.save);
        // The save dialog's whole view is an EditText holding the project name, and the positive
        // button confirms it.
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    List<String[]> projects() {
        List<String[]> rows = new ArrayList<>();
        // Reads the database the board writes under DsanActivity.getRootPath(), read-only so the
        // check cannot change it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DsanActivity.getRootPath() + "/project.db", null, SQLiteDatabase.OPEN_READONLY);
        // Sorting by name gives the tests stable indexes; each row is name, contents and ext,
        // where ext reads like "folderName=1\r\nfileName=2\r\n".
        try (Cursor c = db.rawQuery("select name, contents, ext from project order by name", null)) {
            while (c.moveToNext()) rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
        }
        db.close();
        return rows;
    }

    static File imageFile(String name) {
        // Image cells name files in this folder; the send test reads photo.png from here, and
        // receiving writes it here.
        return new File(Environment.getExternalStorageDirectory(), "DONGSAN/IMAGE/" + name);
    }

    /** The app camera (callCamera1) takes a grey 800x600 photo; the board captions it and saves it. */
    Bitmap capture() throws Exception {
        tap(R.id.callCamera1);
        ShadowActivity.IntentForResult camera = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The uniform grey frame (red channel 136) makes any darker caption text easy to count
        // later.
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GRAY);
        // Writes the photo to the path the camera intent carries, which is where the board expects
        // to find it.
        try (FileOutputStream out = new FileOutputStream(camera.intent.getStringExtra("path"))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result intent is empty, so the board has to locate the photo through the path it
        // handed out.
        shadowOf(board).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Start.run(300);
        // The captioned image is saved under the name built from the board's current folderName
        // and fileName.
        byte[] saved = Files.readAllBytes(new File(DsanActivity.getImagePath(board.folderName, board.fileName)).toPath());
        return BitmapFactory.decodeByteArray(saved, 0, saved.length);
    }

    /** Pixels darker than the grey photo inside the given fraction box (0..1) of the image. */
    static int darkPixels(Bitmap b, float left, float top, float right, float bottom) {
        // Samples every second pixel on each axis, so counts are about a quarter of the true area.
        // With left 0.5 and right 1 on a 1024-wide image, x runs over 512, 514, ... 1022.
        int n = 0;
        for (int y = (int) (top * b.getHeight()); y < (int) (bottom * b.getHeight()); y += 2)
            for (int x = (int) (left * b.getWidth()); x < (int) (right * b.getWidth()); x += 2)
                if (Color.red(b.getPixel(x, y)) < 60) n++;
        return n;
    }

    /** The caption settings dialog opened with callBoard, and its view. */
    View settings() throws Exception {
        tap(R.id.callBoard);
        // Returns the settings dialog's custom view so tests can reach its seek bar, radio groups
        // and spinner.
        return shadowOf(dialog()).getView();
    }

    static byte[] png(int color) throws Exception {
        // The 120x80 size matches the size TABLE lists for the photo cell.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the bytes can be compared exactly after a round trip through the
        // server.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // ---- the jobs ----

    @Test
    public void saveStoresTableAndCellIndexesAndRefusesTheSameName() throws Exception {
        // With cells 0-3 read row by row, folder 1 is TowerB and file 2 is Photo.
        editTable(TABLE, 1, 2);
        saveAs("Tower B");
        List<String[]> rows = projects();
        assertEquals(1, rows.size());
        // Expects the stored contents to be the board's own toText() output rather than the TABLE
        // string, plus the two indexes in ext.
        assertArrayEquals(new String[] {"Tower B", board.tableView.toText(), "folderName=1\r\nfileName=2\r\n"}, rows.get(0));

        // A different table saved under the same name must be refused with a toast and leave the
        // first row's contents untouched.
        editTable(board.getString(R.string.default_init), 1, 3);
        saveAs("Tower B");
        assertEquals(board.getString(R.string.same_name_board_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(rows.get(0)[1], projects().get(0)[1]);
    }

    @Test
    public void openLoadsTheChosenProjectsTableAndCells() throws Exception {
        editTable(TABLE, 1, 2);
        String saved = board.tableView.toText();
        saveAs("Tower B");
        editTable(board.getString(R.string.default_init), 3, 5);
        saveAs("Default");
        // Confirms the board now shows another table, so the open below really changes what is on
        // screen.
        assertNotEquals(saved, board.tableView.toText());

        tap(R.id.open);
        AlertDialog list = dialog();
        // The list is expected to put Default first and Tower B at index 1.
        assertEquals("Tower B", list.getListView().getAdapter().getItem(1));
        shadowOf(list).clickOnItem(1);
        Start.run(300);
        // Opening restores both the saved table text and the folder and file indexes, 1 and 2.
        assertEquals(saved, board.tableView.toText());
        assertEquals(1, board.folderIndex);
        assertEquals(2, board.fileIndex);
    }

    @Test
    public void delRemovesTheTickedProjects() throws Exception {
        for (String name : new String[] {"A", "B", "C"}) saveAs(name);
        tap(R.id.del);
        AlertDialog list = dialog();
        // Ticking items 0 and 2 (A and C) and confirming must delete exactly those two projects,
        // leaving B.
        shadowOf(list).clickOnItem(0);
        shadowOf(list).clickOnItem(2);
        press(list, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, projects().size());
        assertEquals("B", projects().get(0)[0]);
    }

    @Test
    public void sendUploadsTableAndImagesShowsTheCodeAndClosingRemovesIt() throws Exception {
        byte[] photo = png(Color.RED);
        imageFile("photo.png").getParentFile().mkdirs();
        // Puts the red PNG where the image cell's file is looked up, so the upload has an image to
        // carry.
        Files.write(imageFile("photo.png").toPath(), photo);
        editTable(TABLE, 1, 2);

        tap(R.id.send);
        AlertDialog dialog = dialog();
        // Gives the upload time to finish before the code and status text are read from the
        // still-open dialog.
        Start.run(1000);
        String code = ((TextView) dialog.findViewById(R.id.code1)).getText().toString();
        // The code shown is four digits, a dash, then four digits; the server stores the upload
        // under that name.
        assertTrue(code, code.matches("\\d{4}-\\d{4}"));
        assertEquals(board.getString(R.string.wait_form_receiving), ((TextView) dialog.findViewById(R.id.string)).getText().toString());
        File upload = new File(served.getRoot(), "upload/" + code);
        // The upload is JSON: base64 contents and ext, plus an images array of name and base64
        // bytes.
        JSONObject form = new JSONObject(new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8));
        assertEquals(board.tableView.toText(), new String(Base64.decode(form.getString("contents"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("folderName=1\r\nfileName=2\r\n", new String(Base64.decode(form.getString("ext"), Base64.DEFAULT), StandardCharsets.UTF_8));
        JSONObject image = form.getJSONArray("images").getJSONObject(0);
        assertEquals("photo.png", image.getString("name"));
        assertArrayEquals(photo, Base64.decode(image.getString("image"), Base64.DEFAULT));

        // Confirming the dialog must make the board remove its upload from the server.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Start.run(1000);
        assertFalse(upload.exists());
    }

    @Test
    public void receiveAppliesTheFormForItsCodeAndAWrongCodeFails() throws Exception {
        byte[] photo = png(Color.BLUE);
        // Builds a form by hand in the same JSON shape the send test reads, with a blue PNG so it
        // cannot match an earlier red one.
        JSONObject form = new JSONObject()
            .put("contents", Base64.encodeToString(TABLE.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))
            .put("ext", Base64.encodeToString("folderName=1\r\nfileName=2\r\n".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))
            .put("images", new JSONArray().put(new JSONObject().put("name", "photo.png").put("image", Base64.encodeToString(photo, Base64.DEFAULT))));
        new File(served.getRoot(), "upload").mkdirs();
        Files.write(new File(served.getRoot(), "upload/1234-5678").toPath(), form.toString().getBytes(StandardCharsets.UTF_8));
        // Only the folder is created; receiving has to write photo.png itself.
        imageFile("photo.png").getParentFile().mkdirs();

        tap(R.id.receive);
        AlertDialog dialog = dialog();
        EditText code = dialog.findViewById(R.id.code1);
        // A code with no stored form must fail with a toast while the dialog stays open, so the
        // user can type another code.
        code.setText("0000-0000");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Start.run(1000);
        assertEquals(board.getString(R.string.form_download_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        code.setText("1234-5678");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Start.run(1000);
        // The right code closes the dialog and applies the whole form.
        assertFalse(dialog.isShowing());
        assertArrayEquals(photo, Files.readAllBytes(imageFile("photo.png").toPath()));
        // Checked with contains, since the board may lay the table out differently from the TABLE
        // text.
        assertTrue(board.tableView.toText(), board.tableView.toText().contains("\nTowerB\n"));
        assertEquals(1, board.folderIndex);
        assertEquals(2, board.fileIndex);
    }

    @Test
    public void callBoardSettingsAreStoredAndDrawTheNextCaption() throws Exception {
        Bitmap before = capture();
        float widthBefore = board.ratioX;
        // With default settings, the 800-pixel photo is saved 2048 wide, with a white caption box
        // at the lower left and nothing dark in the upper-right quarter.
        assertEquals(2048, before.getWidth());
        assertEquals(Color.WHITE, before.getPixel(3, before.getHeight() - 3));  // white box at the lower left
        assertEquals(0, darkPixels(before, 0.5f, 0f, 1f, 0.5f));

        View view = settings();
        AlertDialog dialog = dialog();
        ((SeekBar) view.findViewById(R.id.seekScale)).setProgress(15);
        // A seek-bar progress of 15 must show as font size (30) in the label.
        assertEquals(board.getString(R.string.font_size) + "(30)", ((TextView) view.findViewById(R.id.scale)).getText().toString());
        ((RadioGroup) view.findViewById(R.id.backGroup)).check(R.id.backNoFrame);
        ((RadioGroup) view.findViewById(R.id.positionGroup)).check(R.id.posRT);
        ((Spinner) view.findViewById(R.id.setResolution2)).setSelection(0);
        view.findViewById(R.id.posUser).performClick();
        // Clicking custom position opens a dialog titled custom_change_board_position; the test
        // only checks the title and then leaves it.
        assertEquals(board.getString(R.string.custom_change_board_position), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Confirms the settings dialog saved earlier, not the position dialog that is now the
        // latest one.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Bitmap after = capture();
        assertEquals(1024, after.getWidth());
        assertTrue(board.ratioX > widthBefore * 1.5f);                            // larger letters
        assertEquals(0, darkPixels(after, 0f, 0.6f, 0.4f, 1f));                    // nothing left at the lower left
        // Treats ratioX and ratioY as the caption's width and height as fractions of the image, so
        // this box covers the upper-right caption.
        assertTrue(darkPixels(after, 1f - board.ratioX, 0f, 1f, board.ratioY) > 0); // text at the upper right
        assertNotEquals(Color.WHITE, after.getPixel(after.getWidth() - 3, 3));        // with no white box
    }

    @Test
    public void fontsInstallOnlyAfterTheLicenceIsAccepted() throws Exception {
        // Needs a TrueType font on the host at this path.
        File source = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        File fonts = new File(served.getRoot(), "fonts/dejavu");
        fonts.mkdirs();
        Files.copy(source.toPath(), new File(fonts, "DejaVuSans.ttf").toPath());
        Files.write(new File(fonts, "LICENSE.txt").toPath(), "Bitstream Vera Fonts Copyright".getBytes(StandardCharsets.UTF_8));
        // The readme lists fonts as a [name] section whose license and font entries are paths
        // under the fonts folder.
        Files.write(new File(served.getRoot(), "fonts/readme.txt").toPath(),
            "[DejaVu Sans]\r\nlicense=/dejavu/LICENSE.txt\r\nfont=/dejavu/DejaVuSans.ttf\r\n".getBytes(StandardCharsets.UTF_8));
        File installed = new File(Environment.getExternalStorageDirectory(), "DONGSAN/FONTS/DejaVuSans.ttf");

        // Tries the same font three times: the back key (cancel), the negative button, then the
        // positive button; only the last may install it.
        for (int which : new int[] {0, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) { // 0: the back key
            RadioGroup fontGroup = settings().findViewById(R.id.fontGroup);
            // The last radio button in the font group opens the list of fonts to install.
            fontGroup.getChildAt(fontGroup.getChildCount() - 1).performClick();  // install additional fonts
            Start.run(1000);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("DejaVu Sans", list.getListView().getAdapter().getItem(0));
            shadowOf(list).clickOnItem(0);
            Start.run(1000);
            AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
            // The licence text from LICENSE.txt is shown as the dialog message before anything is
            // copied.
            assertEquals("Bitstream Vera Fonts Copyright", shadowOf(licence).getMessage().toString());
            if (which == 0) licence.cancel(); else press(licence, which);
            Start.run(1000);
            if (which != DialogInterface.BUTTON_POSITIVE) {
                assertEquals(board.getString(R.string.font_installation_cancel), ShadowToast.getTextOfLatestToast());
                // A declined licence must leave no font file behind, so the next round starts
                // clean.
                assertFalse(installed.exists());
            }
        }
        assertEquals(board.getString(R.string.font_installed), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(installed.toPath()));
        // After installing, FontManager.fontMap maps the font name to the installed file's path.
        assertEquals(installed.getAbsolutePath(), FontManager.fontMap.get("DejaVu Sans"));

        capture();
        // Baseline caption width with the default font, taken before the new font is selected.
        float plainWidth = board.ratioX;
        RadioGroup fontGroup = settings().findViewById(R.id.fontGroup);
        // The installed font appears as the second button in the font group.
        RadioButton font = (RadioButton) fontGroup.getChildAt(1);
        assertEquals("DejaVu Sans", font.getText().toString());
        fontGroup.check(font.getId());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The chosen font name is stored under fontInfoS in the default preferences.
        assertEquals("DejaVu Sans", PreferenceManager.getDefaultSharedPreferences(board).getString("fontInfoS", ""));
        capture();
        // A different ratioX shows the next caption is drawn in the new font.
        assertNotEquals(plainWidth, board.ratioX, 0.001f);  // the next caption is set in DejaVu Sans
    }
}
