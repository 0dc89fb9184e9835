/*
 * Builds the home screen: onCreate looks up the views, wires each bottom navigation tab and each
 * tile to start another activity, and picks which logo and toolbar background to load from stored
 * preference URLs, based on the channel that Tools.checkChannel reports for the package. The
 * profile fields are filled from SpaceApplication.cache_user in onCreate and again in onResume.
 * The logout tag and the purchase tag both consult checkUserValidate. Logout swaps in a
 * placeholder user that is shared with HttpApi. Purchase passes the result of getBuyInfo, read
 * from the subscription JSON held in the user's ErrInfo, to the buy screen.
 */
package cn.com.teldadex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.utils.Tools;

import com.common.download.activities.DownloadListActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.raldavan.kind52_295.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class Home_Activity extends BaseActivity implements OnClickListener {

	private RelativeLayout rl_home_latest_reading;

	private RelativeLayout rl_home_collection;

	private RelativeLayout rl_home_download;

	private RelativeLayout rl_home_mark_up;

	private TextView tv_home_already_buy;

	private TextView tv_home_my_shelf;

	/**
	 * Hidden in onCreate, so its click listener can only fire if something makes the icon visible
	 * again.
	 */
	private ImageView iv_topbar_setting;

	private ImageView iv_toolbar_back;

	/**
	 * Bottom navigation bar tabs, looked up in onCreate; only some get listeners or visibility
	 * changes, depending on the channel.
	 */
	private View toolBar_bottom_shouye;

	private View toolBar_bottom_fenlei;

	private View toolBar_bottom_tuijian;

	private View toolBar_bottom_home;

	private View toolBar_bottom_setting;

	private View toolBar_bottom_moreApp;

	private TextView tv_user_name;

	private TextView tv_user_location;

	private TextView tv_user_sex;

	private TextView tv_user_email;

	private TextView tv_setting_exit_login_tag;

	private ImageView iv_org_logo;

	private TextView home_buy_read_service_tag;
	
	/**
	 * Assigned a view only for CHANNEL_BOOKAN; the other handled channels set it to null, so any
	 * use of it must check for null first.
	 */
	private ImageView toolbar_bg;

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the analytics library sees a matching start and
		// stop for this screen.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home = findViewById(R.id.daohang_home);
		toolBar_bottom_setting = findViewById(R.id.daohang_setting);

		// The more-apps tab is looked up and wired only for CHANNEL_RALDAVAN_SINGLE;
		// toolBar_bottom_moreApp stays null on every other channel.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
			toolBar_bottom_moreApp = findViewById(R.id.daohang_moreapp);
			toolBar_bottom_moreApp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home_Activity.this,
							MoreApp_Activity.class);
					startActivity(intent);
				}
			});
		}

		// Marks the home tab as the current screen; its own click listener, set below, has an
		// empty body.
		toolBar_bottom_home.setBackgroundResource(R.color.background_grey);
		// The recommendation tab is made visible only for CHANNEL_RALDAVAN, although its click
		// listener is attached on every channel.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
		toolBar_bottom_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home_Activity.this,
						Setting_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_shouye.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home_Activity.this,
						XKTJ_Activity.class);
				startActivity(intent);
			}
		});

		// Outside CHANNEL_RALDAVAN_SINGLE the category tab opens FenleiPad_Activity. On that
		// channel it opens QKJS_Activity for the first entry of SpaceApplication.tjbklistinfos,
		// passing that entry's listid as the "listid" extra. That list must therefore hold at
		// least one entry by the time the tab is tapped.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
			toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home_Activity.this,
							FenleiPad_Activity.class);
					startActivity(intent);
				}
			});
		} else {
			toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					bookbklistInfo book_info = SpaceApplication.tjbklistinfos
							.get(0);
					Intent intent = new Intent(Home_Activity.this,
							QKJS_Activity.class);
					intent.putExtra("listid", book_info.listid);
					startActivity(intent);
				}
			});
		}

		toolBar_bottom_tuijian.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home_Activity.this,
						TJPM_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
		// The logo preference key depends on the channel: CHANNEL_RALDAVAN uses logo_top_logo,
		// CHANNEL_BOOKAN uses logo_org_logo plus a background image, and CHANNEL_RALDAVAN_SINGLE
		// uses logo_mag_logo. Any other channel leaves the URL null, so no logo is downloaded.
		String org_logo_url = null;
		//顶部logo图片
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_top_logo);
			toolbar_bg = null;
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_org_logo);
			toolbar_bg = (ImageView) findViewById(R.id.toolbar_bg);
			String org_logo_bg_url = SpaceApplication
					.getPrefValue(StringConstants.logo_org_logo_bg);
			//顶部背景图片
			if(!TextUtils.isEmpty(org_logo_bg_url)){
				SpaceApplication.imagedownloader.download(org_logo_bg_url, toolbar_bg);
			}
			
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_mag_logo);
			toolbar_bg = null;
		}
		
		// TextUtils.isEmpty is true for both null and "", so no download starts without a URL.
		if(!TextUtils.isEmpty(org_logo_url)){
			SpaceApplication.imagedownloader.download(org_logo_url, iv_org_logo);
		}

		tv_user_name = (TextView) findViewById(R.id.home_person_name_value);
		tv_user_location = (TextView) findViewById(R.id.home_person_location_value);
		tv_user_sex = (TextView) findViewById(R.id.home_person_sex_value);
		tv_user_email = (TextView) findViewById(R.id.home_person_email_value);
		// Location and sex are always cleared. The email view is left untouched when Email is
		// null, so it keeps whatever text the layout gave it.
		User user = SpaceApplication.cache_user;
		if (user != null) {
			tv_user_name.setText("" + user.Username);
			tv_user_location.setText("");
			tv_user_sex.setText("");
			if (user.Email != null) {
				tv_user_email.setText("" + user.Email);
			}
		}

		rl_home_latest_reading = (RelativeLayout) findViewById(R.id.rl_home_latest_reading);
		rl_home_latest_reading.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home_Activity.this,
						LatestReading_Activity.class);
				startActivity(intent);
			}
		});

		rl_home_collection = (RelativeLayout) findViewById(R.id.rl_home_collection);
		rl_home_collection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home_Activity.this,
						Favourite_Activity.class);
				startActivity(intent);
			}
		});

		rl_home_download = (RelativeLayout) findViewById(R.id.rl_home_download);
		rl_home_download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						DownloadListActivity.class);
				startActivity(intent);
			}
		});

		// The mark-up tile is looked up only when the channel is neither of the two
		// CHANNEL_RALDAVAN variants; on those channels rl_home_mark_up stays null.
		if (!(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE || Tools
				.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN)) {
			rl_home_mark_up = (RelativeLayout) findViewById(R.id.rl_home_mark_up);
			rl_home_mark_up.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		}

		tv_home_already_buy = (TextView) findViewById(R.id.tv_home_already_buy);
		tv_home_already_buy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		tv_home_my_shelf = (TextView) findViewById(R.id.tv_home_my_shelf);
		tv_home_my_shelf.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		iv_topbar_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);
		iv_topbar_setting.setVisibility(View.GONE);
		iv_topbar_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home_Activity.this,
						Setting_Activity.class);
				startActivity(intent);

			}
		});

		iv_toolbar_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		iv_toolbar_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home_Activity.this,
						XKTJ_Activity.class);
				startActivity(intent);

			}
		});

		tv_setting_exit_login_tag = (TextView) findViewById(R.id.setting_exit_login_tag);
		tv_setting_exit_login_tag.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Tracker t = EasyTracker.getTracker();
				if (t != null) {
					t.sendEvent("ui_action", "button_press", "注销登录", Long
							.valueOf(1));
				}

				SharedPreferences pref = getSharedPreferences("settings",
						Context.MODE_PRIVATE);

				// A validated user is replaced by a placeholder User with IsValid false and Uid
				// "0". The placeholder is assigned to both SpaceApplication.cache_user and
				// HttpApi.user, so later checkUserValidate calls return false and HttpApi holds
				// the placeholder.
				boolean isValidate = checkUserValidate();

				if (isValidate) {
					User user = new User();
					user.IsValid = false;
					user.Username = "raldavan-user";
					user.Mcode = HttpApi.Mcode;
					user.Uid = "0";
					user.serviceInfo = "default";

					SpaceApplication.cache_user = user;
					HttpApi.user = user;

					Toast.makeText(Home_Activity.this,
							getString(R.string.setting_exit_login_done),
							Toast.LENGTH_LONG).show();

					if (user != null) {
						tv_user_name.setText("" + user.Username);
						tv_user_location.setText("");
						tv_user_sex.setText("");
						tv_user_email.setText("");
					}

					// CHANNEL_BOOKAN sends the user to Login_Activity. Other channels stay on this
					// screen and blank the saved userName and password in the "settings"
					// preferences instead.
					if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {

						Intent intent = new Intent(Home_Activity.this,
								Login_Activity.class);
						startActivity(intent);
					} else {

						pref.edit().putString("userName", "").commit();
						pref.edit().putString("password", "").commit();
					}

				} else {
					// A user who is not logged in goes straight to the login screen; nothing is
					// reset.
					Intent intent = new Intent(Home_Activity.this,
							Login_Activity.class);
					startActivity(intent);
				}
				// Set on both branches, whether or not a logout actually took place.
				Tools.IS_LOGIN_TO_WELCOME = true;

			}
		});
		// The purchase tag is wired only outside CHANNEL_BOOKAN. A logged-in user reaches
		// Buy_Activity with a "BuyInfo" extra, which is "" when getBuyInfo finds no active
		// subscription. Anyone else gets the login dialog.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
			home_buy_read_service_tag = (TextView) findViewById(R.id.home_buy_read_service_tag);
			home_buy_read_service_tag.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isValidate = checkUserValidate();

					if (isValidate) {
						Intent intent = new Intent(Home_Activity.this,
								Buy_Activity.class);

						String buyInfo = getBuyInfo();
						intent.putExtra("BuyInfo", buyInfo);
						startActivity(intent);
					} else {
						showLoginDialog();
					}

				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Repeats the profile fill from onCreate, so a cache_user replaced while this activity was
		// in the background is shown when it returns.
		User user = SpaceApplication.cache_user;
		if (user != null) {
			tv_user_name.setText("" + user.Username);
			tv_user_location.setText("");
			tv_user_sex.setText("");
			if (user.Email != null) {
				tv_user_email.setText("" + user.Email);
			}
		}

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Returns "byYear_Time" or "byMonth_Time" only when all of these hold: cache_user is valid,
	 * its ErrInfo holds JSON with sType and endDate strings, endDate parses as yyyy-MM-dd, and
	 * that date is still ahead of now. Every other case returns "".
	 */
	private String getBuyInfo() {

		String buyInfo = "";
		User user = SpaceApplication.cache_user;
		if (user != null && user.IsValid == true) {

			if (user.ErrInfo == null) {
				return buyInfo;
			}

			String info = user.ErrInfo;
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(info);
				// A missing key makes get throw JSONException, which is caught below and leaves
				// the result as "".
				String sType = (String) jsonObj.get("sType");
				String s = (String) jsonObj.get("startDate");
				String endDate = (String) jsonObj.get("endDate");

				DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
				Calendar now = Calendar.getInstance();
				Calendar end = Calendar.getInstance();

				// The parsed date is midnight at the start of endDate. On the end date itself, any
				// time after midnight is therefore not before end, and the subscription counts as
				// expired.
				end.setTime(df1.parse(endDate));
				now.setTime(new Date());
				boolean isExpire = false;
				// Calendar.before is strict, so a now exactly equal to end is also treated as
				// expired.
				if (now.before(end)) {
					isExpire = false;
				} else {
					isExpire = true;
				}
				// 判断是否过期

				if (!isExpire) {
					// Any other sType, including null, returns "" even while the subscription is
					// unexpired.
					if (sType != null && sType.equals("byYear_Time")) {
						buyInfo = "byYear_Time";
					} else if (sType != null && sType.equals("byMonth_Time")) {
						buyInfo = "byMonth_Time";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		return buyInfo;
	}

	/**
	 * True only for a non-null cache_user whose IsValid flag is set. The placeholder user created
	 * on logout fails this check.
	 */
	private boolean checkUserValidate() {
		boolean validate = false;
		User user = SpaceApplication.cache_user;

		if (user != null && user.IsValid == true) {
			validate = true;
		} else {
			validate = false;
		}
		return validate;
	}

	/**
	 * A cancelable dialog whose single button opens Login_Activity; dismissing it leaves the user
	 * on the home screen.
	 */
	private void showLoginDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		String title = getResources().getString(R.string.buy_login_title);
		alertDialogBuilder.setTitle(title);

		String msg = getResources().getString(R.string.buy_login_msg);
		String go_login = getResources().getString(R.string.buy_login_go_login);
		// set dialog message
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(go_login,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Home_Activity.this,
										Login_Activity.class);
								startActivity(intent);
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
}
