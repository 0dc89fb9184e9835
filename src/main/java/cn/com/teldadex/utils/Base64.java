/*
 * A thin wrapper over the Android platform encoder, so it needs the Android runtime to work.
 */
package cn.com.teldadex.utils;

/**
 * Base64编码（RFC 4648，不换行）
 */
public final class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
