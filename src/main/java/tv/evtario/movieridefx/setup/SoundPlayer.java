/*
 * Holds one process-wide SoundPool with the button sound loaded. init must run before playClick,
 * which plays the sound at full volume on both channels without looping.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import tv.evtario.movieridefx.R;

public class SoundPlayer {
	
	public static SoundPool soundPool;
	public static int soundId;
	
	public static void init(Context context) {
		
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(context, R.raw.button_sound, 1);
	}
	
	public static void playClick() {
		soundPool.play(soundId, 1, 1, 1, 0, 1f);
	}

}
