/*
 * Saves the current board under the typed name when the dialog button is pressed. A name already
 * listed by loadProjectNames is refused with a toast. Otherwise the project database helper is
 * created on first use. The table text and a folder and file index string are written to the
 * project table with replace. SQLite errors are shown as a toast.
 */
package app.dialog;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import board.DbHelper;
import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.DsanActivity;
import kr.belvarex.dsanapps.R;

public class SaveBoardListener implements DialogInterface.OnClickListener {
	public final BoardActivity activity;
	public final EditText text;
	
	/**
	 * コンストラクタ
	 * @param activity BoardActivity
	 * @param text プロジェクト名の入力テキスト
	 */
	public SaveBoardListener(BoardActivity activity, EditText text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// When no list is returned, the duplicate check is skipped.
		ArrayList<String> exists = activity.loadProjectNames();
		String name = text.getText().toString();
		if (exists != null) {
			// すでに同じプロジェクト名がある場合は登録せず、トーストで通知
			for (String str : exists) {
				// Names must match exactly, so "Board" and "board" count as different.
				if (name.compareTo(str) == 0) {
					Toast.makeText(activity, R.string.same_name_board_exists, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		if (activity.projectDbHelper == null) {
			activity.projectDbHelper = new DbHelper(activity, String.format("%s/project.db", DsanActivity.getRootPath()), 0);
		}
		try {
			SQLiteDatabase db = activity.projectDbHelper.getWritableDatabase();
			String contents = activity.tableView.toText();
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("contents", contents);
			// E.g. folderIndex 2 and fileIndex 5 give "folderName=2\r\nfileName=5\r\n".
			values.put("ext", String.format("folderName=%d\r\nfileName=%d\r\n",
				activity.folderIndex, activity.fileIndex));
			// replace inserts the row, or replaces a row that conflicts with it on a unique
			// constraint of the table.
			db.replace("project", null, values);
			db.close();
		} catch (SQLiteException e) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
