/*
 * Access to the today's-updates table; getAllBookList keeps only rows inserted today and sorts
 * them by qishu, then by bkmc.
 */
package cn.com.teldadex.db;

public class TodayUpdateBookInfoDAO extends BookListDAO<TodayUpdateBookInfoDTO> {
	public TodayUpdateBookInfoDAO() {
		//与首页从网络取得时的排序相同：先期数，后刊名
		super(TableDefinition.TABLENAME_Today_Book_Info, true, "qishu, bkmc");
	}

	@Override
	protected TodayUpdateBookInfoDTO newDTO() {
		return new TodayUpdateBookInfoDTO();
	}
}
