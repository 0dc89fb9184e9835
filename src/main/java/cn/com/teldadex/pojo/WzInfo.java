/*
 * One article, parsed from the list returned by getwzInfobyPage.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 文章信息
 */
public class WzInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String Title;

    public String content;
}
