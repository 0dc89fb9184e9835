/*
 * Wraps a SQLiteDatabase taken from the shared DBHelper instance, and maps each known table name
 * to its column array from TableDefinition. That array is the projection for queries and the
 * column list for a DTO's getData on insert. open or open_read_db must be called before any other
 * method, because they set the database field; close does nothing, so the helper's connection
 * stays open.
 */
package cn.com.teldadex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class DBAdapter
{
	private SQLiteDatabase database;
	
	private DBHelper db_helper;
	/**
	 * A table name missing from this map gives a null array, which means all columns for queries
	 * and a null column list for insert.
	 */
	private HashMap<String,String[]> tableMap = new HashMap<String,String[]>();
	
	//get a reference to database for application
	public DBAdapter(Context ctx)
	{
		//关键字（表名）对应字段集合，关键字为原表名
		tableMap.put("BookInfo", TableDefinition.COL_BookInfo);
		tableMap.put("Book_Info_All", TableDefinition.COL_Book_Info_All);
		tableMap.put("FavouriteBook", TableDefinition.COL_FavouriteBook);
		tableMap.put("Today_Book_Info", TableDefinition.COL_Today_Book_Info);
		tableMap.put("Rank_List_Book", TableDefinition.COL_Rank_List_Book);
		tableMap.put("Hot_List_Book", TableDefinition.COL_Hot_List_Book);
		tableMap.put("List_Book_By_Sort", TableDefinition.COL_List_Book_By_Sort);
		tableMap.put("Outdate_Book_List", TableDefinition.COL_Outdate_Book_List);
		tableMap.put("Download_Book_List", TableDefinition.COL_Download_Book_List);
		db_helper = DBHelper.getInstance(ctx);
	}
	//open the database
	public synchronized DBAdapter open() throws SQLException
	{
		// Every call re-reads the database from the helper, so several adapters share one
		// connection.
		database = db_helper.getWritableDatabase();
		return this;
	}
	
	//open the database just for read. eg: in share data provider;
	public synchronized DBAdapter open_read_db( ) throws SQLException 
	{
	    //try to open a connection for reading
		database = db_helper.getReadableDatabase();
	    return this;
	 }
	
	//close the database
	public void close()
	{
		//don't close db, because we used a db helper instance
	}
	
	public long insert(String tableName,IDataTransferObject dto,String dateFormat)
	{
		return database.insert(tableName, null, dto.getData(this.tableMap.get(tableName),dateFormat));
	}
	
	public boolean delete(String tableName,String condition)
	{
		// A null condition deletes every row; the result is true only if at least one row was
		// removed.
		int len = database.delete(tableName, condition, null);
		return len>0;
	}
	public Cursor queryAll(String tableName)
	{
		return database.query(tableName, this.tableMap.get(tableName), null, null, null,null, null);
	}
	public Cursor queryByCondition(String table,String queryStr,String[] queryObj,String group,String having,String orderby,String limit) throws SQLException
	{
		//select distinct columns of 'table' where 'queryStr' group by 'group' having 'having' order by 'orderby' limit 'limit'
		Cursor mCursor = database.query(true, table, this.tableMap.get(table), queryStr, queryObj, group, having, orderby, limit);
        if (mCursor != null) 
        {
        	mCursor.moveToFirst();
        }
        return mCursor;
	}
	
	public Cursor queryByCondition(String table,String queryStr,String orderby) throws SQLException
	{
		//select distinct columns of 'table' where 'queryStr' order by 'orderby'
		Cursor mCursor = database.query(true, table, this.tableMap.get(table), queryStr, null, null, null, orderby, null);
        if (mCursor != null) 
        {
        	mCursor.moveToFirst();
        }
        return mCursor;
	}
	
	public Cursor queryByCondition(String table,String queryStr,String[] queryObj,String orderby) throws SQLException
	{
		Cursor mCursor = database.query(true, table, this.tableMap.get(table), queryStr, queryObj, null, null, orderby, null);
        if (mCursor != null) 
        {
        	mCursor.moveToFirst();
        }
        return mCursor;
	}
	
	public Cursor customQuery(String querystr, String[] queryobj) throws SQLException
	{
		Cursor mCursor = database.rawQuery(querystr, queryobj);
        if (mCursor != null) 
        {
        	mCursor.moveToFirst();
        }
		return mCursor;
	}
	/**
	 * dateFormat is not used; conditionArgs fill the "?" placeholders in conditioncol.
	 */
	public boolean updateByCondition(String tableName,String conditioncol,ContentValues values,String dateFormat,String [] conditionArgs)
	{
		int len = database.update(tableName, values, conditioncol, conditionArgs);
		return len>0;
	}
	/**
	 * get count of the table
	 *@param tableName table name
	 */
	public long getCountByTableName(String tableName)
	{
		 Cursor cursor = database.rawQuery("select count(*) from " + tableName, null);
		 // count(*) always returns one row, so moveToFirst succeeds and column 0 holds the count.
		 cursor.moveToFirst();
		 Long result = cursor.getLong(0);
		 cursor.close();
		 cursor = null;
		 return result;
	}
	
	public long getCountByTableNameAndCondition(String tableName,String sqlCondition,String[] conditionArgs)
	{
		 // sqlCondition is appended directly after the table name, so it must start with a space,
		 // e.g. " where listid=?", with its values in conditionArgs.
		 Cursor cursor = database.rawQuery("select count(*) from " + tableName + sqlCondition, conditionArgs);
		 cursor.moveToFirst();
		 Long result = cursor.getLong(0);
		 cursor.close();
		 cursor = null;
		 return result;
	}

	public void execSQL(String sql) {
		database.execSQL(sql);
	}
	
}
