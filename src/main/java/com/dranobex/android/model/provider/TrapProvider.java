package com.dranobex.android.model.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dranobex.android.model.Trap;
import com.dranobex.android.util.Log;

public class TrapProvider extends ContentProvider {
	private static final String LOGNAME = "Dranobex.TrapProvider";
	
	public static final String PROVIDER_NAME = "com.dranobex.android.trap";
	public static final Uri CONTENT_URI = Uri.parse("content://"+ PROVIDER_NAME + "/traps");
	
	public static final String KEY_ID = "_id";
	public static final String FIELD_ID = "id";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_NUM = "num";
	public static final String FIELD_LATITUDE = "latitude";
	public static final String FIELD_LONGITUDE = "longitude";
	public static final String FIELD_OUNAME = "ouname";
	public static final String FIELD_LUNAME = "luname";
	public static final String FIELD_LVOTE = "lvote";
	public static final String FIELD_LVOTE_SEC = "lvote_sec";
	public static final String FIELD_ADDRESS = "address";
	public static final String FIELD_LEVEL = "level";
	public static final String FIELD_BADGE = "badge";
	public static final String FIELD_TIMESTAMP = "timestamp";
	public static final String FIELD_EXPIRY = "expiry";
	public static final String FIELD_LIFETIME = "lifetime";
	public static final String FIELD_TILEINDEX = "tileindex";

	/**
	 * The id column has no unique constraint; insert and bulkInsert keep one row per id only by
	 * trying an update before inserting.
	 */
	private static final String DATABASE_CREATE = 
		"create table Traps (_id INTEGER primary key autoincrement, " +
							FIELD_ID + " INTEGER(10), " + 
							FIELD_TYPE + " INTEGER, " +
							FIELD_NUM + " VARCHAR(100), " +
							FIELD_LATITUDE + " FLOAT, " +
							FIELD_LONGITUDE + " FLOAT," +
							FIELD_OUNAME + " VARCHAR(100)," +
							FIELD_LUNAME + " VARCHAR(100)," +
							FIELD_LVOTE + " VARCHAR(100)," +
							FIELD_LVOTE_SEC + " INTEGER," +
							FIELD_ADDRESS + " VARCHAR(255)," + 
							FIELD_LEVEL + " INTEGER," +
							FIELD_BADGE + " VARCHAR(255)," +
							FIELD_LIFETIME + " INTEGER," +
							FIELD_TILEINDEX + " VARCHAR(255)," +
							FIELD_TIMESTAMP + " INTEGER," +
							FIELD_EXPIRY + " INTEGER" +
							");";
	
	
	public static final String DATABASE_TABLE = "Traps";
	
	private static final int TRAPS = 1;
	private static final int TRAP_ID = 2;

