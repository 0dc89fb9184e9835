/*
 * Access to the favourites table through named wrappers over BookListDAO; getAllFavouriteBookList
 * returns null rather than an empty list when there are no favourites.
 */
package cn.com.teldadex.db;

import android.database.DatabaseUtils;
import android.content.Context;

import java.util.List;

//我的收藏，不按日期过滤
public class FavouriteBookInfoDAO extends BookListDAO<FavouriteBookInfoDTO> {
	public FavouriteBookInfoDAO() {
		super(TableDefinition.TABLENAME_FavouriteBook, false);
	}

	@Override
	protected FavouriteBookInfoDTO newDTO() {
		return new FavouriteBookInfoDTO();
	}

	public List<FavouriteBookInfoDTO> getAllFavouriteBookList(Context ctx) {
		return getAllBookList(ctx);
	}

	public boolean insertFavouriteBookInfo(Context ctx, FavouriteBookInfoDTO dto) {
		return insertBookInfo(ctx, dto);
	}

	public boolean deleteFavouriteBookInfo(Context ctx, String listid) {
		return deleteBookInfo(ctx, listid);
	}

	public boolean queryFavouriteBookInfo(Context ctx, String listid) {
		// True when at least one row has this listid; the value is inlined as an escaped SQL
		// literal rather than bound as an argument.
		return query(ctx, "listid=" + DatabaseUtils.sqlEscapeString(String.valueOf(listid)), null) != null;
	}
}
