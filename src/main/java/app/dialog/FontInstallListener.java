/*
 * Starts installing the CameraActivity's queued font URLs once the license dialog's OK is pressed.
 * It needs mounted external storage and a DONGSAN/FONTS folder there, creating the folder if
 * absent, then downloads every queued file into it. Success reloads FontManager's font map, and
 * each download outcome clears the queue.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class FontInstallListener implements DialogInterface.OnClickListener {
    public FontInstallListener(CameraActivity camera) {
        this.activity = camera;
    }

    public final CameraActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Returns silently when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }

        String filePathToSave = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DONGSAN/FONTS";

        File folder = new File(filePathToSave);

        // mkdirs also creates DONGSAN when it is missing; failure shows a toast and stops before
        // any download.
        if (!folder.isDirectory()) {
            if (!folder.mkdirs()) {
                Toast.makeText(this.activity, R.string.not_create_font_folder, Toast.LENGTH_LONG).show();

                return;
            }
        }

        Util.DownloadCallback callback = new Util.DownloadCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Rebuilds FontManager.fontMap from the fonts folder, then clears the queue so a
                // new request is accepted.
                FontManager.loadFonts();
                activity.pendingDownloads = null;

                Toast.makeText(activity, R.string.font_installed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage) {
                activity.pendingDownloads = null;

                String message = activity.getString(R.string.download_error);

                Toast.makeText(activity, String.format("%s(%s)", message, errorMessage), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                activity.pendingDownloads = null;

                Toast.makeText(activity, R.string.download_cancel, Toast.LENGTH_LONG).show();
            }
        };

        Util.DownloadFilesFromHTTP(this.activity, callback, this.activity.pendingDownloads, folder.getAbsolutePath());
    }
}
