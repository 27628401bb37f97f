/*
 * Turns the font section chosen in the camera font dialog into a queue of download URLs on the
 * CameraActivity, then fetches that section's license text. When the license arrives it is shown
 * for confirmation: OK passes the queue to FontInstallListener, while the cancel paths go to
 * CameraFontCancelListener. A failed or cancelled license download clears the queue and shows a
 * toast.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class CameraFontSelectListener implements DialogInterface.OnClickListener {
    public CameraFontSelectListener(CameraActivity camera, ArrayList array) {
        this.activity = camera;
        this.fonts = array;
    }

    public final CameraActivity activity;
    public final ArrayList fonts;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes fonts directly; CameraFontDownloadCallback builds the row names from this
        // same list, in order.
        Util.IniSection section = (Util.IniSection)this.fonts.get(which);
        Map<String, String> entries = section.values;

        // No entries or no license key means nothing is queued or downloaded.
        if (entries == null) {
            return;
        }

        String licensePath = entries.get("license");
        if (licensePath == null) {
            return;
        }

        ArrayList<String> list = new ArrayList<>();

        // Paths are concatenated without a separator: web_server plus "/fonts" plus "/x.ttf" gives
        // web_server + "/fonts/x.ttf".
        String baseUrl = this.activity.getString(R.string.web_server) + "/fonts";
        String licenseUrl = baseUrl + licensePath;

        // All non-license values are queued, in the iteration order of the map returned by the INI
        // parser.
        for(Map.Entry<String, String> item : entries.entrySet()) {
            if (item.getKey().compareTo("license") == 0) {
                continue;
            }

            list.add(baseUrl + item.getValue());
        }

        // Stored before downloading, so CameraReadmeClickListener refuses new requests until a
        // callback or the cancel listener clears it.
        this.activity.pendingDownloads = list;

        Util.DownloadCallback callback = new Util.DownloadCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    String license = new String(bytes, "utf-8");

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    String verifyLicense = activity.getString(R.string.verify_license);

                    // OK starts the install of the queued files; Cancel, the back key or a tap
                    // outside clears the queue.
                    CameraFontCancelListener cancel = new CameraFontCancelListener(activity);
                    builder.setTitle(verifyLicense).setMessage(license)
                            .setPositiveButton(android.R.string.ok, new FontInstallListener(activity))
                            .setNegativeButton(android.R.string.cancel, cancel)
                            .setOnCancelListener(cancel).show();
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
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

        // The verify_license string doubles as the progress message for this download.
        Util.DownloadFileFromHTTP(this.activity, callback, licenseUrl, this.activity.getString(R.string.verify_license));
    }
}
