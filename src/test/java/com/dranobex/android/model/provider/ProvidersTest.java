/*
 * Checks the app's content providers through a ContentResolver: traps, trap types with their
 * levels, and updated route links. Each test writes rows with the providers' own toContentValues
 * helpers and then reads them back. It queries with the matching fromCursor readers, so one test
 * covers both directions of each mapping. Row counts and concatenated fields show how inserts and
 * bulk inserts behave on repeated keys, how update and delete select rows, and that deleting a
 * type also deletes its levels.
 */
package com.dranobex.android.model.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dranobex.android.model.Category;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.TrapIcon;
import com.dranobex.android.model.TrapLevel;
import com.dranobex.android.model.TrapType;
import com.dranobex.android.model.UpdatedRouteLinkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The providers are the ones the manifest declares, reached through their authorities.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest
{
	/**
	 * Set fresh before each test, so all helpers go through the application's resolver.
	 */
	private ContentResolver resolver;

	@Before
	public void setUp()
	{
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Builds a trap with only an id and an address that vary, so two calls with one id differ only
	 * in address.
	 */
	private static Trap trap(int id, String address)
	{
		Trap trap = new Trap();
		trap.setId(id);
		trap.setTypeid(2);
		trap.setGeometry(45.5, -73.5);
		trap.setAddress(address);
		return trap;
	}

	/**
	 * Lists every matching trap, ordered by id, as id then address with one space between traps.
	 * For example, traps 7 "Queen St" and 9 "Bay St" give "7Queen St 9Bay St". The trim drops the
	 * space after the last trap, and no match gives "".
	 */
	private String addresses(String selection)
	{
		StringBuilder s = new StringBuilder();
		Cursor c = resolver.query(TrapProvider.CONTENT_URI, null, selection, null, "id");
		while (c.moveToNext())
		{
			Trap trap = TrapProvider.fromCursor(c);
			s.append(trap.getId()).append(trap.getAddress()).append(' ');
		}
		c.close();
		return s.toString().trim();
	}

	/** Insert and bulkInsert keep one row per trap id, replacing its fields. */
	@Test
	public void trapsAreKeptOnePerId()
	{
		// Two inserts with id 7 leave a single row holding the second address.
		resolver.insert(TrapProvider.CONTENT_URI, TrapProvider.toContentValues(trap(7, "Main St")));
		resolver.insert(TrapProvider.CONTENT_URI, TrapProvider.toContentValues(trap(7, "King St")));
		assertEquals("7King St", addresses(null));

		// The bulk insert replaces trap 7 and adds trap 9, and the count of 2 covers both rows.
		int n = resolver.bulkInsert(TrapProvider.CONTENT_URI, new ContentValues[] {
				TrapProvider.toContentValues(trap(7, "Queen St")), TrapProvider.toContentValues(trap(9, "Bay St")) });
		assertEquals(2, n);
		assertEquals("7Queen St 9Bay St", addresses(null));

		ContentValues v = new ContentValues();
		v.put(TrapProvider.FIELD_ADDRESS, "Elm St");
		// The selection with id=? picks the row by its trap id, so only one row changes.
		assertEquals(1, resolver.update(TrapProvider.CONTENT_URI, v, "id=?", new String[] { "9" }));
		assertEquals("9Elm St", addresses("id=9"));
		// an item URI with no selection changes that trap only
		v.put(TrapProvider.FIELD_ADDRESS, "Pine St");
		assertEquals(1, resolver.update(ContentUris.withAppendedId(TrapProvider.CONTENT_URI, 7), v, null, null));
		assertEquals("7Pine St 9Elm St", addresses(null));
		assertEquals(1, resolver.delete(TrapProvider.CONTENT_URI, "id=?", new String[] { "7" }));
		assertEquals("9Elm St", addresses(null));
	}

	/**
	 * Builds a type whose category carries sequence 3, so the read-back can check that the
	 * category survives the round trip.
	 */
	private static TrapType type(int id, String name)
	{
		TrapType type = new TrapType();
		type.setId(id);
		type.setName(name);
		type.setCategory(new Category(1, "Police", 3));
		type.setIcon(new TrapIcon());
		type.setAlertable(true);
		return type;
	}

	/**
	 * Counts every row the URI returns, with no selection.
	 */
	private int count(Uri uri)
	{
		Cursor c = resolver.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Types and levels are upserted by bulkInsert; deleting a type deletes its levels. */
	@Test
	public void trapTypesAndTheirLevels()
	{
		// Inserts type 0 as "Live Police", and the test expects row id 1 back from this first
		// insert.
		Uri row = resolver.insert(TrapTypeProvider.CONTENT_URI, TrapTypeProvider.toContentValues(type(0, "Live Police")));
		assertEquals(1, ContentUris.parseId(row));
		TrapLevel level = new TrapLevel();
		level.setBit(1);
		level.setIcon("lp_icon");
		// Two levels with the same bit and icon, keyed to types 0 and 2, the ids of the two types
		// below.
		ContentValues[] levels = { TrapTypeProvider.toContentValues(0, level), TrapTypeProvider.toContentValues(2, level) };
		ContentValues[] types = { TrapTypeProvider.toContentValues(type(0, "Police")), TrapTypeProvider.toContentValues(type(2, "Speed Camera")) };
		// Both arrays are inserted twice, and each pass still reports 2. The counts that follow
		// show that repeats replace rows, including the earlier "Live Police" type 0.
		for (int i = 0; i < 2; i++)
		{
			assertEquals(2, resolver.bulkInsert(TrapTypeProvider.CONTENT_URI, types));
			assertEquals(2, resolver.bulkInsert(TrapTypeProvider.LEVEL_CONTENT_URI, levels));
		}
		assertEquals(2, count(TrapTypeProvider.CONTENT_URI));
		assertEquals(2, count(TrapTypeProvider.LEVEL_CONTENT_URI));

		ContentValues v = new ContentValues();
		v.put("alertable", 0);
		// Turns off alerting for type 2 only, chosen by trap_id rather than by the row id.
		assertEquals(1, resolver.update(TrapTypeProvider.CONTENT_URI, v, "trap_id=?", new String[] { "2" }));
		// Sorting by trap_id puts type 0 "Police" first and type 2 second.
		Cursor c = resolver.query(TrapTypeProvider.CONTENT_URI, null, null, null, "trap_id");
		c.moveToFirst();
		TrapType police = TrapTypeProvider.trapTypefromCursor(c);
		assertEquals("Police", police.getName());
		assertEquals(3, police.getCategory().getSequence());
		assertEquals(true, police.isAlertable());
		c.moveToNext();
		assertEquals(false, TrapTypeProvider.trapTypefromCursor(c).isAlertable());
		c.close();

		// Deleting type 0 leaves one level, the one keyed to type 2.
		assertEquals(1, resolver.delete(TrapTypeProvider.CONTENT_URI, "trap_id=?", new String[] { "0" }));
		c = resolver.query(TrapTypeProvider.LEVEL_CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("lp_icon", TrapTypeProvider.trapLevelfromCursor(c).getIcon());
		c.close();
	}

	/** Insert adds a row, or with an _id replaces that row. */
	@Test
	public void updatedRouteLinks()
	{
		UpdatedRouteLinkInfo info = new UpdatedRouteLinkInfo();
		info.setRouteLink("L1");
		info.setSpeedLimit(50);
		// The first insert has no _id, so it adds a new row.
		Uri row = resolver.insert(UpdatedRouteLinkProvider.CONTENT_URI, UpdatedRouteLinkProvider.toContentValues(info));
		ContentValues v = UpdatedRouteLinkProvider.toContentValues(info);
		// Giving the new row's id makes the second insert replace that row, which keeps the same
		// URI, with speed 70 instead of 50.
		v.put("_id", ContentUris.parseId(row));
		v.put("speed_limit", 70);
		assertEquals(row, resolver.insert(UpdatedRouteLinkProvider.CONTENT_URI, v));

		v = new ContentValues();
		v.put("selected_lat", 45.5);
		// Sets only the latitude, on the row chosen by its link id "L1".
		assertEquals(1, resolver.update(UpdatedRouteLinkProvider.CONTENT_URI, v, "link_id=?", new String[] { "L1" }));
		Cursor c = resolver.query(UpdatedRouteLinkProvider.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		info = UpdatedRouteLinkProvider.fromCursor(c);
		c.close();
		assertEquals("L1", info.getRouteLinkId());
		// The read-back shows both the replaced speed and the updated latitude on the single row.
		assertEquals(70, info.getSpeedLimit(), 0);
		assertEquals(45.5, info.getLat(), 0);
		assertEquals(1, resolver.delete(UpdatedRouteLinkProvider.CONTENT_URI, "link_id=?", new String[] { "L1" }));
		assertEquals(0, count(UpdatedRouteLinkProvider.CONTENT_URI));
	}
}
