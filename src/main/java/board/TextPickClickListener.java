package board;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.dialog.BoardDragListener;
import app.dialog.DateTimePickListener;
import app.dialog.TimePickerToggleListener;
import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.DragListView;
import kr.belvarex.dsanapps.MyEditText;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

/**
 * The button beside the cell editor. Type 0 picks an earlier text of the same title from the
 * history list (request 4); type 1 picks a date, or a date and time, and its format.
 */
public class TextPickClickListener implements View.OnClickListener {
    /**
     * "pattern&mode"; mode 0 is a date only, mode 1 a date and time.
     */
    public static final String[] DATE_FORMATS = new String[]{
        "yyyy.MM.dd&0", "yyyy-MM-dd&0", "yyyy/MM/dd&0", "yy.MM.dd&0",
        "yyyy.MM.dd HH:mm&1", "yyyy-MM-dd HH:mm&1", "yyyy/MM/dd HH:mm&1"
    };

    public final BoardActivity activity;
    public final int type;
    public final Util.LayoutCell cell;
    public final MyEditText editText;

    public TextPickClickListener(BoardActivity activity, int type, Util.LayoutCell cell, MyEditText editText) {
        this.activity = activity;
        this.type = type;
        this.cell = cell;
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        // Type 1 opens the date dialog; every other type opens the history list.
        if (type == 1) {
            pickDate();
            return;
        }
        // 같은 제목으로 입력된 텍스트 히스토리를 읽음
        activity.openTextDb();
        String title = activity.tableView.findColumnLabel(cell);
        ArrayList<String> items = new ArrayList<>();
        SQLiteDatabase db = activity.textDbHelper.getReadableDatabase();
        // Only texts saved under this column title; the most used come first, and ties go to the
        // latest.
        Cursor cursor = db.rawQuery("select text2 from text where text1=? order by count desc, time desc", new String[]{ title });
        while (cursor.moveToNext()) {
            items.add(cursor.getString(0));
        }
        cursor.close();
        db.close();

        // Kept on the activity with their title while the history screen runs as request 4.
        activity.historyTexts = items;
        activity.historyTitle = title;
        // DragListView reads this static handle, so it is set before the screen starts.
        DragListView.board_handle = new BoardDragListener(activity);
        Intent intent = new Intent(activity, DragListView.class);
        intent.putExtra("data", items.toArray(new String[0]));
        activity.startActivityForResult(intent, 4);
    }

    public final void pickDate() {
        View view = View.inflate(activity, R.layout.dialog_datetime, null);
        Spinner spinner = view.findViewById(R.id.dateFormat);
        CheckBox checkBox = view.findViewById(R.id.autoDate);
        DatePicker datePicker = view.findViewById(R.id.datePicker);
        TimePicker timePicker = view.findViewById(R.id.timePicker);

        String[] args = cell.value.args;
        ArrayList<String> labels = new ArrayList<>();
        int selection = 0;
        for (int i = 0; i < DATE_FORMATS.length; ++i) {
            // The spinner shows only the pattern part of each entry, without "&mode".
            String pattern = DATE_FORMATS[i].split("&")[0];
            labels.add(pattern);
            // The cell's saved pattern in args[0] picks its row; with no args, or an unknown
            // pattern, row 0 is used.
            if (args != null && args.length > 0 && pattern.equals(args[0])) {
                selection = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
        // The listener gets the full table with the mode suffixes, and the labels do not have
        // them.
        spinner.setOnItemSelectedListener(new TimePickerToggleListener(activity, DATE_FORMATS, timePicker, checkBox));
        // Ticked only when args[1] is "Y" in either case.
        checkBox.setChecked(args != null && args.length > 1 && args[1].equalsIgnoreCase("Y"));

        // 셀의 현재 날짜로 시작, 읽을 수 없으면 지금
        Calendar calendar = Calendar.getInstance();
        try {
            // parse needs only a leading match. With "yyyy.MM.dd", the text "2024.01.02 10:30"
            // gives that day at 00:00. Empty text throws and keeps now.
            calendar.setTime(new SimpleDateFormat(labels.get(selection)).parse(editText.getText().toString()));
        } catch (ParseException ignored) {
            // no code
        }
        // Calendar months are 0-based, as DatePicker expects, so MONTH is passed unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // Cancel leaves the cell untouched.
        new AlertDialog.Builder(activity).setView(view)
            .setPositiveButton(android.R.string.ok, new DateTimePickListener(activity, spinner, DATE_FORMATS, checkBox,
                calendar, datePicker, timePicker, editText, cell.value))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
