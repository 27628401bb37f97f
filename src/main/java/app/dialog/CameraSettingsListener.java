/*
 * Applies the camera settings dialog to the live CameraActivity fields and persists them to the
 * default shared preferences in one commit. Widgets are read into activity fields first, and the
 * editor is then filled from those fields. After committing, it refreshes the board view's
 * typeface, resizes the camera preview to the screen size and calls onPreviewChanged.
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

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;

public class CameraSettingsListener implements DialogInterface.OnClickListener {
    public CameraSettingsListener(CameraActivity cameraActivity, SeekBar sbFontSize, LinearLayout linearLayout, Spinner spRes, Spinner spDrctSize, RadioGroup rgDrctPos, RadioGroup rgBackColor, RadioGroup rgFont) {
        this.activity = cameraActivity;
        this.fontSizeBar = sbFontSize;
        this.resolutionLayout = linearLayout;
        this.resolutionSpinner = spRes;
        this.imageSizeSpinner = spDrctSize;
        this.positionGroup = rgDrctPos;
        this.colorGroup = rgBackColor;
        this.fontGroup = rgFont;
    }

    public final CameraActivity activity;
    public final SeekBar fontSizeBar;
    public final LinearLayout resolutionLayout;
    public final Spinner resolutionSpinner;
    public final Spinner imageSizeSpinner;
    public final RadioGroup positionGroup;
    public final RadioGroup colorGroup;
    public final RadioGroup fontGroup;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();

        // Progress is an offset from 15: progress 0 means size 15, and progress 10 means 25.
        this.activity.fontSize = 15 + this.fontSizeBar.getProgress();

        // A hidden resolution row keeps the current resolutionIndex, both in memory and in
        // preferences.
        if (this.resolutionLayout.getVisibility() == View.VISIBLE) {
            this.activity.resolutionIndex = this.resolutionSpinner.getSelectedItemPosition();
        }

        // Rows 0 to 3 give 1024 to 4096 in steps of 1024; other positions keep the current
        // imageSize, which is still saved below.
        switch (this.imageSizeSpinner.getSelectedItemPosition()) {
            case 0:
                this.activity.imageSize = 1024;
                break;
            case 1:
                this.activity.imageSize = 2048;
                break;
            case 2:
                this.activity.imageSize = 3072;
                break;
            case 3:
                this.activity.imageSize = 4096;
                break;
            default:
                break;
        }

        // An unchecked group keeps the previous position
        switch (this.positionGroup.getCheckedRadioButtonId()) {
            // 왼쪽 하단
            case R.id.posLB:
                this.activity.positionX = 0;
                this.activity.positionY = 0;
                break;
            // 오른쪽 하단
            case R.id.posRB:
                this.activity.positionX = 100;
                this.activity.positionY = 0;
                break;
            // 왼쪽 상단
            case R.id.posLT:
                this.activity.positionX = 0;
                this.activity.positionY = 100;
                break;
            // 오른쪽 상단
            case R.id.posRT:
                this.activity.positionX = 100;
                this.activity.positionY = 100;
                break;
            default:
                break;
        }

        // Font size, image size and positions are always written; Resolution only under the same
        // visibility check as above.
        editor.putInt("fontSize", this.activity.fontSize);
        if (this.resolutionLayout.getVisibility() == View.VISIBLE) {
            editor.putInt("Resolution", this.activity.resolutionIndex);
        }
        editor.putInt("ImageSize", this.activity.imageSize);
        editor.putInt("positionX", this.activity.positionX);
        editor.putInt("positionY", this.activity.positionY);

        // The index into FontManager.colorRadioIds is the stored color; when it already equals
        // colorInfo, nothing is written for color.
        for (int i = 0; i < FontManager.colorRadioIds.length; ++i) {
            if (this.colorGroup.getCheckedRadioButtonId() == FontManager.colorRadioIds[i]) {
                if (this.activity.colorInfo != i) {
                    this.activity.colorInfo = i;
                    editor.putInt("colorInfo", i);
                }
                break;
            }
        }

        RadioButton btn = (RadioButton)this.fontGroup.getChildAt(this.fontGroup.getCheckedRadioButtonId());
        this.activity.fontInfo = (String)btn.getText();
        // Reset to null together with the fontInfo change, before the view refresh below.
        this.activity.typeface = null;
        editor.putString("fontInfoS", this.activity.fontInfo);

        editor.commit();

        // View updates run after the commit, so they see fontSize, positions and colorInfo already
        // set on the activity.
        this.activity.boardView.applyTypeface();
        this.activity.cameraPreview.resizeToAspect(this.activity.screenWidth, this.activity.screenHeight);
        this.activity.onPreviewChanged();
    }
}
