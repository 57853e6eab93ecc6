package com.daldavel.wrapper.kernel;

import java.util.HashMap;

public class CWrapperKernelStateManager
{
	//============================================================
	//
	//Attribute ==================================================
	//
	private static HashMap<EInternalKernelState, CAbstractKernelState> mStateMap = new HashMap<EInternalKernelState, CAbstractKernelState>( );
	
	private static EInternalKernelState mCurrentState = EInternalKernelState.INITIAL;
	
	/**
	 * After clearing, every setState call fails until handlers are constructed again, but the
	 * current state is kept.
	 */
	public static void unregisterAll ( )
	{
		mStateMap.clear( );
	}
	
	/**
	 * Assigns the current state before calling start(), so start() sees the new state and may call
	 * setState again; if no handler was registered for the state, tempState is null and start()
	 * throws NullPointerException after the state has already changed.
	 */
	public static void setState ( EInternalKernelState state )
	{
		mCurrentState = state;
		
		CWrapperKernelStateManager.CAbstractKernelState tempState = mStateMap.get( state );
		
		tempState.start( );
	}
	
	public static EInternalKernelState getCurrentState ( )
	{
		return mCurrentState;
	}
	
	public enum EInternalKernelState 
	{
		INITIAL,				//STATE							//ACTION 
		NATIVE_START,			//0.								System => GameActivity : Start
		WAIT_UNLOCK_STARTCLET,	//1								Waiting request to unlock screen
		NATIVE_STARTCLET,		//2.								GameActivity => CClet : StartClet
		RUNNING,				//3.								Application is running
		ACTIVITY_PAUSE,			//4.			Pause_OS		System => GameActivity : Pause
		TIMER_PAUSED,			//5.			Holding_Pause	Waiting 'resume' request from CTimer
		NATIVE_PAUSECLET,		//6.			Pause_Native	GameActivity => CClet : PauseClet
		NATIVE_PAUSE,			//7.			Pause_Native	GameActivity : OnPause(Gameactivity will wait run-loop sync.)
		PAUSED,					//8.							Waiting 'resume' request from CTimer
		ACTIVITY_RESUME,		//9.			Resume			System => GameActivity : Resume
		NATIVE_RESUME,			//10.			Resume			GameActivity => System : On_Canvas_Created ( )
		NATIVE_WAIT_UNLOCK_SCREEN,
		NATIVE_RESUMECLET,		//11.			Resume			GameActivity => CClet : Resume
		APPLICATION_EXIT,		//12.			Exit			Exit application caused by user
		TIMER_FINISHED,			//13. 							Waiting response from CTimer
		NATIVE_DESTROYCLET,		//14.			Terminate		GameActivity => CClet : Destroy( )
		NATIVE_DESTROY,			//15.			Terminate		GameActivity => System : Destroy( )
		ACTIVITY_FINISH,		//16.			Exit			System => GameActivity : Finish( )
		ACTIVITY_DESTROY;		//17.			Exit			GameActivity : onDestroy( )
	}
	
	//============================================================
	//
	//Class ======================================================
	//
	public static abstract class CAbstractKernelState
	{
		/**
		 * Each subclass instance registers itself under its state on construction; a second
		 * instance for the same state replaces the first in the map.
		 */
		protected CAbstractKernelState ( EInternalKernelState state )
		{
			mStateMap.put( state, this );
		}
		
		public abstract void start( );
	}
}
