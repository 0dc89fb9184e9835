/*
 * Subscription prices as strings; Buy_Activity parses them as integers, divides by 100, and picks
 * the byAll_ pair or the by..._Time pair by channel.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 订阅价格（单位：分）
 */
public class PayInfoAll implements Serializable {
    private static final long serialVersionUID = 1L;

    public String byAll_Yearly;

    public String byAll_Monthly;

    public String byYear_Time;

    public String byMonth_Time;
}
