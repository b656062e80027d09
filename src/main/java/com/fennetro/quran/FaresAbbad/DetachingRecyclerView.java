/*
 * A RecyclerView that sets its adapter to null as soon as it is detached from a window, so the
 * adapter is released with the detach; all three constructors just forward to the superclass.
 */
package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Drop the adapter once the view leaves the window
		swapAdapter(null, true);
	}
}
