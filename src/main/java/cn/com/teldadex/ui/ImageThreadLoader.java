/*
 * Creates one shared loader on the first call and returns that same instance afterwards; the
 * context argument is not used.
 */
package cn.com.teldadex.ui;

import android.content.Context;

/**
 * 图片加载器（磁盘缓存）的单例
 */
public class ImageThreadLoader {

	private static ImageThreadLoader instance;

	public static ImageThreadLoader getOnDiskInstance(Context context) {
		if (instance == null) {
			instance = new ImageThreadLoader();
		}
		return instance;
	}
}
