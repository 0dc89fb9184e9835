/*
 * Account data parsed by Gson from login and registration responses; HttpApi sends its current
 * user's Uid as the uid parameter on each request.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 用户信息
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean IsValid;

    public String Uid;

    public String Username;

    public String Mcode;

    public String Email;

    public String serviceInfo;

    /** 订阅信息：{"sType":…,"startDate":"yyyy-MM-dd","endDate":"yyyy-MM-dd"} */
    public String ErrInfo;
}
