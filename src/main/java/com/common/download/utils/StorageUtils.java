/*
 * Checks the external storage state and creates the download root under the app base path.
 */
package com.common.download.utils;

import android.os.Environment;

import cn.com.teldadex.utils.FileUtil;

import java.io.File;
import java.io.IOException;

//下载文件的存储目录
public class StorageUtils {
	//下载的期刊存放在 FILE_ROOT/<bkdz>/ 下
	public static final String FILE_ROOT = FileUtil.BASEPATH + "/download/";

	public static boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isSdCardWrittenable() {
		return isSDCardPresent() && Environment.getExternalStorageDirectory().canWrite();
	}

	//建立下载目录
	public static void mkdir() throws IOException {
		File root = new File(FILE_ROOT);
		// Succeeds when the directory already exists; it throws only when the directory is missing
		// and mkdirs fails, for example with storage unmounted.
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("无法建立目录 " + FILE_ROOT);
		}
	}
}
