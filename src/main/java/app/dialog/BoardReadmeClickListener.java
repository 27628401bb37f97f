/*
 * Closes the given dialog and then, unless a font download is still queued on the activity,
 * fetches the server's fonts readme and passes it to FontListCallback with a fixed Korean progress
 * message.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

// 폰트 설치 준비중
public class BoardReadmeClickListener implements View.OnClickListener {
    public BoardReadmeClickListener(BoardActivity activity, AlertDialog alertDialog) {
        this.activity = activity;
        this.dialog = alertDialog;
    }

    public final BoardActivity activity;
    public final AlertDialog dialog;

    @Override
    public void onClick(View view) {
        // The dialog is cancelled even when the request is then refused.
        this.dialog.cancel();

        if (this.activity.pendingDownloads != null) {
            Toast.makeText(this.activity, R.string.previous_download_not_complete, Toast.LENGTH_LONG).show();
            return;
        }

        String url = this.activity.getString(R.string.web_server) + "/fonts/readme.txt";

        Util.DownloadCallback callback = new FontListCallback(this.activity);

        String messageRequest = "설치준비중 입니다.";

        Util.DownloadFileFromHTTP(this.activity, callback, url, messageRequest);
    }
}
