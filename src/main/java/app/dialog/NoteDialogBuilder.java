/*
 * Builds a dialog for editing a text note kept next to the current image, at the image path with
 * its extension changed to .txt. create loads any existing note into the editor, sets the buttons
 * and forces the soft keyboard open. The positive button overwrites the note with the text, or
 * deletes the file when the text is empty. If the image path has no dot, no note path is set and
 * saving only shows a toast. Both buttons hide the keyboard.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.DsanActivity;
import kr.belvarex.dsanapps.R;

public class NoteDialogBuilder extends AlertDialog.Builder {
	public final BoardActivity activity;
	/**
	 * Stays null when the image path has no dot.
	 */
	public String notePath = null;
	public EditText editor;

	/**
	 * コンストラクタ
	 * @param activity BoardActivity
	 * @param context Context
	 */
	public NoteDialogBuilder(BoardActivity activity, Context context) {
		super(context);
		this.activity = activity;
		this.editor = new EditText(this.activity);
	}
	
	
	@Override
	public AlertDialog create() {
		// filePathの拡張子をtxtに変更して同名のファイルを読み込む
		String filePath = DsanActivity.getImagePath(activity.folderName, activity.fileName);
		int dot = filePath.lastIndexOf('.');
		if (dot != -1) {
			// E.g. "/pics/img001.jpg" gives "/pics/img001.txt".
			notePath = filePath.substring(0, dot) + ".txt";
			File f = new File(notePath);
			if (f.isFile()) {
				StringBuffer buf = new StringBuffer();
				try (FileReader reader = new FileReader(f)) {
					// Read in 512-char chunks until read returns -1 at the end of the file.
					char[] data = new char[0x200];
					int len = 0;
					while ((len = reader.read(data)) > 0) {
						buf.append(data, 0, len);
					}
				} catch (IOException e) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				// If a read fails partway, what was read before the error is still shown after the
				// error toast. A file with no content only shows the no-content toast.
				if (buf.length() != 0) {
					editor.setText(buf.toString());
					editor.selectAll();
				} else {
					Toast.makeText(activity, R.string.no_content, Toast.LENGTH_LONG).show();
				}
			}
		}
		setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (notePath != null) {
					String text = editor.getText().toString();
					File f = new File(notePath);
					if (text.length() > 0) {
						// false means the file is overwritten, not appended to.
						try (FileWriter writer = new FileWriter(f, false)) {
							writer.write(text.toCharArray());
						} catch (IOException e) {
							Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					} else {
						// An empty editor removes the note file instead of leaving an empty file.
						if (f.isFile()) {
							f.delete();	// 何も入力していない場合はファイルを削除する
						}
					}
				} else {
					Toast.makeText(activity, R.string.not_create_note_no_image, Toast.LENGTH_LONG).show();
				}
				activity.hideKeyboard(editor);
			}
		});
		setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.hideKeyboard(editor);
			}
		});
		setView(editor);
		// ソフトキーボードを明示的にONにする
		((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
			.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		return super.create();
	}
}
