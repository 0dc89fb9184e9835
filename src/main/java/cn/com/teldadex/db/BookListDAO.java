/*
 * Shared read, insert and delete for tables whose rows carry the twenty BookInfo columns.
 * Subclasses supply the table, the row DTO through newDTO, whether to keep only rows inserted
 * today, and the sort order. Each call opens its own DBAdapter, does its work and closes it, so
 * callers hold no connection. Reads map cursor columns 0 to 19 by position onto the DTO setters,
 * so each table's column order has to follow that sequence.
 */
package cn.com.teldadex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

//与BookInfo字段相同的各表的读写，默认按插入顺序返回
public abstract class BookListDAO<T extends BookInfoDTO> {
	private final String tableName;
	//只返回当天插入的记录
	private final boolean todayOnly;
	private final String orderBy;

	protected BookListDAO(String tableName, boolean todayOnly) {
		this(tableName, todayOnly, "rowid");
	}

	protected BookListDAO(String tableName, boolean todayOnly, String orderBy) {
		this.tableName = tableName;
		this.todayOnly = todayOnly;
		this.orderBy = orderBy;
	}

	protected abstract T newDTO();

	//当天日期，月份从0开始，与写入insertdate的格式相同
	static String today() {
		// Calendar months start at zero and nothing is zero-padded, so the seventh of January is
		// written as the year followed by "-0-7"; stored values match only if they were written
		// the same way.
		GregorianCalendar calendar = new GregorianCalendar();
		return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-"
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	//没有记录时返回null
	public ArrayList<T> getAllBookList(Context ctx) {
		if (todayOnly) {
			return query(ctx, TableDefinition.COL_BookInfo[19] + "=?", new String[] { today() });
		}
		return query(ctx, null, null);
	}

	protected ArrayList<T> query(Context ctx, String whereClause, String[] args) {
		ArrayList<T> book_list = new ArrayList<T>();
		try {
			DBAdapter db = new DBAdapter(ctx);
			db.open();
			Cursor cursor = db.queryByCondition(tableName, whereClause, args, orderBy);
			// The getCount check skips empty results; each row gets a fresh DTO from newDTO.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					T dto = newDTO();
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
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty result, or an exception thrown before any row was added, gives null rather than
		// an empty list, so callers must check for null.
		return book_list.isEmpty() ? null : book_list;
	}

	public boolean insertBookInfo(Context ctx, T dto) {
		boolean flag = false;
		try {
			DBAdapter db = new DBAdapter(ctx);
			db.open();
			// A return of -1 counts as failure; any exception also leaves the result false.
			flag = db.insert(tableName, dto, "yyyy-MM-dd HH:mm") != -1;
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	public boolean deleteBookInfo(Context ctx, String listid) {
		boolean flag = false;
		try {
			DBAdapter db = new DBAdapter(ctx);
			db.open();
			// listid is quoted and escaped as an SQL literal; a null listid becomes the text
			// "null".
			flag = db.delete(tableName, "listid=" + DatabaseUtils.sqlEscapeString(String.valueOf(listid)));
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
}
