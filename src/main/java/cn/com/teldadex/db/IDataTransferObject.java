/*
 * Contract for DTOs that produce ContentValues for a given column list and date format.
 */
package cn.com.teldadex.db;

import android.content.ContentValues;

public interface IDataTransferObject {
	//按表的字段集合取出要写入的数据
	ContentValues getData(String[] cols, String dateFormat);
}
