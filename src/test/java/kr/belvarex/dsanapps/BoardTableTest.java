/*
 * Exercises the board screen's table cell by cell. Each test starts the board as the launcher's
 * runBoard button does, after seeding the default preferences with a saved table and a history
 * size. Taps go to a cell's centre by its address, edits happen in the text dialog the tap opens
 * and end with Enter or a back key, and most assertions compare the board's toText output. The
 * camera round trip is replayed by writing a JPEG to the path the board asks for and delivering
 * RESULT_OK. Text history is read straight from the Texts.db database under the root path.
 */
package kr.belvarex.dsanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import app.dialog.FontManager;
import app.dialog.TableView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The board screen's table and cells, driven as a user does from the launcher's board button. */
@RunWith(RobolectricTestRunner.class)
public class BoardTableTest {
    /** Site (text), Count (number), Date, GPS and Total (formula B2x2) rows. */
    static final String TABLE = "table(5,2)\n"
        + "1,1,1,1\nSite\n0\n1,2,1,1\nHanbit\n0\n"
        + "2,1,1,1\nCount\n0\n2,2,1,1\n12\n5\n"
        + "3,1,1,1\nDate\n0\n3,2,1,1\n\n1//yyyy.MM.dd//N\n"
        + "4,1,1,1\nGPS\n0\n4,2,1,1\n0, 0\n3\n"
        + "5,1,1,1\nTotal\n0\n5,2,1,1\n\n4//B2x2//4\n";

    /**
     * Kept so tests can drive the board's lifecycle, as pause and windowFocusChanged do below.
     */
    ActivityController<BoardActivity> controller;
    BoardActivity board;
    TableView table;

    /** Starts the board as the launcher's board button does, with the given saved table (or none). */
    BoardActivity open(String projectInf, int historyLimit) throws Exception {
        android.app.Application app = Start.prepareHost();
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // A null table or a size of 0 writes nothing, so the board falls back to its defaults;
        // commit writes at once, before the launcher starts.
        if (projectInf != null) e.putString("project_inf", projectInf);
        if (historyLimit > 0) e.putInt("item_size", historyLimit);
        e.commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DsanActivity launcher = Robolectric.buildActivity(DsanActivity.class, launch).setup().get();
        Start.run(300);
        launcher.findViewById(R.id.runBoard).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(BoardActivity.class, intent).setup();
        board = controller.get();
        table = board.tableView;
        Start.run(200);
        return board;
    }

    Util.LayoutCell cell(String address) {
        for (Util.LayoutCell c : table.grid.cells) {
            // An address is a column letter and then a row number, as B2 for row 2, column 2.
            if (c.address().equals(address)) return c;
        }
        throw new AssertionError(address);
    }

    /** A finger tap on the cell's middle. */
    void tap(String address) throws Exception {
        Util.LayoutCell c = cell(address);
        float x = table.toScreenX(c.x + c.width / 2), y = table.toScreenY(c.y + c.height / 2);
        long t = SystemClock.uptimeMillis();
        // Both events share down time t and the up comes 80 ms later, well inside Android's
        // long-press timeout, so the board sees a tap.
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        Start.run(100);
    }

    MyEditText editor() {
        // Only usable while the text dialog is open; textDialog is null once an edit ends.
        return (MyEditText) board.textDialog.findViewById(R.id.text);
    }

