package cn.com.teldadex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";
	/**
	 * Raising this makes existing installs run onUpgrade, which drops every table along with its
	 * rows.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "bookan_book.db";

	private static DBHelper db_helper_instance = null;

	private DBHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Double check locking pattern
	public static synchronized DBHelper getInstance(Context ctx) {
		if (null == db_helper_instance) {
			synchronized (DBHelper.class) {
				if (null == db_helper_instance) {
					db_helper_instance = new DBHelper(ctx);
				}
			}
		}
		return db_helper_instance;
	}

	// Called when no database exists in disk and the helper class needs to
	// create a new one.
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses IF NOT EXISTS, so running onCreate again leaves existing tables
		// unchanged. A table added here also needs a matching DROP in onUpgrade.
		db.execSQL(TableDefinition.CREATE_BookInfo);
		db.execSQL(TableDefinition.CREATE_Book_Info_All);
		db.execSQL(TableDefinition.CREATE_FavouriteBook);
		db.execSQL(TableDefinition.CREATE_Today_Book_Info);
		db.execSQL(TableDefinition.CREATE_Rank_List_Book);
		db.execSQL(TableDefinition.CREATE_Hot_List_Book);
		db.execSQL(TableDefinition.CREATE_List_Book_By_Sort);
		db.execSQL(TableDefinition.CREATE_Outdate_Book_List);
		db.execSQL(TableDefinition.CREATE_Download_Book_List);
	}

	// Called when there is a database version mismatch meaning that
	// the version of the database on disk needs to be upgraded to
	// the current version.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Log the version upgrade.
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		// The simplest case is to drop the old table and create a new one.
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_BookInfo);
		// Every version change discards all nine tables, whatever oldVersion is.
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_Book_Info_All);
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_FavouriteBook);
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_Today_Book_Info);
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_Rank_List_Book);
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_Hot_List_Book);
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_List_Book_By_Sort);
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_Outdate_Book_List);
		// The drops must come before onCreate. Because of IF NOT EXISTS, a table still present
		// would otherwise keep its old schema.
		db.execSQL("DROP TABLE IF EXISTS " + TableDefinition.TABLENAME_Download_Book_List);

		// Create a new one.
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
}
