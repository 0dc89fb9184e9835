/*
 * Carries one BookInfo row as twenty string fields, and getData turns it into ContentValues keyed
 * by a column-name array passed in by the caller. The field order in getData is the same order
 * BookInfoDAO uses when reading cursor columns by index.
 */
package cn.com.teldadex.db;

import android.content.ContentValues;

/**
 * The fields have package access, so classes in this package can read them without the getters.
 */
public class BookInfoDTO implements IDataTransferObject {
	/*书籍ListID*/
	String listid;
	/*当期*/
	String qishu;
	/*书籍封面路径*/
	String coverPath;
	/*书籍存放路径*/
	String bkpath;
	/*书籍电子版URL*/
	String bkdz;
	/*更新时间*/
	String updatetime;
	/*有效期*/
	String readdate;
	/*是否免费（1：免费、0：收费）*/
	String ifFree;
	/*杂志名称*/
	String bkmc;
	/*杂志代号*/
	String bkdh;
	/*杂志品种ID*/
	String bkpzid;
	/*分类ID*/
	String sortid;
	/*分类名称*/
	String sortmc;
	/*提示*/
	String hints;
	/*单价*/
	String dj;
	/*排名*/
	String rank;
	
	/*LOGO URL*/
	String logoUrl;
	/*免费类型（-1：收费，1：期刊免费，0：版面免费）*/
	String freeType;
	/*是否可以下载（1：可以、0：不可以）*/
	String canDL;
	/*记录插入时间*/
	String insertdate;
	
	public String getInsertdate() {
		return insertdate;
	}
	public void setInsertdate(String insertdate) {
		this.insertdate = insertdate;
	}
	public String getFreeType() {
		return freeType;
	}
	public void setFreeType(String freeType) {
		this.freeType = freeType;
	}
	public String getCanDL() {
		return canDL;
	}
	public void setCanDL(String canDL) {
		this.canDL = canDL;
	}	
	
	public String getListid() {
		return listid;
	}
	public void setListid(String listid) {
		this.listid = listid;
	}
	public String getQishu() {
		return qishu;
	}
	public void setQishu(String qishu) {
		this.qishu = qishu;
	}
	public String getCoverPath() {
		return coverPath;
	}
	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}
	public String getBkpath() {
		return bkpath;
	}
	public void setBkpath(String bkpath) {
		this.bkpath = bkpath;
	}
	public String getBkdz() {
		return bkdz;
	}
	public void setBkdz(String bkdz) {
		this.bkdz = bkdz;
	}
	public String getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
	public String getReaddate() {
		return readdate;
	}
	public void setReaddate(String readdate) {
		this.readdate = readdate;
	}
	public String getIfFree() {
		return ifFree;
	}
	public void setIfFree(String ifFree) {
		this.ifFree = ifFree;
	}
	public String getBkmc() {
		return bkmc;
	}
	public void setBkmc(String bkmc) {
		this.bkmc = bkmc;
	}
	public String getBkdh() {
		return bkdh;
	}
	public void setBkdh(String bkdh) {
		this.bkdh = bkdh;
	}
	public String getBkpzid() {
		return bkpzid;
	}
	public void setBkpzid(String bkpzid) {
		this.bkpzid = bkpzid;
	}
	public String getSortid() {
		return sortid;
	}
	public void setSortid(String sortid) {
		this.sortid = sortid;
	}
	public String getSortmc() {
		return sortmc;
	}
	public void setSortmc(String sortmc) {
		this.sortmc = sortmc;
	}
	public String getHints() {
		return hints;
	}
	public void setHints(String hints) {
		this.hints = hints;
	}
	public String getDj() {
		return dj;
	}
	public void setDj(String dj) {
		this.dj = dj;
	}
	public String getRank() {
		return rank;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
	public String getLogoUrl() {
		return logoUrl;
	}
	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}
	
	/**
	 * cols needs at least 20 entries, and field i is stored under cols[i], so the array must list
	 * columns in exactly this order. dateFormat is ignored here. Null fields go in as SQL NULL.
	 */
	@Override
	public ContentValues getData(String[] cols, String dateFormat) {
		ContentValues data = new ContentValues();
		// cols[0] holds listid, the column BookInfoDAO matches on when it updates, deletes and
		// queries.
		data.put(cols[0], getListid());
		data.put(cols[1], getQishu());
		data.put(cols[2], getCoverPath());
		data.put(cols[3], getBkpath());		
		data.put(cols[4], getBkdz());
		data.put(cols[5], getUpdatetime());
		data.put(cols[6], getReaddate());
		data.put(cols[7], getIfFree());
		data.put(cols[8], getBkmc());
		data.put(cols[9], getBkdh());
		data.put(cols[10], getBkpzid());
		data.put(cols[11], getSortid());
		data.put(cols[12], getSortmc());		
		data.put(cols[13], getHints());
		data.put(cols[14], getDj());
		data.put(cols[15], getRank());
		data.put(cols[16], getLogoUrl());
		data.put(cols[17], getFreeType());
		data.put(cols[18], getCanDL());
		data.put(cols[19], getInsertdate());

		return data;
	}
}
