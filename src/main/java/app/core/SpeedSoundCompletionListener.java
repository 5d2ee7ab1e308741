package app.core;

import android.media.MediaPlayer;

// releases the shared player once the alert sound has finished
class SpeedSoundCompletionListener implements MediaPlayer.OnCompletionListener {
public SpeedSoundCompletionListener (SpeedCameraAlerter alerter) {
	this.owner = alerter;
}


/**
 * Clears the shared flag before releasing, so the next play call may create a new player.
 */
@Override
public void onCompletion(MediaPlayer mp) {
	SpeedCameraAlerter.isPlaying = false;
	SpeedCameraAlerter.mediaPlayer.release();
}
private SpeedCameraAlerter owner = null;

};
