package cn.com.teldadex.db;

public class TodayUpdateBookInfoDAO extends BookListDAO<TodayUpdateBookInfoDTO> {
	public TodayUpdateBookInfoDAO() {
		super(TableDefinition.TABLENAME_Today_Book_Info, true);
	}

	@Override
	protected TodayUpdateBookInfoDTO newDTO() {
		return new TodayUpdateBookInfoDTO();
	}
}
