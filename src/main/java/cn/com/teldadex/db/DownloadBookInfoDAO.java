/*
 * Access to the download-list table: no date filter, rows in insertion order, plus a check for
 * whether a row has both the given listid and coverPath.
 */
package cn.com.teldadex.db;

import android.content.Context;

//已下载的期刊，下载完成时写入
public class DownloadBookInfoDAO extends BookListDAO<DownloadBookInfoDTO> {
	public DownloadBookInfoDAO() {
		super(TableDefinition.TABLENAME_Download_Book_List, false);
	}

	@Override
	protected DownloadBookInfoDTO newDTO() {
		return new DownloadBookInfoDTO();
	}

	public boolean queryBookInfo(Context ctx, String listid, String coverPath) {
		return query(ctx, "listid=? AND coverPath=?", new String[] { listid, coverPath }) != null;
	}
}
