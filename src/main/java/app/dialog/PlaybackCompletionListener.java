/*
 * When playback ends, puts the recording dialog back to idle: it shows the completion text,
 * restores the idle image on the play button and sets playState to 0.
 */
package app.dialog;

import android.media.MediaPlayer;

import board.RecordDialogBuilder;
import kr.belvarex.dsanapps.R;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	public final RecordDialogBuilder owner;
	
	/**
	 * コンストラクタ
	 * @param owner RecordDialogBuilder
	 */
	public PlaybackCompletionListener(RecordDialogBuilder owner) {
		this.owner = owner;
	}
	
	@Override
	public void onCompletion(MediaPlayer player) {
		owner.statusText.setText(R.string.playback_complete);
		owner.playButton.setImageBitmap(owner.idleBitmap);
		owner.playState = 0;
	}
}
