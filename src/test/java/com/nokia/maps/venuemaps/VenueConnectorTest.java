package com.nokia.maps.venuemaps;

import static org.junit.Assert.*;

import org.junit.Test;

public class VenueConnectorTest
{
	@Test
	public void connectorsOfTheSameClassAndEndsAreEqual()
	{
		VenueConnector.Node a = new VenueConnector.Node() { public String getId() { return "a"; } };
		VenueConnector.Node b = new VenueConnector.Node() { public String getId() { return "b"; } };
		// class names that are equal but not the same string, as a parser gives them
		VenueConnector one = new VenueConnector(new String("stairs"), a, b);
		VenueConnector other = new VenueConnector(new String("stairs"), b, a);
		assertEquals(one, other);
		assertNotEquals(one, new VenueConnector("lift", a, b));
	}
}
