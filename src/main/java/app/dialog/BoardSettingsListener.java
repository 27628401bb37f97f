/*
 * Saves the board settings dialog into the default shared preferences when a dialog button is
 * pressed, reading each widget passed to the constructor. Font size, corner position, image size,
 * color choice and font name are written, and the resolution only when its row is visible. A
 * single commit writes them together.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;

public class BoardSettingsListener  implements DialogInterface.OnClickListener {
    public BoardSettingsListener(BoardActivity activity, SeekBar fontSizeBar,
        RadioGroup posGroup, LinearLayout resolutionLayout, Spinner resolutionSpinner, Spinner imageSizeSpinner, RadioGroup colorGroup, int colorIndex,
        RadioGroup fontGroup) {

        this.activity = activity;
        this.fontSizeBar = fontSizeBar;
        this.positionGroup = posGroup;
        this.resolutionLayout = resolutionLayout;
        this.resolutionSpinner = resolutionSpinner;
        this.imageSizeSpinner = imageSizeSpinner;
        this.colorGroup = colorGroup;
        this.initialColorIndex = colorIndex;
        this.fontGroup = fontGroup;
    }

    public final BoardActivity activity;
    public final SeekBar fontSizeBar;
    public final RadioGroup positionGroup;
    public final LinearLayout resolutionLayout;
    public final Spinner resolutionSpinner;
    public final Spinner imageSizeSpinner;
    public final RadioGroup colorGroup;
    /**
     * Color index in effect when the dialog opened; colorInfo is written only when the selection
     * differs from it.
     */
    public final int initialColorIndex;
    public final RadioGroup fontGroup;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Defaults to 0,0, so with no position checked the bottom-left corner is saved.
        int newPosX = 0;
        int newPosY = 0;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();

        // The seek bar starts at 0, so progress is an offset from 15: progress 5 saves size 20.
        int fontSize = 15 + this.fontSizeBar.getProgress();

        switch (this.positionGroup.getCheckedRadioButtonId()) {
            // 왼쪽 하단
            case R.id.posLB:
                newPosX = 0;
                newPosY = 0;
                break;
            // 오른쪽 하단
            case R.id.posRB:
                // Corners are stored as 0 or 100 on each axis; for example, top-left is x 0, y
                // 100.
                newPosX = 100;
                newPosY = 0;
                break;
            // 왼쪽 상단
            case R.id.posLT:
                newPosX = 0;
                newPosY = 100;
                break;
            // 오른쪽 상단
            case R.id.posRT:
                newPosX = 100;
                newPosY = 100;
                break;
            default:
                break;
        }

        editor.putInt("fontSize", fontSize);
        editor.putInt("positionX", newPosX);
        editor.putInt("positionY", newPosY);

        // A hidden resolution row leaves the saved Resolution value unchanged.
        if (this.resolutionLayout.getVisibility() == View.VISIBLE) {
            editor.putInt("Resolution", this.resolutionSpinner.getSelectedItemPosition());
        }
        // Spinner rows 0 to 3 map to 1024, 2048, 3072 and 4096; any other position leaves
        // ImageSize as saved before.
        switch (this.imageSizeSpinner.getSelectedItemPosition()) {
            case 0:
                editor.putInt("ImageSize", 1024);
                break;
            case 1:
                editor.putInt("ImageSize", 2048);
                break;
            case 2:
                editor.putInt("ImageSize", 3072);
                break;
            case 3:
                editor.putInt("ImageSize", 4096);
                break;
            default:
                break;
        }
        // The checked color id is matched against FontManager.colorRadioIds, so that array's order
        // defines the stored index: the second id stores 1, and no match writes nothing.
        for (int i=0; i<FontManager.colorRadioIds.length; ++i) {
            if (this.colorGroup.getCheckedRadioButtonId() == FontManager.colorRadioIds[i]) {
                if (this.initialColorIndex != i) {
                    editor.putInt("colorInfo", i);
                }
                break;
            }
        }

        RadioButton btn = (RadioButton)this.fontGroup.getChildAt(this.fontGroup.getCheckedRadioButtonId());
        String fontInfoS = (String)btn.getText();

        editor.putString("fontInfoS", fontInfoS);
        // commit writes synchronously before onClick returns, unlike apply.
        editor.commit();
    }
}
