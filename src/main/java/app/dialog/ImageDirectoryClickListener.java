/*
 * Stores the folder picked from a list dialog as the image folder and shows its name on the
 * settings button. dirNames and dirPaths are parallel lists read at the same tapped index, so they
 * must keep the same order and length.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

import kr.belvarex.dsanapps.BoardSetActivity;

public class ImageDirectoryClickListener implements DialogInterface.OnClickListener
{
    public final BoardSetActivity activity;
    public final ArrayList dirNames;
    public final ArrayList dirPaths;

    public ImageDirectoryClickListener(final BoardSetActivity activity, final ArrayList dirNames, final ArrayList dirPaths)
    {
        this.activity = activity;
        this.dirNames = dirNames;
        this.dirPaths = dirPaths;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        final SharedPreferences.Editor editor = activity.prefs.edit();
        final String directoryName = (String) dirNames.get(which);
        final String directoryPath = (String) dirPaths.get(which);
        editor.putString("image_directory", directoryPath);
        editor.putString("image_directory_name", directoryName);
        // Both keys are committed before the folder is created, so the choice is kept even if
        // creating the folder fails.
        editor.commit();

        dialog.dismiss();

        // 폴더가 없는 경우, 새로 생성해준다.
        final File dir = new File(directoryPath);
        // mkdirs also creates any missing parent folders.
        if (!dir.isDirectory())
            dir.mkdirs();

        activity.imageDirectoryButton.setText(directoryName);
    }
}
