/*
 * Drives the board's table editor end to end under Robolectric. Each test opens the launcher,
 * follows its runBoard button into the board, then follows the board's callSetup button into the
 * editor under request code 5. Helpers find cells by their text, turn a cell's centre into a
 * screen touch through the view's toScreenX and toScreenY, and redraw the table into a bitmap
 * after each change so pixel checks and later lookups see the current layout. Back either leaves
 * the editor open or finishes it; the result's "contents", "folder", "file" and "itemSize" extras
 * carry the edit back to the board. startEditor must run before any helper that reads set.
 */
package kr.belvarex.dsanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The table editor, started from the board's callSetup button as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BoardSetTest {
    /**
     * Built before each test; set and shot stay null until startEditor, and every draw replaces
     * shot.
     */
    BoardActivity board;
    BoardSetActivity set;
    Bitmap shot;

    @Before
    public void openFromBoard() throws Exception {
        android.app.Application app = Start.prepareHost();
        // The package's launch intent, so the launcher starts as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DsanActivity launcher = Robolectric.buildActivity(DsanActivity.class, launch).setup().get();
        Start.run(200);
        launcher.findViewById(R.id.runBoard).performClick();
        // The board gets exactly the intent the launcher started for a result, with whatever
        // extras the launcher put in it.
        board = Robolectric.buildActivity(BoardActivity.class, shadowOf(launcher).getNextStartedActivityForResult().intent).setup().get();
        Start.run(200);
    }

    void startEditor() throws Exception {
        board.findViewById(R.id.callSetup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
        // 5 is the editor's request code; the last test hands the result back to the board's
        // onActivityResult under the same code.
        assertEquals(5, started.requestCode);
        // Built from the board's intent, so the editor starts from the board's current table and
        // marks.
        set = Robolectric.buildActivity(BoardSetActivity.class, started.intent).setup().get();
        draw();
    }

    /** Lays the screen out and draws the table as the device does (a canvas of the view's size). */
    void draw() {
        // Running the queued layout first gives the view a real width and height;
        // Bitmap.createBitmap throws on a width or height of zero.
        shadowOf(Looper.getMainLooper()).idle();
        shot = Bitmap.createBitmap(set.boardView.getWidth(), set.boardView.getHeight(), Bitmap.Config.ARGB_8888);
        set.boardView.draw(new Canvas(shot));
    }

    Util.LayoutCell cell(String text) {
        // Text must match exactly and the first match in grid order wins, so tests only look up
        // texts that occur once; a miss fails the test instead of returning null.
        for (Util.LayoutCell c : set.boardView.grid.cells) if (c.value.text.equals(text)) return c;
        throw new AssertionError("no cell " + text);
    }

    void touch(int action, Util.LayoutCell c) {
        app.dialog.TableView t = set.boardView;
        // The cell's centre in grid units is mapped to screen pixels, so the touch lands inside
        // the cell whatever the view's scale; down time and event time are both 0.
        t.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, t.toScreenX(c.x + c.width / 2), t.toScreenY(c.y + c.height / 2), 0));
    }

    /** A finger on the first cell, slid to the last one (the selection spans them), lifted. */
    void select(String first, String last) {
        Util.LayoutCell a = cell(first), b = cell(last);
        touch(MotionEvent.ACTION_DOWN, a);
        // The move onto the last cell before lifting is what widens the selection; with first
        // equal to last the selection is that one cell.
        touch(MotionEvent.ACTION_MOVE, b);
        touch(MotionEvent.ACTION_UP, b);
        draw();
    }

    void click(int id) {
        set.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as a dialog or a toast, before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        draw();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** Back; returns the table text handed to the board, or null when the editor stayed. */
    String back() {
        set.onBackPressed();
        // The editor refused to close, as when no cell holds the file mark; there is no result to
        // read then.
        if (!set.isFinishing()) return null;
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        return shadowOf(set).getResultIntent().getStringExtra("contents");
    }

    /**
     * The default table's first three rows, two cells each. Every cell takes three lines: its
     * position line, its text, and its type line, 0 for plain text here. Tests append the
     * remaining rows to this prefix.
     */
    static final String ROWS = "1,1,1,1,7\nWork item\n0\n1,2,1,1,7\nEarthworks\n0\n2,1,1,1,7\nLocation\n0\n2,2,1,1,7\nBlock A\n0\n"
        + "3,1,1,1,7\nProject\n0\n3,2,1,1,7\nHanbit HQ new building\n0\n";

    @Test
    public void startShowsTheBoardTableWithItsMarks() throws Exception {
        startEditor();
        String given = board.tableView.toText();
        // Cells are counted row by row from 0, so Earthworks is cell 1 and Block A is cell 3, the
        // folder and file indices the result carries below.
        assertEquals("Earthworks", set.boardView.startMark.text);
        assertEquals("Block A", set.boardView.endMark.text);
        assertEquals("50", set.itemSizeEdit.getText().toString());
        assertTrue(set.saveOriginalBox.isChecked());
        app.dialog.TableView t = set.boardView;
        Util.LayoutCell folder = cell("Earthworks"), file = cell("Block A");
        // A point 3 pixels inside each marked cell's top-left corner shows the mark colour: red
        // for the folder cell, blue for the file cell.
        assertEquals(Color.RED, shot.getPixel((int) t.toScreenX(folder.x) + 3, (int) t.toScreenY(folder.y) + 3));
        assertEquals(Color.BLUE, shot.getPixel((int) t.toScreenX(file.x) + 3, (int) t.toScreenY(file.y) + 3));
        // With no edits, back hands the board the same table text it started from.
        assertEquals(given, back());
        Intent result = shadowOf(set).getResultIntent();
        assertEquals(1, result.getIntExtra("folder", -1));
        assertEquals(3, result.getIntExtra("file", -1));
    }

    @Test
    public void addItemAddsATitleAndATypedValueRow() throws Exception {
        startEditor();
        click(R.id.addItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Weather");
        ((RadioGroup) dialog.findViewById(R.id.itemType)).check(R.id.radio5);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        String text = back();
        // One more row raises the header's row count from 5 to 6; the new title cell has type 0,
        // and the value cell is empty with type 5 from the radio5 choice.
        assertTrue(text, text.startsWith("table(6,2)\n"));
        assertTrue(text, text.endsWith("6,1,1,1,7\nWeather\n0\n6,2,1,1,7\n0\n5\n"));
    }

    @Test
    public void delItemDeletesTickedRowsButNotMarkedOrAll() throws Exception {
        startEditor();
        click(R.id.delItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list holds one row title per row in table order, so index 4 is the fifth row's
        // title.
        assertEquals("Contractor", dialog.getListView().getAdapter().getItem(4));
        // Ticking all five rows is refused, since no table may be left without cells.
        for (int i = 0; i < 5; i++) shadowOf(dialog).clickOnItem(i);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(set.getString(R.string.cannot_delete_all_cells), toast());

        click(R.id.delItem);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 (Location) holds Block A, the file-marked cell, so this deletion is refused.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(4);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(set.getString(R.string.cannot_delete_file_cell), toast());

        click(R.id.delItem);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Rows 3 and 4 hold no mark; deleting them leaves exactly the three ROWS rows under a
        // table(3,2) header.
        shadowOf(dialog).clickOnItem(3);
        shadowOf(dialog).clickOnItem(4);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("table(3,2)\n" + ROWS, back());
    }

    @Test
    public void initRestoresTheDefaultTable() throws Exception {
        // A one-row table with its own marks and history size, so the test can see init replace
        // all of them.
        board.tableView.createTable("table(1,2)\n1,1,1,1,7\nA\n0\n1,2,1,1,7\nB\n0\n", false);
        board.folderIndex = 0;
        board.fileIndex = 1;
        board.historyLimit = 9;
        shadowOf(Looper.getMainLooper()).idle();
        startEditor();
        click(R.id.init);
        draw();
        String text = back();
        // Init brings back the five-row default: the three ROWS rows, then the Date row.
        assertTrue(text, text.startsWith("table(5,2)\n" + ROWS + "4,1,1,1,7\nDate\n0\n"));
        Intent result = shadowOf(set).getResultIntent();
        assertEquals(1, result.getIntExtra("folder", -1));
        assertEquals(3, result.getIntExtra("file", -1));
        // Init also resets the item size to 50, although the board handed over 9.
        assertEquals(50, result.getIntExtra("itemSize", -1));
    }

    @Test
    public void setImageDirectoryStoresAndMakesTheFolder() throws Exception {
        startEditor();
        click(R.id.setImageDirectory);
        // Item 1 of the directory choices is DCIM/BOARD under external storage. Choosing it stores
        // both the absolute path and the name shown on the button, and creates the folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/BOARD");
        assertEquals(dir.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(set).getString("image_directory", null));
        assertEquals("/DCIM/BOARD", PreferenceManager.getDefaultSharedPreferences(set).getString("image_directory_name", null));
        assertTrue(dir.isDirectory());
        assertEquals("/DCIM/BOARD", set.imageDirectoryButton.getText().toString());
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        startEditor();
        click(R.id.help);
        Intent view = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The help page's address is base_uri followed by help_html.
        assertEquals(set.getString(R.string.base_uri) + set.getString(R.string.help_html), view.getDataString());
    }

    @Test
    public void splitMergeAndDeleteCells() throws Exception {
        startEditor();
        select("Project", "Project");
        click(R.id.addCol); // Project | "" | Hanbit..., the other rows span the new column
        draw();
        assertEquals(3, set.boardView.grid.columnCount);
        assertEquals(2, cell("Work item").columnSpan);
        select("Work item", "Location");
        click(R.id.addRow);
        draw();
        // addRow takes cells from one row only, so a selection over two rows is refused.
        assertEquals(set.getString(R.string.select_same_row_cells), toast());
        select("Date", "Date");
        click(R.id.addRow); // Date over a new empty cell
        draw();
        select("Project", "Hanbit HQ new building");
        click(R.id.merge); // the row becomes one cell, and the column no cell needs goes
        draw();
        select("Location", "Block A");
        click(R.id.delete);
        // Block A holds the file mark, so the delete is refused and the row stays.
        assertEquals(set.getString(R.string.cannot_delete_file_cell), toast());
        select("Contractor", "Hanbit Construction");
        // The Contractor row holds no mark and goes.
        click(R.id.delete);
        draw();
        String date = new java.text.SimpleDateFormat("yyyy.MM.dd").format(new java.util.Date());
        // Worked result: rows 1 and 2 are unchanged. Project sits at 3,1 with 2 in its fourth
        // field, the merged row across both columns. Date is at 4,1, and its value cell at 4,2 has
        // 2 in its third field, next to the new empty cell at 5,1. The value shows today's date in
        // its yyyy.MM.dd pattern, hence the date computed just above.
        assertEquals("table(5,2)\n" + ROWS.substring(0, ROWS.indexOf("3,1")) + "3,1,1,2,7\nProject\n0\n4,1,1,1,7\nDate\n0\n"
            + "4,2,2,1,7\n" + date + "\n1//yyyy.MM.dd//Y\n5,1,1,1,7\n\n0\n", back());
    }

    @Test
    public void setPropertySetsTypeBordersAlignmentAndGps() throws Exception {
        // The last known GPS fix is set before the editor starts, so a cell turned into a GPS cell
        // can be filled in at once.
        LocationManager lm = (LocationManager) board.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setAccuracy(5);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        startEditor();
        select("Hanbit Construction", "Hanbit Construction");
        click(R.id.setProperty);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.right)).setChecked(false);
        ((RadioGroup) dialog.findViewById(R.id.align)).check(R.id.align_right);
        ((RadioGroup) dialog.findViewById(R.id.itemType)).check(R.id.radio3);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(back().endsWith("5,2,1,1,18\n37.5665, 126.9780\n3//WGS84\n"));
    }

    @Test
    public void moveExplainsAndDraggingSwapsCells() throws Exception {
        startEditor();
        click(R.id.move);
        // Move first shows the touch_cells_move explanation.
        assertEquals(set.getString(R.string.touch_cells_move), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        select("Earthworks", "Earthworks");
        // With Earthworks selected, dragging from it onto Hanbit HQ new building swaps the two
        // cells.
        touch(MotionEvent.ACTION_DOWN, cell("Earthworks"));
        touch(MotionEvent.ACTION_MOVE, cell("Hanbit HQ new building"));
        touch(MotionEvent.ACTION_UP, cell("Hanbit HQ new building"));
        draw();
        assertTrue(back().startsWith("table(5,2)\n1,1,1,1,7\nWork item\n0\n1,2,1,1,7\nHanbit HQ new building\n0\n"));
        // The folder mark follows Earthworks to its new place, cell 5.
        assertEquals(5, shadowOf(set).getResultIntent().getIntExtra("folder", -1));
    }

    @Test
    public void folderAndFileMarksGoOnOneTextCell() throws Exception {
        startEditor();
        select("Project", "Location");
        click(R.id.setFolderName);
        // The folder mark takes exactly one cell, so a two-cell selection is refused with a toast.
        assertEquals(set.getString(R.string.select_one_cell), toast());
        select("Hanbit HQ new building", "Hanbit HQ new building");
        click(R.id.setFolderName);
        select("Hanbit Construction", "Hanbit Construction");
        click(R.id.setFileName);
        back();
        Intent result = shadowOf(set).getResultIntent();
        assertEquals(5, result.getIntExtra("folder", -1));
        // Counting two cells per row from 0, Hanbit HQ new building is cell 5 and Hanbit
        // Construction is cell 9.
        assertEquals(9, result.getIntExtra("file", -1));
    }

    @Test
    public void backNeedsBothMarksAndTheBoardAppliesTheResult() throws Exception {
        board.fileIndex = 99; // no cell there
        startEditor();
        // No cell 99 exists, so back is refused and the editor stays open.
        assertEquals(null, back());
        assertEquals(set.getString(R.string.not_set_file), toast());
        select("Date", "Date");
        click(R.id.setFileName);
        set.itemSizeEdit.setText("20");
        set.saveOriginalBox.setChecked(false);
        String text = back();
        // The result goes back through the board's own onActivityResult under request code 5.
        board.onActivityResult(5, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertEquals(text, board.tableView.toText());
        // Date is cell 6, the first cell of row 4.
        assertEquals(6, board.fileIndex);
        // The item size of 20 from the edit box becomes the board's historyLimit, and the unticked
        // box clears saveOriginal.
        assertEquals(20, board.historyLimit);
        assertFalse(board.saveOriginal);
    }
}
