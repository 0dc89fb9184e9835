/*
 * Access to the ranking table; getAllBookList returns only rows inserted today, in insertion
 * order.
 */
package cn.com.teldadex.db;

public class RankListBookInfoDAO extends BookListDAO<RankListBookInfoDTO> {
	public RankListBookInfoDAO() {
		super(TableDefinition.TABLENAME_Rank_List_Book, true);
	}

	@Override
	protected RankListBookInfoDTO newDTO() {
		return new RankListBookInfoDTO();
	}
}
