/*
 * Sends messages through ApplicationManager.handleAsyncMessage to a replacement server and checks
 * the Response each reply turns into: parsed data, an ErrorResponse carrying a typed
 * DranobexError, or an ImageResponse. The request bodies come from XmlWriter, so the user set on
 * the session decides the auth in them. The test also covers the service registry, where a service
 * id can be published once, queued responses wait for a flush, and posting to an unknown id
 * throws.
 */
package com.dranobex.android.app;

import static org.junit.Assert.*;

import com.dranobex.android.Defaults;
import com.dranobex.android.app.message.HttpGetImageMessage;
import com.dranobex.android.app.message.HttpMessage;
import com.dranobex.android.app.message.Message;
import com.dranobex.android.app.response.*;
import com.dranobex.android.app.service.ServiceListener;
import com.dranobex.android.app.service.SystemMessageService;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.User;
import com.dranobex.android.parser.ResponseParser;
import com.dranobex.android.parser.SimpleMapResponseParser;
import com.dranobex.android.parser.TrapResponseParser;
import com.dranobex.android.util.DranobexError;
import com.dranobex.android.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.DranobexServer;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest
{
	private static final String API = "http://www.dranobex.com/api/";
	private DranobexServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new DranobexServer(0);
		server.start();
		System.setProperty(Defaults.SERVER_PROPERTY, server.getBaseUrl());
		// Initialized so that SessionManager.getInstance(), used by XmlWriter's session builders,
		// has an instance.
		SessionManager.initialize(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer()
	{
		server.stop();
		// Cleared so that later tests do not keep this server's URL.
		System.clearProperty(Defaults.SERVER_PROPERTY);
	}

	private static Response send(Message message) throws Exception
	{
		// A one-slot array and a latch carry the callback's response back to the test thread.
		// Reading the array after await sees the value written before countDown.
		final Response[] result = new Response[1];
		final CountDownLatch done = new CountDownLatch(1);
		ApplicationManager.getInstance().handleAsyncMessage(message, new Callback()
		{
			public void onResponse(Message m, Response r)
			{
				result[0] = r;
				done.countDown();
			}
		});
		// The test fails if no callback arrives within 30 seconds.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		return result[0];
	}

	private static Response post(String url, ResponseParser parser, String body) throws Exception
	{
		// Every post uses message id 1.
		return send(new HttpMessage(1, parser, url, body));
	}

	private static DranobexError error(Response r)
	{
		return ((ErrorResponse) r).getError();
	}

	@Test
	public void everyReplyKindComesBackAsItsResponse() throws Exception
	{
		SimpleMapResponse data = (SimpleMapResponse) post(API + "checkLogin.php", new SimpleMapResponseParser(),
				XmlWriter.loginMessage(new User(Defaults.DEMO_USERNAME, Defaults.DEMO_PASSWORD)));
		// The demo login is answered with a parsed map whose uname is demo.
		assertEquals("demo", data.getProperty("uname"));

		DranobexError e = error(post(API + "checkLogin.php", new SimpleMapResponseParser(), XmlWriter.loginMessage(new User("demo", "wrong"))));
		assertEquals(DranobexError.TYPE_API_ERROR, e.getType());
		// A wrong password becomes an API error carrying the server's message as details.
		assertEquals("Invalid user name or password", e.getDetails());

		// The user field is set directly, so session-built bodies carry alice's name and hash.
		SessionManager.getInstance().user = new User("alice", "alice123");
		MyTrip trip = new MyTrip();
		trip.setTripId("t1");
		// The delete comes back as TYPE_NO_RESPONSE, yet the next line shows the server did remove
		// the trip.
		assertEquals(DranobexError.TYPE_NO_RESPONSE, error(post(API + "trip.php", new SimpleMapResponseParser(), XmlWriter.deleteTrip(trip))).getType());
		assertNull(server.getTrip("t1"));

		ImageResponse image = (ImageResponse) send(new HttpGetImageMessage(2, "http://maps.google.com/maps/api/staticmap?center=1,2&size=180x120", "12"));
		// The width of the decoded image matches the 180 requested in the size parameter.
		assertEquals(180, image.getImage().getWidth());

		// With the server stopped, the request cannot connect and becomes
		// TYPE_COMMUNICATION_ERROR. stopServer calls stop again afterwards.
		server.stop();
		e = error(post(API + "checkLogin.php", new SimpleMapResponseParser(), XmlWriter.loginMessage(new User("demo", "demo123"))));
		assertEquals(DranobexError.TYPE_COMMUNICATION_ERROR, e.getType());
	}

	@Test
	public void queuedResponsesWaitForFlush() throws Exception
	{
		ApplicationManager manager = ApplicationManager.getInstance();
		manager.publishService(99, new SystemMessageService());
		try
		{
			// A second publish on the same id must throw ExistingServiceException.
			manager.publishService(99, new SystemMessageService());
			fail("published twice");
		}
		catch (ExistingServiceException expected)
		{
		}
		final List<Response> got = new ArrayList<Response>();
		manager.subscribeToService(99, new ServiceListener()
		{
			public void onServiceResponse(Response response)
			{
				got.add(response);
			}
		});
		Response held = new SystemMessageResponse("t", "m", null, null);
		manager.postToQueue(99, held);
		// postToQueue holds the response; the listener hears nothing until a flush.
		assertTrue(got.isEmpty());
		manager.flushQueue(99);
		// The second flush delivers nothing more, so the count stays at one and it is the same
		// object.
		manager.flushQueue(99);
		assertEquals(1, got.size());
		assertSame(held, got.get(0));
		try
		{
			// Id 98 was never published, so the post throws InvalidServiceException.
			manager.postToService(98, held);
			fail("posted to an unknown service");
		}
		catch (InvalidServiceException expected)
		{
		}
	}

	@Test
	public void trapsInAreaAndVoteAreAnsweredFromWhatWasSent() throws Exception
	{
		SessionManager.getInstance().user = new User("alice", "alice123");
		// The body is built once with alice as the user and reused for both area requests.
		String area = XmlWriter.requestAllTrapsInArea(37.7801, -122.3977, 0.1);
		List<Trap> traps = ((TrapResponse) post("http://www.alerts.example/api/alrtserv.php", new TrapResponseParser(), area)).getTraps();
		assertEquals(1, traps.size());
		Trap trap = traps.get(0);
		assertEquals(12, trap.getId());
		assertEquals(2, trap.getConfidence());

		post("http://www.speedmap.example/api/vote.php", new SimpleMapResponseParser(), XmlWriter.rateTrapMessage(trap, "N"));
		// After the vote the server reports 2 for trap 12, and the refetched trap shows confidence
		// 1 (was 2) with alice as last voter.
		assertEquals(2, server.getTrapNum(12));
		trap = ((TrapResponse) post("http://www.alerts.example/api/alrtserv.php", new TrapResponseParser(), area)).getTraps().get(0);
		assertEquals(1, trap.getConfidence());
		assertEquals("alice", trap.getLastVoter());
	}
}
