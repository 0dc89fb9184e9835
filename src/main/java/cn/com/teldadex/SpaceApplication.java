/*
 * Sets up process-wide state when the application starts: it configures the shared image loader,
 * builds the version string HttpApi sends, opens a settings preferences file and a per-day
 * preferences file, and creates the HTTP and image-loading helpers. All of it is kept in static
 * fields, so activities can read it without a reference to the application. onCreate must finish
 * before setPrefValue, getPrefValue or setNetType are used, because they rely on the preferences
 * it opens.
 */
package cn.com.teldadex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TabHost;

import cn.com.teldadex.adapter.ImageDownloader;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.bookAllStats;
import cn.com.teldadex.pojo.bookbkInfo;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.ui.ImageThreadLoader;
import cn.com.teldadex.utils.Tools;

import com.baidu.frontia.FrontiaApplication;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class SpaceApplication extends FrontiaApplication {
	public static Context mContext;
	public static Boolean NEED_CACHE = true;
	public static SharedPreferences bookan_pref;
	private static SharedPreferences every_day_info_pref;
	public static ImageDownloader imagedownloader = null;
	public static ImageThreadLoader imagethreadloader = null;
	public static TabHost tabhost;
	public static int mypage = 1;
	public static HttpApi hApi;

	/**
	 * Static lists and cached objects shared by activities; they live as long as the process and
	 * start empty or null.
	 */
	public static List<bookbklistInfo> tjbklistinfos = new ArrayList<bookbklistInfo>();
	public static List<bookbklistInfo> cache_hot_list = new ArrayList<bookbklistInfo>();
	public static List<bookbklistInfo> cache_rank_list = new ArrayList<bookbklistInfo>();

	public static List<bookAllStats> cache_book_all_state = new ArrayList<bookAllStats>();

	public static bookbklistInfo cache_book_bklist_info = null;
	public static bookbkInfo cache_book_info = null;

	public static User cache_user = null;

	//设置
	public static int theme=2, nettype=1;

	final String TAG = "SpaceApplication";
	
	public void onCreate() {
		Log.d(TAG,"space application start");
		super.onCreate();
		mContext = this.getApplicationContext();

		initImageLoader(mContext);
		PackageManager pManager = getPackageManager();
		try {
			PackageInfo pinfo = pManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String packageName = null;

			// The version string ends with the package name, in a pad form when the diagonal is at
			// least Tools.PAD_MINIMUM_INCH. For a name such as a.b.kind1 in the single channel,
			// indexOf finds kind and the result is a.b.pad.kind1, while the other two channels
			// just append .pad.
			if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_RALDAVAN) {
				if (getApplicationScreenInch() < Tools.PAD_MINIMUM_INCH) {
					packageName = pinfo.packageName;
				} else {
					packageName = pinfo.packageName + ".pad";
				}
			} else if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_BOOKAN) {//kind
				if (getApplicationScreenInch() < Tools.PAD_MINIMUM_INCH) {
					packageName = pinfo.packageName;
				} else {
					packageName = pinfo.packageName + ".pad";
				}
			} else if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_RALDAVAN_SINGLE) {//kind
				if (getApplicationScreenInch() < Tools.PAD_MINIMUM_INCH) {
					packageName = pinfo.packageName;
				} else {
					int pos = pinfo.packageName.indexOf("kind");
					packageName = pinfo.packageName.substring(0, pos) + "pad." + pinfo.packageName.substring(pos, pinfo.packageName.length());
				}
			}
			HttpApi.versionName = pinfo.versionName + "@" + packageName;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		bookan_pref = getSharedPreferences("setting", MODE_PRIVATE);
		//设置 theme为2
		bookan_pref.edit().putInt("theme", 2).commit();
		// The stored theme was just overwritten with 2, so this read always yields 2 and any
		// earlier choice is lost on each start.
		theme = bookan_pref.getInt("theme",2);
		//设置 nettype
		nettype = bookan_pref.getInt("nettype", 1);
		
		// The day-scoped file is opened only here, so a process that stays alive into the next day
		// keeps writing to the earlier day's file.
		every_day_info_pref =initSharePreference();
		
		hApi = new HttpApi();
		imagedownloader =ImageDownloader.getinstace(mContext);
		imagethreadloader = ImageThreadLoader.getOnDiskInstance(mContext);
		setNetType(nettype);
	}

	/**
	 * Estimates the diagonal in inches as the pixel diagonal over 160 times density. For 1080 by
	 * 1920 pixels at density 3.0, the diagonal is about 2203 pixels, and 2203 / 480 gives about
	 * 4.6 inches; xdpi and ydpi are only logged.
	 */
	private float getApplicationScreenInch() {
		DisplayMetrics dm = new DisplayMetrics();
		dm=getResources().getDisplayMetrics();
		float density = dm.density;		// 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDPI = dm.densityDpi;	// 屏幕密度DPI（120 / 160 / 240）
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		Log.e("SpaceApplication  DisplayMetrics", "xdpi=" + xdpi + "; ydpi=" + ydpi);
		Log.e("SpaceApplication  DisplayMetrics", "density=" + density + "; densityDPI=" + densityDPI);
		int screenWidth = dm.widthPixels;		// 屏幕宽（像素，如：480px）
		int screenHeight = dm.heightPixels;	// 屏幕高（像素，如：800p）
		float desity = dm.density;
		double diagonalPixels = Math.sqrt(Math.pow(screenWidth, 2)+Math.pow(screenHeight, 2));
		double screenSize = diagonalPixels/(160 * desity);

		return (float) screenSize;
	}

	@Override
	public void onTerminate() {
		Log.d(TAG,"space application terminate");
		super.onTerminate();
	}

	/**
	 * Updates the static value, persists it with a synchronous commit, then hands it to HttpApi;
	 * bookan_pref must already be open.
	 */
	public void setNetType(int net_type_flag){
		nettype = net_type_flag;
		bookan_pref.edit().putInt("nettype", nettype).commit();
		HttpApi.setNetType(nettype);
	}

	/**
	 * Names the file after the current year, month and day without zero padding, adding one
	 * because GregorianCalendar months start at 0. A new day gives a new empty file, so values
	 * stored earlier are no longer returned.
	 */
	private SharedPreferences initSharePreference(){
		GregorianCalendar ca = new GregorianCalendar();
		int year = ca.get(ca.YEAR);
		int 	month = ca.get(ca.MONTH)+1;
		int day = ca.get(ca.DATE);
		String date = year+"-" +month+"-" +day;
		return getSharedPreferences(date, MODE_PRIVATE);
	}
	/**
	 * 只存当天信息
	 */
	public static void setPrefValue(String key,String value){
		every_day_info_pref.edit().putString(key, value).commit();
	}

	public static String getPrefValue(String key){
		// Returns an empty string when the key was not stored in today's file.
		return every_day_info_pref.getString(key, "");
	}

	/** 初始化图片加载器使用universalimageloader第三方 */
	private static void initImageLoader(Context context) {
		// Keeps one decoded size per image in memory, names disk cache files by an MD5 hash of the
		// image URI, and serves the most recently queued request first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(4)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}
}
