package app.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;

/**
 * Dialog button, and the dialog's back key or outside tap, that abandons the pending font
 * download and tells the user.
 */
public class FontCancelListener implements android.content.DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {
	public final BoardActivity activity;

	public FontCancelListener(BoardActivity activity_) {
		activity = activity_;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		activity.pendingDownloads = null;
		Toast.makeText(activity, R.string.font_installation_cancel, Toast.LENGTH_LONG).show();
	}

	public void onCancel(final DialogInterface dialog) {
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
}
