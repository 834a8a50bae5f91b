/*
 * Lets listeners subscribe once each and hands them responses synchronously on the calling thread.
 * queue holds responses until flush posts them in order. The lock guards both lists but is never
 * held while listeners run.
 */
package com.dranobex.android.app.service;

import com.dranobex.android.app.response.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * A service of the ApplicationManager: hands each posted response to its subscribers, and holds
 * queued responses until the queue is flushed.
 */
public abstract class BaseService
{
	private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();
	private final List<Response> queue = new ArrayList<Response>();

	public synchronized void subscribe(ServiceListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void unsubscribe(ServiceListener listener)
	{
		listeners.remove(listener);
	}

	public void post(Response response)
	{
		// Iterating over a copy lets a listener unsubscribe during its callback without breaking
		// the loop.
		for (ServiceListener listener : subscribers())
			listener.onServiceResponse(response);
	}

	public synchronized void queue(Response response)
	{
		queue.add(response);
	}

	public void flush()
	{
		List<Response> held;
		synchronized (this)
		{
			// The queue is copied and cleared under the lock; anything queued during the posting
			// waits for the next flush.
			held = new ArrayList<Response>(queue);
			queue.clear();
		}
		for (Response response : held)
			post(response);
	}

	private synchronized List<ServiceListener> subscribers()
	{
		return new ArrayList<ServiceListener>(listeners);
	}
}
