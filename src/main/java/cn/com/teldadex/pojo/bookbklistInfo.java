/*
 * Serializable record for one listed item, held in public fields with matching getters and setters
 * and no other logic.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

public class bookbklistInfo implements Serializable {

    public String bkpath;

    public String listid;

    public bookbkpzInfo pzInfo;

    public int qishu;

    public String coverPath;

    public String bkdz;

    public boolean IfFree;

    /**
     * Typed as Object, so any value may be stored here, and callers must check its runtime type
     * before treating it as a date or string.
     */
    public Object updatedate;

    /**
     * Same loose Object typing as updatedate.
     */
    public Object readdate;

    /**
     * A separate flag; nothing in this class derives it from IfFree or FreeType.
     */
    public boolean canDL;

    /**
     * Kept as a string beside the boolean IfFree, and the class does not keep the two consistent.
     */
    public String FreeType;

    public String getFreeType() {
        return FreeType;
    }

    public void setFreeType(String freeType) {
        FreeType = freeType;
    }

    public boolean isCanDL() {
        return canDL;
    }

    public void setCanDL(boolean canDL) {
        this.canDL = canDL;
    }

    public String getBkpath () {
        return bkpath;
    }

    public void setBkpath (String bkpath) {
        this.bkpath = bkpath;
    }

    public String getListid () {
        return listid;
    }

    public void setListid (String listid) {
        this.listid = listid;
    }

    public bookbkpzInfo getPzInfo () {
        return pzInfo;
    }

    public void setPzInfo (bookbkpzInfo pzInfo) {
        this.pzInfo = pzInfo;
    }

    public int getQishu () {
        return qishu;
    }

    public void setQishu (int qishu) {
        this.qishu = qishu;
    }

    public String getCoverPath () {
        return coverPath;
    }

    public void setCoverPath (String coverPath) {
        this.coverPath = coverPath;
    }

    public String getBkdz () {
        return bkdz;
    }

    public void setBkdz (String bkdz) {
        this.bkdz = bkdz;
    }

    public Object getUpdatedate () {
        return updatedate;
    }

    public void setUpdatedate (Object updatedate) {
        this.updatedate = updatedate;
    }

    public Object getReaddate () {
        return readdate;
    }

    public void setReaddate (Object readdate) {
        this.readdate = readdate;
    }

    public boolean isIfFree () {
        return IfFree;
    }

    public void setIfFree (boolean ifFree) {
        IfFree = ifFree;
    }
}
