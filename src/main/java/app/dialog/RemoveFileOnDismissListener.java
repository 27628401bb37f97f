/*
 * When its dialog is dismissed, asks the web server to remove the uploaded form whose code is in
 * the code1 field, by posting it as "userfile" to "/remove". An empty field sends nothing.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class RemoveFileOnDismissListener implements DialogInterface.OnDismissListener {
    public final View view;
    public final BoardActivity activity;
    public RemoveFileOnDismissListener(BoardActivity activity_, View v) {
        activity = activity_; view = v;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        String id = ((TextView) view.findViewById(R.id.code1)).getText().toString();
        if(!id.isEmpty()) {
            String url = activity.getString(R.string.web_server) + "/remove";
            HashMap<String, String> data = new HashMap<>();
            data.put("userfile", id);

            Util.HttpPost(url, data, new Util.ResponseCallback() {
                @Override
                public void onResponse(int code, String text) {
                    // Success is silent; only a non-200 reply is shown, as a toast of the reply
                    // text.
                    if (code != 200)
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
