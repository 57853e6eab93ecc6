/*
 * Wraps one MediaPlayer so game code can play a sound once, loop it, pause, resume, stop, change
 * volume and release it. Players built from a resource id or Uri are ready at once, while those
 * built from a file or asset descriptor prepare in the background, and until then every control
 * call is queued as a SavedEvent. The prepared listener sets mPrepared and replays the queue in
 * call order through the same public methods.
 */
package com.daldavel.wrapper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Vector;

public class AudioClip
{
	private MediaPlayer mPlayer = null;
	private String name = null;
	/**
	 * mPlaying is the state the caller asked for, not the player's own isPlaying; mLoop keeps the
	 * looping choice so resume can restore it.
	 */
	private boolean mPlaying = false, mLoop = false, mPrepared = false;

	/**
	 * Tags stored in SavedEvent.method; the prepared listener switches on these to pick which
	 * method to replay.
	 */
	final private int METHOD_CONSTANT_PLAY = 0;
	final private int METHOD_CONSTANT_PLAY_WITH_VOL = 1;
	final private int METHOD_CONSTANT_PAUSE = 2; 
	final private int METHOD_CONSTANT_RESUME = 3; 
	final private int METHOD_CONSTANT_STOP = 4; 
	final private int METHOD_CONSTANT_LOOP = 5; 
	final private int METHOD_CONSTANT_RELEASE = 6; 
	final private int METHOD_CONSTANT_SET_VOLUME = 7; 

	// Calls made before the player is prepared, replayed once it is
	private Vector<SavedEvent> savedEvent = new Vector<SavedEvent>();
	/**
	 * MediaPlayer.create returns a prepared player, so nothing is ever queued here; the clip
	 * starts in looping mode.
	 */
	public AudioClip (Context context, int id)
	{
		name = context.getResources().getResourceName(id);
		mPlayer = MediaPlayer.create(context, id);
		mPrepared = true;
		mLoop = true;
		mPlayer.setLooping(mLoop);
	}

