/*
 * When playback ends, shows the completion message, restores the play icon and sets the owner's
 * state to 0.
 */
package app.dialog;

import android.media.MediaPlayer;

import kr.belvarex.dsanapps.R;

public class VoiceMemoPlaybackListener implements MediaPlayer.OnCompletionListener {
	public final VoiceMemoDialog owner;

	public VoiceMemoPlaybackListener(VoiceMemoDialog owner_) {
		owner = owner_;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		owner.messageView.setText(R.string.playback_complete);
		owner.playButton.setImageBitmap(owner.playBitmap);
		owner.state = 0;
	}
}
