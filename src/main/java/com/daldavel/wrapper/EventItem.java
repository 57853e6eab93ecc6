/*
 * Holds one input event as a type, two integer parameters and a touch count. compareTo returns 0
 * only when all four fields match and -1 otherwise, whatever the order of the two items, so it
 * works as an equality test rather than an ordering.
 */
package com.daldavel.wrapper;

public class EventItem implements Comparable<EventItem>
{
	private int type, param1, param2, touchCount;
	
	public EventItem(int type, int param1, int param2, int touchCount)
	{
		this.type = type;
		this.param1 = param1;
		this.param2 = param2;
		this.touchCount = touchCount;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	public int getType()
	{
		return this.type;
	}
	public void setParam1(int param1)
	{
		this.param1 = param1;
	}
	public int getParam1()
	{
		return this.param1;
	}
	public void setParam2( int param2 )
	{
		this.param2 = param2;
	}
	public int getParam2()
	{
		return this.param2;
	}
	public void setTouchCount(int touchCount)
	{
		this.touchCount = touchCount;
	}
	public int getTouchCount()
	{
		return this.touchCount;
	}
	@Override
	public int compareTo(EventItem another)
	{
		if (another.getType() == this.type && another.getParam1() == this.param1 && another.getParam2() == this.param2
				&& another.getTouchCount() == this.touchCount)
		{
			return 0;
		}
		else
			return -1;
	}
}
