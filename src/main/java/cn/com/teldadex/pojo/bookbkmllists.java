/*
 * A table of contents held as a list of entries.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 目录
 */
public class bookbkmllists implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<bookbkmllist> mllist;
}
