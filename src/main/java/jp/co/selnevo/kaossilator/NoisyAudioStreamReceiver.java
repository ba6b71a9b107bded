package jp.co.selnevo.kaossilator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Restarts the engine's audio output when the output is about to become noisy, such as when
 * headphones are unplugged.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only the becoming-noisy action restarts the audio thread; any other intent that reaches
		// here is ignored.
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
		{
			kaossilatorLib.refleshAudioThread();
		}
	}
}
