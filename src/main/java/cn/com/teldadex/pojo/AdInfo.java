/*
 * Advertisement settings from the server; Gson fills the public fields by name from the JSON
 * returned by getAdInfo, with every value kept as a string.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 广告信息
 */
public class AdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String enabled;

    public String adUrl;

    public String delayTime;

    public String stayTime;

    public String positionType;

    public String otherOption;
}
