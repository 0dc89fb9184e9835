/*
 * Reads push-service state: the bind flag and the stored user id live in the default
 * SharedPreferences, and manifest meta-data is read through PackageManager.
 */
package cn.com.teldadex.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Push服务的工具方法：绑定状态与百度用户ID保存在默认设置中
 */
public class Utils {

	/** 是否已绑定Push服务 */
	public static boolean hasBind(Context context) {
		// True only when bind_flag equals "ok", ignoring case; a missing key reads as "" and gives
		// false.
		return "ok".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("bind_flag", ""));
	}

	/** 读取manifest中的meta-data，没有时返回null */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// null when the application has no meta-data or when the key is absent or not a
			// string.
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 绑定后保存的百度用户ID，未绑定时为空 */
	public static String getBaiduUserId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "");
	}
}
