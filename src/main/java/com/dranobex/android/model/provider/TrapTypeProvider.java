/*
 * Stores trap types and their levels in a local SQLite database and exposes the two tables through
 * two content URIs. onCreate opens one writable database, and each data method uses uriMatcher to
 * pick a table or reject the URI, then notifies observers of the request URI when rows change.
 * bulkInsert upserts keyed by trap_id (plus bit for levels) inside one transaction, and a delete
 * trigger removes a type's levels together with it. Static helpers map TrapType and TrapLevel to
 * ContentValues and back from cursor rows, using the same column names.
 */
package com.dranobex.android.model.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dranobex.android.model.Category;
import com.dranobex.android.model.TrapIcon;
import com.dranobex.android.model.TrapLevel;
import com.dranobex.android.model.TrapType;
import com.dranobex.android.util.Log;

import roboguice.content.RoboContentProvider;

public class TrapTypeProvider extends RoboContentProvider
{
	private static final String LOGNAME = "TrapTypeProvider";

	public static final String PROVIDER_NAME = "com.dranobex.android.traptype";
	/**
	 * Inserts return these base URIs with the new SQLite row id appended, one per table.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/traptype");
	public static final Uri LEVEL_CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/traplevel");

	/**
	 * Match codes for the two paths; any other URI yields UriMatcher.NO_MATCH and lands in each
	 * method's default branch.
	 */
	private static final int TRAPTYPE = 1;
	private static final int TRAPLEVEL = 2;

	private static final UriMatcher uriMatcher;

	/**
	 * Changing this number makes DbHelper.onUpgrade drop and recreate both tables, so all stored
	 * rows are lost.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "TrapType.db";

	// Table names
	private static final String TYPES_TABLE = "TrapTypes";
	private static final String LEVEL_TABLE = "TrapTypeLevels";

	// Table Fields
	public static final String KEY_ID = "_id";

	/**
	 * trap_id is the id carried by TrapType objects and is the upsert key and the link from levels
	 * to types; _id is only SQLite's own row id.
	 */
	public static final String FIELD_TRAP_ID = "trap_id";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_DESCRIPTION = "description";

	public static final String FIELD_CATEGORY_ID = "categoryId";
	public static final String FIELD_CATEGORY_NAME = "categoryName";
	public static final String FIELD_CATEGORY_SEQUENCE = "categorySequence";

	private static final String FIELD_ICON_ALT1 = "icon_alt1";
	private static final String FIELD_ICON_ALT2 = "icon_alt2";
	private static final String FIELD_ICON_BASE = "icon_base";

	private static final String FIELD_REPORTABLE = "reportable";
	private static final String FIELD_ALERTABLE = "alertable";
	private static final String FIELD_VOTABLE = "votable";
	private static final String FIELD_NOTIFIABLE = "notifiable";
	private static final String FIELD_AUDIO_ID = "audioid";
	private static final String FIELD_ANNOUNCES = "announces";
	private static final String FIELD_LIFETIME = "lifetime";

	// Level fields
	public static final String FIELD_ID = "trap_id";
	/**
	 * Declared as VARCHAR, but the helpers write it as an int and read it with getInt; the level
	 * upsert compares it unquoted.
	 */
	public static final String FIELD_BIT = "bit";
	public static final String FIELD_LEVEL_NAME = "levelName";
	public static final String FIELD_ICON = "icon";

	/**
	 * Set once in onCreate and shared by every data method; null when opening failed.
	 */
	private SQLiteDatabase db;

	// Query for database creation
	private static final String TYPES_DATABASE_CREATE = "create table  " + TYPES_TABLE
			+ " (_id INTEGER primary key autoincrement, " + FIELD_TRAP_ID + " INTEGER, " + FIELD_NAME
			+ " VARCHAR(100), " + FIELD_DESCRIPTION + " VARCHAR(100), " + FIELD_CATEGORY_ID + " INTEGER, "
			+ FIELD_CATEGORY_NAME + " VARCHAR(100), " + FIELD_CATEGORY_SEQUENCE + " INTEGER, " + FIELD_ICON_ALT1
			+ " VARCHAR(255), " + FIELD_ICON_ALT2 + " VARCHAR(255), " + FIELD_ICON_BASE + " VARCHAR(255), "
			+ FIELD_REPORTABLE + " INTEGER DEFAULT '1', " + FIELD_ALERTABLE + " INTEGER DEFAULT '1', " + FIELD_VOTABLE
			+ " INTEGER DEFAULT 'TRUE', " + FIELD_AUDIO_ID + " VARCHAR(100), " + FIELD_ANNOUNCES
			+ " INTEGER DEFAULT '1', " + FIELD_NOTIFIABLE + " INTEGER DEFAULT '1', " + FIELD_LIFETIME + " INTEGER);";

