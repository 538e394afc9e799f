package com.minoto.TravisScott;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start and stop.
 */
public class BlinkTimer
{
	private static final long INTERVAL = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};


	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}


	public void start()
	{
		// A second start does not add a second chain of ticks.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL);
	}


	public void stop()
	{
		handler.removeCallbacks(repeat);
	}
}
