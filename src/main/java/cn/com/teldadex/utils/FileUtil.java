/*
 * Holds the app's external-storage base path and a recursive delete.
 */
package cn.com.teldadex.utils;

import android.os.Environment;

import java.io.File;

/**
 * 文件工具类
 */
public final class FileUtil {

	/** 图片及下载文件的缓存目录 */
	public static final String BASEPATH = Environment.getExternalStorageDirectory() + "/raldavan";

	/**
	 * 删除文件或目录（连同其中的文件与子目录）
	 * 
	 * @return 是否删除成功
	 */
	public static boolean delete(File file) {
		// listFiles gives null for a plain file, so files skip the loop. The children's results
		// are ignored, and a directory that still holds anything reports false.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
