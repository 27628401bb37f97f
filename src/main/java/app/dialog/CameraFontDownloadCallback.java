/*
 * Receives the fonts readme, parses it as INI text and offers one dialog row per section name;
 * choosing a row hands the parsed sections to CameraFontSelectListener. Download failure or cancel
 * clears the activity's pendingDownloads and shows a toast.
 */
package app.dialog;

import android.app.AlertDialog;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class CameraFontDownloadCallback implements Util.DownloadCallback {
    public CameraFontDownloadCallback(CameraActivity camera) {
        this.activity = camera;
    }

    public final CameraActivity activity;

    @Override
    public void onSuccess(byte[] data) {
        String contents;
        try {
            // A decoding failure only shows the exception message, and no dialog appears.
            contents = new String(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this.activity, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        ArrayList<Util.IniSection> items = Util.LoadINI(contents);

        ArrayList<String> names = new ArrayList<>();

        for(Util.IniSection entry : items) {
            names.add(entry.name);
        }

        // Names are copied in list order, so row which in the dialog is section which in items.
        String[] entryArray = names.toArray(new String[names.size()]);

        String question = this.activity.getString(R.string.select_fonts);
        String noText = this.activity.getString(R.string.no);

        // The negative button has a null listener, so declining just closes the dialog.
        new AlertDialog.Builder(this.activity)
                .setTitle(question)
                .setItems(entryArray, new CameraFontSelectListener(this.activity, items))
                .setNegativeButton(noText, null).show();
    }

    @Override
    public void onError(String errorMessage) {
        this.activity.pendingDownloads = null;

        String message = this.activity.getString(R.string.download_error);

        Toast.makeText(this.activity, String.format("%s(%s)", message, errorMessage), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel() {
        this.activity.pendingDownloads = null;

        Toast.makeText(this.activity, R.string.download_cancel, Toast.LENGTH_LONG).show();
    }
}
