/*
 * Plays short sounds through one static SoundPool shared by every instance, each instance holding
 * its loaded sample id and its latest stream id. On platform version 8 or higher a static listener
 * receives load completions and forwards each sample id to the registered instances, and an
 * instance marks itself prepared when the id is its own; on older versions an instance counts as
 * prepared at once. Calls made before preparation queue through the base class. uninitialize
 * releases the pool and drops the listener with its registrations, and the next constructor builds
 * new ones.
 */
package com.daldavel.wrapper.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.daldavel.wrapper.function.CFunction;

import java.util.LinkedList;

/**
 * Short sound loaded into one shared static SoundPool, which is created when the class loads and again after uninitialize().
 */
public class CSoundPool extends CAbstractSoundComponent
{
	private static final int MAX_STREAMS = 12;
	private static CInnerOnLoadCompleteListener mInnerOnLoadCompleteListener = null;
	private static SoundPool mSoundPool;
	/**
	 * Zero means no sample; play and destroy then return without doing anything.
	 */
	private int mInnerSoundId = 0;
	/**
	 * Zero until a play succeeds and again after stop; pause, resume and stop return false while
	 * it is zero.
	 */
	private int mStreamId = 0;
	
	public CSoundPool(String pfPath)
	{
		// Builds the pool and listener only when the pool is null, as after uninitialize.
		initialize(MAX_STREAMS);
		
		// without a load listener the sound counts as prepared at once
		if (null != mInnerOnLoadCompleteListener)
			mInnerOnLoadCompleteListener.registerListener(this);
		else
			mIsPrepared = true;
		
		// The instance is registered before load, so the listener already holds it when
		// completions for this sample arrive.
		mInnerSoundId = mSoundPool.load(pfPath, 1);
	}
	
	public CSoundPool(AssetFileDescriptor pfResContainer)
	{
		initialize(MAX_STREAMS);
		
		// without a load listener the sound counts as prepared at once
		if (null != mInnerOnLoadCompleteListener)
			mInnerOnLoadCompleteListener.registerListener(this);
		else
			mIsPrepared = true;
		
		mInnerSoundId = mSoundPool.load(pfResContainer, 1);
	}
	
	//[ Life
	private static void initialize(int pnMaxStreams)
	{
		if (mSoundPool == null)
		{
			// Up to pnMaxStreams simultaneous streams on the music stream type, with sample-rate
			// converter quality 0.
			mSoundPool = new SoundPool(pnMaxStreams, AudioManager.STREAM_MUSIC, 0);
				
			// has onLoadComplete() from API 8 
			if(CFunction.getSystemVersionCode() >= 8)
			{
				mInnerOnLoadCompleteListener = new CInnerOnLoadCompleteListener();
				mSoundPool.setOnLoadCompleteListener(mInnerOnLoadCompleteListener);
			}
		}
	}
	
	public static void uninitialize()
	{
		if (null != mSoundPool)
		{
			mSoundPool.release();
			mSoundPool = null;
		}

		if (null != mInnerOnLoadCompleteListener)
		{
			mInnerOnLoadCompleteListener.unregisterListenerAll();
			mInnerOnLoadCompleteListener = null;
		}
	}
	
	public synchronized void destroy()
	{
		if(mInnerSoundId == 0)
			return;
		
		// Unloading waits until the sample is loaded; the listener entry is then removed so later
		// completions skip this instance.
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.DESTROY, -1f);
			return;
		}
		
		mSoundPool.unload(mInnerSoundId);
		if (null != mInnerOnLoadCompleteListener)
			mInnerOnLoadCompleteListener.unregisterListener(this);
	}
	//]
	
	//[ PLAY
	public synchronized boolean play(boolean pbLoop)
	{
		if(mInnerSoundId == 0)
			return false;
		
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.PLAY, pbLoop ? 1f : 0f);
			return true;
		}
		
		// Looping maps to loop count -1, meaning repeat forever, and priority 1; a single shot
		// uses 0 and 0, and rate 1.0 is normal speed.
		int nLoop = pbLoop ? -1 : 0;
		int nPriority = pbLoop ? 1 : 0;
		
		mStreamId = mSoundPool.play(mInnerSoundId, mVolume, mVolume, nPriority, nLoop, 1.0f);
		
		// SoundPool.play returns 0 when no stream started, which becomes false here.
		return (mStreamId != 0);
	}
	
	public synchronized boolean stop()
	{
		// Stop, pause and resume check the stream id before the ready flag, so before any
		// successful play they return false without queueing.
		if(mStreamId == 0)
			return false;
		
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.STOP, -1f);
			return true;
		}
		
		mSoundPool.stop(mStreamId);
		// Reset so a second stop returns false.
		mStreamId = 0;
		return true;
	}
	
	public synchronized boolean pause()
	{
		if(mStreamId == 0)
			return false;
		
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.PAUSE, -1f);
			return true;
		}
		
		mSoundPool.pause(mStreamId);
		return true;
	}
	
	public synchronized boolean resume()
	{
		if(mStreamId == 0)
			return false;
		
		if(!mIsPrepared)
		{
			saveEvent(EInnerSoundState.RESUME, -1f);
			return true;
		}
			
		mSoundPool.resume(mStreamId);
		return true;
	}
	
	public boolean setVolume(int pnVolume)
	{
		mVolume = (float)pnVolume / 100.0f;
		// Only an active stream is updated; otherwise the new value is used by the next play.
		if(mStreamId != 0)
			mSoundPool.setVolume(mStreamId, mVolume, mVolume);
		return true;
	}
	
	public int getVolume()
	{
		return (int)(mVolume * 100.0f);
	}
	//]
	

	@Override
	public boolean isStreaming()
	{
		return false;
	}
	
	private static class CInnerOnLoadCompleteListener implements android.media.SoundPool.OnLoadCompleteListener
	{
		/**
		 * Instances waiting on load completions; entries are removed by destroy or by
		 * unregisterListenerAll.
		 */
		private LinkedList<CSoundPool> mSoundPoolList = new LinkedList<CSoundPool>();
		
		public void registerListener(CSoundPool pSoundPool)
		{
			mSoundPoolList.add(pSoundPool);
		}
		
		public void unregisterListener(CSoundPool pSoundPool)
		{
			mSoundPoolList.remove(pSoundPool);
		}
		
		public void unregisterListenerAll()
		{
			mSoundPoolList.clear();
		}

		@Override
		public synchronized void onLoadComplete(SoundPool soundPool, int sampleId, int status)
		{
			// Each registered instance sees every completion and keeps only the one whose id
			// equals its own sample id.
			for(int i = 0; i < mSoundPoolList.size(); i++)
				mSoundPoolList.get(i).onLoadComplete(sampleId);
		}
	}
	
	public void onLoadComplete(int pnSoundId)
	{
		if(pnSoundId == mInnerSoundId)
		{
			mIsPrepared = true;
			loadEventAll();
		}
	}

	@Override
	public boolean prepare()
	{
		return true;
	}
	
	
	static
	{
		// Runs when the class first loads, so the pool exists before any constructor.
		initialize(MAX_STREAMS);
	}
}
