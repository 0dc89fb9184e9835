/*
 * One table-of-contents entry; page is kept as a string.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 目录条目
 */
public class bookbkmllist implements Serializable {
    private static final long serialVersionUID = 1L;

    public String lm;

    public String title;

    public String page;
}