    void key(MyEditText edit, int code) {
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    void back(MyEditText edit) throws Exception {
        // The back key goes in at the pre-IME stage, where the edit field sees it before an input
        // method could take it; only the key-up is sent.
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Start.run(100);
    }

    /** The board's camera button, the camera leaving its picture in ORIGINAL, and the return. */
    void takePhoto() throws Exception {
        board.findViewById(R.id.callCamera1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(board).getNextStartedActivityForResult();
        // The board names the picture file in the "path" extra; writing a 640 by 480 JPEG there
        // puts a real picture where the board looks on return.
        File original = new File(camera.intent.getStringExtra("path"));
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(original)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(board).receiveResult(camera.intent, BoardActivity.RESULT_OK, null);
        Start.run(100);
    }

    List<String> history(String title) {
        // Opened read-only on each call and closed before returning, so each call sees the rows
        // the board has written so far.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DsanActivity.getRootPath() + "/Texts.db", null, SQLiteDatabase.OPEN_READONLY);
        List<String> texts = new ArrayList<>();
        // The title is bound as a parameter, so titles containing quotes need no escaping; rows
        // come back in rowid order.
        try (Cursor c = db.rawQuery("select text2 from text where text1=? order by rowid", new String[]{ title })) {
            while (c.moveToNext()) texts.add(c.getString(0));
        }
        db.close();
        return texts;
    }

    @Test
    public void startReadsTheDefaultTableAndFontsMakesOriginalAndSavesOnPause() throws Exception {
        File fonts = new File(Environment.getExternalStorageDirectory(), "DONGSAN/FONTS");
        fonts.mkdirs();
        // A font placed in DONGSAN/FONTS before the board starts must show up in
        // FontManager.fontMap under its family name.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), new File(fonts, "DejaVuSans.ttf").toPath());
        open(null, 0);
        // The default table's text has three lines per row, so the row count is a third of the
        // lines, and its first two lines are the first row's title and value.
        String[] init = board.getString(R.string.default_init).split("\n");
        assertTrue(table.toText(), table.toText().startsWith(String.format("table(%d,2)\n1,1,1,1,7\n%s\n0\n1,2,1,1,7\n%s\n",
            init.length / 3, init[0], init[1])));
        assertTrue(FontManager.fontMap.toString(), FontManager.fontMap.containsKey("DejaVu Sans"));
        assertTrue(new File(DsanActivity.getRootPath(), "ORIGINAL").isDirectory());

        tap("B1");
        editor().setText("Stage 2");
        back(editor());
        controller.pause();
        // Pausing saves the table under project_inf, the key open seeds.
        assertEquals(table.toText(), PreferenceManager.getDefaultSharedPreferences(board).getString("project_inf", null));
        assertTrue(table.toText().contains("\nStage 2\n"));
    }

    @Test
    public void textAndNumberCellsAreEditedAndEnterOrBackEndsTheEdit() throws Exception {
        open(TABLE, 0);
        tap("B1");
        assertEquals("Hanbit", editor().getText().toString());
        editor().setText("Hanbit Tower");
        back(editor());
        assertNull(board.textDialog);

        tap("B2");
        MyEditText number = editor();
        number.setText("");
        // Keys go in one at a time so the number field's filter applies: the letter A is dropped
        // and -3.5 remains.
        for (int code : new int[]{ KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5 }) {
            key(number, code);
        }
        assertEquals("-3.5", number.getText().toString());
        key(number, KeyEvent.KEYCODE_ENTER);
        Start.run(100);
        assertNull(board.textDialog);
        // The saved text gives every position line a fifth field of 7, although TABLE's lines have
        // four; the number keeps type 5.
        assertTrue(table.toText(), table.toText().contains("\nHanbit Tower\n0\n2,1,1,1,7\nCount\n0\n2,2,1,1,7\n-3.5\n5\n"));
    }

    @Test
    public void textHistoryIsKeptPerTitlePickedAndSwipedAway() throws Exception {
        // A history size of 2, so each title keeps only its two latest entries.
        open(TABLE, 2);
        for (String site : new String[]{ "Alpha", "O'Neil's yard", "Gamma" }) {
            tap("B1");
            editor().setText(site);
            back(editor());
            // The photo's return is what records the cell's text under its title, once per
            // picture.
            takePhoto();
        }
        // Alpha, the oldest of the three entries, is dropped; the apostrophe survives both storage
        // and the query.
        assertEquals(List.of("O'Neil's yard", "Gamma"), history("Site"));

        tap("B1");
        board.textDialog.findViewById(R.id.imageButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
        // The history list opens under request code 4.
        assertEquals(4, pick.requestCode);
        DragListView list = Robolectric.buildActivity(DragListView.class, pick.intent).setup().get();
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        int quoted = list.data_list.indexOf("O'Neil's yard");
        ((DragSortListView) rows).removeItem(1 - quoted);
        Start.run(500);
        assertEquals(List.of("O'Neil's yard"), list.data_list);
        // Swiping a row away also deletes it from the database.
        assertEquals(List.of("O'Neil's yard"), history("Site"));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Handing the list's result back fills the edit field with the picked text.
        shadowOf(board).receiveResult(pick.intent, DragListView.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("O'Neil's yard", editor().getText().toString());
        back(editor());
        assertTrue(table.toText(), table.toText().contains("\nO'Neil's yard\n0\n"));
    }

    @Test
    public void dateCellPickerWritesTheChosenDateInItsPattern() throws Exception {
        open(TABLE, 0);
        tap("B3");
        board.textDialog.findViewById(R.id.imageButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner format = dialog.findViewById(R.id.dateFormat);
        TimePicker time = dialog.findViewById(R.id.timePicker);
        // Index 5 of the format spinner is yyyy-MM-dd HH:mm; a pattern with a time makes the time
        // picker visible.
        format.setSelection(5); // yyyy-MM-dd HH:mm
        Start.run(100);
        assertEquals(android.view.View.VISIBLE, time.getVisibility());
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        time.setHour(14);
        time.setMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(100);
        assertEquals("2024-03-05 14:30", editor().getText().toString());
        back(editor());
        // The cell's value and its stored pattern both change to the chosen format.
        assertTrue(table.toText(), table.toText().contains("\n2024-03-05 14:30\n1//yyyy-MM-dd HH:mm//N\n"));
    }

    @Test
    public void formulaCellCalculatorTakesTappedCellsAppliesAndOpensHelp() throws Exception {
        open(TABLE, 0);
        // At start the board computes Total from B2: 12 x 2 = 24.
        assertTrue(table.toText(), table.toText().contains("\n24\n4//B2x2//4\n"));
        tap("B5");
        android.view.View calc = board.formulaDialog;
        calc.findViewById(R.id.clear).performClick();
        // While the calculator is open, tapping a cell adds its address to the formula.
        tap("B2");
        calc.findViewById(R.id.multiply).performClick();
        calc.findViewById(R.id.num_3).performClick();
        assertEquals("B2x3", ((android.widget.TextView) calc.findViewById(R.id.formula)).getText().toString());

        calc.findViewById(R.id.help).performClick();
        Intent help = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(board.getString(R.string.base_uri) + board.getString(R.string.help_formula), help.getDataString());

        calc.findViewById(R.id.apply).performClick();
        Start.run(200);
        assertNull(board.formulaDialog);
        // Applying recomputes with the new formula, 12 x 3 = 36, and stores the formula in the
        // type line.
        assertTrue(table.toText(), table.toText().contains("\n36\n4//B2x3//4\n"));
    }

    @Test
    public void gpsCellsFollowTheLocationWhileFocusedAndShowMap() throws Exception {
        open(TABLE, 0);
        LocationManager lm = (LocationManager) board.getSystemService(BoardActivity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Gaining window focus is what lets GPS cells follow location updates.
        controller.windowFocusChanged(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.566535);
        here.setLongitude(126.977969);
        shadowOf(lm).simulateLocation(here);
        Start.run(200);
        // The fix is rounded to four decimals: 37.566535 becomes 37.5665 and 126.977969 becomes
        // 126.9780.
        assertTrue(table.toText(), table.toText().contains("\n37.5665, 126.9780\n3\n"));

        tap("B4");
        board.gpsDialog.findViewById(R.id.show_map).performClick();
        Intent map = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map link carries the same rounded values, without the space.
        assertEquals("geo:37.5665,126.9780", map.getDataString());
    }

    /** The formula engine's rules, as formula cells of a saved table compute them on the board. */
    @Test
    public void formulaRules() throws Exception {
        String[][] cells = { // address, formula, result
            { "A1", "-5+3x2", "1" },            // a leading minus; x before +
            { "A2", "(-3+1)x2", "-4" },         // a leading minus inside parentheses
            { "A3", "(2+(3))x((1+2))", "15" },  // ')' right after ')'
            { "A4", "A1+A1", "2" },             // a formula cell used twice
            { "A5", "B1x3", "3.3" },            // rounded half up, not 3.3001
            { "A6", "2/3", "0.6667" },
            { "A7", "B7+1", "#CIRCULAR ERROR" }, // A7 and B7 refer to each other
            { "B7", "A7+1", "#CIRCULAR ERROR" },
        };
        // B1 holds 1.1 as a number; A5 multiplies it.
        StringBuilder sb = new StringBuilder("table(7,2)\n1,2,1,1\n1.1\n5\n");
        for (String[] c : cells) {
            // The row comes from the address's digits and the column from its letter: {"B7",
            // "A7+1"} gives 7,2,1,1, an empty text and 4//A7+1//4.
            sb.append(String.format("%s,%d,1,1\n\n4//%s//4\n", c[0].substring(1), c[0].charAt(0) - 'A' + 1, c[1]));
        }
        open(sb.toString(), 0);
        for (String[] c : cells) {
            // The formula is the failure message, so a failing rule names itself.
            assertEquals(c[1], c[2], cell(c[0]).value.text);
        }
    }
}
