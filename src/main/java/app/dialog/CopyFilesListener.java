/*
 * Starts copying the image files from one folder to another when a dialog button is pressed. It
 * resets the shared cancel flag and shows a non-cancelable horizontal progress dialog whose button
 * stops the copy. It keeps the screen on, then passes both folders, the flag and a
 * BackupProgressHandler to Util.CopyImageFiles.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import java.io.File;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class CopyFilesListener implements DialogInterface.OnClickListener {
	public final GalleryActivity activity;
	public final File sourceFile;
	public final File targetFile;
	
	/**
	 * 指定したフォルダのファイル群を別のフォルダにコピーする
	 * @param sourceFile 元フォルダ
	 * @param targetFile 先フォルダ
	 */
	public CopyFilesListener(GalleryActivity activity, File sourceFile, File targetFile) {
		this.activity = activity;
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
	}
	
	/**
	 * ダイアログのボタンをクリックした時のアクション
	 * @param dialog DialogInterface
	 * @param which int
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cleared first so that a cancel left over from an earlier run does not stop this copy at
		// once.
		activity.cancelFlag.value = false;
		activity.progress = new ProgressDialog(activity);
		activity.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		activity.progress.setTitle(R.string.copying_files);
		activity.progress.setMessage(activity.getString(R.string.ready));
		// The back key cannot close the dialog, so its stop button is the only way to cancel from
		// the UI.
		activity.progress.setCancelable(false);
		activity.progress.setProgress(0);
		activity.progress.setButton(activity.getString(R.string.no), new StopBackupClickListener(activity));
		activity.progress.show();
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Util.CopyImageFiles(sourceFile, targetFile, activity.cancelFlag, new BackupProgressHandler(activity));
	}
}
