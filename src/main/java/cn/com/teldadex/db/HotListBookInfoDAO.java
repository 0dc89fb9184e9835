/*
 * Access to the hot-list table; true makes getAllBookList return only rows inserted today, in
 * insertion order.
 */
package cn.com.teldadex.db;

public class HotListBookInfoDAO extends BookListDAO<HotListBookInfoDTO> {
	public HotListBookInfoDAO() {
		super(TableDefinition.TABLENAME_Hot_List_Book, true);
	}

	@Override
	protected HotListBookInfoDTO newDTO() {
		return new HotListBookInfoDTO();
	}
}
