/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread created
 * with the queue. The returned Future lets a caller wait for a task or cancel it.
 */
package com.obmetra.ptt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WalkieTalkieEventQueue
{
	WalkieTalkie _activity;

	WalkieTalkieEventQueue(WalkieTalkie activity)
	{
		_activity = activity;
		
		_executor = Executors.newSingleThreadExecutor();
	}
	
	ExecutorService _executor;
	
	public Future<?> submit(Runnable runnable)
	{
		return _executor.submit(runnable);
	}
}
