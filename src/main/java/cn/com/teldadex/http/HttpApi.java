/*
 * Wraps every server call. Each public request method names a remote method and passes its
 * name/value pairs to get. It then returns the raw body, or converts the JSON with Gson into a
 * POJO, into an ArrayList through parse, or into a single value through result. get adds the
 * shared v, mcode and uid parameters from the static versionName, Mcode and user fields; values
 * that are unset are sent as empty strings. getValidateByAll replaces user, and later requests
 * then carry its Uid. Every request method blocks and throws on I/O errors or non-200 responses,
 * so it must be called off the Android UI thread.
 */
package cn.com.teldadex.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import cn.com.teldadex.pojo.AdInfo;
import cn.com.teldadex.pojo.AllStats;
import cn.com.teldadex.pojo.PayInfoAll;
import cn.com.teldadex.pojo.PictureAddress;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.WzInfo;
import cn.com.teldadex.pojo.bookAllStats;
import cn.com.teldadex.pojo.bookbkInfo;
import cn.com.teldadex.pojo.bookbklistInfo;

/**
 * 服务器接口：带密码的登录、注册为 POST（参数在表单正文中），其余请求为 GET，均带 v、mcode、uid 参数
 */
public class HttpApi {

	/** 服务器地址，取自系统属性 bookan.url */
	public static final String BOOKANURL = System.getProperty("bookan.url", "http://127.0.0.1:8080");

	/** 版本标识：versionName@包名 */
	public static String versionName;

	/** 机器码 */
	public static String Mcode;

	/** 当前用户 */
	public static User user;

	private static int netType;

