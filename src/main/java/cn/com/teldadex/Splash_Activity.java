/*
 * Shows the start screen while the app identifies the device, registers for Baidu push and
 * prefetches the notice, ad and logo data for the day. onCreate records the screen size, starts
 * push binding and queues two tasks: a delayed anonymous login and a sync of the Baidu user id.
 * The login builds the version string and a device UUID and caches an anonymous user. It then
 * fetches remote data on a worker thread and reports to init_handler, which always opens
 * XKTJ_Activity and closes this screen, showing a toast only on failure.
 */
package cn.com.teldadex;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.AdInfo;
import cn.com.teldadex.pojo.PictureAddress;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.push.Utils;
import cn.com.teldadex.utils.Tools;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;

import java.util.UUID;

public class Splash_Activity extends BaseActivity {
	private final int  SPLASH_DISPLAY_LENGHT = 100;

	@Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the analytics session covers the time this
        // activity is visible.
        EasyTracker.getInstance().activityStart(this); 
    }
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Tools.SCREEN_WIDTH = metrics.widthPixels;
		Tools.SCREEN_HEIGHT = metrics.heightPixels;
		
		// The package name is resolved and saved to the bkconfig file only when it is still empty
		// in this process.
		if (TextUtils.isEmpty(Tools.PACKAGE_NAME)) {
			Tools.PACKAGE_NAME=Tools.getPackageName(this);
			SharedPreferences sPreferences =getSharedPreferences("bkconfig", MODE_PRIVATE);
			SharedPreferences.Editor dEditor =sPreferences.edit();
			dEditor.putString("PackageName", Tools.PACKAGE_NAME);
			dEditor.commit();
		}

		// The Handler is created on the main thread, so loginWithAnonymous runs there after 100 ms
		// and then moves its network work to its own thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				loginWithAnonymous();
			}
		}, SPLASH_DISPLAY_LENGHT);
		// Push: 初始化push服务
		Resources resource = this.getResources();
		String pkgName = this.getPackageName();
		// Push work is started only when Utils reports no existing binding, so a bound install
		// does not bind again on every launch.
		if (!Utils.hasBind(getApplicationContext())) {
			PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY,
					Utils.getMetaValue(this, "api_key"));
			PushManager.enableLbs(getApplicationContext());
		}


		// Resource ids are looked up by name in the running package, so the layout and views come
		// from whichever package is installed; getIdentifier returns 0 for a name it cannot find.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(getApplicationContext(),resource.getIdentifier("notification_custom_builder", "layout", pkgName), resource.getIdentifier("notification_icon", "id", pkgName), resource.getIdentifier("notification_title", "id", pkgName), resource.getIdentifier("notification_text", "id", pkgName));
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
		PushManager.setNotificationBuilder(this, 1, cBuilder);
		// Queued rather than called directly, so the Baidu user id sync runs after onCreate
		// returns.
		syncUserHandler.sendEmptyMessage(0);
	}

	@SuppressWarnings("deprecation")
	private void loginWithAnonymous() {

		PackageManager pManager = getPackageManager();
		try {
			PackageInfo pinfo = pManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String packageName = null;

			// Uses the same channel and screen-size rules as SpaceApplication.onCreate but
			// measures with Tools.getScreenInch, and its result overwrites the value set at
			// application start.
			if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_RALDAVAN) {
				if (Tools.getScreenInch(this) < Tools.PAD_MINIMUM_INCH) {
					packageName = pinfo.packageName;
				} else {
					packageName = pinfo.packageName + ".pad";
				}
			} else if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_BOOKAN) {//kind
				if (Tools.getScreenInch(this) < Tools.PAD_MINIMUM_INCH) {
					packageName = pinfo.packageName;
				} else {
					packageName = pinfo.packageName + ".pad";
				}
			} else if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_RALDAVAN_SINGLE) {//kind
				if (Tools.getScreenInch(this) < Tools.PAD_MINIMUM_INCH) {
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
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back from the telephony device id to the Wi-Fi MAC address, then to an empty
		// string, so mac_id is never null past this point.
		String mac_id = tm.getDeviceId();
		if(mac_id==null){
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac_id = info.getMacAddress();
		}
		if(mac_id==null){
			mac_id = "";
		}
		// Each 32-bit hash is widened to long, so a negative hash fills the upper half of that
		// UUID part with ones. The same id always yields the same UUID, which keeps Mcode stable
		// across launches.
		UUID deviceUuid = new UUID(mac_id.hashCode(), HttpApi.md5(mac_id).hashCode());
		String uniqueId = deviceUuid.toString();
		HttpApi.Mcode = uniqueId;
		// A placeholder user with Uid 0 and IsValid false, stored in SpaceApplication.cache_user
		// for other screens to read.
		User user_tmp = new User();
		user_tmp.IsValid=false;
		user_tmp.Username="android-phone-raldavan-user";
		user_tmp.Mcode=uniqueId;
		user_tmp.Uid="0";
		SpaceApplication.cache_user=user_tmp;
		new Thread() {
			Message msg;
			public void run() {
				try {
					// 获取网站公告及广告信息
					setSystemNotice();
					// setLogoURL runs only if setSystemNotice did not throw; any exception skips
					// to the catch, which sends message 99 instead of 0.
					setLogoURL();
					msg = init_handler.obtainMessage(0);
					init_handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				
					msg = init_handler.obtainMessage(99, "验证失败-2"+e.toString()+e.getStackTrace());
					init_handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * Stores the notice and the first ad's fields in today's preferences under StringConstants
	 * keys; an empty ad list throws here, and the calling thread turns that into message 99.
	 */
	private void setSystemNotice() throws Exception {
		String notice_html_str=HttpApi.getNotice();
		SpaceApplication.setPrefValue(StringConstants.today_system_notice_message, notice_html_str);

		AdInfo advertisement = HttpApi.getAdInfo().get(0);
		SpaceApplication.setPrefValue(StringConstants.ad_enabled, advertisement.enabled);
		SpaceApplication.setPrefValue(StringConstants.ad_Url, advertisement.adUrl);
		SpaceApplication.setPrefValue(StringConstants.ad_delay, advertisement.delayTime);
		SpaceApplication.setPrefValue(StringConstants.ad_stay, advertisement.stayTime);
		SpaceApplication.setPrefValue(StringConstants.ad_positionType, advertisement.positionType);
		SpaceApplication.setPrefValue(StringConstants.ad_otherOption, advertisement.otherOption);
	}
	
	/**
	 * Stores the five logo addresses in today's preferences, where SpaceApplication.getPrefValue
	 * reads them back.
	 */
	private void setLogoURL() throws Exception{
		PictureAddress logo_url = HttpApi.getImg_new();
		SpaceApplication.setPrefValue(StringConstants.logo_top_logo, logo_url.topLogo);
		SpaceApplication.setPrefValue(StringConstants.logo_org_logo, logo_url.orgLogo);
		SpaceApplication.setPrefValue(StringConstants.logo_org_logo_bg, logo_url.orgLogo_bg);
		SpaceApplication.setPrefValue(StringConstants.logo_loading_img, logo_url.LoadingImg);
		SpaceApplication.setPrefValue(StringConstants.logo_mag_logo, logo_url.magLogo);
	}
	/**
	 * Bound to the main looper because the activity is built on the main thread, so Toast and
	 * startActivity run on the UI thread. Any what other than 0 shows the failure toast, and both
	 * paths continue to XKTJ_Activity.
	 */
	private Handler init_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what!=0){			
				Toast.makeText(Splash_Activity.this, "连接网络失败", Toast.LENGTH_LONG).show();
			}
			// process incoming messages here
			Intent mainIntent = new Intent(Splash_Activity.this, XKTJ_Activity.class);
			startActivity(mainIntent);
			Splash_Activity.this.finish();
		}
	};
	
	private Handler syncUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){		
				//获取BaiduUserId
				String userId=Utils.getBaiduUserId(Splash_Activity.this);
				syncBaiduUserId(userId);
			}
		}
	};
	/**
	 * Runs the network call on its own thread. The reply is only logged and failures are printed
	 * and dropped, so the splash flow never waits on it.
	 */
	private void syncBaiduUserId(final String baiduUserId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String res_str;
				try {
					res_str = HttpApi.syncBaiduUser(baiduUserId, "open");
					Log.e("magook推送", "同步百度用户-open:"+res_str);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
