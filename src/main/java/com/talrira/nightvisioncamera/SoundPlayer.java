/*
 * Static sound-effect player built on a SoundPool. init must run before loadSound or play;
 * loadSound maps a resource id to its pool sample id, and the singleton instance counts finished
 * loads. play does nothing until every requested sound has loaded, and scales volume by the
 * current music stream level. release frees the pool and resets the counters, after which init is
 * needed again.
 */
package com.talrira.nightvisioncamera;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.woo.nightvisoncamera.R;

import java.util.HashMap;

public class SoundPlayer implements SoundPool.OnLoadCompleteListener
{
	private static SoundPlayer instance;
	private static Context context;
	private static SoundPool soundPool;
	private static HashMap soundIds;
	private static MediaPlayer mediaPlayer = null;
	private static int loadedCount = 0;
	private static int soundLimit = 11;

	private static AudioManager audioManager;
	
	private SoundPlayer()
	{
	}

	public static void init(Context con)
	{
		context = con;
		
		int maxStreams = 8;
		int streamTypes = AudioManager.STREAM_MUSIC;
		int srcQuality = 0;
		
		soundPool = new SoundPool(maxStreams, streamTypes, srcQuality);
		soundPool.setOnLoadCompleteListener(SoundPlayer.getInstance());

		soundIds = new HashMap();
		
	    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void release()
	{
		soundPool.release();
		soundPool = null;
		soundIds.clear();        
		loadedCount = 0;
	    audioManager.unloadSoundEffects();

		// Make sure a new instance of this class is created next time it's requested
		instance = null;
	}
	
	public static SoundPlayer getInstance()
	{
		synchronized (SoundPlayer.class)
		{
			if (instance == null)
			{
				instance = new SoundPlayer();
			}
	
			return instance;
		}
	}
	
	public static boolean isReady()
	{
		// True once the completion count reaches the number of requested sounds; with none
		// requested, it is already true.
		return loadedCount >= soundIds.size();
	}

	public static void loadSound(int resourceId)
	{
		soundIds.put(resourceId, soundPool.load(context, resourceId, 1));
	}
	
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
	{
		// Counts every completion without looking at status, so a failed load also counts.
		loadedCount++;
	}
	
	public static void loadDefaultSounds()
	{
		loadSound(R.raw.shutter);
		loadSound(R.raw.beep);
	}
	
	public static void setMasterVolume(float value)
	{
	}
	
	public static void play(int resourceId, float rate, float volume)
	{
		if (isReady() && soundIds.containsKey(resourceId))
		{
			// Volume is the music stream level as a 0–1 fraction times the requested volume; for
			// example, level 5 of 15 with volume 0.2 plays at about 0.067.
			float curr = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			soundPool.play((Integer)soundIds.get(resourceId), curr*volume, curr*volume, 1, 0, rate);
		}
	}
	
	public static void pauseSounds()
	{
	}
	
	public static void resumeSounds()
	{
	}
	
	public static void stopSounds()
	{
	}
}
