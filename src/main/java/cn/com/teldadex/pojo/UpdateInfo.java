/*
 * Update details held as three strings; being Serializable, the object can be put into an Intent
 * or Bundle.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 软件更新信息
 */
public class UpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String newVersion;

    public String url;

    public String info;
}
