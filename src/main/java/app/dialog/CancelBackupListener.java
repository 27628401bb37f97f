/*
 * Stops a running backup from a dialog button by raising the gallery's shared cancel flag, showing
 * a toast, and closing the output side of the backup connection if one is open.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;

public class CancelBackupListener implements DialogInterface.OnClickListener {
	public final GalleryActivity activity;
	
	/**
	 * バックアップ中に実行するキャンセル処理
	 * @param activity GalleryActivity
	 */
	public CancelBackupListener(GalleryActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is set while holding its own monitor, so any code that synchronizes on the same
		// object sees the change.
		synchronized (activity.cancelFlag) {
			activity.cancelFlag.value = true;
			Toast.makeText(activity, R.string.backup_files_canceled, Toast.LENGTH_LONG).show();
		}
		// The connection is null when no backup connection has been opened.
		if (activity.connection != null) {
			activity.connection.shutdownOutput();
		}
	}
}
