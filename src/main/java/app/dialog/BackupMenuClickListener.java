/*
 * Handles the three rows of the gallery's backup menu by position. Row 0 opens the board-PC backup
 * login dialog, row 1 opens the photo backup dialog with an extra folder field, and row 2 offers
 * to copy the gallery work directory to a second external volume. Both login dialogs are
 * pre-filled from the default SharedPreferences and receive those preferences so entered values
 * can be stored back. Their button behaviour lives in the on-show listener each one gets.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;

public class BackupMenuClickListener implements DialogInterface.OnClickListener {
    public final GalleryActivity gallery;
    public BackupMenuClickListener(GalleryActivity gallery) {
        this.gallery = gallery;
    }
    @Override
    public void onClick(DialogInterface dlg, int pos) {
        // Positions other than 0, 1 and 2 match no case and do nothing.
        switch(pos) {
            case 0: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(gallery);
                // Empty strings are the defaults, so before anything is saved the fields start
                // blank.
                String name = preferences.getString("DNS_NAME", "");
                String password = preferences.getString("DNS_PASSWORD", "");
                // Inflating through a Theme_Dialog wrapper styles the views as dialog content. The
                // layout must contain user, password and checkOnly views, or the casts and setText
                // calls below fail.
                LinearLayout layout = (LinearLayout) View.inflate(new ContextThemeWrapper(gallery, android.R.style.Theme_Dialog), R.layout.dialog_board_pc_backup, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(gallery);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.board_pc_backup_title);
                builder.setView(layout);
                // A null listener still creates the buttons. BackupLoginOnShowListener attaches
                // the real handlers once the dialog is shown, which lets the dialog stay open on
                // invalid input.
                builder.setPositiveButton(R.string.start, null);
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                EditText nameField = layout.findViewById(R.id.user);
                EditText passwordField = layout.findViewById(R.id.password);
                CheckBox onlyCheckBox = layout.findViewById(R.id.checkOnly);
                nameField.setText(name);
                passwordField.setText(password);
                // The listener is registered before show() so that onShow reaches it.
                dialog.setOnShowListener(new BackupLoginOnShowListener(gallery, dialog, nameField, passwordField, preferences, onlyCheckBox));
                dialog.show();
                break;
            }
            case 1: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(gallery);
                String name = preferences.getString("DNS_NAME", "");
                String password = preferences.getString("DNS_PASSWORD", "");
                // Only this dialog reads DNS_FOLDER; the board-PC path above uses just the name
                // and password.
                String folder = preferences.getString("DNS_FOLDER", "");
                LinearLayout layout = (LinearLayout) View.inflate(new ContextThemeWrapper(gallery, android.R.style.Theme_Dialog), R.layout.dialog_login_backup, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(gallery);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.photo_backup_title);
                builder.setView(layout);
                builder.setPositiveButton(R.string.start, null);
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                EditText nameField = layout.findViewById(R.id.user);
                EditText passwordField = layout.findViewById(R.id.password);
                EditText folderField = layout.findViewById(R.id.folder);
                CheckBox onlyCheckBox = layout.findViewById(R.id.checkOnly);
                nameField.setText(name);
                passwordField.setText(password);
                folderField.setText(folder);
                // DnsSetupDialog gets the folder field on top of what the board-PC login listener
                // receives.
                dialog.setOnShowListener(new DnsSetupDialog(gallery, dialog, nameField, passwordField, folderField, preferences, onlyCheckBox));
                dialog.show();
                break;
            }
            case 2: {
                // External storage must be mounted before the volume list is queried; otherwise
                // only a toast appears.
                if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    Toast.makeText(gallery, R.string.device_storage_not_found, Toast.LENGTH_LONG).show();
                } else {
                    // the second external files dir is the removable sd card
                    File[] dirs = ContextCompat.getExternalFilesDirs(gallery, Environment.DIRECTORY_DCIM);
                    // getExternalFilesDirs can return null entries for volumes that are not
                    // available, so both the array length and dirs[1] are checked before use.
                    if(dirs != null && dirs.length >= 2 && dirs[1] != null) {
                        File source = new File(gallery.workDir);
                        File target = dirs[1];
                        // Copying starts only when the user picks Yes. CopyFilesListener gets the
                        // gallery work directory as source and the DCIM directory on the second
                        // volume as target.
                        new AlertDialog.Builder(gallery).setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.sdcard_backup_title).setMessage(R.string.sdcard_backup_context)
                                .setNegativeButton(gallery.getString(R.string.no), null)
                                .setPositiveButton(gallery.getString(R.string.yes), new CopyFilesListener(gallery, source, target)).show();
                    } else {
                        Toast.makeText(gallery, R.string.backup_storage_not_found, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }
}
