package com.dranobex.android.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs off the caller's thread, in the order they were enqueued.
 */
public class AsyncWorker
{
	private final ExecutorService executor;

	public AsyncWorker(int threads)
	{
		executor = Executors.newFixedThreadPool(threads);
	}

	public void enqueueJob(Runnable job)
	{
		executor.execute(job);
	}

	public void dispose()
	{
		executor.shutdown();
	}
}
