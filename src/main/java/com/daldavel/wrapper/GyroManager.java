/*
 * Listens to a three-axis sensor and keeps a smoothed copy of its readings in the gyro array,
 * which getGyro hands out directly. The configured orientation and screen rotation decide whether
 * readings keep their axes or are remapped for landscape; orientation values other than portrait
 * and landscape leave the event unused. Each reading is blended in with a weight that grows with
 * the time since the previous one.
 */
package com.daldavel.wrapper;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Surface;

public class GyroManager implements SensorEventListener
{
	private long g_preTime = 0, g_curTime = 0;
	private float[] gyro = new float[3];
	
	private int mRotation = 0;
	private int mOrientation = 0;

	/**
	 * Constructor.
	 */
	public GyroManager(int orientation, int rotation) 
	{
		mOrientation = orientation;
		mRotation = rotation;
	}
	public GyroManager()
	{
		this(Configuration.ORIENTATION_PORTRAIT);
	}
	public GyroManager(int orientation)
	{
		this(orientation, 0);
	}
	
	/**
	 * Zeroing the clock makes the next reading count as no elapsed time, so it changes nothing and
	 * a pause cannot cause one large jump.
	 */
	public void onResume()
	{
		g_curTime = 0;
	}
	
	public float[] getGyro()
	{
		return gyro;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			switch (mRotation)
			{
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				PortraitSenser(event);
				break;
				
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				LandscapeSenser(event);
				break;
			}
		}
		else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			switch (mRotation)
			{
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				LandscapeSenser(event);
				break;
				
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				PortraitSenser(event);
				break;
			}
		}
	}
	
	private void PortraitSenser(SensorEvent event)
	{
		float outValues[] = event.values;
		if (g_curTime == 0) g_curTime = System.currentTimeMillis();

		g_preTime = g_curTime;
		g_curTime = System.currentTimeMillis();

		// Weight is 0.007 per elapsed millisecond, capped at 1: 50 ms gives 0.35, so the result is
		// 0.65 of the old value plus 0.35 of the new; 143 ms or more replaces the old value.
		float timeValue = (g_curTime - g_preTime) * 0.007f;
		timeValue = Math.min(timeValue, 1.0f);

		gyro[0] = (gyro[0] * (1 - timeValue)) + (outValues[0] * timeValue);
		gyro[1] = (gyro[1] * (1 - timeValue)) + (outValues[1] * timeValue);
		gyro[2] = (gyro[2] * (1 - timeValue)) + (outValues[2] * timeValue);
	}

	private void LandscapeSenser(SensorEvent event)
	{
		float outValues[] = event.values;
		if (g_curTime == 0) g_curTime = System.currentTimeMillis();

		g_preTime = g_curTime;
		g_curTime = System.currentTimeMillis();

		float timeValue = (g_curTime - g_preTime) * 0.007f;
		timeValue = Math.min(timeValue, 1.0f);

		// Landscape swaps the first two axes: the new x follows the reading's y, and the new y
		// follows the reading's x negated.
		gyro[0] = (gyro[0] * (1 - timeValue)) + (outValues[1] * timeValue);
		gyro[1] = (gyro[1] * (1 - timeValue)) - (outValues[0] * timeValue);
		gyro[2] = (gyro[2] * (1 - timeValue)) + (outValues[2] * timeValue);
	}
}
