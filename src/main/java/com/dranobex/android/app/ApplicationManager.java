/*
 * Runs HTTP requests on a pool of two worker threads and returns each result through a Callback.
 * It also keeps a table of numbered services that screens subscribe to and post responses into. A
 * message goes from handleAsyncMessage to a worker, then into send. send rewrites the URL with
 * Defaults.serverUrl, posts the body for an HttpMessage or plainly fetches an image otherwise. The
 * reply becomes a parsed Response, an ImageResponse or an ErrorResponse. Network and HTTP failures
 * reach the callback as a communication ErrorResponse rather than as an exception. At most one
 * wake lock is held at a time.
 */
package com.dranobex.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import com.dranobex.android.Defaults;
import com.dranobex.android.app.message.HttpGetImageMessage;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.message.MultipartHttpMessage;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.ImageResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.service.BaseService;
import com.dranobex.android.app.service.ServiceListener;
import com.dranobex.android.util.DranobexError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the application's requests off the UI thread and keeps its services, to which screens
 * subscribe by number.
 */
public class ApplicationManager
{
	private static final String LOGNAME = "ApplicationManager";
	private static final String BOUNDARY = "dranobexpart";

	private static ApplicationManager instance;

	/**
	 * Not final, because stop shuts this pool down and handleAsyncMessage replaces it, both under
	 * the instance lock.
	 */
	private ExecutorService workers = Executors.newFixedThreadPool(2);
	private final Map<Integer, BaseService> services = new HashMap<Integer, BaseService>();
	private PowerManager.WakeLock wakeLock;

	public static synchronized ApplicationManager getInstance()
	{
		if (instance == null)
			instance = new ApplicationManager();
		return instance;
	}

	/**
	 * Sends the message on a worker thread and calls the callback there with the response.
	 */
	public void handleAsyncMessage(final Message message, final Callback cb) throws UnknownWorkerException
	{
		// This check runs before anything is queued, so an unsupported message fails on the
		// caller's thread and nothing is sent.
		if (!(message instanceof HttpMessage) && !(message instanceof HttpGetImageMessage))
			throw new UnknownWorkerException("No worker for " + message.getClass().getName());
		synchronized (this)
		{
			// After stop, a fresh pool of two threads takes over, so stopping does not end sending
			// for good.
			if (workers.isShutdown())
				workers = Executors.newFixedThreadPool(2);
			workers.execute(new Runnable()
			{
				public void run()
				{
					// The callback runs on the worker thread, not the UI thread. With a null
					// callback the message is still sent and the response is dropped.
					Response response = send(message);
					if (cb != null)
						cb.onResponse(message, response);
				}
			});
		}
	}

	private Response send(Message message)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(Defaults.serverUrl(message.getUrl())).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Only an HttpMessage writes a body and so becomes a POST. An image message writes
			// none and stays a GET.
			if (message instanceof HttpMessage)
				writeBody(connection, (HttpMessage) message);
			int status = connection.getResponseCode();
			// Any status outside 200..299, for example 404, returns an error with the details
			// "HTTP 404" without reading the body.
			if (status < 200 || status > 299)
				return communicationError("HTTP " + status);
			byte[] reply = read(connection.getInputStream());
			// Text replies are decoded as UTF-8 and handed to the message's own parser. Image
			// replies are decoded into a Bitmap, and undecodable bytes become an error.
			if (message instanceof HttpMessage)
				return ((HttpMessage) message).getParser().parse(new String(reply, "UTF-8"));
			Bitmap image = BitmapFactory.decodeByteArray(reply, 0, reply.length);
			return image == null ? communicationError("Not an image") : new ImageResponse(image);
		}
		catch (IOException e)
		{
			// The log shows the URL as given, before any server property rewrite.
			Log.e(LOGNAME, "Request to " + message.getUrl() + " failed: " + e.getMessage());
			return communicationError(e.getMessage());
		}
		finally
		{
			// Runs on success and on every error return alike.
			if (connection != null)
				connection.disconnect();
		}
	}

	private void writeBody(HttpURLConnection connection, HttpMessage message) throws IOException
	{
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A multipart message without an image falls through to the plain XML body.
		if (message instanceof MultipartHttpMessage && ((MultipartHttpMessage) message).getImage() != null)
		{
			// The body has two parts: the XML under the name xml, and the JPEG compressed at
			// quality 85 under the name image. Each part opens with --boundary, and --boundary--
			// closes the whole.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"xml\"\r\n"
					+ "Content-Type: text/xml; charset=utf-8\r\n\r\n" + message.getBody() + "\r\n--" + BOUNDARY
					+ "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			((MultipartHttpMessage) message).getImage().compress(Bitmap.CompressFormat.JPEG, 85, body);
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		}
		else
		{
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			body.write(message.getBody().getBytes("UTF-8"));
		}
		// The whole body is built in memory first, then written once, after the method and content
		// type are set.
		OutputStream out = connection.getOutputStream();
		body.writeTo(out);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Reads until end of stream, where read returns -1. The finally block closes the
			// stream even on error.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	private static ErrorResponse communicationError(String details)
	{
		return new ErrorResponse(new DranobexError(DranobexError.TYPE_COMMUNICATION_ERROR, details));
	}

	public synchronized void publishService(int id, BaseService service) throws ExistingServiceException
	{
		// A number can be published only once. Publishing again throws instead of replacing the
		// service.
		if (services.containsKey(id))
			throw new ExistingServiceException("Service " + id + " is already published");
		services.put(id, service);
	}

	/**
	 * Only the lookup holds the lock; subscribe, post, queue and flush then run on the service
	 * outside it.
	 */
	private synchronized BaseService getService(int id) throws InvalidServiceException
	{
		BaseService service = services.get(id);
		if (service == null)
			throw new InvalidServiceException("No service " + id);
		return service;
	}

	public void subscribeToService(int id, ServiceListener listener) throws InvalidServiceException
	{
		getService(id).subscribe(listener);
	}

	public void removeSubscription(int id, ServiceListener listener) throws InvalidServiceException
	{
		getService(id).unsubscribe(listener);
	}

	/** Hands the response to the service's subscribers now. */
	public void postToService(int id, Response response) throws InvalidServiceException
	{
		getService(id).post(response);
	}

	/** Holds the response until the service's queue is flushed. */
	public void postToQueue(int id, Response response) throws InvalidServiceException
	{
		getService(id).queue(response);
	}

	public void flushQueue(int id)
	{
		// Unlike the other service calls, an unknown number here is only logged, not thrown.
		try
		{
			getService(id).flush();
		}
		catch (InvalidServiceException e)
		{
			Log.e(LOGNAME, e.getMessage());
		}
	}

	/** Keeps the screen on while the application runs. */
	public void setBrightWakeLock(Context context)
	{
		setWakeLock(context, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
	}

	/** Keeps the application running with the screen off. */
	public void setBackgroundWakeLock(Context context)
	{
		setWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK);
	}

	private synchronized void setWakeLock(Context context, int level)
	{
		// Releases any lock held before, so switching between bright and background leaves exactly
		// one held.
		releaseWakeLock();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The tag carries the level number, for example Dranobex:1 for PARTIAL_WAKE_LOCK.
		wakeLock = pm.newWakeLock(level, "Dranobex:" + level);
		wakeLock.acquire();
	}

	public synchronized void releaseWakeLock()
	{
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
	}

	/** Stops the workers; messages sent later start new ones. */
	public synchronized void stop()
	{
		// shutdown lets queued requests finish and does not interrupt them.
		workers.shutdown();
	}
}
