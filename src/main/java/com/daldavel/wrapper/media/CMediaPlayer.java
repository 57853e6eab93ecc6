/*
 * Wraps an Android MediaPlayer prepared asynchronously from a file path or an asset descriptor.
 * Each constructor sets the data source, then initialize registers this object as the prepared,
 * seek-complete and error listener and starts prepareAsync. Until onPrepared or onSeekComplete
 * sets mIsPrepared, play, pause, resume, stop and destroy are queued through the base class and
 * replayed afterwards. Restarting or stopping a playing sound seeks to zero and clears
 * mIsPrepared, so calls made meanwhile queue until the seek completes. On an error the player is
 * rebuilt from the stored path.
 */
package com.daldavel.wrapper.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.daldavel.wrapper.function.CResource;

import java.io.File;
import java.io.FileInputStream;

public class CMediaPlayer extends CAbstractSoundComponent
	implements android.media.MediaPlayer.OnPreparedListener,
			   android.media.MediaPlayer.OnSeekCompleteListener,
			   android.media.MediaPlayer.OnErrorListener

{
	private MediaPlayer mPlayer = new MediaPlayer();
	private String mFilePath = null;
	/**
	 * Records the source kind so onError can reopen the same source the same way.
	 */
	private boolean mIsAssetResource = false;
	/**
	 * Set while a rebuild after an error is under way and cleared by onPrepared; a further error
	 * in that window is not recovered.
	 */
	private boolean mIsRecovering = false;
	
	public CMediaPlayer(String pfPath) throws Exception
	{
		onCreate(pfPath);
	}
	
	public CMediaPlayer(AssetFileDescriptor pfResContainer,String pfPath) throws Exception
	{
		onCreate(pfResContainer,pfPath);
	}

	//[ Life
	private void onCreate(AssetFileDescriptor pfResContainer, String pfPath) throws Exception
	{
		mIsAssetResource = true;
		
		mPlayer.setDataSource(
				pfResContainer.getFileDescriptor(),
				pfResContainer.getStartOffset(),
				pfResContainer.getLength());
		
		initialize(pfPath);
	}
	
	private void onCreate(String pfPath) throws Exception
	{
		FileInputStream pFis = null;
		
		try
		{
			mIsAssetResource = false;
			
			pFis = new FileInputStream(new File(pfPath));
			// The stream is closed in finally only after setDataSource and initialize have
			// returned.
			mPlayer.setDataSource(pFis.getFD());
			
			initialize(pfPath);
		}
		finally
		{
			try
			{
				pFis.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void initialize(String pfPath) throws Exception
	{
		mFilePath = pfPath;
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnErrorListener(this);
		// Applies the current volume, so a player rebuilt by onError keeps a volume set earlier.
		mPlayer.setVolume(mVolume, mVolume);
		mPlayer.prepareAsync();
	}

	public synchronized void destroy()
	{
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.DESTROY, -1f);
			return;
		}
		
		mPlayer.release();
		mPlayer = null;
	}
	//]
	
	//[ Play
	public synchronized boolean play(boolean pbLoop)
	{
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.PLAY, pbLoop ? 1f : 0f);
			return true;
		}
		
		mPlayer.setLooping(pbLoop);
		// Playing again while already playing restarts from the start by seeking to zero;
		// mIsPrepared stays false until onSeekComplete, so calls in between are queued.
		if(mPlayer.isPlaying()) 
		{
			mIsPrepared = false;
			mPlayer.seekTo(0);
		}
		else
		{
			mPlayer.start();
		}
		
		return true;
	}

	public synchronized boolean pause()
	{
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.PAUSE, -1f);
			return true;
		}
		
		if(mPlayer.isPlaying())
			mPlayer.pause();

		return true;
	}

	public synchronized boolean resume()
	{
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.RESUME, -1f);
			return true;
		}
		
		if(!mPlayer.isPlaying())
			mPlayer.start();

		return true;
	}
	
	public synchronized boolean stop()
	{
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.STOP, -1f);
			return true;
		}
		
		try
		{
			if(mPlayer.isPlaying())
			{
				// Pauses and rewinds so a later play or resume starts at the beginning; on a
				// player that is not playing this does nothing.
				mPlayer.pause();
				mIsPrepared = false;
				mPlayer.seekTo(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			
		return true;
	}
	
	public boolean setVolume(int pnVolume)
	{
		// Volume is a percentage: 50 becomes 0.5f for both channels, and getVolume maps it back to
		// 50 by multiplying and truncating.
		mVolume = (float)pnVolume / 100.0f;
		mPlayer.setVolume(mVolume, mVolume);
		return true;
	}
	
	public int getVolume()
	{
		return (int)(mVolume * 100.0f);
	}
	//]
	
	//[ Listener AOSP
	@Override
	public synchronized void onPrepared(MediaPlayer mp)
	{
		mIsRecovering = false;
		mIsPrepared = true;
		loadEventAll();
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{	
		// The old player is released and a fresh one is built from the same path, once until a
		// player prepares again; queued events stay and run after it prepares.
		if(mIsRecovering)
			return false;
		mIsRecovering = true;
		mPlayer.release();
		
		// Cleared before the new player is built so calls made during the rebuild are queued
		// instead of reaching it.
		mIsPrepared = false;
		mPlayer = new MediaPlayer();
		try
		{
			if(mIsAssetResource)
				onCreate(CResource.assetOpenFd(mFilePath), mFilePath);
			else
				onCreate(mFilePath);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Marks the player ready after the seek started by play or stop, then replays queued
		// events.
		mIsPrepared = true;
		loadEventAll();
	}
	//]
	
	@Override
	public boolean isStreaming()
	{
		return true;
	}

	@Override
	public boolean prepare()
	{
		// Nothing to do here; preparation already started in the constructor.
		return true;
	}
}
