/*
 * Reads and writes rows of the BookInfo table, with each method opening a DBAdapter, running one
 * operation and closing it. Rows travel as BookInfoDTO objects, and the cursor column order used
 * when reading has to match the order BookInfoDTO.getData uses when writing. Failures are caught,
 * printed and returned as false.
 */
package cn.com.teldadex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;

public class BookInfoDAO {
	//返回全部本地书籍信息
		public ArrayList<BookInfoDTO> getAllBookList(Context ctx)
		{
			ArrayList<BookInfoDTO> book_list = new ArrayList<BookInfoDTO>();
			DBAdapter db = new DBAdapter(ctx);
			db.open();
			Cursor cursor = db.queryAll("BookInfo");
			// An empty table gives null, not an empty list, so callers must check for null.
			if(cursor.getCount()==0)
			{
				cursor.close();
				db.close();
				book_list = null;
			}
			else 
			{
				if (cursor.moveToFirst()) {
					do {
						BookInfoDTO dto = new BookInfoDTO();
						// Indexes 0 to 19 follow TableDefinition.COL_BookInfo, the projection
						// queryAll uses, so reordering that array changes which field each index
						// fills.
						dto.setListid(cursor.getString(0));
						dto.setQishu(cursor.getString(1));
						dto.setCoverPath(cursor.getString(2));
						dto.setBkpath(cursor.getString(3));
						dto.setBkdz(cursor.getString(4));
						dto.setUpdatetime(cursor.getString(5));
						dto.setReaddate(cursor.getString(6));
						dto.setIfFree(cursor.getString(7));
						dto.setBkmc(cursor.getString(8));
						dto.setBkdh(cursor.getString(9));
						dto.setBkpzid(cursor.getString(10));
						dto.setSortid(cursor.getString(11));
						dto.setSortmc(cursor.getString(12));
						dto.setHints(cursor.getString(13));
						dto.setDj(cursor.getString(14));
						dto.setRank(cursor.getString(15));
						dto.setLogoUrl(cursor.getString(16));
						dto.setFreeType(cursor.getString(17));
						dto.setCanDL(cursor.getString(18));
						dto.setInsertdate(cursor.getString(19));
						book_list.add(dto);
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.close();
			}
			return book_list;
		}
		
		
		public boolean insertBookInfo(Context ctx,BookInfoDTO dto)
		{
			boolean flag = false;
			try {
				// 打开数据库
				DBAdapter db = new DBAdapter(ctx);
				db.open();

				// SQLiteDatabase.insert returns -1 when the row could not be inserted.
				long num = db.insert("BookInfo", dto, "yyyy-MM-dd HH:mm");
				
				if (num!=-1) {
					flag = true;
				}
				Log.e("Insert Book", "inserted : " + num);
					
				// 关闭数据库
				db.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
			return flag;
		}
		
		
		public boolean deleteBookInfo(Context ctx, String listid) {
			boolean flag = false;
			try {
				// 打开数据库
				DBAdapter db = new DBAdapter(ctx);
				db.open();

				// sqlEscapeString quotes the value; a null listid becomes the text "null" and only
				// matches rows storing that string.
				String condition = "listid=" + DatabaseUtils.sqlEscapeString(String.valueOf(listid));
				flag = db.delete("BookInfo", condition);

				// 关闭数据库
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}
		
		public boolean queryBookInfo(Context ctx, String listid) {
			boolean flag = false;
			Cursor cursor;
			try {
				// 打开数据库
				DBAdapter db = new DBAdapter(ctx);
				db.open();

				String condition = "listid=" + DatabaseUtils.sqlEscapeString(String.valueOf(listid));
				cursor = db.queryByCondition("BookInfo", condition,
						null);
				// Any matching row makes this true.
				if (cursor.getCount() > 0)
					flag = true;
				// 关闭数据库
				cursor.close();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}
		
		public boolean cleantab(Context ctx)
		{
			boolean flag = true;
			try {
				DBAdapter db = new DBAdapter(ctx);
				db.open();
				// A null condition deletes every row, and the result is not checked, so an already
				// empty table still returns true.
				db.delete("BookInfo", null);
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
			return flag;
		}
		
		public boolean updateBookInfo(Context ctx, BookInfoDTO dto)
		{
			boolean flag = true;
			try {
				DBAdapter db = new DBAdapter(ctx);
				db.open();
				String [] whereArgs ={dto.getListid()};
				// The listid is bound to the "?" placeholder, so the result is true only if at
				// least one row has that id.
				flag = db.updateByCondition("BookInfo", "listid=?", dto.getData(TableDefinition.COL_BookInfo, ""), null, whereArgs);
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
			return flag;
		}
}
