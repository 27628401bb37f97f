/*
 * Opens a saved board when one of its names is tapped in a list dialog. The tapped index selects
 * the name. The project database helper is created once on first use and kept on the activity.
 * Then the first row with that name gives the contents and ext values passed to loadTableSettings.
 * SQLite errors are shown as a toast.
 */
package app.dialog;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import java.util.ArrayList;

import board.DbHelper;
import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.DsanActivity;

public class LoadBoardListener implements DialogInterface.OnClickListener {
	public final BoardActivity activity;
	public final ArrayList list;
	
	/**
	 * コンストラクタ
	 * @param activity BoardActivity
	 * @param list プロジェクトリスト
	 */
	public LoadBoardListener(BoardActivity activity, ArrayList list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The list must hold Strings in the same order as the dialog's items.
		String name = (String)list.get(which);
		if (activity.projectDbHelper == null) {
			// The helper is kept on the activity, and SaveBoardListener creates it with the same
			// path if it is still null.
			activity.projectDbHelper = new DbHelper(activity, String.format("%s/project.db", DsanActivity.getRootPath()), 0);
		}
		try {
			SQLiteDatabase db = activity.projectDbHelper.getReadableDatabase();
			Cursor c = db.rawQuery("select contents,ext from project where name = ?",
								   new String[] { name });
			String contents = null, ext = null;
			// If no row matches, null contents and ext are passed to loadTableSettings.
			if (c.moveToFirst()) {
				contents = c.getString(0);
				ext = c.getString(1);
			}
			c.close();
			// Cursor and database are closed before the settings are applied.
			db.close();
			activity.loadTableSettings(contents, ext);
		} catch (SQLiteException e) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
