/*
 * Per-category counts and image addresses, parsed by Gson from the list returned by
 * getAllSortStats.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 分类统计信息
 */
public class bookAllStats implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sortid;

    public String sortname;

    public String pzcnt;

    public String qscnt;

    public String sortimg4pad;

    public String sortimg4phone;
}
