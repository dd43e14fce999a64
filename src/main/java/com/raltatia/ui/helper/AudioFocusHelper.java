package com.raltatia.ui.helper;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Forwards system audio focus changes to a player. Request focus before playback and abandon it
 * when done. playOnAudioFocus is true only between a transient loss that paused a playing player
 * and the next gain.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	// Player volume levels for normal playback and while ducked
	private static final float MEDIA_VOLUME_DEFAULT = 1.0f;
	/**
	 * The ducked level is 20% of full volume.
	 */
	private static final float MEDIA_VOLUME_DUCK = 0.2f;

	private final AudioManager audioManager;
	private final AudioFocusAwarePlayer player;
	private AudioFocusRequest focusRequest = null;
	private boolean playOnAudioFocus = false;

	public AudioFocusHelper(@NonNull Context context, @NonNull AudioFocusAwarePlayer player) {
		audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		this.player = player;
	}

	/**
	 * Request permanent audio focus.
	 * @return true if the focus request was granted
	 */
	public boolean requestAudioFocus() {
		int result;
		// From API 26 the request object is kept in focusRequest, because abandoning focus there
		// needs the same object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();

			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(audioAttributes)
					.setAcceptsDelayedFocusGain(false)
					.setWillPauseWhenDucked(false)
					.setOnAudioFocusChangeListener(this)
					.build();

			result = audioManager.requestAudioFocus(focusRequest);
		} else {
			result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Don't forget to call this method when you're done with the audio source;
	 * otherwise, other apps' music won't start playing again.
	 */
	public void abandonAudioFocus() {
		// If no request was ever built, this falls back to the legacy abandon call, even on API
		// 26+.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
			audioManager.abandonAudioFocusRequest(focusRequest);
		} else {
			audioManager.abandonAudioFocus(this);
		}
	}

	public boolean shouldPlayOnAudioFocus() {
		return playOnAudioFocus;
	}

	/**
	 * Called by AudioManager to report changes to the audio focus.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// We have gained focus: resume playback if it was paused by a
				// transient loss, otherwise restore the volume since it
				// was probably ducked down.
				if (playOnAudioFocus && !player.isPlaying()) {
					player.play();
				} else if (player.isPlaying()) {
					player.setVolume(MEDIA_VOLUME_DEFAULT);
				}
				// Cleared on every gain, so a stale flag cannot resume playback on a later gain.
				playOnAudioFocus = false;
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// We have lost focus.  Stop playback
				abandonAudioFocus();
				playOnAudioFocus = false;
				player.stop();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// We have lost focus for a short time.  Pause playback
				// and resume it once focus is gained again.
				if (player.isPlaying()) {
					playOnAudioFocus = true;
					player.pause();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				player.setVolume(MEDIA_VOLUME_DUCK);
				break;
		}
	}

	/**
	 * Allows interop with media players that respond to audio focus changes by
	 * adjusting volume or pausing.
	 */
	public interface AudioFocusAwarePlayer {
		void setVolume(float volume);
		void stop();
		void pause();
		void play();
		boolean isPlaying();
	}

}