	/**
	 * Until onPrepared fires, mPrepared stays false and control calls are queued; setup errors are
	 * only printed.
	 */
	public AudioClip (Context context, FileDescriptor fd)
	{
		name = fd.toString();
		mPlayer = new MediaPlayer();
		try
		{
			mPlayer.setDataSource(fd);
			mPlayer.setOnPreparedListener( new onPreparedListener() );
			mPlayer.prepareAsync();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		mLoop = true;
		mPlayer.setLooping(mLoop);
	}

	public AudioClip (Context context, AssetFileDescriptor afd)
	{
		name = afd.toString();
		mPlayer = new MediaPlayer();
		try
		{
			// The offset and length select just this asset's bytes within the descriptor.
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mPlayer.setOnPreparedListener( new onPreparedListener() );
			mPlayer.prepareAsync();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		mLoop = true;
		mPlayer.setLooping(mLoop);
	}

	public AudioClip (Context context, Uri uriLocation)
	{
		name = uriLocation.toString();
		mPlayer = MediaPlayer.create(context, uriLocation);
		mPrepared = true;
		mLoop = true;
		mPlayer.setLooping(mLoop);
	}

	/**
	 * Plays once: looping is turned off, and if the clip is already flagged as playing it is
	 * rewound instead, so a second play() restarts the sound.
	 */
	public synchronized void play()
	{
		if (mPrepared == false)
		{
			savedEvent.add(new SavedEvent(METHOD_CONSTANT_PLAY, 0));
			return;
		}

		mLoop = false;
		mPlayer.setLooping(mLoop);
		if (mPlaying)
		{
			mPlayer.seekTo( 0 );
		}
		else
		{
			if (mPlayer != null)
			{
				mPlaying = true;
				if (!mPlayer.isPlaying())
					mPlayer.start();
			}
		}
	}

	public synchronized void play(float volume)
	{
		if (mPrepared == false)
		{
			savedEvent.add(new SavedEvent(METHOD_CONSTANT_PLAY_WITH_VOL, volume));
			return;
		}

		mLoop = false;
		mPlayer.setLooping(mLoop);
		if (mPlaying)
		{
			mPlayer.seekTo( 0 );
		}
		// Unlike play(), this also runs after a rewind, so the new volume applies even on a
		// restart.
		if (mPlayer != null) 
		{
			mPlaying = true;
			mPlayer.setVolume(volume, volume);
			if (!mPlayer.isPlaying())
				mPlayer.start();
		}
	}

	public synchronized void pause() {
		if (mPrepared == false)
		{
			savedEvent.add(new SavedEvent(METHOD_CONSTANT_PAUSE, 0));
			return;
		}

		if (mPlayer != null && mPlaying) {
			mPlaying = false;
			if (mPlayer.isPlaying())	mPlayer.pause();
		}
	}

	public synchronized void resume() { 
		if (mPrepared == false)
		{
			savedEvent.add(new SavedEvent(METHOD_CONSTANT_RESUME, 0));
			return;
		}

		// Looping comes back as it was chosen, so a clip started by loop() keeps looping while one
		// from play() ends.
		if (mPlayer != null && mPlaying == false) {
			mPlaying = true;
			mPlayer.setLooping(mLoop);

			if (mPlayer.isPlaying() == false)	mPlayer.start();
		}
	}

	public synchronized void stop()
	{
		if (mPrepared == false)
		{
			savedEvent.add(new SavedEvent(METHOD_CONSTANT_STOP, 0));
			return;
		}

		try {
			mLoop = false;
			if (mPlaying)
			{
				mPlaying = false;
				if (mPlayer.isPlaying())
				{
					// Rewinds and pauses rather than calling MediaPlayer.stop, which would need
					// another prepare before the next start.
					mPlayer.seekTo( 0 );
					mPlayer.pause();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void loop(float volume) 
	{
		if (mPrepared == false)
		{
			savedEvent.add(new SavedEvent(METHOD_CONSTANT_LOOP, volume));
			return;
		}

		mPlayer.setLooping(true);
		mLoop = true;
		mPlaying = true;
		mPlayer.setVolume(volume, volume);
		// Calling this while already playing only updates volume and looping and does not restart
		// the sound.
		if (mPlayer.isPlaying() == false)
		{
			mPlayer.start();
		}
	} 

	public void release() {

		if (mPrepared == false)
		{
			savedEvent.add(new SavedEvent(METHOD_CONSTANT_RELEASE, 0));
			return;
		}

		if (mPlayer != null) {
			mPlayer.release();
			// With the reference gone, the null checks in pause, resume and setVolume skip the
			// player from then on.
			mPlayer = null;
		}
	}

	public String getName()
	{
		return this.name;
	}

	public void setVolume( float volume )
	{
		if (mPrepared == false)
		{
			savedEvent.add(new SavedEvent(METHOD_CONSTANT_SET_VOLUME, volume));
			return;
		}

		if (mPlayer != null) 
		{
			mPlayer.setVolume(volume, volume);
		}
	}

	private class onPreparedListener implements MediaPlayer.OnPreparedListener
	{
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Set first so the replayed calls run instead of being queued again.
			mPrepared = true;
			while( !savedEvent.isEmpty() )
			{
				// Taking from the head replays in call order; for example a queued pause then play
				// leaves the clip playing, since the pause finds mPlaying false and does nothing.
				SavedEvent mEvent = savedEvent.remove(0);
				float mVal = mEvent.value;
				switch (mEvent.method)
				{
					case METHOD_CONSTANT_PLAY:
					{
						play();
					}
							break;
					case METHOD_CONSTANT_PLAY_WITH_VOL:
					{
						play(mVal);
					}
							break;
					case METHOD_CONSTANT_PAUSE:
					{
						pause();
					}
							break;
					case METHOD_CONSTANT_RESUME:
					{
						resume();
					}
							break;
					case METHOD_CONSTANT_STOP:
					{
						stop();
					}
							break;
					case METHOD_CONSTANT_LOOP:
					{
						loop(mVal);
					}
							break;
					case METHOD_CONSTANT_RELEASE:
					{
						release();
					}
							break;
					case METHOD_CONSTANT_SET_VOLUME:
					{
						setVolume(mVal);
					}
							break;
				}
			}
		}
		
	}
	
	private class SavedEvent
	{
		public int method;
		public float value;
		public SavedEvent(int method, float value)
		{
			this.method = method;
			this.value = value;
		}
	}
}
