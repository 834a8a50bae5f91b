/*
 * Stores per-route-link overrides, a selected latitude and longitude and a speed limit keyed by a
 * text link id, in one SQLite table behind a single content URI. onCreate opens the database once;
 * query, insert, update and delete check the URI, act on that table and notify observers when rows
 * change. insert also works as an upsert when the values carry _id. Static helpers map
 * UpdatedRouteLinkInfo to ContentValues and back from a cursor row.
 */
package com.dranobex.android.model.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dranobex.android.model.UpdatedRouteLinkInfo;

public class UpdatedRouteLinkProvider extends ContentProvider
{
	private static final String LOGNAME = "UpdatedRouteLinkProvider";

	public static final String PROVIDER_NAME = "com.dranobex.android.updatedroutelinkinfo";
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/updatedroutelink");

	private static final int UPDATED_ROUTE_LINK = 1;

	private static final UriMatcher uriMatcher;

	/**
	 * A version change makes DbHelper.onUpgrade drop the table, discarding all rows.
	 */
	static final int DATABASE_VERSION = 4;
	static final String DATABASE_NAME = "RouteLinkExtraInfo.db";

	static final String DATABASE_TABLE = "RouteLinkExtraInformation";

	private static final String KEY_ID = "_id";
	/**
	 * Stored as TEXT, so link ids are kept as strings rather than numbers.
	 */
	public static final String ROUTE_LINK_ID = "link_id";
	static final String SELECTED_LAT = "selected_lat";
	static final String SELECTED_LNG = "selected_lng";
	static final String UPDATED_SPEED_LIMIT = "speed_limit";

	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "updatedroutelink", UPDATED_ROUTE_LINK);
	}

	private SQLiteDatabase db;

	private static final String DATABASE_CREATE = "create table  " + DATABASE_TABLE
			+ " (_id INTEGER primary key autoincrement, " + ROUTE_LINK_ID + " TEXT, " + SELECTED_LAT + " REAL, "
			+ SELECTED_LNG + " REAL, " + UPDATED_SPEED_LIMIT + " REAL);";

	/**
	 * Every column of the table, including _id.
	 */
	static final String[] ROUTE_LINK_SELECT_COLUMNS = {KEY_ID, ROUTE_LINK_ID, SELECTED_LAT, SELECTED_LNG,
			UPDATED_SPEED_LIMIT};

	private DbHelper dbHelper;

	@Override
	public boolean onCreate()
	{
		dbHelper = new DbHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		try
		{
			db = dbHelper.getWritableDatabase();
		}
		catch (SQLiteException ex)
		{
			db = null;
		}
		// Returns false when the database could not be opened, leaving db null.
		return (db == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The table is set before matching because this provider has only one.
		qb.setTables(DATABASE_TABLE);

		switch (uriMatcher.match(uri))
		{
			case UPDATED_ROUTE_LINK:
			{
				String orderBy = null;
				Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			}
			default:
			{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
	}

	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case UPDATED_ROUTE_LINK: // get all routelinks
				return "vnd.android.cursor.dir/vnd.dranobex.updatedroutelinkinfo";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		switch (uriMatcher.match(uri))
		{
			case UPDATED_ROUTE_LINK:
			{
				long rowID;
				// if this is an update, do the update
				if (values.containsKey(KEY_ID))
				{
					String where = KEY_ID + "=" + values.getAsInteger(KEY_ID);

					rowID = values.getAsInteger(KEY_ID);

					// Attempt to update
					long updated = db.update(DATABASE_TABLE, values, where, null);

					// If not updated, try to insert
					if (updated == 0)
					{
						db.insert(DATABASE_TABLE, "unknown", values);
					}
				}
				else
				{
					rowID = db.insert(DATABASE_TABLE, "unknown", values);
				}

				// insert returns -1 on failure, so only a positive id leads to a returned URI and
				// a change notification.
				if (rowID > 0)
				{
					Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
					getContext().getContentResolver().notifyChange(uri, null);
					return _uri;
				}

				throw new SQLException("Failed to insert row into " + uri);
			}
			default:
			{
				throw new SQLException("Failed to insert row, invalid URI " + uri);
			}
		}
	}

	/**
	 * Deletes by the caller's selection and notifies only when rows were removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = 0;

		switch (uriMatcher.match(uri))
		{
			case UPDATED_ROUTE_LINK:
				count = db.delete(DATABASE_TABLE, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		if (count > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = 0;
		switch (uriMatcher.match(uri))
		{
			case UPDATED_ROUTE_LINK:
				count = db.update(DATABASE_TABLE, values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (count > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * _id is not included, so inserting these values takes the plain insert path and gets a new
	 * row id.
	 */
	public static ContentValues toContentValues(UpdatedRouteLinkInfo updatedRouteLinkInfo)
	{
		ContentValues v = new ContentValues();
		v.put(ROUTE_LINK_ID, updatedRouteLinkInfo.getRouteLinkId());
		v.put(SELECTED_LAT, updatedRouteLinkInfo.getLat());
		v.put(SELECTED_LNG, updatedRouteLinkInfo.getLng());
		v.put(UPDATED_SPEED_LIMIT, updatedRouteLinkInfo.getSpeedLimit());

		return v;
	}

	/**
	 * Reads the cursor's current row; the row's _id is not copied into the object.
	 */
	public static UpdatedRouteLinkInfo fromCursor(Cursor cursor)
	{
		int routeLinkIndex = cursor.getColumnIndex(ROUTE_LINK_ID);
		int routeLinkLatIndex = cursor.getColumnIndex(SELECTED_LAT);
		int routeLinkLngIndex = cursor.getColumnIndex(SELECTED_LNG);
		int routeLinkSpeedIndex = cursor.getColumnIndex(UPDATED_SPEED_LIMIT);

		UpdatedRouteLinkInfo updatedRouteLinkInfo = new UpdatedRouteLinkInfo();

		updatedRouteLinkInfo.setRouteLink(cursor.getString(routeLinkIndex));
		updatedRouteLinkInfo.setLat(cursor.getDouble(routeLinkLatIndex));
		updatedRouteLinkInfo.setLng(cursor.getDouble(routeLinkLngIndex));
		updatedRouteLinkInfo.setSpeedLimit(cursor.getDouble(routeLinkSpeedIndex));

		return updatedRouteLinkInfo;
	}

	static class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, databaseName, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrades keep no data: the table is dropped and recreated empty.
			db.execSQL("drop table if exists " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
