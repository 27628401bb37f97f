/*
 * Handles the server login dialog once it is shown. The positive button stops at the first empty
 * field among user, password and folder and shows a toast. Otherwise it saves all three to
 * SharedPreferences, closes the dialog and sends a "find_server:" UDP request to the configured
 * host and port. A 200 reply must be JSON with a comma-separated "address" list and a "port".
 * Those addresses refill the gallery's address list, and one is taken out to start the backup. The
 * negative button only closes the dialog.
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

public class DnsSetupDialog implements DialogInterface.OnShowListener {
	public final GalleryActivity activity;
	public final AlertDialog dialog;
	public final EditText userText;
	public final EditText passwordText;
	public final CheckBox checkBox;
	public final EditText folderText;
	public final SharedPreferences prefs;
	
	/**
	 * コンストラクタ
	 * @param activity GalleryActivity
	 * @param dialog AlertDialog
	 * @param userText EditText
	 * @param passwordText EditText
	 * @param folderText EditText
	 * @param prefs SharedPreferences
	 * @param checkBox CheckBox
	 */
	public DnsSetupDialog(
		GalleryActivity activity,
		AlertDialog dialog,
		EditText userText,
		EditText passwordText,
		EditText folderText,
		SharedPreferences prefs,
		CheckBox checkBox)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.userText = userText;
		this.passwordText = passwordText;
		this.folderText = folderText;
		this.prefs = prefs;
		this.checkBox = checkBox;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		// positive button
		this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String user = userText.getText().toString();
				final String password = passwordText.getText().toString();
				final String folder = folderText.getText().toString();
				// Fields are checked in order, so only the first empty one is reported.
				if (user.isEmpty()) {
					Toast.makeText(activity, R.string.check_user, Toast.LENGTH_LONG).show();
					return;
				} else if (password.isEmpty()) {
					Toast.makeText(activity, R.string.check_password, Toast.LENGTH_LONG).show();
					return;
				} else if (folder.isEmpty()) {
					Toast.makeText(activity,
						R.string.check_creating_folder, Toast.LENGTH_LONG).show();
					return;
				}
				// ユーザ名、接続パスワード、管理フォルダをSharedPreferencesに保存
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("DNS_NAME", user);
				editor.putString("DNS_PASSWORD", password);
				editor.putString("DNS_FOLDER", folder);
				// commit writes the values synchronously, before the dialog is closed.
				editor.commit();
				// ダイアログを閉じておく
				DnsSetupDialog.this.dialog.dismiss();
				// サーバーを対象にUDPメッセージを送信
				// The values are URL-encoded, so an '&' or '=' in them stays inside its field.
				final String userData = String.format("name=%s&password=%s", Uri.encode(user), Uri.encode(password));
				// The login is plain concatenation with no separator or encoding, e.g. user "bob"
				// and password "pw" give "bobpw".
				final String login = user + password;
				// The port comes from a string resource through Integer.parseInt, which throws
				// NumberFormatException if that text is not a number.
				Util.UDPRequest(
					activity.getString(R.string.udp_server),
					Integer.parseInt(activity.getString(R.string.udp_port)),
					"find_server:" + userData,
					new Util.ResponseCallback() {
						@Override
						public void onResponse(int responseCode, String responseMessage) {
							// Any code other than 200 shows the not-found text, the server's
							// message and the code, e.g. "...\nmessage(404)", and nothing else
							// happens.
							if (responseCode != 200) {
								Toast.makeText(activity, String.format(
									"%s.\n%s(%d)", activity.getString(R.string.not_found_backup),
									responseMessage, responseCode), Toast.LENGTH_LONG).show();
								return;
							}
							JSONObject res;
							int port;
							String[] addr;
							try {
								res = new JSONObject(responseMessage);
								addr = res.getString("address").split(",");
								port = res.getInt("port");
							} catch (JSONException e) {
								Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
								return;
							}
							// Cleared first so that addresses from an earlier lookup are not tried
							// again. Entries left after the pop are used by GalleryMessageHandler
							// when a connection ends.
							activity.addresses.clear();
							for (String str : addr) {
								activity.addresses.add(str);
							}
							if (activity.addresses.size() > 0) {
								GalleryActivity.startBackup(
									activity,
									activity.addresses.pop(),
									port,
									login,
									folder,
									!checkBox.isChecked());
							}
						}
					});
			}
		});
		// negative button
		this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DnsSetupDialog.this.dialog.dismiss();
			}
		});
	}
}
