/*
 * Applies a date/time picker dialog to a board cell. It takes the format chosen in the spinner,
 * builds the date from the pickers into the shared calendar, and writes the formatted text into
 * the field. The pattern and auto-date flag are stored in the cell value before the table is laid
 * out again.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.Util;

public class DateTimePickListener implements DialogInterface.OnClickListener {
    public final BoardActivity activity;
    public final Spinner spinner;
    public final String[] formats;
    public final CheckBox checkBox;
    public final Calendar calendar;
    public final EditText textField;
    public final DatePicker datePicker;
    public final TimePicker timePicker;
    public final Util.CellValue result;
    public DateTimePickListener(BoardActivity activity_, Spinner s, String[] f, CheckBox c, Calendar cal, DatePicker dp, TimePicker tp, EditText e, Util.CellValue r) {
        activity = activity_; spinner = s; formats = f; checkBox = c; calendar = cal; datePicker = dp; timePicker = tp; textField = e; result = r;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        int pos = spinner.getSelectedItemPosition();
        // Each format entry has the form "pattern&flag", for example "yyyy-MM-dd&0". An entry
        // without '&' would make token[1] throw.
        String[] token = formats[pos].split("&");
        SimpleDateFormat formatter = new SimpleDateFormat(token[0]);

        // A hidden checkbox counts as "N" whatever its checked state.
        String autoDate = (checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked())?"Y":"N";

        // Flag "0" sets only the date, so the hour and minute already in calendar are kept. Any
        // other flag also takes the time picker's hour and minute.
        if(token[1].compareTo("0") == 0)
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        else
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        Date date = calendar.getTime();
        textField.setText(formatter.format(date));
        result.type = 1;
        // The cell keeps the pattern rather than the formatted text, together with the "Y"/"N"
        // flag, and its type is set to 1.
        result.args = new String[] {token[0], autoDate};

        activity.tableView.requestLayout();
    }
}