	private static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "traps", TRAPS);
		// The number in an item URI is matched against the id column, not _id.
		uriMatcher.addURI(PROVIDER_NAME, "traps/#", TRAP_ID);
	}

	// DB Specific Code
	private SQLiteDatabase db;
	/**
	 * Raising this version runs onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "Trap.db";

	private DbHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DbHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);

		try {
			// The provider reports failure when the database cannot be opened, so later calls
			// never run with a null db.
			db = dbHelper.getWritableDatabase();
		} catch(SQLiteException ex) {
			db = null;
		}

		return (db != null);
	}

	/**
	 * Helper class which deals with the construction and modification of the database.
	 *
	 */
	class DbHelper extends SQLiteOpenHelper{

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Called when the database is created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * Called when database requires an upgrade. Drops and recreates the table.
		 */

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,  int newVersion) {
			// Upgrades keep no data: the table is dropped and rebuilt from the current schema.
			String query = "Drop TABLE IF EXISTS " + DATABASE_TABLE;
			db.execSQL(query);
			onCreate(db);
		}
	}

	/**
	 * Returns the MIME type for the given URI.
	 *
	 * @param uri
	 */

	@Override
	public String getType(Uri uri) {

		String mime;
		switch (uriMatcher.match(uri)) {

		case TRAPS: 
			mime =  "vnd.com.dranobex.android.cursor.dir/traps";
			break;

		case TRAP_ID:
			mime = "vnd.com.dranobex.android.cursor.item/traps";
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI:" + uri.toString());
		} 
		return mime;
	}	
	

	/**
	 * Deletes one or more traps from the database (delete based on provided URI).
	 *
	 * @param uri
	 * @param selection
	 * @param selectionArgs
	 * @return how many items were deleted.
	 */

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count = 0;
		switch (uriMatcher.match(uri)) {

		case TRAPS:  
			count = db.delete(
					DATABASE_TABLE,
					selection,
					selectionArgs);

			// Observers are told only when at least one row was removed.
			if (count > 0){
				Context context = getContext();
				ContentResolver resolver = context.getContentResolver();
				resolver.notifyChange(uri, null);
			}
			break;

		default: throw new IllegalArgumentException(
				"Unsupported URI: " + uri);
		}

		return count;
	}
	/**
	 * Inserts a new trap, or updates an old trap if the trap already exists.
	 * 
	 * @param _uri
	 * @param v
	 * @return the given uri.
	 */
	@Override
	public Uri insert(Uri _uri, ContentValues v) {
		
		//Check if we already contain the "id"
		String where = FIELD_ID +"=?";
		// A missing id becomes the string "null", which matches no row, so those values are always
		// inserted.
		String[] args = new String[]{
				String.valueOf(v.getAsInteger(FIELD_ID))
		};

		//First we try an update.
		int update = db.update(
				DATABASE_TABLE, 
				v, 
				where, 
				args);

		//If the update doesn't work, then insert.
		if (update == 0) {
			// Reached only when no row with this id exists; otherwise the update has already
			// replaced its fields.
			db.insert(
					DATABASE_TABLE, 
					"unknown", 
					v);
		}
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		// Observers are notified on every call, whether a row was updated or inserted, and the
		// caller gets back the URI it passed in.
		resolver.notifyChange(_uri, null);
		return _uri;
	}

	/**
	 * Call to build a query to return traps.
	 * 
	 * @param uri
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 */
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		System.currentTimeMillis();

		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(DATABASE_TABLE);

		if (uriMatcher.match(uri) == TRAP_ID)
			sqlBuilder.appendWhere(
					FIELD_ID + " = " + uri.getPathSegments().get(1));

		String orderBy;
		// With no sort order given, rows come back grouped by trap type.
		if (sortOrder == null || sortOrder.length() == 0)
			orderBy = FIELD_TYPE;
		else 
			orderBy = sortOrder;


		Cursor c = sqlBuilder.query(
				db, 
				projection, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				orderBy);

		/* Register to watch a content URI for changes. */
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		// Lets the cursor's observers see the notifyChange calls made by insert, update, delete
		// and bulkInsert.
		c.setNotificationUri(resolver, uri);

		return c;
	}

	/**
	 * Updates the traps matching the selection.
	 * 
	 * @param uri
	 * @param v
	 * @param selection
	 * @param selectionArgs
	 * @return number of items affected by the operation.
	 */
	@Override
	public int update(Uri uri, ContentValues v, 
					  String selection,	String[] selectionArgs) {
		int count = 0;

		boolean notify = true;
		switch (uriMatcher.match(uri)){

		case TRAPS:
			count = db.update(
					DATABASE_TABLE, 
					v, 
					selection, 
					selectionArgs);
			break;

		case TRAP_ID:
			String id = uri.getPathSegments().get(1);
			count = db.update(
					DATABASE_TABLE,
					v, 
					DatabaseUtils.concatenateWhere(selection, FIELD_ID + "=?"), 
					DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id }));
			break;

		default: throw new IllegalArgumentException(
				"Unknown URI " + uri);    
		}     

		// Observers are notified even when no row matched.
		if (notify) {
			/* Request ContentResolver to notify observers. */
			Context context = getContext();
			ContentResolver resolver = context.getContentResolver();
			resolver.notifyChange(uri, null);
		}

		return count;
	}
	
	/**
	 * Bulk data insert/updating.
	 * Will insert or update a trap, similar to insert.
	 * 
	 * NOTE : Non-PK conflict resolution must be handled manually here
	 * 
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		System.currentTimeMillis();
		// All rows are written in one transaction, so a failure part way leaves none of them
		// stored.
		db.beginTransaction();
		try 
		{
			int count = 0;
			for (int i = 0; i < values.length; i++)
			{
				String where = FIELD_ID + "=" + values[i].getAsInteger(FIELD_ID);
				// Unboxing throws when a row has no id; the transaction is then not marked
				// successful and endTransaction rolls it back.
				int id = values[i].getAsInteger(FIELD_ID);
				int numRows = db.update(
						DATABASE_TABLE, 
						values[i], 
						where, 
						null);
				if (numRows == 0){
					Log.v(LOGNAME, "Inserting new trap:" + id);
					db.insert(
							DATABASE_TABLE, 
							"unknown", 
							values[i]);
				}
				else
				{
					Log.v(LOGNAME, "Updating trap:" + id);	
				}
				// Counts every row handled, updated or inserted alike; for example 3 updates and 2
				// inserts return 5.
				count++;
			}
			db.setTransactionSuccessful();
			Context context = getContext();
			ContentResolver resolver = context.getContentResolver();
			// One notification covers the whole batch instead of one per row.
			resolver.notifyChange(uri, null);
			return count;
		} finally
		{
			// Always ends the transaction; it commits only if setTransactionSuccessful was
			// reached.
			db.endTransaction();
		}
	}

	/**
	 * Converts a Trap object to ContentValues, which can then
	 * be pushed into the database.
	 * 
	 * @param trap A single Trap object.
	 * @return ContentValues
	 */
	public static ContentValues toContentValues(Trap trap){
		ContentValues v = new ContentValues();
		v.put(FIELD_ID, trap.getId());
		v.put(FIELD_TYPE, trap.getTypeid());
		v.put(FIELD_LATITUDE, trap.getLatitude());
		v.put(FIELD_LONGITUDE, trap.getLongitude());
		v.put(FIELD_NUM, trap.getNum());
		v.put(FIELD_OUNAME, trap.getOuname());
		v.put(FIELD_LUNAME, trap.getLuname());
		v.put(FIELD_LVOTE, trap.getLvote());
		// Lvote seconds and lifetime are stored as longs in INTEGER columns and read back with
		// getInt in fromCursor.
		v.put(FIELD_LVOTE_SEC, (long) trap.getLvoteSec());
		v.put(FIELD_ADDRESS, trap.getAddress());
		v.put(FIELD_LEVEL, trap.getLevel());
		v.put(FIELD_BADGE, trap.getBadgeKey());
		//The timestamp is reset to the time of conversion.
		v.put(FIELD_TIMESTAMP, System.currentTimeMillis());
		v.put(FIELD_EXPIRY, trap.getExpiry());
		v.put(FIELD_LIFETIME, (long) trap.getLifetime());
		v.put(FIELD_TILEINDEX, trap.getTileIndex());
		return v;
	}

	/**
	 * Builds a new Trap based on a cursor position.
	 * 
	 * @param c Cursor positioned at a trap row.
	 * @return the Trap read from the cursor.
	 */
	public static Trap fromCursor(Cursor c){
		// The cursor must include every column read here, so query with a null projection or one
		// that lists them all.
		Trap trap = new Trap();
		trap.setAddress(c.getString(
				c.getColumnIndex(FIELD_ADDRESS)));
		trap.setBadgeKey(c.getString(
				c.getColumnIndex(FIELD_BADGE)));
		int id = c.getInt(
				c.getColumnIndex(FIELD_ID));
		trap.setId(id);
		trap.setLevel(c.getInt(
				c.getColumnIndex(FIELD_LEVEL)));
		trap.setExpiry(c.getLong(
				c.getColumnIndex(FIELD_EXPIRY)));
		trap.setTileIndex(c.getString(
				c.getColumnIndex(FIELD_TILEINDEX)));
		trap.setLifetime(c.getInt(
				c.getColumnIndex(FIELD_LIFETIME)));
		trap.setLuname(c.getString(
				c.getColumnIndex(FIELD_LUNAME)));
		trap.setLvote(c.getString(
				c.getColumnIndex(FIELD_LVOTE)));
		trap.setLvoteSec(c.getInt(
				c.getColumnIndex(FIELD_LVOTE_SEC)));
		// The num column is declared VARCHAR but is read as an int, so text that is not numeric
		// reads back as 0.
		trap.setNum(c.getInt(
				c.getColumnIndex(FIELD_NUM)));
		trap.setOuname(c.getString(
				c.getColumnIndex(FIELD_OUNAME)));
		trap.setTypeid(c.getInt(
				c.getColumnIndex(FIELD_TYPE)));
		double latitude = c.getDouble(
				c.getColumnIndex(FIELD_LATITUDE)
				);
		double longitude = c.getDouble(
				c.getColumnIndex(FIELD_LONGITUDE)
				);
		// Latitude and longitude are stored as separate FLOAT columns and merged back into one
		// geometry.
		trap.setGeometry(latitude, longitude);
		return trap;
	}
}
