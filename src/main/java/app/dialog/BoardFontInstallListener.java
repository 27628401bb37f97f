/*
 * On the dialog click, makes sure a DONGSAN/FONTS folder exists on mounted external storage and
 * downloads activity.pendingDownloads into it. When storage is not mounted, nothing happens. Each
 * download callback clears pendingDownloads and shows a toast, and success first reloads fonts
 * through FontManager.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class BoardFontInstallListener implements DialogInterface.OnClickListener {
	public final BoardActivity activity;

	public BoardFontInstallListener(BoardActivity activity_) {
		activity = activity_;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			File file = Environment.getExternalStorageDirectory();
			File target = new File(file.getAbsolutePath() + "/DONGSAN/FONTS");
			if(!target.isDirectory()) {
				// mkdirs also creates any missing parent folders. If it fails, the download is
				// never started.
				if(!target.mkdirs()) {
					Toast.makeText(activity, R.string.not_create_font_folder, Toast.LENGTH_LONG).show();
					return;
				}
			}
			Util.DownloadFilesFromHTTP(activity, new Util.DownloadCallback() {
				@Override
				public void onCancel() {
					activity.pendingDownloads = null;
					Toast.makeText(activity, R.string.download_cancel, Toast.LENGTH_LONG).show();
				}
				@Override
				public void onError(String error) {
					activity.pendingDownloads = null;
					Toast.makeText(activity, String.format("%s(%s)", activity.getString(R.string.download_error), error), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(byte[] content) {
					FontManager.loadFonts();
					activity.pendingDownloads = null;
					Toast.makeText(activity, R.string.font_installed, Toast.LENGTH_LONG).show();
				}
			}, activity.pendingDownloads, target.getAbsolutePath());
		}
	}
}
