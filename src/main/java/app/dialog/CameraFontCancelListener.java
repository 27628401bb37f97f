package app.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;

// 설치취소
public class CameraFontCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * The license was declined (the cancel button, the back key or a tap outside), so the queued
     * font list is dropped.
     */
    public CameraFontCancelListener(CameraActivity camera) {
        this.activity = camera;
    }

    public final CameraActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing the list lets the readme button start a new download.
        this.activity.pendingDownloads = null;
        Toast.makeText(this.activity, R.string.font_installation_cancel, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
