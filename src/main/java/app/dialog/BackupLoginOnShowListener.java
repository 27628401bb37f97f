/*
 * Wires the buttons of the board-PC backup login dialog once it is shown. Start checks the name
 * and password, saves them to preferences, dismisses the dialog and sends a UDP "find_server:"
 * query. A 200 reply carrying a JSON address list and port starts the backup through
 * GalleryActivity.startBackup. The dialog, fields, checkbox and preferences come in through the
 * constructor, while activity.addresses is cleared and refilled from each reply.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupLoginOnShowListener implements DialogInterface.OnShowListener {
    public final EditText nameField;
    public final EditText passwordField;
    public final GalleryActivity activity;
    public final AlertDialog dialog;
    public final CheckBox onlyCheckBox;
    public final SharedPreferences preferences;

    public BackupLoginOnShowListener(GalleryActivity ctx, AlertDialog dlg, EditText ut, EditText pt, SharedPreferences pf, CheckBox oc) {
        activity = ctx; dialog = dlg; nameField = ut; passwordField = pt; preferences = pf; onlyCheckBox = oc;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The handlers are attached here rather than through the builder because getButton only
        // returns buttons once the dialog is shown. A handler set this way replaces the builder's
        // auto-dismiss, so an empty field leaves the dialog open with a toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = nameField.getText().toString();
                if(name.isEmpty()) {
                    Toast.makeText(activity, R.string.check_user, Toast.LENGTH_LONG).show();
                    return;
                }
                final String password = passwordField.getText().toString();
                if(password.isEmpty()) {
                    Toast.makeText(activity, R.string.check_password, Toast.LENGTH_LONG).show();
                    return;
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("DNS_NAME", name);
                editor.putString("DNS_PASSWORD", password);
                // commit() writes synchronously, and BackupMenuClickListener reads these same keys
                // to pre-fill the fields the next time the dialog opens.
                editor.commit();

                dialog.dismiss();

                // The values are URL-encoded, so an '&' or '=' in them stays inside its field.
                final String param = String.format("name=%s&password=%s", Uri.encode(name), Uri.encode(password));
                // The login is a plain concatenation: name "ab" and password "12" give "ab12". It
                // is captured here for use inside the asynchronous callback.
                final String login = name+password;
                Util.UDPRequest(activity.getString(R.string.udp_server), Integer.parseInt(activity.getString(R.string.udp_port)),"find_server:"+param, new Util.ResponseCallback() {
                    @Override
                    public void onResponse(int code, String text) {
                        if(code == 200) {
                            try {
                                JSONObject jobject = new JSONObject(text);
                                // A reply such as {"address":"h1,h2","port":8080} yields two
                                // addresses, which replace whatever the list held before.
                                String[] httpAddresses = jobject.getString("address").split(",");
                                int httpPort = jobject.getInt("port");
                                activity.addresses.clear();
                                for(String addr : httpAddresses)
                                    activity.addresses.add(addr);
                                // Only one address is popped and handed to startBackup, and the
                                // others stay in activity.addresses. The checkbox value is passed
                                // inverted.
                                if(activity.addresses.size() > 0)
                                    GalleryActivity.startBackup(activity, activity.addresses.pop(), httpPort, login, "", !onlyCheckBox.isChecked());
                            }  catch (JSONException e) {
                                // A missing "address" or "port" key, or a body that is not JSON,
                                // ends here as a toast.
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Code 404 with text "none" would show the not_found_backup text, then
                            // ".", a line break and "none(404)".
                            Toast.makeText(activity, String.format("%s.\n%s(%d)", activity.getString(R.string.not_found_backup), text, code), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        // Cancel only dismisses, so nothing is saved or sent.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
