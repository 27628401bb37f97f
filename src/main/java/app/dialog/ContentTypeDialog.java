/*
 * Takes over the buttons of an already shown dialog that picks a cell content type. The positive
 * button maps the checked radio button to a type number from 0 to 5 and hands it, with the entered
 * text, to the board view's applyCellType, then closes the dialog. With nothing checked, it shows
 * a toast and leaves the dialog open. The negative button only closes it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import kr.belvarex.dsanapps.BoardSetActivity;
import kr.belvarex.dsanapps.R;

public class ContentTypeDialog implements DialogInterface.OnShowListener {
	public final BoardSetActivity activity;
	public final RadioGroup group;
	public final EditText text;
	public final AlertDialog dialog;
	
	/**
	 * コンストラクタ
	 * @param activity BoardSetActivity
	 * @param dialog AlertDialog
	 * @param group cell properties group
	 * @param text 入力テキスト
	 */
	public ContentTypeDialog(BoardSetActivity activity, AlertDialog dialog, RadioGroup group, EditText text) {
		this.activity = activity;
		this.dialog = dialog;
		this.group = group;
		this.text = text;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		// positive button
		this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// テーブルセルの書式変更
				int contentType = -1;
				int checkedId = group.getCheckedRadioButtonId();
				// Line breaks are stored as "//", so "a\nb" becomes "a//b".
				String content = text.getText().toString().replace("\n","//");
				switch (checkedId) {
				case R.id.radio0: contentType = 0; break;
				case R.id.radio1: contentType = 1; break;
				case R.id.radio2: contentType = 2; break;
				case R.id.radio3: contentType = 3; break;
				case R.id.radio4: contentType = 4; break;
				case R.id.radio5: contentType = 5; break;
				// Returning before dismiss keeps the dialog open so the user can still pick a
				// type.
				default: Toast.makeText(activity, R.string.select_property, Toast.LENGTH_LONG).show();
					return;
				}
				activity.boardView.applyCellType(content, contentType);
				
				ContentTypeDialog.this.dialog.dismiss();
			}
		});
		// negative button
		this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentTypeDialog.this.dialog.dismiss();
			}
		});
	}
}
