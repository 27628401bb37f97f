/*
 * Logs each scanned file's path and the content Uri it was given. The constructor ignores the
 * activity it receives.
 */
package app.dialog;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import kr.belvarex.dsanapps.BoardActivity;

public class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
	public MediaScanListener(BoardActivity boardActivity) {

	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.v("MediaScanWork", "file " + path + " was scanned seccessfully: " + uri);
	}
}
