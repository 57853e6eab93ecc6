/*
 * Base for sound wrappers that queues commands issued before a sound is ready and replays them in
 * order once it is. Subclasses call saveEvent while mIsPrepared is false, set it true when ready,
 * and then call loadEventAll, which lets loadEvent take the oldest event and dispatch it to the
 * matching abstract method.
 */
package com.daldavel.wrapper.media;

import java.util.Vector;

public abstract class CAbstractSoundComponent
{
	
	public abstract int getVolume();
	public abstract boolean setVolume(int nVolume);
	public abstract boolean play(boolean bLoop);
	public abstract boolean stop();
	public abstract void destroy();
	public abstract boolean pause();
	public abstract boolean resume();
	public abstract boolean prepare();
	public abstract boolean isStreaming();
	
	private Vector<CInnerSoundEvent> mSoundEventVector = new Vector<CInnerSoundEvent>();
	protected float mVolume = 1.0f;
	protected boolean mIsPrepared = false;
	
	protected enum EInnerSoundState
	{
		PLAY, PAUSE, RESUME, STOP, DESTROY
	}
	
	public void saveEvent(EInnerSoundState eState, float pfValue)
	{
		mSoundEventVector.add(new CInnerSoundEvent(eState, pfValue));
	}
	
	public void loadEvent()
	{
		// Removing index 0 on an empty Vector throws, so callers check emptiness first, as
		// loadEventAll does.
		CInnerSoundEvent event = mSoundEventVector.remove(0);
		switch(event.getSoundState())
		{
			case PAUSE:
				pause();
				break;
				
			case PLAY:
				// A PLAY event stores its loop flag as 1 or 0, so any nonzero value replays as
				// looping.
				play(event.getValue() != 0f);
				break;
				
			case RESUME:
				resume();
				break;
				
			case STOP:
				stop();
				break;
				
			case DESTROY:
				destroy();
				break;
		}
	}
	
	
	public void loadEventAll()
	{
		// The ready flag is checked before each event, so a replayed call that clears mIsPrepared
		// again, such as a restart that seeks, leaves the rest queued for the next ready callback.
		while(!mSoundEventVector.isEmpty() && mIsPrepared)
			loadEvent();
	}

	private class CInnerSoundEvent
	{
		private EInnerSoundState mSoundState;
		private float mValue;
		
		public CInnerSoundEvent(EInnerSoundState eState, float pfValue)
		{
			mSoundState = eState;
			mValue = pfValue;
		}
		
		public EInnerSoundState getSoundState()
		{
			return mSoundState;
		}

		public float getValue()
		{
			return mValue;
		}
	}
}
