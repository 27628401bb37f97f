/*
 * Handles a pick in the font list dialog. The chosen INI section's entries become download URLs
 * under the server's fonts path, and they are queued on the activity's pendingDownloads while the
 * section's license file is fetched first. The license text is then shown for confirmation: OK
 * hands off to BoardFontInstallListener and the cancel paths go to FontCancelListener. A failed or
 * cancelled license download clears the queue so a later request is not refused.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class BoardFontSelectListener implements DialogInterface.OnClickListener {
    public BoardFontSelectListener(BoardActivity boardActivity, ArrayList array) {
        this.activity = boardActivity;
        this.fonts = array;
    }

    public final BoardActivity activity;
    public final ArrayList fonts;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes fonts directly, so the list must be in the same order as the dialog's
        // rows.
        Util.IniSection section = (Util.IniSection)this.fonts.get(which);
        Map<String, String> entries = section.values;

        // A section without entries or without a license key does nothing and leaves
        // pendingDownloads untouched.
        if (entries == null) {
            return;
        }

        String licensePath = entries.get("license");
        if (licensePath == null) {
            return;
        }

        ArrayList<String> list = new ArrayList<>();

        // Values are joined with no separator: a value "/a.ttf" yields web_server +
        // "/fonts/a.ttf".
        String baseUrl = this.activity.getString(R.string.web_server) + "/fonts";
        String licenseUrl = baseUrl + licensePath;

        // Every key except license becomes one file to fetch later; the license itself is only
        // shown, not queued.
        for(Map.Entry<String, String> item : entries.entrySet()) {
            if (item.getKey().compareTo("license") == 0) {
                continue;
            }

            list.add(baseUrl + item.getValue());
        }

        // Set before the license download starts, so the readme listener sees a non-null queue and
        // refuses a second request until a callback clears it.
        this.activity.pendingDownloads = list;

        Util.DownloadCallback callback = new Util.DownloadCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    String license = new String(bytes, "utf-8");

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    String verifyLicense = activity.getString(R.string.verify_license);

                    // OK installs the queued files; Cancel, the back key or a tap outside drops them.
                    FontCancelListener cancel = new FontCancelListener(activity);
                    builder.setTitle(verifyLicense).setMessage(license)
                            .setPositiveButton(android.R.string.ok, new BoardFontInstallListener(activity))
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

        Util.DownloadFileFromHTTP(this.activity, callback, licenseUrl, this.activity.getString(R.string.verify_license));
    }
}