	/**
	 * Levels have no foreign key; they stay tied to a type only through matching trap_id, which
	 * the trigger in addTriggers relies on.
	 */
	private static final String LEVELS_DATABASE_CREATE = "create table " + LEVEL_TABLE
			+ " (_id INTEGER primary key autoincrement, " + FIELD_TRAP_ID + " INTEGER, " + FIELD_BIT
			+ " VARCHAR(100), " + FIELD_LEVEL_NAME + " VARCHAR(100), " + FIELD_ICON + " VARCHAR(255));";

	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "traptype", TRAPTYPE);
		uriMatcher.addURI(PROVIDER_NAME, "traplevel", TRAPLEVEL);
	}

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
		// Returning false tells the framework the provider could not start because the database
		// did not open.
		return (db == null) ? false : true;
	}

	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case TRAPTYPE: // get all trap types
				return "vnd.android.cursor.dir/vnd.dranobex.traptype";
			case TRAPLEVEL:
				return "vnd.android.cursor.dir/vnd.dranobex.traplevel";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Only the trap type URI is accepted; deleting types also fires the trigger that removes their
	 * levels, and observers are notified only when at least one row went.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = 0;
		switch (uriMatcher.match(uri))
		{
			case TRAPTYPE:
				count = db.delete(TYPES_TABLE, selection, selectionArgs);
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
	public Uri insert(Uri uri, ContentValues values)
	{
		long rowID;
		switch (uriMatcher.match(uri))
		{
			case TRAPTYPE:
			{
				// "nullhack" is the nullColumnHack SQLite needs when values is empty; insert
				// returns -1 on failure, so only a positive id counts as success and any other
				// outcome falls through to the SQLException below.
				rowID = db.insert(TYPES_TABLE, "nullhack", values);
				if (rowID > 0)
				{
					Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
					// The notification goes to the request URI, not to the returned row URI, so
					// cursors registered on the table URI refresh.
					getContext().getContentResolver().notifyChange(uri, null);
					return _uri;
				}
				break;
			}
			case TRAPLEVEL:
			{
				rowID = db.insert(LEVEL_TABLE, "nullhack", values);
				if (rowID > 0)
				{
					Uri _uri = ContentUris.withAppendedId(LEVEL_CONTENT_URI, rowID);
					getContext().getContentResolver().notifyChange(uri, null);
					return _uri;
				}
				break;
			}
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Upsert for many rows: each value first updates rows whose key matches and is inserted only
	 * when no row changed. The returned count counts every processed element, updated or inserted;
	 * e.g. values for trap ids 5, 6, 7 where only 5 exists update one row, insert two, and return
	 * 3.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		System.currentTimeMillis();
		int count = 0;

		switch (uriMatcher.match(uri))
		{
			case TRAPTYPE:
			{
				db.beginTransaction();

				try
				{
					for (int i = 0; i < values.length; i++)
					{
						// The key is taken from each value's own trap_id, so values without that
						// field never match an existing row.
						String where = FIELD_TRAP_ID + "=" + values[i].getAsInteger(FIELD_TRAP_ID);

						// Attempt to update
						long updated = db.update(TYPES_TABLE, values[i], where, null);

						// If not updated, try to insert
						if (updated == 0)
						{
							db.insert(TYPES_TABLE, "unknown", values[i]);
							Log.v(LOGNAME, "Adding New TrapType");
						}
						else
						{
							Log.v(LOGNAME, "Updating TrapType");
						}
						count++;
					}

					// Marking success before endTransaction commits the whole batch; if any step
					// throws, the finally block ends the transaction without it and every row in
					// the batch is rolled back.
					db.setTransactionSuccessful();
					getContext().getContentResolver().notifyChange(uri, null);
				}
				finally
				{
					db.endTransaction();
				}
				break;
			}
			case TRAPLEVEL:
			{
				db.beginTransaction();

				try
				{
					for (int i = 0; i < values.length; i++)
					{
						// Levels are keyed by the pair (trap_id, bit), so one type holds one row
						// per bit; e.g. trap 4 with bits 1 and 2 gives two rows, and resending bit
						// 2 updates that row.
						String where = FIELD_TRAP_ID + "=" + values[i].getAsInteger(FIELD_TRAP_ID) + " AND "
								+ FIELD_BIT + "=" + values[i].getAsInteger(FIELD_BIT);

						// Attempt to update
						long updated = db.update(LEVEL_TABLE, values[i], where, null);

						// If not updated, try to insert
						if (updated == 0)
						{
							db.insert(LEVEL_TABLE, "unknown", values[i]);
						}
						count++;
					}

					db.setTransactionSuccessful();
					getContext().getContentResolver().notifyChange(uri, null);
				}
				finally
				{
					db.endTransaction();
				}
				break;
			}
			default:
			{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}

		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri))
		{
			case TRAPTYPE:
			{
				qb.setTables(TYPES_TABLE);

				// If no sort order is specified use the default
				String orderBy;
				// Without a caller order, types come back sorted by their category sequence.
				if (TextUtils.isEmpty(sortOrder))
				{
					orderBy = FIELD_CATEGORY_SEQUENCE + " ASC";
				}
				else
				{
					orderBy = sortOrder;
				}
				Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
				// Registers the cursor on this URI so notifyChange from the write methods marks it
				// as changed.
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			}
			case TRAPLEVEL:
			{
				qb.setTables(LEVEL_TABLE);
				String orderBy;
				if (TextUtils.isEmpty(sortOrder))
				{
					// Levels default to ascending order of bit.
					orderBy = FIELD_BIT + " ASC";
				}
				else
				{
					orderBy = sortOrder;
				}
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

	/**
	 * Applies the caller's selection unchanged to either table; notification only when rows
	 * changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = 0;
		switch (uriMatcher.match(uri))
		{
			case TRAPTYPE:
				count = db.update(TYPES_TABLE, values, selection, selectionArgs);
				break;
			case TRAPLEVEL:
				count = db.update(LEVEL_TABLE, values, selection, selectionArgs);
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
	 * Creates the schema on first open and rebuilds it on any version change.
	 */
	private class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, databaseName, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Both tables must exist before addTriggers, since the trigger is declared on
			// TrapTypes and deletes from TrapTypeLevels.
			db.execSQL(TYPES_DATABASE_CREATE);
			db.execSQL(LEVELS_DATABASE_CREATE);
			addTriggers(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any version change, whatever the old and new numbers, zeroes these two stored
			// timestamps and rebuilds the tables empty; no rows carry across.
			SharedPreferences settings = getContext().getSharedPreferences("DranobexSettings",
					Context.MODE_PRIVATE);
			settings.edit().putLong("lastupdatetimeallattributes", 0).commit();
			settings.edit().putLong("lastupdatetimetrapconfig", 0).commit();

			// Dropping TrapTypes also drops its trigger, so onCreate can create it again without a
			// name clash.
			db.execSQL("Drop TABLE IF EXISTS " + TYPES_TABLE);
			db.execSQL("Drop TABLE IF EXISTS " + LEVEL_TABLE);
			onCreate(db);
		}

		// Deleting a trap type also deletes its levels
		private void addTriggers(SQLiteDatabase db)
		{
			// BEFORE DELETE, per row: deleting the type with trap_id 4 first deletes every level
			// whose trap_id is 4.
			String databaseTrigger = "CREATE TRIGGER fkd_" + TYPES_TABLE + "_" + LEVEL_TABLE
					+ " BEFORE DELETE ON " + TYPES_TABLE + " FOR EACH ROW BEGIN " + " DELETE FROM " + LEVEL_TABLE
					+ " WHERE " + FIELD_TRAP_ID + " = OLD." + FIELD_TRAP_ID + "; " + " END;";
			db.execSQL(databaseTrigger);
		}
	}

	/**
	 * Reads the cursor's current row, which must hold every column named here. A flag is true only
	 * when its stored value is exactly 1; 0 or any other number becomes false.
	 */
	public static TrapType trapTypefromCursor(Cursor cursor)
	{
		TrapType type = new TrapType();
		type.setId(cursor.getInt(cursor.getColumnIndex(FIELD_TRAP_ID)));
		type.setName(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
		type.setDescription(cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION)));
		int id = cursor.getInt(cursor.getColumnIndex(FIELD_CATEGORY_ID));
		String catName = cursor.getString(cursor.getColumnIndex(FIELD_CATEGORY_NAME));
		int catSequence = cursor.getInt(cursor.getColumnIndex(FIELD_CATEGORY_SEQUENCE));

		// Category is rebuilt from the three category columns flattened into the type row.
		Category cat = new Category(id, catName, catSequence);

		type.setCategory(cat);
		type.setCategoryId(id);

		TrapIcon icon = new TrapIcon();
		icon.setAlt1(cursor.getString(cursor.getColumnIndex(FIELD_ICON_ALT1)));
		icon.setAlt2(cursor.getString(cursor.getColumnIndex(FIELD_ICON_ALT2)));
		icon.setBase(cursor.getString(cursor.getColumnIndex(FIELD_ICON_BASE)));
		type.setIcon(icon);

		type.setReportable(cursor.getInt(cursor.getColumnIndex(FIELD_REPORTABLE)) == 1 ? true : false);
		type.setAlertable(cursor.getInt(cursor.getColumnIndex(FIELD_ALERTABLE)) == 1 ? true : false);
		type.setVotable(cursor.getInt(cursor.getColumnIndex(FIELD_VOTABLE)) == 1 ? true : false);
		type.setNotifiable(cursor.getInt(cursor.getColumnIndex(FIELD_NOTIFIABLE)) == 1 ? true : false);

		type.setAudioid(cursor.getString(cursor.getColumnIndex(FIELD_AUDIO_ID)));

		type.setAnnounces(cursor.getInt(cursor.getColumnIndex(FIELD_ANNOUNCES)) == 1 ? true : false);

		type.setLifetime(cursor.getLong(cursor.getColumnIndex(FIELD_LIFETIME)));

		return type;
	}

	/**
	 * Reads only bit, icon and level name; the row's trap_id is not copied into the level.
	 */
	public static TrapLevel trapLevelfromCursor(Cursor cursor)
	{
		TrapLevel level = new TrapLevel();
		level.setBit(cursor.getInt(cursor.getColumnIndex(FIELD_BIT)));
		level.setIcon(cursor.getString(cursor.getColumnIndex(FIELD_ICON)));
		level.setLevelName(cursor.getString(cursor.getColumnIndex(FIELD_LEVEL_NAME)));
		return level;
	}

	/**
	 * The trap id comes from the caller and is written as the level's link to its type, alongside
	 * bit, which bulkInsert uses as the second key.
	 */
	public static ContentValues toContentValues(int trapId, TrapLevel level)
	{
		ContentValues v = new ContentValues();

		v.put(FIELD_TRAP_ID, Integer.valueOf(trapId));
		v.put(FIELD_BIT, level.getBit());
		v.put(FIELD_LEVEL_NAME, level.getLevelName());
		v.put(FIELD_ICON, level.getIcon());

		return v;
	}

	/**
	 * Flags are written as 1 or 0 to match the == 1 test in trapTypefromCursor; getIcon() must not
	 * return null. Category name and sequence are put only when a category is set, so an upsert
	 * without one leaves those columns as they were on update and null on insert.
	 */
	public static ContentValues toContentValues(TrapType type)
	{
		ContentValues v = new ContentValues();
		v.put(FIELD_TRAP_ID, Integer.valueOf(type.getId()));
		v.put(FIELD_NAME, type.getName());
		v.put(FIELD_DESCRIPTION, type.getDescription());

		v.put(FIELD_CATEGORY_ID, type.getCategoryId());

		v.put(FIELD_ICON_ALT1, type.getIcon().getAlt1());
		v.put(FIELD_ICON_ALT2, type.getIcon().getAlt2());
		v.put(FIELD_ICON_BASE, type.getIcon().getBase());

		v.put(FIELD_REPORTABLE, type.isReportable() ? 1 : 0);
		v.put(FIELD_ALERTABLE, type.isAlertable() ? 1 : 0);
		v.put(FIELD_VOTABLE, type.isVotable() ? 1 : 0);

		v.put(FIELD_AUDIO_ID, type.getAudioid());
		v.put(FIELD_ANNOUNCES, type.isAnnounces() ? 1 : 0);
		v.put(FIELD_NOTIFIABLE, type.isNotifiable() ? 1 : 0);

		v.put(FIELD_LIFETIME, type.getLifetime());

		Category category = type.getCategory();
		if (category != null)
		{
			v.put(FIELD_CATEGORY_NAME, category.getName());
			v.put(FIELD_CATEGORY_SEQUENCE, category.getSequence());
		}

		return v;
	}
}
