/*
 * Shows the font size chosen on a seek bar in a label, as the size string plus a number in
 * parentheses; only the label changes and nothing is stored.
 */
package app.dialog;

import android.widget.SeekBar;
import android.widget.TextView;

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;

public class FontSizeSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    public final CameraActivity activity;
    public final TextView label;

    public FontSizeSeekBarListener(final CameraActivity activity, final TextView label)
    {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        // The shown value is offset by 15, so progress 0 shows 15 and progress 10 shows 25.
        label.setText(String.format("%s(%d)", activity.getString(R.string.font_size), progress + 15));
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar)
    {
    }
}
