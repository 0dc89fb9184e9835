/*
 * Static helpers for screen size, app channel and package metadata, plus public static flags and
 * screen values that any class may read or write. The three package-info helpers query
 * PackageManager for this app's own package and fall back to null or 0 if the lookup throws.
 * checkChannel maps a package name to one of the three channel constants, or 0.
 */
package cn.com.teldadex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * 系统基本工具类
 */
public final class Tools {

    public static final boolean DEBUG = false;

    public static final float PAD_MINIMUM_INCH = 7.0f;
    
    /**
     * SCREEN_WIDTH, SCREEN_HEIGHT and PACKAGE_NAME start as 0, 0 and an empty string, and nothing
     * in this class assigns them.
     */
    public static int SCREEN_WIDTH = 0;

    public static int SCREEN_HEIGHT = 0;
    
    public static String PACKAGE_NAME = "";
    
    public static final int CHANNEL_RALDAVAN = 1;
    
    public static final int CHANNEL_BOOKAN = 2;
    
    public static final int CHANNEL_RALDAVAN_SINGLE = 3;
    
    public static boolean IS_PDF_BACK_READACTIVITY = false;
    
    public static boolean IS_BIG_PIC_BACK_READACTIVITY = false;
    
    public static boolean IS_PDF_BACK_READACTIVITY_READ_NEXT = false;
    
    public static boolean IS_READACTIVITY_TO_LOGIN = false;
    
    public static boolean IS_LOGIN_TO_WELCOME = false;

	/**
	 * 计算当前设备屏幕的对角线尺寸
	 * 
	 * @param activity
	 *            当前界面
	 * @return 屏幕尺寸(英寸)
	 */
	public static float getScreenInch(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		float density = dm.density;
		double x = Math.pow(width, 2);
		double y = Math.pow(height, 2);
		double diagonal_pixels = Math.sqrt(x + y);
		// Divides diagonal pixels by 160 times density; a 1080x1920 screen with density 3 gives
		// about 2202.9 / 480, roughly 4.59 inches. Density is a bucketed value, so the result is
		// an estimate.
		double result = diagonal_pixels / (DisplayMetrics.DENSITY_DEFAULT * density);
		return (float) result;
	}

	/**
	 * 检查当前应用在哪个渠道
	 * 
	 * @param packageName
	 *            包名
	 * @return 渠道编号,未知渠道为 0
	 */
	public static int checkChannel(String packageName) {
		// The kind check sits inside the raldavan branch, so "com.raldavan.kind.x" gives 3 while
		// kind under another prefix does not. A null packageName throws.
		if (packageName.startsWith("com.raldavan")) {
			if (packageName.contains("kind")) {
				return CHANNEL_RALDAVAN_SINGLE;
			} else {
				return CHANNEL_RALDAVAN;
			}
		} else if (packageName.startsWith("cn.com.teldadex")) {
			return CHANNEL_BOOKAN;
		} else {
			return 0;
		}
	}
	
    /**
     * @param context
     * @return 当前应用的包名
     */
    public static String getPackageName(final Context context) {
        PackageManager pm;
        PackageInfo pinfo;
        String package_name = null;
        try {
            pm = context.getPackageManager();
            // On NameNotFoundException the stack trace is printed and null is returned.
            pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            package_name = pinfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return package_name;
    }

    /**
     * @param context
     * @return 当前应用的版本名称
     */
    public static String getVersionName(final Context context) {
        PackageManager pm;
        PackageInfo pinfo;
        String version_name = null;
        try {
            pm = context.getPackageManager();
            // Same lookup as getPackageName, returning null on failure.
            pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version_name = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version_name;
    }

    /**
     * @param context
     * @return 当前应用的版本代码
     */
    public static int getVersionCode(final Context context) {
        PackageManager pm;
        PackageInfo pinfo;
        int version_code = 0;
        try {
            pm = context.getPackageManager();
            // Returns 0 on failure, which callers cannot tell apart from a real code of 0.
            pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version_code = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version_code;
    }

    /**
     * 判断一个字符串是否为数字
     * 
     * @param str
     * @return true 一个数字字符串 false 不是一个数字字符串
     */
    public static boolean isNumeric(final String str) {
        // Scans backwards and returns false at the first non-digit. Passing index 0 means every
        // character was a digit, which yields true only for a non-empty string. Character.isDigit
        // accepts any Unicode digit, so "-5", "1.5" and "" give false, and null throws.
        int i = str.length();
        do {
            if (--i < 0) {
                return str.length() > 0;
            }
        } while (Character.isDigit(str.charAt(i)));
        return false;
    }

}
