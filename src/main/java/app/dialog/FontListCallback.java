/*
 * Handles the downloaded font list. On success the bytes are decoded as UTF-8 and parsed as INI,
 * and a dialog lists the section names. A chosen entry goes to BoardFontSelectListener with the
 * parsed sections. Cancel and error clear activity.pendingDownloads and show a toast.
 */
package app.dialog;

import android.app.AlertDialog;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class FontListCallback implements Util.DownloadCallback {
	public final BoardActivity activity;

	public FontListCallback(BoardActivity activity_) {
		activity = activity_;
	}

	@Override
	public void onCancel() {
		activity.pendingDownloads = null;
		Toast.makeText(activity, R.string.download_cancel, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onError(String error) {
		activity.pendingDownloads = null;
		Toast.makeText(activity, String.format("%s(%s)", activity.getString(R.string.download_error), error), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSuccess(final byte[] result) {
		String data = null;
		try {
			data = new String(result, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		ArrayList<Util.IniSection> sections = Util.LoadINI(data);
		ArrayList<String> names = new ArrayList<String>();
		// Names are collected in section order, so entry i in the dialog corresponds to
		// sections.get(i).
		for(final Util.IniSection section : sections) {
			names.add(section.name);
		}
		String[] items = new String[names.size()];
		items = names.toArray(items);
		new AlertDialog.Builder(activity).setTitle(R.string.select_fonts).setItems(items, new BoardFontSelectListener(activity, sections)).setNegativeButton(R.string.no, null).show();
	}
}
