package app.core;

import android.media.MediaPlayer;

// releases the shared player once the language sound has finished
class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	public PlaybackCompletionListener (SpeedCameraAlerter alerter) {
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
