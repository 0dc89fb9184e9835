/*
 * Serializable holder for five public String fields of startup-screen image settings, with no
 * behaviour of its own.
 */
package cn.com.teldadex.pojo;

import java.io.Serializable;

/**
 * 启动图设置
 */
public class PictureAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    public String LoadingImg;

    public String topLogo;

    public String orgLogo;

    public String orgLogo_bg;

    public String magLogo;
}
