/*
 * Updates a label with the font size the seek bar represents as it moves; touch start and stop
 * need no action.
 */
package app.dialog;

import android.widget.SeekBar;
import android.widget.TextView;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;

public class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public FontSizeSeekListener(BoardActivity boardActivity, TextView textView) {
        this.activity = boardActivity;
        this.label = textView;
    }

    public final BoardActivity activity;
    public final TextView label;

    @Override
    public void onProgressChanged(SeekBar fontSizeSeekBar, int progress, boolean fromUser) {
        String fontSizeLabel = activity.getString(R.string.font_size);
        // Shows progress plus 15, the same offset the settings listeners save: progress 3 displays
        // 18.
        this.label.setText(String.format("%s(%d)", fontSizeLabel, progress + 15));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
