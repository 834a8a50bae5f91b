/*
 * Feeds fixed XML and JSON strings to the app's response parsers and checks the objects or errors
 * they return. The XML parsers share an envelope of status, data and error elements, checked once
 * with the map parser. Each later test pairs one parser with the fields it fills in, including
 * cases that return an error response instead of throwing. One test checks that documents cut off
 * partway still yield their first item within a time limit. The statistics handler is driven
 * directly by a namespace-aware SAX parser.
 */
package com.dranobex.android.parser;

import static org.junit.Assert.*;

import com.dranobex.android.app.response.*;
import com.dranobex.android.comms.php.handler.StatisticsHandler;
import com.dranobex.android.model.*;
import com.dranobex.android.util.DranobexError;

import java.io.StringReader;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest
{
	/**
	 * Wraps data in a full envelope whose status is OK.
	 */
	private static String ok(String data)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dranobex><status>OK</status><data>" + data + "</data></dranobex>";
	}

	/**
	 * Casts to ErrorResponse, so a test fails with a ClassCastException when the parser returned a
	 * normal response.
	 */
	private static DranobexError error(Response r)
	{
		return ((ErrorResponse) r).getError();
	}

	@Test
	public void envelopeRules()
	{
		SimpleMapResponseParser p = new SimpleMapResponseParser();
		// Each data child becomes a string property, and an empty element such as <empty/> gives
		// null.
		SimpleMapResponse map = (SimpleMapResponse) p.parse(ok("<uname>alice</uname><empty/><id>7</id>"));
		assertEquals("alice", map.getProperty("uname"));
		assertEquals("7", map.getProperty("id"));
		assertNull(map.getProperty("empty"));

		// An OK-PARTIAL status gives a confirmation instead of a map, even though data is present.
		assertTrue(p.parse("<dranobex><status>OK-PARTIAL</status><data><x>1</x></data></dranobex>") instanceof ConfirmationResponse);

		// An ERROR status gives an API error with the error text as details, and its data is not
		// used.
		DranobexError e = error(p.parse("<dranobex><status>ERROR</status><error>Bad password</error><data><x>1</x></data></dranobex>"));
		assertEquals(DranobexError.TYPE_API_ERROR, e.getType());
		assertEquals("Bad password", e.getDetails());

		// An OK status with empty data counts as no response, while JSON input is reported as a
		// JSON format error.
		assertEquals(DranobexError.TYPE_NO_RESPONSE, error(p.parse("<dranobex><status>OK</status><data/></dranobex>")).getType());
		assertEquals(DranobexError.TYPE_INVALID_JSON_FORMAT, error(p.parse("{\"a\":1}")).getType());
		// A missing data element, or a document cut off inside a tag, gives an XML format error.
		// With the missing element, the details are "Unknown Error".
		e = error(p.parse("<dranobex><status>OK</status></dranobex>"));
		assertEquals(DranobexError.TYPE_INVALID_XML_FORMAT, e.getType());
		assertEquals("Unknown Error", e.getDetails());
		assertEquals(DranobexError.TYPE_INVALID_XML_FORMAT, error(p.parse("<dranobex><status>OK</sta")).getType());
	}

	@Test
	public void traps()
	{
		TrapResponse r = (TrapResponse) new TrapResponseParser().parse(ok("<markers><marker><id>12</id><lat>37.5</lat><lng>-122.25</lng>"
				+ "<typeid>1</typeid><num>3</num><ouname>bob</ouname><luname>ann</luname><lvote>2011-05-01 10:00:00</lvote>"
				+ "<address>Main St</address></marker></markers>"));
		Trap t = r.getTraps().get(0);
		assertEquals(12, t.getId());
		assertEquals(37.5, t.getLat(), 0);
		assertEquals(-122.25, t.getLng(), 0);
		assertEquals(1, t.getType());
		// With num 3, the expected confidence is 2.
		assertEquals(2, t.getConfidence());
		assertEquals("bob", t.getOriginalUser());
		assertEquals("ann", t.getLastVoter());
		assertEquals("2011-05-01 10:00:00", t.getLvote());
		assertEquals("Main St", t.getAddress());
		// A non-numeric id such as "1 2" ends in an XML format error response, not an exception.
		assertEquals(DranobexError.TYPE_INVALID_XML_FORMAT, error(new TrapResponseParser().parse(ok("<marker><id>1 2</id></marker>"))).getType());
	}

	@Test
	public void tripsAndPoints()
	{
		MyTrip trip = ((MyTripsResponse) new MyTripsResponseParser().parse(ok("<trips><trip><id>t1</id><status>V</status>"
				+ "<name>Coast</name><summary>Weekend</summary><image>http://h/t1.jpg</image><privacy>A</privacy>"
				+ "<created_at>2011-05-01 10:00:00</created_at><lat>37.78</lat><lng>-122.39</lng><data_count>1</data_count>"
				+ "<points_count>10</points_count></trip></trips>"))).getTrips().get(0);
		assertEquals("t1", trip.getTripId());
		assertEquals("V", trip.getStatus());
		assertEquals("Coast", trip.getName());
		assertEquals("Weekend", trip.getSummary());
		assertEquals("http://h/t1.jpg", trip.getImageUrl());
		assertEquals("A", trip.getPrivacy());
		assertEquals(37.78, trip.getOriginLat(), 0);
		assertEquals(-122.39, trip.getOriginLon(), 0);
		// points_count is 10 and data_count is 1, and the expected point count is 11.
		assertEquals(11, trip.getPointCount());
		assertTrue(trip.isStoredOnServer());

		// Point p1 is type 0 with a state and coordinates. Point p2 is type 2, and its value
		// becomes the image URL.
		PointsResponse points = (PointsResponse) new MyTripsPointsResponseParser().parse(ok("<points><point><pointid>p1</pointid>"
				+ "<type>0</type><state>S</state><lat>1.5</lat><lng>2.5</lng><time>1000</time></point><point><pointid>p2</pointid>"
				+ "<type>2</type><name>View</name><value>http://h/p2.jpg</value></point></points>"));
		MyTripPoint path = points.getPoints().get(0), picture = points.getPoints().get(1);
		assertEquals("p1", path.getPointId());
		assertEquals("S", path.getState());
		assertEquals(1.5, path.getLat(), 0);
		assertEquals(2.5, path.getLon(), 0);
		assertEquals(1000, path.getTime());
		assertEquals(2, picture.getType());
		assertEquals("View", picture.getName());
		assertEquals("http://h/p2.jpg", picture.getImageUrl());
	}

	@Test
	public void patrolPaths()
	{
		PatrolPath path = ((PatrolPathResponse) new PatrolPathResponseParser().parse(ok("<paths><path><point><color>FF0000</color>"
				+ "<lat>1.5</lat><lng>2.5</lng></point><point><color>00FF00</color><lat>3</lat><lng>4</lng></point></path></paths>"))).getPaths().get(0);
		// The path's base colour is that of its last point, 00FF00, not its first.
		assertEquals("00FF00", path.getBaseColor());
		assertEquals(2, path.getPoints().size());
		assertEquals(1.5, path.getPoints().get(0).getLat(), 0);
		assertEquals(4, path.getPoints().get(1).getLon(), 0);
	}

	@Test
	public void cutOffResponsesEnd() throws Exception
	{
		// None of these documents is closed, so every parser meets end of input partway through an
		// element.
		final StringBuilder trip = new StringBuilder("<dranobex><status>OK</status><data><trips><trip><id>t1</id>");
		for (int i = 0; i < 30; i++)
			trip.append("<name>Coast</name>");
		final StringBuilder path = new StringBuilder("<dranobex><status>OK</status><data><paths><path>");
		for (int i = 0; i < 1300; i++)
			path.append("<point><lat>1</lat><lng>2</lng></point>");
		final StringBuilder marker = new StringBuilder("<dranobex><status>OK</status><data><markers><marker><id>12</id>");
		final StringBuilder result = new StringBuilder("<pho:Results><pho:PhonebookResult><pho:Title>Gas</pho:Title>");
		for (int i = 0; i < 30; i++)
		{
			marker.append("<address>Main St</address>");
			result.append("<pho:UniqueId/>");
		}
		// long enough to pass the parsers' read counts, cut off in a trip, a path, a point, a
		// marker and a search result; on a thread of its own, as Robolectric does not stop a test
		// that overruns its timeout
		FutureTask<Integer> parse = new FutureTask<Integer>(() -> ((MyTripsResponse) new MyTripsResponseParser().parse(trip.toString())).getTrips().size()
				+ ((PatrolPathResponse) new PatrolPathResponseParser().parse(path.toString())).getPaths().size()
				+ ((PatrolPathResponse) new PatrolPathResponseParser().parse(path + "<point><lat>1</lat>")).getPaths().size()
				+ ((TrapResponse) new TrapResponseParser().parse(marker.toString())).getTraps().size()
				+ ((SearchResultResponse) new BingResultParser().parse(result.toString())).getResults().size());
		new Thread(parse).start();
		// The sum is 5 when each of the five parses keeps exactly one item. If the result is not
		// ready within 5 seconds, get throws a TimeoutException and the test fails.
		assertEquals(5, (int) parse.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void soundThemes()
	{
		SoundTheme theme = ((SoundThemeResponse) new SoundThemeParser().parse(ok("<themes><theme><id>2</id><name>Deutsch</name>"
				+ "<description>German</description><author>dranobex</author><created_at>1304244000</created_at>"
				+ "<updated_at>1304244000</updated_at><version>1</version><links><lp>http://h/lp.wav</lp>"
				+ "<ckp>http://h/ckp.wav</ckp></links></theme></themes>"))).getThemes().get(0);
		assertEquals(2, theme.getId());
		assertEquals("Deutsch", theme.getName());
		assertEquals("German", theme.getDescription());
		assertEquals("dranobex", theme.getAuthor());
		// created_at is in seconds, so 1304244000 becomes a Date of 1304244000000 ms.
		assertEquals(1304244000000L, theme.getCreated().getTime());
		assertEquals("1", theme.getVersion());
		// The lp link lands at index 0 and the ckp link at index 6.
		assertEquals("http://h/lp.wav", theme.getSoundReferenceUrl(0));
		assertEquals("http://h/ckp.wav", theme.getSoundReferenceUrl(6));
	}

	@Test
	public void searchResults()
	{
		// The plus sign in "Blue+Cafe" comes back as a space in the name.
		SearchResult r = ((SearchResultResponse) new GoogleResultParser().parse("{\"responseStatus\":200,\"responseData\":{\"results\":"
				+ "[{\"titleNoFormatting\":\"Blue+Cafe\",\"streetAddress\":\"1 Main St\",\"lat\":\"37.781\",\"lng\":\"-122.398\","
				+ "\"staticMapUrl\":\"http://h/map\",\"phoneNumbers\":[{\"type\":\"fax\",\"number\":\"1\"},"
				+ "{\"type\":\"main\",\"number\":\"(415) 555-0100\"}]}]}}")).getResults().get(0);
		assertEquals("Blue Cafe", r.getName());
		assertEquals("1 Main St", r.getDescription());
		assertEquals(37.781, r.getLatitude(), 0);
		assertEquals(-122.398, r.getLongitude(), 0);
		assertEquals("http://h/map", r.getStaticMapUrl());
		// The fax entry is skipped, and the main number "(415) 555-0100" keeps only its digits,
		// 4155550100.
		assertEquals(4155550100L, r.getPhone());
		// A responseStatus of 403 gives a communication error. A result with a lat but no other
		// fields gives a JSON format error.
		assertEquals(DranobexError.TYPE_COMMUNICATION_ERROR, error(new GoogleResultParser().parse("{\"responseStatus\":403}")).getType());
		assertEquals(DranobexError.TYPE_INVALID_JSON_FORMAT, error(new GoogleResultParser().parse("{\"responseStatus\":200,\"responseData\":{\"results\":[{\"lat\":\"1\"}]}}")).getType());
		// a main number with no digits gives no number, and the result stays
		assertEquals(0, ((SearchResultResponse) new GoogleResultParser().parse("{\"responseStatus\":200,\"responseData\":{\"results\":[{\"titleNoFormatting\":\"Gas\","
				+ "\"lat\":\"1\",\"lng\":\"2\",\"phoneNumbers\":[{\"type\":\"main\",\"number\":\"\"}]}]}}")).getResults().get(0).getPhone());

		// The Bing parser reads pho:Business as the description.
		SearchResult b = ((SearchResultResponse) new BingResultParser().parse("<pho:Results><pho:PhonebookResult><pho:Title>Gas</pho:Title>"
				+ "<pho:Business>2 Main St</pho:Business><pho:Latitude>1.5</pho:Latitude><pho:Longitude>2.5</pho:Longitude>"
				+ "</pho:PhonebookResult></pho:Results>")).getResults().get(0);
		assertEquals("Gas", b.getName());
		assertEquals("2 Main St", b.getDescription());
		assertEquals(2.5, b.getLongitude(), 0);
	}

	@Test
	public void userStatistics() throws Exception
	{
		// The handler is given null and parses a bare data element with no envelope. The counts
		// come from reported, my_trap_votes and the Y child of votes_on_my_traps.
		StatisticsHandler handler = new StatisticsHandler(null);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader("<data><reported><count>2</count></reported>"
				+ "<my_trap_votes><count>3</count></my_trap_votes><votes_on_my_traps><Y>4</Y></votes_on_my_traps></data>")), handler);
		UserStatistics s = handler.getUserStatistics();
		assertEquals(2, s.getTrapStatistics().getTrapReportCount());
		assertEquals(3, s.getMyVoteStatistics().getUserVoteCount());
		assertEquals(4, s.getVotesOnMyTrapsStatistics().getNumVotes());
	}
}
