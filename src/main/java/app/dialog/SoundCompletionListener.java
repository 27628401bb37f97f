/*
 * Resets the gallery's sound control when playback ends: the icon returns to sound-on, and the
 * player is released and its field cleared so the gallery holds no released player.
 */
package app.dialog;

import android.media.MediaPlayer;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;

public class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public final GalleryActivity gallery;
    public SoundCompletionListener(GalleryActivity gallery) {
        this.gallery = gallery;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        gallery.soundImage.setImageResource(R.drawable.ic_jog_dial_sound_on);
        gallery.mediaPlayer.release();
        gallery.mediaPlayer = null;
    }
}
