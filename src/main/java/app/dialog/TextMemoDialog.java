/*
 * Builds a dialog that edits the text memo stored at path. create() loads any existing file into
 * the editor and offers delete only when the file exists. Saving overwrites the file with the
 * editor text. Both delete and save refresh the activity's note buttons.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import app.util.ErrorReporter;
import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;

public class TextMemoDialog extends AlertDialog.Builder {
	public EditText textEdit;
	public final String path;
	public final GalleryActivity activity;
	
	public TextMemoDialog(GalleryActivity activity_, Context context, String note_name) {
		super(context);
		activity = activity_;
		path = note_name;
		textEdit = new EditText(activity);
	}

	@Override
	public AlertDialog create() {
		File note = new File(path);
		// The delete button is added only when a memo file already exists.
		if(note.isFile()) {
			StringBuffer contentBuffer = new StringBuffer();
			try (FileReader fr = new FileReader(note)) {
				char[] buffer = new char[512];
				int read;
				// Reads 512 chars at a time until read signals end of file.
				while((read = fr.read(buffer))>0) {
					contentBuffer.append(buffer, 0, read);
				}
			} catch(IOException e) {
				ErrorReporter.Send(e, activity, Toast.LENGTH_LONG);
			}
			// An empty file, or one whose read failed before any text arrived, shows a toast and
			// leaves the editor empty.
			if(contentBuffer.length()==0) {
				Toast.makeText(activity, R.string.no_content, Toast.LENGTH_LONG).show();
			} else {
				textEdit.setText(contentBuffer.toString());
			}
			this.setNeutralButton(R.string.short_delete, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					final File delete = new File(path);
					if(delete.isFile()) {
						delete.delete();
					} else {
						Toast.makeText(activity, R.string.no_files_found, Toast.LENGTH_LONG).show();
					}
					activity.refreshNoteButtons();
				}
			});
		
		}
		this.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String data = textEdit.getText().toString();
				final File saveFile = new File(path);
				// false overwrites the file rather than appending, so the file ends up holding
				// exactly the editor text.
				try (FileWriter fw = new FileWriter(saveFile, false)) {
					fw.write(data.toCharArray());
				} catch(IOException e){
					ErrorReporter.Send(e, activity, Toast.LENGTH_LONG);
				}
				activity.refreshNoteButtons();
			}
		});
		this.setNegativeButton(R.string.no, null);
		this.setView(textEdit);
		// The buttons and view are set before super.create builds the dialog, so they are included
		// in it.
		return super.create();
	}
	
}
