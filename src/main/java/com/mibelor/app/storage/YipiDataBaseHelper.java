/*
 * Builds and upgrades the app's SQLite schema through Android's SQLiteOpenHelper, with the
 * database name and version taken from ContentConstants. On first open, onCreate makes three
 * tables that share one column layout (T_PROFILE_YIPIS, T_SUPER_YIPIS, T_FAV_YIPIS), a recent
 * table with that layout plus IsFreakYipi, a notifications table and a drafts table. When the
 * stored version is older, onUpgrade runs version-gated drop and alter steps, then re-issues every
 * CREATE IF NOT EXISTS so that dropped tables come back with the current layout.
 * clear_near_yipis_table empties the recent table.
 */
package com.mibelor.app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class YipiDataBaseHelper extends SQLiteOpenHelper{

	/**
	 * Prefix that is joined with a table name and YIPI_TABLE_STRUCT; its trailing space keeps the
	 * keyword apart from the name.
	 */
	private final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "; 

	/**
	 * Column list shared by the profile, super and fav tables. UNIQUE(PartitionKey,RowKey) ON
	 * CONFLICT IGNORE makes an insert whose key pair already exists a silent no-op that keeps the
	 * old row, so inserting ("p1","r1") twice leaves one row.
	 */
	private static final String YIPI_TABLE_STRUCT = 
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					" PartitionKey TEXT NOT NULL , " + 
		
					" RowKey TEXT  NOT NULL, "+ 
		
					" Message TEXT, "+ 
					
					" YipiId TEXT, "+ 
					
					" PositionId TEXT, "+ 
					
					" PhotosNumber INTEGER, "+ 
					
					" IsFavourite INTEGER, "+ 
	
					" IsSuperYipi INTEGER, "+ 
							
					" UserId TEXT, "+
					
					" ShortUrl TEXT, "+
					
					" Latitude REAL, "+ 
					
					" Longitude REAL, "+
					
					" Type INTEGER, "+
					
					" UserName TEXT, "+
					
					" City TEXT, "+
					
					" Country TEXT, "+
							
					" Establishment TEXT, "+
							
					" IsProfileYipi INTEGER, "+
						
					" CreationTime INTEGER, "+
						
					" OwnerName TEXT, "+
					
					" SuperYipiRowKey TEXT, "+
					
					" SuperYipisPartitionKey TEXT, "+
					
					" OwnerUserId TEXT, "+
					
					" Photo TEXT, "+				
								
					" FavouriteCount INTEGER, "+
					
					" NumComments INTEGER, "+
			
					" UNIQUE(PartitionKey,RowKey) ON CONFLICT IGNORE);";

		private static final String DICTIONARY_TABLE_NOTIFICATIONS =
				" CREATE TABLE IF NOT EXISTS T_USER_NOTIFICATIONS"+				
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+			
				" type NUMBER , "+			
				" shortUrl TEXT, "+			
				" userId TEXT, "+			
				" userName TEXT, "+			
				" data TEXT, "+			
				" date INTEGER"+			
				" ); ";			

		private static final String DICTIONARY_TABLE_DRAFTS =
		" CREATE TABLE IF NOT EXISTS T_SAVED_DRAFTS" + 
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
		" Message TEXT , " + 
		" Latitude REAL, " + 
		" Longitude REAL, "+
		" PhotoUri TEXT, " + 
		" StreetAddress, TEXT); ";
		
		
		/**
		 * Same columns as YIPI_TABLE_STRUCT plus IsFreakYipi, with the same ignore-on-duplicate
		 * key rule, written as one full statement for T_RECENT_YIPIS.
		 */
		private static final String DICTIONARY_TABLE_SUPER_YIPIS_CREATE =
            "CREATE TABLE IF NOT EXISTS T_RECENT_YIPIS " +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			" PartitionKey TEXT NOT NULL , " + 
			" RowKey TEXT  NOT NULL, "+ 
			" Message TEXT, "+ 
			" YipiId TEXT, "+
			" PositionId TEXT, "+
			" PhotosNumber INTEGER, "+ 
			" IsFavourite INTEGER, "+ 
			" IsSuperYipi INTEGER, "+
			" UserId TEXT, "+
			" ShortUrl TEXT, "+
			" Latitude REAL, "+ 
			" Longitude REAL, "+
			" Type INTEGER, "+
			" UserName TEXT, "+
			" City TEXT, "+
			" Country TEXT, "+
			" Establishment TEXT, "+
			" IsProfileYipi INTEGER, "+
			" CreationTime INTEGER, "+
			" OwnerName TEXT, "+
			" SuperYipiRowKey TEXT, "+
			" SuperYipisPartitionKey TEXT, "+
			" OwnerUserId TEXT, "+
			" Photo TEXT, "+		
			" FavouriteCount INTEGER, "+	
			" NumComments INTEGER, "+		
			" IsFreakYipi INTEGER, "+
			" UNIQUE(PartitionKey,RowKey) ON CONFLICT IGNORE);";		
		
	public YipiDataBaseHelper(Context context) {		
		// A stored version lower than DATABASE_VERSION makes the framework call onUpgrade on the
		// next open; a missing database leads to onCreate.
		super(context, ContentConstants.DATABASE_NAME, null, ContentConstants.DATABASE_VERSION);
	}

	/** {@inheritDoc} */
	@Override
	public void onOpen(SQLiteDatabase db) {
	    super.onOpen(db);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE + "T_PROFILE_YIPIS" +  YIPI_TABLE_STRUCT);

		db.execSQL(CREATE_TABLE + "T_SUPER_YIPIS" +  YIPI_TABLE_STRUCT);

		db.execSQL(CREATE_TABLE + "T_FAV_YIPIS" +  YIPI_TABLE_STRUCT);				

		db.execSQL(DICTIONARY_TABLE_SUPER_YIPIS_CREATE);

		db.execSQL(DICTIONARY_TABLE_NOTIFICATIONS);
		
		db.execSQL(DICTIONARY_TABLE_DRAFTS);
	}

	/** {@inheritDoc} */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The gates add up rather than exclude each other: an old version of 15 runs every block
		// below, 17 skips only the first, and 19 runs only the below-20 block.
		if (oldVersion <= 15) 
		{
			// Rows in these tables are lost; the tables come back empty with the current layout at
			// the end of onUpgrade.
			db.execSQL("DROP TABLE IF EXISTS T_RECENT_YIPIS");
			
			db.execSQL("DROP TABLE IF EXISTS T_USER_NOTIFICATIONS");
		}
		if (oldVersion <= 17)
		{			
			db.execSQL("DROP TABLE IF EXISTS T_SAVED_DRAFTS");
		}
		
		if (oldVersion <= 18)
		{			
			// T_SAVED_YIPIS is dropped here and is not recreated anywhere in this class.
			db.execSQL("DROP VIEW IF EXISTS V_FAV_YIPIS");
			db.execSQL("DROP VIEW IF EXISTS V_SUPER_YIPIS");
			
			db.execSQL("DROP VIEW IF EXISTS V_PROFILE_YIPIS");
			db.execSQL("DROP TABLE IF EXISTS T_SAVED_YIPIS");


			// CREATE IF NOT EXISTS leaves a table that already exists untouched, so its older
			// columns stay and the below-20 block still adds the new ones.
			db.execSQL(CREATE_TABLE + "T_PROFILE_YIPIS" +  YIPI_TABLE_STRUCT);

			db.execSQL(CREATE_TABLE + "T_SUPER_YIPIS" +  YIPI_TABLE_STRUCT);

			db.execSQL(CREATE_TABLE + "T_FAV_YIPIS" +  YIPI_TABLE_STRUCT);					
		}
		
		if (oldVersion < 20)
		{
			// Adding a column that already exists throws SQLiteException; here it is caught and
			// logged so the UPDATE below still runs. Tables created or dropped by the steps above
			// are caught the same way; the end of the upgrade creates them whole.
			try
			{
				db.execSQL("ALTER TABLE T_PROFILE_YIPIS ADD COLUMN  FavouriteCount INTEGER;");						
				db.execSQL("ALTER TABLE T_PROFILE_YIPIS ADD COLUMN  NumComments INTEGER;");
			}
			catch(SQLiteException ex)
			{
				ex.printStackTrace();
			}
			// This UPDATE sits outside the try, so it sets both counts to 0 on every existing row,
			// even when the columns were already there.
			db.execSQL("UPDATE T_PROFILE_YIPIS SET FavouriteCount = 0, NumComments = 0;");
				
			
			try
			{
				db.execSQL("ALTER TABLE T_RECENT_YIPIS ADD COLUMN  FavouriteCount INTEGER;");						
				db.execSQL("ALTER TABLE T_RECENT_YIPIS ADD COLUMN  NumComments INTEGER;");
				// Here the UPDATE is inside the try, so if either ALTER fails, the counts on
				// T_RECENT_YIPIS are not reset.
				db.execSQL("UPDATE T_RECENT_YIPIS SET FavouriteCount = 0, NumComments = 0;");
			}
			catch(SQLiteException ex)
			{
				ex.printStackTrace();
			}
							
			
			try
			{
				db.execSQL("ALTER TABLE T_FAV_YIPIS ADD COLUMN  FavouriteCount INTEGER;");						
				db.execSQL("ALTER TABLE T_FAV_YIPIS ADD COLUMN  NumComments INTEGER;");						
			}
			catch(SQLiteException ex)
			{
				ex.printStackTrace();
			}
			db.execSQL("UPDATE T_FAV_YIPIS SET FavouriteCount = 0, NumComments = 0;");
							
			
			try
			{
				db.execSQL("ALTER TABLE T_SUPER_YIPIS ADD COLUMN  FavouriteCount INTEGER;");						
				db.execSQL("ALTER TABLE T_SUPER_YIPIS ADD COLUMN  NumComments INTEGER;");
			}
			catch(SQLiteException ex)
			{
				ex.printStackTrace();
			}
			db.execSQL("UPDATE T_SUPER_YIPIS SET FavouriteCount = 0, NumComments = 0;");
		}
		
		// Recreate any table still missing after the migration steps
		db.execSQL(CREATE_TABLE + "T_PROFILE_YIPIS" +  YIPI_TABLE_STRUCT);

		db.execSQL(CREATE_TABLE + "T_SUPER_YIPIS" +  YIPI_TABLE_STRUCT);

		db.execSQL(CREATE_TABLE + "T_FAV_YIPIS" +  YIPI_TABLE_STRUCT);			
		
		db.execSQL(DICTIONARY_TABLE_SUPER_YIPIS_CREATE);
		
		db.execSQL(DICTIONARY_TABLE_NOTIFICATIONS);
		
		db.execSQL(DICTIONARY_TABLE_DRAFTS);
	}
	
	
	/**
	 * Deletes every row of T_RECENT_YIPIS, because a null where clause matches all rows, and then
	 * closes the database handle.
	 */
	public void clear_near_yipis_table()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("T_RECENT_YIPIS", null, null);
		db.close();
	}

}
