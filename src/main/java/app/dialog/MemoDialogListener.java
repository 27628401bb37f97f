/*
 * Handles the choice from a memo menu. Item 0 opens a text memo and item 1 a voice memo, and any
 * other index is ignored. The memo file is the current image path with its extension replaced, so
 * /x/IMG_1.jpg gives /x/IMG_1.txt or /x/IMG_1.3gp. With no current image, or no dot in its path, a
 * toast is shown instead.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;

public class MemoDialogListener implements DialogInterface.OnClickListener {
	public final GalleryActivity activity;

	public MemoDialogListener(GalleryActivity activity_) {
		activity = activity_;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		switch(which) {
			case 0: { //Text Memo
				if(activity.currentImagePath == null) {
					Toast.makeText(activity, R.string.no_photos, Toast.LENGTH_LONG).show();
					break;
				}
				// lastIndexOf finds the final dot, so only the last extension is replaced.
				int found = activity.currentImagePath.lastIndexOf('.');
				if(found == -1) {
					Toast.makeText(activity, R.string.can_not_create_note, Toast.LENGTH_LONG).show();
					break;
				}
				String note_name = activity.currentImagePath.substring(0, found) + ".txt";
				new TextMemoDialog(activity, activity, note_name).setTitle(R.string.text_memo).create().show();
				break;
			}
			case 1: { //Voice memo
				if(activity.currentImagePath == null) {
					Toast.makeText(activity, R.string.no_photos, Toast.LENGTH_LONG).show();
					break;
				}
				int found = activity.currentImagePath.lastIndexOf('.');
				if(found == -1) {
					Toast.makeText(activity, R.string.not_create_voice_file, Toast.LENGTH_LONG).show();
					break;
				}
				String note_name = activity.currentImagePath.substring(0, found) + ".3gp";
				new VoiceMemoDialog(activity, activity, note_name).create().show();
				break;
			}
		}
	}
}
