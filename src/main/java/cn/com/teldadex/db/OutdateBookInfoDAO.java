/*
 * Stores and reads rows of the Outdate_Book_List table as OutdateBookInfoDTO objects. Every method
 * opens a new DBAdapter from the given Context, runs one query or change and closes it again, so
 * no connection is kept between calls. The two list readers match the insertdate column (index 19)
 * against today's date, built as year-month-day text from a GregorianCalendar. They rebuild each
 * DTO from cursor positions 0 to 19 in COL_Outdate_Book_List order. The write methods and the
 * existence check print any exception and report false instead of throwing.
 */
package cn.com.teldadex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Has no fields, so any instance behaves the same and one can be shared or created per call.
 */
public class OutdateBookInfoDAO {
	/**
	 * Returns every row stamped with today's date, or null rather than an empty list when there is
	 * none.
	 */
	public ArrayList<OutdateBookInfoDTO> getAllBookList(Context ctx) {
		ArrayList<OutdateBookInfoDTO> book_list = new ArrayList<OutdateBookInfoDTO>();

		DBAdapter db = new DBAdapter(ctx);
		db.open();

		// Calendar.MONTH counts from zero and nothing is zero-padded, so the fifth day of the
		// third month of year Y becomes "Y-2-5"; stored insertdate values match only if they were
		// written in exactly this form.
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		String date = String.valueOf(year) + "-" + String.valueOf(month) + "-"
				+ String.valueOf(day);

		// The date holds only digits and dashes, so it is placed in the clause as a quoted literal
		// instead of a bound argument.
		String whereClause = TableDefinition.COL_Outdate_Book_List[19] + "='"
				+ date + "'";

		Cursor cursor = db.queryByCondition(
				TableDefinition.TABLENAME_Outdate_Book_List, whereClause, null);

		// On no match, both the cursor and the adapter are closed before returning null, so
		// callers must check for null.
		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();

			book_list = null;
		} else {
			if (cursor.moveToFirst()) {
				do {
					OutdateBookInfoDTO dto = new OutdateBookInfoDTO();
					// Positions assume the cursor's columns follow COL_Outdate_Book_List, the
					// order CREATE_Outdate_Book_List declares them in; reordering that array
					// shifts every setter here.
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

	/**
	 * Like getAllBookList but also requires the bkpzid column to equal the given value; it also
	 * returns null when nothing matches.
	 */
	public ArrayList<OutdateBookInfoDTO> get_all_book_list_by_id(Context ctx,
			String bkpzid) {
		ArrayList<OutdateBookInfoDTO> book_list = new ArrayList<OutdateBookInfoDTO>();

		DBAdapter db = new DBAdapter(ctx);
		db.open();

		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		String date = String.valueOf(year) + "-" + String.valueOf(month) + "-"
				+ String.valueOf(day);

		String whereClause1 = TableDefinition.COL_Outdate_Book_List[19] + "=?";
		String whereClause2 = TableDefinition.COL_Outdate_Book_List[10] + "=?";
		String whereClause = whereClause1 + " AND " + whereClause2;
		// Argument order follows the placeholders: the date binds to insertdate ([19]) and bkpzid
		// to column [10].
		String[] input = new String[] { date, bkpzid };

		Cursor cursor = db.queryByCondition(
				TableDefinition.TABLENAME_Outdate_Book_List, whereClause,
				input, null);

		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();

			book_list = null;
		} else {
			if (cursor.moveToFirst()) {
				do {
					OutdateBookInfoDTO dto = new OutdateBookInfoDTO();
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

	/**
	 * Reports true when DBAdapter.insert returns anything other than -1; a thrown exception also
	 * yields false.
	 */
	public boolean insertBookInfo(Context ctx, OutdateBookInfoDTO dto) {
		boolean flag = false;

		try {
			DBAdapter db = new DBAdapter(ctx);
			db.open();
			long result = db.insert(TableDefinition.TABLENAME_Outdate_Book_List,
					dto, "yyyy-MM-dd HH:mm");
			if (result != -1) {
				flag = true;
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}

		return flag;
	}

	public boolean deleteBookInfo(Context ctx, String listid) {
		boolean flag = false;

		try {
			DBAdapter db = new DBAdapter(ctx);
			db.open();
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside it; a
			// null listid becomes the text 'null' through String.valueOf.
			String whereClause = TableDefinition.COL_Outdate_Book_List[0]
					+ "=" + DatabaseUtils.sqlEscapeString(String.valueOf(listid));
			// The result is whatever DBAdapter.delete reports, passed through unchanged.
			flag = db.delete(TableDefinition.TABLENAME_Outdate_Book_List,
					whereClause);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}

		return flag;
	}

	/**
	 * Reports whether any row has this listid; since listid is the primary key, at most one row
	 * can match.
	 */
	public boolean queryBookInfo(Context ctx, String listid) {
		boolean result = false;

		try {
			DBAdapter db = new DBAdapter(ctx);
			db.open();

			String whereClause = TableDefinition.COL_Outdate_Book_List[0]
					+ "=" + DatabaseUtils.sqlEscapeString(String.valueOf(listid));

			Cursor cursor = db.queryByCondition(
					TableDefinition.TABLENAME_Outdate_Book_List, whereClause,
					null);

			// Any exception before this point leaves result false, so a failed query reads as "not
			// present".
			if (cursor.getCount() > 0) {
				result = true;
			}

			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Passes a null condition to clear the whole table; result stays true unless an exception is
	 * thrown, whatever the delete itself returns.
	 */
	public boolean cleantab(Context ctx) {
		boolean result = true;
		try {
			DBAdapter db = new DBAdapter(ctx);
			db.open();

			db.delete(TableDefinition.TABLENAME_Outdate_Book_List, null);

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Rewrites the row whose listid equals data.getListid() with all twenty values from the DTO.
	 */
	public boolean updateBookInfo(Context ctx, OutdateBookInfoDTO data) {
		boolean result = true;
		try {
			DBAdapter db = new DBAdapter(ctx);
			db.open();

			String whereClause = TableDefinition.COL_Outdate_Book_List[0] + "=?";
			String[] selectionArgs = { data.getListid() };
			
			// The values include listid itself, so the key is written back unchanged; the number
			// of rows updated is not checked, so a listid with no row still gives true.
			db.updateByCondition(
					TableDefinition.TABLENAME_Outdate_Book_List,
					whereClause,
					data.getData(TableDefinition.COL_Outdate_Book_List, ""), null,
					selectionArgs);
			
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
}
