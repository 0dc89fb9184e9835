/*
 * Holder for one title's data; the fields are public and the setters only assign them.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 报刊品种信息
 */
public class bookbkpzInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String bkmc;

    public String bkdh;

    public String bkpzid;

    public String sortid;

    public String sortmc;

    /**
     * hits has no setter, so it is set only by direct assignment or by reflection such as Gson.
     */
    public int hits;

    /**
     * Declared as Object, so it takes any value; Gson fills an Object field with a String, Double,
     * list or map depending on the JSON.
     */
    public Object dj;

    public int rank;

    public String logoUrl;

    public void setBkmc (String bkmc) {
        this.bkmc = bkmc;
    }

    public void setBkdh (String bkdh) {
        this.bkdh = bkdh;
    }

    public void setBkpzid (String bkpzid) {
        this.bkpzid = bkpzid;
    }

    public void setSortid (String sortid) {
        this.sortid = sortid;
    }

    public void setSortmc (String sortmc) {
        this.sortmc = sortmc;
    }

    public void setDj (Object dj) {
        this.dj = dj;
    }

    public void setRank (int rank) {
        this.rank = rank;
    }

    public void setLogoUrl (String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
