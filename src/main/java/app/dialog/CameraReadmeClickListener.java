/*
 * Dismisses the given dialog and then, if no font queue is pending on the CameraActivity,
 * downloads the server's fonts readme for CameraFontDownloadCallback to list; otherwise a toast
 * reports the unfinished earlier download.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

// 폰트 설치 준비중
public class CameraReadmeClickListener implements View.OnClickListener {
    public CameraReadmeClickListener(CameraActivity camera, AlertDialog alertDialog) {
        this.activity = camera;
        this.dialog = alertDialog;
    }

    public final CameraActivity activity;
    public final AlertDialog dialog;

    @Override
    public void onClick(View view) {
        this.dialog.cancel();
        // pendingDownloads stays non-null from font selection until an install, error, cancel or
        // declined license clears it.
        if (this.activity.pendingDownloads != null) {
            Toast.makeText(this.activity, R.string.previous_download_not_complete, Toast.LENGTH_LONG).show();
            return;
        }

        String url = this.activity.getString(R.string.web_server) + "/fonts/readme.txt";

        Util.DownloadCallback callback = new CameraFontDownloadCallback(this.activity);

        String messageRequest = "설치준비중 입니다.";

        Util.DownloadFileFromHTTP(this.activity, callback, url, messageRequest);
    }
}