	public static void setNetType(int type) {
		netType = type;
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, giving a 32-character string;
			// "%02x" keeps leading zeros, so byte 0x0a becomes "0a".
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// Checked exceptions, such as a missing algorithm or charset, are rethrown unchecked
			// so callers need no try block.
			throw new RuntimeException(e);
		}
	}

	/** 网站公告 */
	public static String getNotice() throws Exception {
		return get("getNotice");
	}

	/** 广告信息 */
	public static List<AdInfo> getAdInfo() throws Exception {
		return parse(get("getAdInfo"), AdInfo.class);
	}

	/** LOGO 图片地址 */
	public static PictureAddress getImg_new() throws Exception {
		return new Gson().fromJson(get("getImg_new"), PictureAddress.class);
	}

	public static String syncBaiduUser(String baiduUserId, String action) throws Exception {
		return get("syncBaiduUser", "baiduUserId", baiduUserId, "action", action);
	}

	/** 无更新时返回 "" */
	public static String checkForUpdate() throws Exception {
		return get("checkForUpdate");
	}

	/** 登录验证，同时设为当前用户 */
	public static User getValidateByAll(String mcode, String username, String password) throws Exception {
		// Also replaces the static user; an empty body makes Gson return null, which clears user
		// so later requests send uid 0.
		user = new Gson().fromJson(get("getValidateByAll", "username", username, "password", password), User.class);
		return user;
	}

	public static boolean canReg(String username) throws Exception {
		// result() parses the body as an object and reads its result member, so {"result":true}
		// gives true.
		return result(get("canReg", "username", username)).getAsBoolean();
	}

	public static User regUser(String username, String password, String email, String phone, String address, String mcode) throws Exception {
		return new Gson().fromJson(get("regUser", "username", username, "password", password, "email", email,
				"phone", phone, "address", address), User.class);
	}

	/** 书库信息 */
	public static AllStats getAllStats() throws Exception {
		return new Gson().fromJson(get("getAllStats"), AllStats.class);
	}

	/** 分类统计 */
	public static List<bookAllStats> getAllSortStats() throws Exception {
		return parse(get("getAllSortStats"), bookAllStats.class);
	}

	/** 分页获取最新杂志，page 从 0 开始 */
	public static String getNewMagByPage(int pageSize, int page) throws Exception {
		return get("getNewMagByPage", "pageSize", "" + pageSize, "page", "" + page);
	}

	/** 分页获取分类（或首字母）下的杂志 */
	public static String getSortListByPage(String sortid, int pageSize, int page) throws Exception {
		return get("getSortListByPage", "sortid", sortid, "pageSize", "" + pageSize, "page", "" + page);
	}

	/** 推荐报刊 */
	public static List<bookbklistInfo> getTJBK_new() throws Exception {
		return parse(get("getTJBK_new"), bookbklistInfo.class);
	}

	/** 排名 */
	public static List<bookbklistInfo> getRankList() throws Exception {
		return parse(get("getRankList"), bookbklistInfo.class);
	}

	/** 热门 */
	public static List<bookbklistInfo> getHotList() throws Exception {
		return parse(get("getHotList"), bookbklistInfo.class);
	}

	/** 搜索 */
	public static List<bookbklistInfo> getListByKeyword(String keyword) throws Exception {
		return parse(get("getListByKeyword", "keyword", keyword), bookbklistInfo.class);
	}

	/** 单个期刊的信息 */
	public static bookbklistInfo getInfoBylistid_new(String listid) throws Exception {
		return new Gson().fromJson(get("getInfoBylistid_new", "listid", listid), bookbklistInfo.class);
	}

	/** 该刊有期刊的年份，新的在前 */
	public static ArrayList<String> getAllYearByBkpzid(String bkpzid) throws Exception {
		return parse(get("getAllYearByBkpzid", "bkpzid", bkpzid), String.class);
	}

	/** 该刊某一年的期刊 */
	public static ArrayList<bookbklistInfo> getAllByYear_new(String year, String bkpzid) throws Exception {
		return parse(get("getAllByYear_new", "year", year, "bkpzid", bkpzid), bookbklistInfo.class);
	}

	/** 阅读信息：页数、目录、地址 */
	public static bookbkInfo getbkInfoByID_new(String listid) throws Exception {
		return new Gson().fromJson(get("getbkInfoByID_new", "listid", listid), bookbkInfo.class);
	}

	/** 可阅读的页数，0 为全部 */
	public static int getCanRead_New(String listid) throws Exception {
		return result(get("getCanRead_New", "listid", listid)).getAsInt();
	}

	/** 0 为可下载 */
	public static int getCanDL(String listid) throws Exception {
		return result(get("getCanDL", "listid", listid)).getAsInt();
	}

	/** 从该页开始的文章 */
	public static List<WzInfo> getwzInfobyPage(String listid, int page) throws Exception {
		return parse(get("getwzInfobyPage", "listid", listid, "page", "" + page), WzInfo.class);
	}

	/** 订阅价格（分） */
	public static PayInfoAll getPayInfoByAll() throws Exception {
		return new Gson().fromJson(get("getPayInfoByAll"), PayInfoAll.class);
	}

	private static <T> ArrayList<T> parse(String json, Class<T> c) {
		// Builds the runtime type ArrayList of c, so Gson creates elements of class c instead of
		// generic maps.
		Type type = TypeToken.getParameterized(ArrayList.class, c).getType();
		return new Gson().fromJson(json, type);
	}

	private static JsonElement result(String json) {
		// A body without a result member gives null here, and the caller's getAsBoolean or
		// getAsInt then throws.
		return new Gson().fromJson(json, JsonObject.class).get("result");
	}

	/** GET BOOKANURL/api/method?v=&mcode=&uid=&params（登录、注册为 POST，参数在正文中，密码不进 URL），返回正文 */
	private static String get(String method, String... params) throws Exception {
		// Parameters form one flat list of alternating names and values, with the shared ones
		// first; uid is "0" when no user is set. An odd number of params makes the value lookup
		// below run past the end of the list.
		List<String> all = new ArrayList<String>(Arrays.asList("v", versionName, "mcode", Mcode,
				"uid", user != null ? user.Uid : "0"));
		all.addAll(Arrays.asList(params));
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < all.size(); i += 2) {
			// Null values are sent as empty, and every value is URL-encoded as UTF-8. For example,
			// get("canReg", "username", "a b") with no user yields v=…&mcode=…&uid=0&username=a+b.
			String value = all.get(i + 1) == null ? "" : all.get(i + 1);
			query.append(i == 0 ? "" : "&").append(all.get(i)).append("=").append(URLEncoder.encode(value, "UTF-8"));
		}
		// Only these two methods carry passwords; they send the same query string as a form body,
		// so it stays out of the URL.
		boolean post = method.equals("getValidateByAll") || method.equals("regUser");
		HttpURLConnection conn = (HttpURLConnection) new URL(BOOKANURL + "/api/" + method + (post ? "" : "?" + query))
				.openConnection();
		try {
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream body = conn.getOutputStream();
				body.write(query.toString().getBytes("UTF-8"));
				body.close();
			}
			// Any status other than 200 becomes an IOException naming the method and the status
			// code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(method + ": HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop; the whole body is
			// held in memory before it is decoded as UTF-8.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs even when the status check or the reading throws, so the connection is always
			// released.
			conn.disconnect();
		}
	}
}
