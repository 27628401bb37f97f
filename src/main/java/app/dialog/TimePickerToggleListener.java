package app.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TimePicker;

import kr.belvarex.dsanapps.BoardActivity;

/**
 * @param options entries of the form name&mode; mode "0" hides the time controls
 * @param timePicker TimePicker
 * @param checkBox   CheckBox
 */
public class TimePickerToggleListener implements AdapterView.OnItemSelectedListener {
	/**
	 * Each option is name&mode; mode "0" hides the time controls, any other mode shows them.
	 */
	public final String[] options;
	public final TimePicker timePicker;
	public final CheckBox checkBox;

	public TimePickerToggleListener(BoardActivity activity_, String[] options_, TimePicker timePicker_, CheckBox checkBox_) {
		options = options_;
		timePicker = timePicker_;
		checkBox = checkBox_;
	}

	@Override
	public void onItemSelected(AdapterView<?> list, View view, int index, long id) {
		// Throws if an option has no '&' part.
		if(options[index].split("&")[1].compareTo("0")==0) {
			//mode 0: no time setting
			timePicker.setVisibility(View.GONE);
			checkBox.setVisibility(View.GONE);
		} else {
			timePicker.setVisibility(View.VISIBLE);
			checkBox.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		//ignore
	}
}
