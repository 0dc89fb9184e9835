/*
 * Library counts returned by getAllStats; Gson maps the JSON members onto these string fields by
 * name.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 书库信息：品种数、期数及今日更新数
 */
public class AllStats implements Serializable {
    private static final long serialVersionUID = 1L;

    public String pzcnt;

    public String qscnt;

    public String todaypzcnt;

    public String todayqscnt;
}
