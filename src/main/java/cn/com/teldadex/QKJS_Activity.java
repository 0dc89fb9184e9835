/*
 * Shows one periodical issue: its cover, details, favourite star, read and download buttons, and a
 * list of past issues grouped by year whose covers can be tapped to switch the shown issue.
 * onCreate wires the toolbars for the current channel and starts a background fetch of the issue
 * by list id. When the fetch returns, infoByListIDHandler fills the views through
 * setSelectBookInfo and then loads past issues, from the local database cache if present or else
 * year by year from the network. Shared fields such as book_list_info, current_reading_book_info,
 * can_read_pages, can_download and years are written by worker threads and AsyncTasks and read on
 * the main thread by click handlers and adapters. Separate tasks fetch the read and download
 * rights, the page data for downloads, and the subscription prices.
 */
package cn.com.teldadex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.teldadex.db.DownloadBookInfoDAO;
import cn.com.teldadex.db.FavouriteBookInfoDAO;
import cn.com.teldadex.db.FavouriteBookInfoDTO;
import cn.com.teldadex.db.OutdateBookInfoDAO;
import cn.com.teldadex.db.OutdateBookInfoDTO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pad.ABook;
import cn.com.teldadex.pojo.PayInfoAll;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.bookbkInfo;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.pojo.bookbkpzInfo;
import cn.com.teldadex.ui.AutoScrollTextView;
import cn.com.teldadex.utils.CleanUtil;
import cn.com.teldadex.utils.TaskManager;
import cn.com.teldadex.utils.Tools;

import com.common.download.activities.DownloadListActivity;
import com.devsmart.android.ui.HorizontalListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the item-click listener for every per-year cover strip built by MyAdapter, and as the
 * click listener for the iv_logourl view.
 */
public class QKJS_Activity extends BaseActivity implements OnItemClickListener,
		OnClickListener {

	/**
	 * When the launching intent carries this action, fromxktj is set, and the back key then opens
	 * Home_Activity before finishing.
	 */
	public static final String ACTION_FROM_XKTJ = "cn.com.teldadex.mobile.qkjs.fromxktj";
	private boolean fromxktj = false;

	/** 工具栏底部的几个按钮 */
	private View toolBar_bottom_shouye;
	private View toolBar_bottom_fenlei;
	private View toolBar_bottom_tuijian;
	private View toolBar_bottom_setting;
	private View toolBar_bottom_home;
	private View toolBar_bottom_moreApp;

	/**
	 * Starts empty in onCreate and is replaced by a new adapter each time past issues are
	 * regrouped; MyHandler refreshes whichever instance is current.
	 */
	private MyAdapter adapter;

	/**
	 * 顶部工具栏中的控件<功能: 返回 删除 搜索 设置>
	 */
	private ImageView toolBar_top_back;
	private ImageView toolBar_top_delete;
	private ImageView toolBar_top_search;
	private ImageView toolBar_top_setting;
	private AutoScrollTextView tv_notice;

	/** 顶部工具栏上的一些控件 */
	private ImageView iv_org_logo;
	private TextView toolBar_top_book_name;
	private ImageView toolbar_bg;

	/**
	 * 当前阅读或下载的期刊
	 */
	private bookbklistInfo book_list_info = null;
	/**
	 * Page data for the shown issue, filled by LoadBookTask on its own thread; null means not
	 * loaded yet. goDownloadBook does nothing while it is null, and onItemClick resets it so the
	 * next issue's data is fetched.
	 */
	private bookbkInfo current_reading_book_info;

	private TextView tv_book_title;
	private TextView tv_book_number;
	private TextView tv_browser_count;
	private TextView tv_update_date;
	private TextView tv_book_category;
	private ImageView iv_front_cover;
	private ImageView iv_qkjs_star;
	private Button qkjs_read_btn;
	private Button qkjs_download_btn;
	private ProgressBar progress_qkjs;
	/**
	 * Issue id taken from the "listid" extra and replaced when another cover is tapped; the rights
	 * tasks, LoadBookTask, the favourite DAO calls and the download intent all read it.
	 */
	private String list_id;
	private ImageView iv_book_free_logo_today;
	private ImageView iv_book_free_logo_hour;
	private ListView lv_qkjs_list;
	/**
	 * Read once in onCreate and read again by MyHandler after a configuration change.
	 */
	DisplayMetrics metrics;

	private boolean isFavouriteBook = false; // 标识当前刊是否收藏
	/**
	 * -1 means not yet known; GetCanReadDownloadTask keeps re-running while it stays below 0, and
	 * goReadBook passes whatever value it holds at the time of the click to the reader.
	 */
	private int can_read_pages = -1; // 当前刊可阅读的页数
	/**
	 * The download click calls goDownloadBook only when this is exactly 0; any other value,
	 * including the initial -1, opens the buy dialog.
	 */
	private int can_download = -1; // 标识当前刊是否可下载
	private FavouriteBookInfoDAO favourite_book_dao;
	private OutdateBookInfoDAO outdate_book_list_dao;

	/**
	 * Kept so CleanUtil.isAsynctaskFinished can stop a second run from starting while one is still
	 * active.
	 */
	private GetBookInfoBylistidTask get_book_info_by_list_id_task;
	private GetOutDateBookListTask get_out_date_book_list_task;

	private MyHandler mhandler;
	/**
	 * Tasks registered here are cancelled together with cancleAll in onDestroy.
	 */
	private TaskManager mTaskManager = new TaskManager();

	private boolean first = true;

	/**
	 * Runs on the main thread once getInfoBylistid has a non-null result. setSelectBookInfo must
	 * run before getOutDateBookList, because the latter reads book_list_info.pzInfo.bkpzid to find
	 * the past issues.
	 */
	private Handler infoByListIDHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progress_qkjs.setVisibility(View.GONE);
			qkjs_read_btn.setVisibility(View.VISIBLE);
			setSelectBookInfo(book_list_info);
			getOutDateBookList();
		}
	};

	/**
	 * 显示价格的几个控件
	 */
	private LinearLayout ll_price_by_year;
	private LinearLayout ll_qkjs_price_by_month;
	private TextView tv_price_by_month;
	private TextView tv_price_by_year;

	/**
	 * One inner list per year row, in the same order as the rows of the list view; onItemClick
	 * indexes it by the row tag and the cover position.
	 */
	private List<ArrayList<bookbklistInfo>> galleryList;
	/**
	 * Starts empty and is replaced by the year list that getAllYears fetches;
	 * GetOutDateBookListTask fetches one batch of issues per entry.
	 */
	private ArrayList<String> years = new ArrayList<String>();

	/**
	 * Puts the "listid" extra that onCreate reads through getIntent().getExtras(), so a start that
	 * bypasses this helper must supply that extra itself; backString is added as an extra but
	 * nothing here reads it.
	 */
	public static void startQKJS_Activity(Activity from, String listid,
			String backString) {
		Intent intent = new Intent(from, QKJS_Activity.class);
		intent.putExtra("listid", listid);
		intent.putExtra("backString", backString);
		from.startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops any pending metrics refresh from onConfigurationChanged so it cannot run while the
		// activity is stopped.
		mhandler.removeMessages(1);
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mhandler = new MyHandler();
		Intent intent = getIntent();
		if (QKJS_Activity.ACTION_FROM_XKTJ.equals(intent.getAction())) {
			fromxktj = true;
		}
		setContentView(R.layout.activity_qkjs);
		/** 读取最新系统通知内容 */
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
			tv_notice = (AutoScrollTextView) findViewById(R.id.tv_notice);
			String notice_catch = SpaceApplication
					.getPrefValue(StringConstants.today_system_notice_message);
			tv_notice.setText(notice_catch);
			tv_notice.init(getWindowManager());
			tv_notice.startScroll();
		}

		// 底部工具栏
		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home = findViewById(R.id.daohang_home);
		toolBar_bottom_setting = findViewById(R.id.daohang_setting);

		// The more-apps button is looked up and wired only for the single-magazine channel; in
		// other channels the field stays null.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
			toolBar_bottom_moreApp = findViewById(R.id.daohang_moreapp);
			toolBar_bottom_moreApp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(QKJS_Activity.this,
							MoreApp_Activity.class);
					startActivity(intent);
				}
			});
		}

		/**
		 * 默认为分类按钮加上高亮背景
		 */
		toolBar_bottom_fenlei.setBackgroundResource(R.color.background_grey);
		/**
		 * 渠道1时显示推荐排行按钮
		 */
		int channel = Tools.checkChannel(Tools.PACKAGE_NAME);
		if (channel == Tools.CHANNEL_RALDAVAN) {
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
		/**
		 * 设置按钮
		 */
		toolBar_bottom_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QKJS_Activity.this,
						Setting_Activity.class);
				startActivity(intent);
				finish();
			}
		});

		// 底部菜单点击事件
		toolBar_bottom_shouye.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(QKJS_Activity.this,
						XKTJ_Activity.class);
				startActivity(intent);
				finish();
			}
		});

		// In the single-magazine channel the category button gets a listener that does nothing, so
		// tapping it leaves the user on this screen.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {

			toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(QKJS_Activity.this,
							FenleiPad_Activity.class);
					startActivity(intent);
					finish();
				}
			});
		} else {
			toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		}

		toolBar_bottom_tuijian.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QKJS_Activity.this,
						TJPM_Activity.class);
				startActivity(intent);
				finish();
			}
		});
		toolBar_bottom_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(QKJS_Activity.this,
						Home_Activity.class);
				startActivity(intent);
				finish();
			}
		});
		iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);

		// Chooses which cached logo URL to show by channel; only BOOKAN also loads a toolbar
		// background, and the other two channels leave toolbar_bg null. If no branch matches or
		// the URL is empty, no download is started.
		String org_logo_url = null;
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
			if (!TextUtils.isEmpty(org_logo_bg_url)) {
				SpaceApplication.imagedownloader.download(org_logo_bg_url,
						toolbar_bg);
			}
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_mag_logo);
			toolbar_bg = null;
		}
		if (!TextUtils.isEmpty(org_logo_url)) {
			SpaceApplication.imagedownloader.download(org_logo_url, iv_org_logo);
		}
		toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolBar_top_delete = (ImageView) findViewById(R.id.toolbar_iv_delete);
		toolBar_top_search = (ImageView) findViewById(R.id.toolbar_iv_search);
		toolBar_top_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);

		// 点击返回按钮
		toolBar_top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 点击删除按钮
		toolBar_top_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// 点击搜索按钮
		toolBar_top_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QKJS_Activity.this,
						Search_Activity.class);
				startActivity(intent);
				finish();
			}
		});
		// 点击设置按钮
		toolBar_top_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QKJS_Activity.this,
						Setting_Activity.class);
				startActivity(intent);
				finish();
			}
		});

		/**
		 * 期刊介绍 界面上的控件设置
		 */
		// 设置收藏按钮事件
		iv_qkjs_star = (ImageView) findViewById(R.id.qkjs_star);
		iv_qkjs_star.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is flipped before the DAO call, while the star icon changes only when
				// that call reports success.
				if (isFavouriteBook) {
					Tracker tracker = EasyTracker.getTracker(); // 取消收藏
					if (null != tracker)
						tracker.sendEvent("ui_action",
								"button_press", "取消收藏", 1L);
					isFavouriteBook = false;
					boolean deleteSuccess = deleteFavouriteBookRecord();
					if (deleteSuccess) {
						iv_qkjs_star
								.setBackgroundResource(R.drawable.new_bookmark1);
					}
				} else {
					Tracker tracker = EasyTracker.getTracker(); // 收藏
					if (null != tracker)
						tracker.sendEvent("ui_action",
								"button_press", "收藏", 1L);

					isFavouriteBook = true;
					boolean addSuccess = addFavouriteBookRecord();
					if (addSuccess) {
						iv_qkjs_star
								.setBackgroundResource(R.drawable.new_bookmark);
					}
				}
			}
		});

		// 设置阅读按钮事件
		qkjs_read_btn = (Button) findViewById(R.id.qkjs_read_btn);
		qkjs_read_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goReadBook();
			}
		});

		// 设置下载按钮隐藏/显示
		qkjs_download_btn = (Button) findViewById(R.id.qkjs_download_btn);

		/** 检测是否可下载 */
		String book_can_download = SpaceApplication
				.getPrefValue(StringConstants.book_can_download);
		// Sets the initial visibility from the preference value "1"; setSelectBookInfo can later
		// show the button through canDL, and nothing in this class hides it again.
		if (book_can_download != null && book_can_download.equals("1")) {
			qkjs_download_btn.setVisibility(View.VISIBLE);
		}
		// 设置下载按钮事件
		qkjs_download_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The download click has three outcomes: not logged in shows a login prompt,
				// logged in with can_download equal to 0 starts goDownloadBook, and any other case
				// shows the buy dialog.
				boolean validate = checkUserValidate();
				if (validate == false) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							QKJS_Activity.this);
					String title = getResources().getString(
							R.string.read_control_notice);
					alertDialogBuilder.setTitle(title);
					String msg = getResources().getString(
							R.string.read_control_not_login_download);
					String go_login = getResources().getString(
							R.string.read_control_login);
					String go_cancel = getResources().getString(
							R.string.read_control_cancel);
					alertDialogBuilder
							.setMessage(msg)
							.setCancelable(true)
							.setPositiveButton(go_login,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent intent = new Intent(
													QKJS_Activity.this,
													Login_Activity.class);
											startActivity(intent);
										}
									})
							.setNegativeButton(go_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				} else {
					if (can_download == 0) {
						goDownloadBook();
					} else {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								QKJS_Activity.this);
						String title = getResources().getString(
								R.string.read_control_notice);
						alertDialogBuilder.setTitle(title);
						String msg = getResources().getString(
								R.string.read_control_not_buy_download);
						String go_cancel = getResources().getString(
								R.string.read_control_cancel);
						String go_buy = getResources().getString(
								R.string.read_contro_go_buy);
						// In this dialog the positive button is the cancel action and the negative
						// button opens Buy_Activity, which checks the login again before starting.
						alertDialogBuilder
								.setMessage(msg)
								.setCancelable(true)
								.setPositiveButton(go_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										})
								.setNegativeButton(go_buy,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												boolean isValidate = checkUserValidate();
												if (isValidate) {
													Intent intent = new Intent(
															QKJS_Activity.this,
															Buy_Activity.class);
													startActivity(intent);
												} else {
													Toast.makeText(
															QKJS_Activity.this,
															"请先登录",
															Toast.LENGTH_SHORT)
															.show();
												}

											}
										});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
			}
		});
		/** 获取屏幕属性 */
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		/** 获取收藏Dao */
		favourite_book_dao = new FavouriteBookInfoDAO();
		/** 获取历史期刊Dao */
		outdate_book_list_dao = new OutdateBookInfoDAO();
		/** 显示等待框 */
		progress_qkjs = (ProgressBar) findViewById(R.id.progress_qkjs);

		/** 设置顶部信息 */
		// 设置顶部 类别名称
		toolBar_top_book_name = (TextView) findViewById(R.id.toolbar_tv_kind);
		toolBar_top_book_name.setVisibility(View.GONE);

		/** 设置探刊 信息 */
		// 设置 文章题头
		tv_book_title = (TextView) findViewById(R.id.tv_qkjs_name);
		// 设置 期数
		tv_book_number = (TextView) findViewById(R.id.tv_qkjs_number);
		// 设置 浏览数
		tv_browser_count = (TextView) findViewById(R.id.tv_qkjs_browser_count);
		// 设置 更新时间
		tv_update_date = (TextView) findViewById(R.id.tv_qkjs_update_time);

		tv_price_by_year = (TextView) findViewById(R.id.tv_qkjs_price_by_year);

		tv_price_by_month = (TextView) findViewById(R.id.tv_qkjs_price_by_month);
		// 设置 期刊类别
		tv_book_category = (TextView) findViewById(R.id.tv_qkjs_kind);
		// 设置 期刊封面
		iv_front_cover = (ImageView) findViewById(R.id.iv_qkjs_front_cover);

		// 设置 免费标志
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
			iv_book_free_logo_today = (ImageView) findViewById(R.id.iv_book_free_logo_today);
			iv_book_free_logo_hour = (ImageView) findViewById(R.id.iv_book_free_logo_hour);
		}
		lv_qkjs_list = (ListView) findViewById(R.id.lv_qkjs_list);

		adapter = new MyAdapter(this);
		lv_qkjs_list.setAdapter(adapter);

		// Throws if the activity was started without extras, so the "listid" extra is required.
		list_id = getIntent().getExtras().getString("listid");
		getInfoBylistid(list_id);

		int channelNum = Tools.checkChannel(Tools.PACKAGE_NAME);
		// Both branches hide the two price rows; only channels other than BOOKAN go on to fetch
		// prices and fill the price text views.
		switch (channelNum) {
		case Tools.CHANNEL_BOOKAN:
			ll_qkjs_price_by_month = (LinearLayout) findViewById(R.id.ll_qkjs_price_by_month);
			ll_qkjs_price_by_month.setVisibility(View.GONE);
			ll_price_by_year = (LinearLayout) findViewById(R.id.ll_qkjs_price_by_year);
			ll_price_by_year.setVisibility(View.GONE);
			break;

		default:
			ll_qkjs_price_by_month = (LinearLayout) findViewById(R.id.ll_qkjs_price_by_month);
			ll_qkjs_price_by_month.setVisibility(View.GONE);
			ll_price_by_year = (LinearLayout) findViewById(R.id.ll_qkjs_price_by_year);
			ll_price_by_year.setVisibility(View.GONE);
			getPriceInfo();
			break;
		}

	}

	/**
	 * 获取单个期刊的信息
	 * 
	 * @param listid
	 */
	private void getInfoBylistid(final String listid) {
		// The read button stays hidden and the progress bar stays visible until
		// infoByListIDHandler runs. That handler fires only for a non-null result, so a null
		// result or an exception leaves this state in place.
		qkjs_read_btn.setVisibility(View.INVISIBLE);
		progress_qkjs.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					book_list_info = HttpApi.getInfoBylistid_new(listid);
					if (book_list_info != null) {
						infoByListIDHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Called from infoByListIDHandler and from onItemClick. It fills the detail views from info,
	 * sets the free badges and the favourite star, and then starts the rights and page-data tasks
	 * through getBookInfoByListId.
	 */
	private void setSelectBookInfo(bookbklistInfo info) {
		book_list_info = info;

		tv_book_title.setText(book_list_info.pzInfo.bkmc);
		tv_book_number.setText(book_list_info.qishu + "");
		tv_browser_count.setText(String.valueOf(book_list_info.pzInfo.hits));
		String updatedate = String.valueOf(book_list_info.updatedate);
		// Keeps only the date part of a longer timestamp; for example "2013-04-01 08:00:00"
		// becomes "2013-04-01", and strings shorter than 10 characters are shown as they are.
		if (updatedate != null && updatedate.length() >= 10) {
			updatedate = updatedate.substring(0, 10);
		}

		tv_update_date.setText(updatedate);
		tv_book_category.setText(String.valueOf(book_list_info.pzInfo.sortmc));
		// 设置 期刊封面
		ImageLoader.getInstance().loadImage(book_list_info.coverPath,
				new ImageSize(100, 140),
				new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.pic_loading)
						.showImageForEmptyUri(R.drawable.pic_loading)
						.showImageOnFail(R.drawable.pic_loading)
						.cacheInMemory(false).cacheOnDisc(true)
						.considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565).build(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						iv_front_cover.setBackgroundDrawable(null);
						iv_front_cover.setImageBitmap(loadedImage);
					}
				});

		// 设置下载按钮是否可用
		if (book_list_info.canDL) {
			qkjs_download_btn.setVisibility(View.VISIBLE);
		}
		// 设置免费标志
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
			String freeType = book_list_info.FreeType;
			if (freeType != null && freeType.equals("FreeLimit")) {
				iv_book_free_logo_hour.setVisibility(View.VISIBLE);
				iv_book_free_logo_today.setVisibility(View.GONE);
			} else if (freeType != null && freeType.equals("FreeToday")) {
				iv_book_free_logo_today.setVisibility(View.VISIBLE);
				iv_book_free_logo_hour.setVisibility(View.GONE);
			} else {
				iv_book_free_logo_hour.setVisibility(View.GONE);
				iv_book_free_logo_today.setVisibility(View.GONE);
			}
		}
		// 查询并初始化收藏状态
		isFavouriteBook = queryFavouriteBookRecord();
		if (isFavouriteBook) {
			iv_qkjs_star.setBackgroundResource(R.drawable.new_bookmark);
		} else {
			iv_qkjs_star.setBackgroundResource(R.drawable.new_bookmark1);
		}

		getBookInfoByListId();
	}

	private boolean checkUserValidate() {
		boolean validate = false;
		User user = SpaceApplication.cache_user;
		// Valid only when a cached user exists and the server marked it IsValid; a missing user
		// counts as not logged in.
		if (user != null && user.IsValid) {
			validate = true;
		}
		return validate;
	}

	// 阅读按钮事件
	private void goReadBook() {
		Tracker tracker = EasyTracker.getTracker(); // 在线阅读
		if (null != tracker)
			tracker.sendEvent("ui_action", "button_press",
					"在线阅读", 1L);

		// Before the issue has loaded the click only sends the analytics event and opens nothing.
		if (book_list_info != null) {
			Intent intent = null;
			float screenInch = Tools.getScreenInch(this);
			// Screens larger than Tools.PAD_MINIMUM_INCH open ABook, and smaller ones open
			// QKSY_Activity; both get the same extras.
			if (screenInch > Tools.PAD_MINIMUM_INCH) {
				intent = new Intent(getApplicationContext(), ABook.class);
			} else {
				intent = new Intent(getApplicationContext(),
						QKSY_Activity.class);
			}

			intent.putExtra("listid", book_list_info.listid);
			intent.putExtra("fenleititle",
					book_list_info.pzInfo.sortmc + book_list_info.qishu);
			intent.putExtra("bkdz", book_list_info.bkdz);
			intent.putExtra("title", book_list_info.pzInfo.bkmc);
			intent.putExtra("qishu", String.valueOf(book_list_info.qishu));
			intent.putExtra("fm_url", book_list_info.coverPath);

			// Before the object is passed as "book_info", dj and updatedate are set again through
			// their setters from their string forms, and readdate, when already set, is replaced
			// by today's date as yyyy-MM-dd.
			if (book_list_info.pzInfo != null) {
				String dj = book_list_info.pzInfo.dj.toString();
				book_list_info.pzInfo.setDj(dj);
			}
			if (book_list_info.readdate != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String readdate = sdf.format(new Date());
				book_list_info.setReaddate(readdate);
			}
			if (book_list_info.updatedate != null) {
				String updatedate = book_list_info.updatedate.toString();
				book_list_info.setUpdatedate(updatedate);
			}
			intent.putExtra("book_info", book_list_info);
			// This is the value held at click time; if GetCanReadDownloadTask has not finished
			// yet, it is still -1.
			intent.putExtra("can_read_pages", can_read_pages);
			// Resets the shared page position so the reader opens at the start.
			SpaceApplication.mypage = 0;
			startActivity(intent);
			System.err.println("can_read_pages:" + can_read_pages);
		}
	}

	// 下载按钮事件
	private void goDownloadBook() {
		/** 加入下载服务 */

		Tracker tracker = EasyTracker.getTracker();
		if (null != tracker)
			tracker.sendEvent("ui_action", "button_press",
					"下载", 1L);

		// Requires the page data from LoadBookTask; until that thread has stored
		// current_reading_book_info, the click does nothing.
		if (current_reading_book_info != null) {
			DownloadBookInfoDAO download_book_dao = new DownloadBookInfoDAO();
			// An issue counts as already downloaded when the download table holds a row with the
			// same list id and cover path; in that case only a toast is shown.
			boolean exist = download_book_dao.queryBookInfo(this,
					current_reading_book_info.listid,
					book_list_info.getCoverPath());
			if (exist) {
				Toast.makeText(this, "本期刊已经下载", Toast.LENGTH_SHORT).show();
			} else {
				// Takes the PDF index of the last page (index pages - 1) as the file count sent to
				// the download service.
				int pdf_file_size = current_reading_book_info
						.pdfIndexForPageIndex(current_reading_book_info.pages - 1);
				// The parts are joined directly, so urlPrefix must already end with any separator
				// needed before bkdz, and the result always ends in "/pic".
				String base_url = current_reading_book_info.urlPrefix
						+ book_list_info.bkdz + "/pic";

				// The download service is started through its action string with type 6 and the
				// issue metadata. The user is then sent to the download list and this activity
				// finishes.
				Intent downloadIntent = new Intent(
						"com.common.download.services.IDownloadService");
				downloadIntent.putExtra("type", 6);
				downloadIntent.putExtra("url", base_url);
				downloadIntent.putExtra("book_page_num",
						current_reading_book_info.pages);
				downloadIntent.putExtra("pdf_file_size",
						pdf_file_size);
				downloadIntent.putExtra("listid", list_id);
				downloadIntent.putExtra("bkdz", book_list_info.bkdz);
				downloadIntent.putExtra("url_prefix",
						current_reading_book_info.urlPrefix);
				downloadIntent.putExtra("fm_url",
						book_list_info.coverPath);
				downloadIntent.putExtra("title",
						book_list_info.pzInfo.bkmc);
				downloadIntent.putExtra("qishu",
						book_list_info.qishu + "");

				if (book_list_info.pzInfo != null) {
					String dj = book_list_info.pzInfo.dj.toString();
					book_list_info.pzInfo.setDj(dj);
				}
				if (book_list_info.readdate != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String readdate = sdf.format(new Date());
					book_list_info.setReaddate(readdate);
				}
				if (book_list_info.updatedate != null) {
					String updatedate = book_list_info.updatedate.toString();
					book_list_info.setUpdatedate(updatedate);
				}
				downloadIntent.putExtra("book_info", book_list_info);
				this.startService(downloadIntent);

				/** 进入下载列表界面 */
				Intent downloadListIntent = new Intent(getApplicationContext(),
						DownloadListActivity.class);

				startActivity(downloadListIntent);
				Toast.makeText(this, "已经加入下载队列", Toast.LENGTH_SHORT).show();

				finish();
			}
		}
	}

	private void getBookInfoByListId() {
		// 获取该期刊可阅读的页数和是否可下载
		GetCanReadDownloadTask getCanReadTask = new GetCanReadDownloadTask();
		getCanReadTask.execute();

		// The page-data task starts only when an id is known and no earlier run is still active;
		// otherwise this call starts only the rights task.
		if (!TextUtils.isEmpty(list_id)
				&& CleanUtil.isAsynctaskFinished(get_book_info_by_list_id_task)) {
			get_book_info_by_list_id_task = new GetBookInfoBylistidTask();
			get_book_info_by_list_id_task.execute();
			mTaskManager.addTask(get_book_info_by_list_id_task);
		}
	}

	// 添加收藏
	private boolean addFavouriteBookRecord() {
		boolean addSuccess = false;
		GregorianCalendar gc = new GregorianCalendar();
		int year = gc.get(Calendar.YEAR);
		int month = gc.get(Calendar.MONTH);
		int day = gc.get(Calendar.DAY_OF_MONTH);
		// The insert date is built from the raw calendar fields without zero padding, for example
		// year 2013, month value 3 and day 7 give "2013-3-7"; updatetime uses the yyyy-MM-dd
		// pattern instead.
		String date = year + "-" + month + "-" + day;
		if (book_list_info != null) {
			FavouriteBookInfoDTO book_dto = new FavouriteBookInfoDTO();
			book_dto.setListid(book_list_info.listid);
			book_dto.setQishu(book_list_info.qishu + "");
			book_dto.setCoverPath(book_list_info.coverPath);
			book_dto.setBkpath(book_list_info.bkpath);
			book_dto.setBkdz(book_list_info.bkdz);
			book_dto.setInsertdate(date);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String updatedate = sdf.format(new Date());
			book_dto.setUpdatetime(updatedate);
			book_dto.setIfFree(book_list_info.IfFree + "");
			book_dto.setBkmc(book_list_info.pzInfo.bkmc);
			book_dto.setBkdh(book_list_info.pzInfo.bkdh);
			book_dto.setBkpzid(book_list_info.pzInfo.bkpzid);
			book_dto.setSortid(book_list_info.pzInfo.sortid);
			book_dto.setSortmc(book_list_info.pzInfo.sortmc);
			book_dto.setHints(book_list_info.pzInfo.hits + "");
			book_dto.setDj(book_list_info.pzInfo.dj + "");
			book_dto.setRank(book_list_info.pzInfo.rank + "");
			book_dto.setLogoUrl(book_list_info.pzInfo.logoUrl);
			book_dto.setFreeType(book_list_info.FreeType);
			book_dto.setCanDL(book_list_info.canDL + "");
			// Any old row for list_id is deleted before the insert, so repeated adds leave at most
			// one favourite row per issue.
			favourite_book_dao.deleteFavouriteBookInfo(
					getApplicationContext(), list_id);
			addSuccess = favourite_book_dao.insertFavouriteBookInfo(
					getApplicationContext(), book_dto);
			if (addSuccess) {
				Toast toast = Toast.makeText(this,
						getString(R.string.qkjs_favorite_add_done),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		return addSuccess;
	}

	// 取消收藏
	private boolean deleteFavouriteBookRecord() {
		boolean deleteSuccess = false;
		// Returns false without touching the database while no issue is loaded; the toast appears
		// only when the DAO reports a deletion.
		if (book_list_info != null) {
			deleteSuccess = favourite_book_dao.deleteFavouriteBookInfo(
					getApplicationContext(), list_id);
			if (deleteSuccess) {
				Toast toast = Toast.makeText(this,
						getString(R.string.qkjs_favorite_add_cancel),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		return deleteSuccess;
	}

	// 查询收藏
	private boolean queryFavouriteBookRecord() {
		boolean isFavorite = false;
		// Treats an issue as not a favourite until book_list_info is loaded.
		if (book_list_info != null) {
			isFavorite = favourite_book_dao.queryFavouriteBookInfo(
					getApplicationContext(), list_id);
		}
		return isFavorite;
	}

	/**
	 * 获取 往期回顾的 期刊信息
	 */
	private void getOutDateBookList() {
		// Past issues come from the database cache when any rows exist for this bkpzid, and in
		// that case the network is not queried at all. Only an empty cache with no running list
		// task triggers getAllYears.
		if (book_list_info != null
				&& !TextUtils.isEmpty(book_list_info.pzInfo.bkpzid)) {
			String pzid = book_list_info.pzInfo.bkpzid;
			ArrayList<bookbklistInfo> outdate_book_list_cache = readOutdateBookListCache(pzid);
			if (outdate_book_list_cache.size() == 0) { // 如果 没有在数据库中找到
														// 缓存记录，
														// 则从网络上获取数据
				if (CleanUtil
						.isAsynctaskFinished(get_out_date_book_list_task)) {
					getAllYears();
				}
			} else {
				processOutdateBookFromDB(outdate_book_list_cache);
			}
		}
	}

	private void processOutdateBookFromDB(
			ArrayList<bookbklistInfo> outdate_book_list_from_db) {
		// Groups cached issues by the first four characters of qishu. For example, qishu values
		// 201203, 201201 and 201112 give the rows "2012" with two issues and "2011" with one. This
		// requires every qishu to have at least four digits.
		if (outdate_book_list_from_db != null) {
			List<String> year_num = new ArrayList<String>();
			for (bookbklistInfo bblist : outdate_book_list_from_db) {
				if (!year_num
						.contains(String.valueOf(bblist.qishu).substring(0, 4)))
					year_num.add(String.valueOf(bblist.qishu)
							.substring(0, 4));
			}
			// Sorting the four-digit strings and then reversing them puts the newest year first.
			Collections.sort(year_num);
			Collections.reverse(year_num);

			HashMap<String, ArrayList<bookbklistInfo>> outdate_list_by_year = new HashMap<String, ArrayList<bookbklistInfo>>();
			for (int i = 0; i < year_num.size(); i++) {
				ArrayList<bookbklistInfo> year_book_list = new ArrayList<bookbklistInfo>();
				outdate_list_by_year.put(year_num.get(i), year_book_list);
			}

			for (bookbklistInfo bblist : outdate_book_list_from_db) {
				String year = String.valueOf(bblist.qishu).substring(0, 4);
				ArrayList<bookbklistInfo> cur_yaer_list = outdate_list_by_year
						.get(year);
				cur_yaer_list.add(bblist);
				outdate_list_by_year.remove(year);
				outdate_list_by_year.put(year, cur_yaer_list);

			}

			// The rows follow year_num order. No year list is set on the new adapter, so MyAdapter
			// labels each row from its first issue, and every row here holds at least one issue.
			galleryList = new ArrayList<ArrayList<bookbklistInfo>>();
			for (String qishu : year_num) {
				galleryList.add(outdate_list_by_year.get(qishu));
			}

			adapter = new MyAdapter(this, galleryList);
			lv_qkjs_list.setAdapter(adapter);
		}
		progress_qkjs.setVisibility(View.GONE);
	}

	/**
	 * Pairs years with batches by position: with year_list ["2013","2012"] and one batch loaded,
	 * row "2013" gets that batch and row "2012" stays empty until its batch arrives.
	 */
	private void processOutdateBookFromNet(ArrayList<String> year_list,
			ArrayList<ArrayList<bookbklistInfo>> books_by_year_list) {
		HashMap<String, ArrayList<bookbklistInfo>> year_bookslist_map = new HashMap<String, ArrayList<bookbklistInfo>>();
		for (int i = 0; i < year_list.size(); i++) {
			ArrayList<bookbklistInfo> books_by_year = new ArrayList<bookbklistInfo>();
			year_bookslist_map.put(year_list.get(i), books_by_year);
		}

		// books_by_year_list may be shorter than year_list but not longer, because each index i is
		// also used to read year_list.
		if (books_by_year_list.size() != 0) {
			int year_count = books_by_year_list.size();
			for (int i = 0; i < year_count; i++) {
				String year = year_list.get(i);
				ArrayList<bookbklistInfo> books_by_year = books_by_year_list
						.get(i);
				year_bookslist_map.remove(year);
				year_bookslist_map.put(year, books_by_year);
			}
		}

		galleryList = new ArrayList<ArrayList<bookbklistInfo>>();
		for (String year : year_list) {
			galleryList.add(year_bookslist_map.get(year));
		}

		// Called once with no batches from yearsHandler and then once per fetched year, each time
		// with a new adapter that carries the year labels so empty rows still show a year.
		adapter = new MyAdapter(this, galleryList);
		adapter.setYear_list(year_list);
		lv_qkjs_list.setAdapter(adapter);
		progress_qkjs.setVisibility(View.GONE);
	}

	/**
	 * Turns cached rows for one periodical id into bookbklistInfo objects with a fresh pzInfo.
	 * Returns an empty list when the DAO returns null, which getOutDateBookList reads as no cache.
	 */
	private ArrayList<bookbklistInfo> readOutdateBookListCache(
			String book_kind_id) {
		ArrayList<OutdateBookInfoDTO> all_book_list = outdate_book_list_dao
				.get_all_book_list_by_id(this, book_kind_id);
		ArrayList<bookbklistInfo> rank_book_list = new ArrayList<bookbklistInfo>();

		if (all_book_list != null) {
			for (OutdateBookInfoDTO book : all_book_list) {
				bookbklistInfo book_local = new bookbklistInfo();
				book_local.setBkdz(book.getBkdz());
				book_local.setCoverPath(book.getCoverPath());
				book_local.setListid(book.getListid());
				book_local.setFreeType(book.getFreeType());
				String qishu_str = book.getQishu();
				// qishu is set only from an all-digit string; otherwise the object keeps its
				// default value for that field.
				if (qishu_str.matches("^[0-9]+$")) {
					book_local.setQishu(Integer.parseInt(qishu_str));
				}
				book_local.setBkpath(book.getBkpath());

				book_local.setUpdatedate(book.getUpdatetime());
				String ifFree_str = book.getIfFree();
				boolean ifFree = false;
				// Only the exact text "true" counts as true, which matches how the cache writer
				// stores booleans with + "".
				if (ifFree_str != null && ifFree_str.equals("true"))
					ifFree = true;
				book_local.setIfFree(ifFree);
				String can_download_str = book.getCanDL();
				boolean can_download = false;
				if (can_download_str != null && can_download_str.equals("true"))
					can_download = true;
				book_local.setCanDL(can_download);
				bookbkpzInfo pzInfo = new bookbkpzInfo();
				pzInfo.setBkmc(book.getBkmc());
				pzInfo.setBkdh(book.getBkdh());
				pzInfo.setBkpzid(book.getBkpzid());
				pzInfo.setSortid(book.getSortid());
				pzInfo.setSortmc(book.getSortmc());

				pzInfo.setDj(book.getDj());
				String rank_str = book.getRank();
				// The stored rank must be integer text, or Integer.parseInt throws out of this
				// method.
				pzInfo.setRank(Integer.parseInt(rank_str));
				pzInfo.setLogoUrl(book.getLogoUrl());

				book_local.pzInfo = pzInfo;
				rank_book_list.add(book_local);
			}
			Log.e("期刊介绍--过期期刊 read catch db", "缓存数据条数：" + all_book_list.size());
		}
		return rank_book_list;
	}

	/**
	 * Writes each fetched batch on its own thread. Each issue's old row is deleted before the new
	 * row is inserted, so fetching the same year again replaces rows instead of adding copies.
	 */
	private void cacheOutdateBookListToDB(
			final List<bookbklistInfo> list_books_by_sort) throws Exception {
		if (list_books_by_sort != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					/**
					 * 标识插入时间
					 */
					GregorianCalendar gc = new GregorianCalendar();
					int year = gc.get(Calendar.YEAR);
					int month = gc.get(Calendar.MONTH);
					int day = gc.get(Calendar.DAY_OF_MONTH);
					// Same unpadded year-month-day form as the favourite insert date.
					String date = year + "-" + month + "-" + day;
					for (bookbklistInfo book : list_books_by_sort) {

						OutdateBookInfoDTO book_dto = new OutdateBookInfoDTO();
						book_dto.setListid(book.listid);
						book_dto.setQishu(book.qishu + "");
						book_dto.setCoverPath(book.coverPath);
						book_dto.setBkpath(book.bkpath);

						book_dto.setBkdz(book.bkdz);
						book_dto.setInsertdate(date);
						String updatedate = book.updatedate + "";

						book_dto.setUpdatetime(updatedate);
						book_dto.setIfFree(book.IfFree + "");
						book_dto.setBkmc(book.pzInfo.bkmc);
						book_dto.setBkdh(book.pzInfo.bkdh);

						book_dto.setBkpzid(book.pzInfo.bkpzid);
						book_dto.setSortid(book.pzInfo.sortid);
						book_dto.setSortmc(book.pzInfo.sortmc);
						book_dto.setHints(book.pzInfo.hits + "");
						book_dto.setDj(book.pzInfo.dj + "");

						book_dto.setRank(book.pzInfo.rank + "");
						book_dto.setLogoUrl(book.pzInfo.logoUrl);
						book_dto.setFreeType(book.FreeType);
						book_dto.setCanDL(book.canDL + "");
						outdate_book_list_dao.deleteBookInfo(
								getApplicationContext(), book.listid);
						outdate_book_list_dao.insertBookInfo(
								getApplicationContext(), book_dto);
					}
					Log.e("期刊介绍--过期期刊 catch to db", list_books_by_sort.size()
							+ "");
				}
			}).start();
		}
	}

	/**
	 * 加载 探刊 信息
	 */
	private class LoadBookTask extends Thread {

		/**
		 * Runs on a plain thread started from GetBookInfoBylistidTask. It loads the issue's page
		 * data for list_id and stores a "pdfsize" value in the "bkconfig" preferences.
		 */
		@Override
		public void run() {
			try {
				current_reading_book_info = HttpApi.getbkInfoByID_new(list_id);

				if (current_reading_book_info != null) {
					String pageList = current_reading_book_info.pagelist;
					ArrayList<String> list = new ArrayList<String>();
					for (String t : pageList.split(",")) {
						list.add(t);
					}
					// pdfsize is the difference between the first two entries of the comma list;
					// for "0,5,10" it is 5 - 0 = 5. The list needs at least two numeric entries,
					// or an exception is thrown and caught below.
					int pdfsize = Integer.valueOf(list.get(1))
							- Integer.valueOf(list.get(0));

					SharedPreferences sPreferences = getSharedPreferences(
							"bkconfig", MODE_PRIVATE);
					Editor dEditor = sPreferences.edit();
					dEditor.putInt("pdfsize", pdfsize);
					dEditor.commit();
				} else {
					SharedPreferences sPreferences = getSharedPreferences(
							"bkconfig", MODE_PRIVATE);
					Editor dEditor = sPreferences.edit();
					// When the server returns no data, pdfsize falls back to 5;
					// current_reading_book_info then stays null, so downloading remains
					// unavailable.
					dEditor.putInt("pdfsize", 5);
					dEditor.commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * doInBackground only starts LoadBookTask when no page data is held and then returns null at
	 * once. The progress bar is therefore hidden as soon as the thread is launched, without
	 * waiting for it to finish.
	 */
	class GetBookInfoBylistidTask extends
			AsyncTask<Void, Integer, bookbklistInfo> implements Observer {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress_qkjs.setVisibility(View.VISIBLE);
		}

		@Override
		protected bookbklistInfo doInBackground(Void... params) {
			try {
				if (current_reading_book_info == null) {
					/** 启动一个线程，获取pdfsize */
					LoadBookTask task = new LoadBookTask();
					task.start();

				}

			} catch (Exception e) {
				doError(e);
				Log.e("期刊介绍", e + "");
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(bookbklistInfo result) {
			super.onPostExecute(result);

			progress_qkjs.setVisibility(View.GONE);
		}

		/**
		 * Cancels the task when notified with the value 0 while it is running; all three
		 * AsyncTasks here share this rule.
		 */
		@Override
		public void update(Observable observable, Object data) {
			Integer msg = (Integer) data;
			if (msg.intValue() == 0 && getStatus() == Status.RUNNING) {
				cancel(true);
			}
		}
	}

	/**
	 * 获取 能够阅读 或 下载的 页数
	 */
	class GetCanReadDownloadTask extends AsyncTask<Void, Integer, Void>
			implements Observer {

		/**
		 * Fetches the read-page count and the download flag for list_id into the shared fields
		 * read by the read and download clicks.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				can_read_pages = HttpApi.getCanRead_New(list_id);
				can_download = HttpApi.getCanDL(list_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failed fetch that leaves can_read_pages below 0 starts another task, with no limit
			// on retries.
			if (can_read_pages < 0) {
				GetCanReadDownloadTask getCanReadTask = new GetCanReadDownloadTask();
				getCanReadTask.execute();
			}
		}

		@Override
		public void update(Observable observable, Object data) {
			Integer msg = (Integer) data;
			if (msg.intValue() == 0 && getStatus() == Status.RUNNING) {
				cancel(true);
			}
		}
	}

	/**
	 * 获取 往期药览 信息表 中 的 所有 信息
	 */
	class GetOutDateBookListTask extends
			AsyncTask<Void, ArrayList<bookbklistInfo>, Void> implements
			Observer {

		/**
		 * Both lists grow across progress updates; books_by_year_list keeps the arrival order,
		 * which matches the order of years.
		 */
		ArrayList<bookbklistInfo> all_books = new ArrayList<bookbklistInfo>();
		ArrayList<ArrayList<bookbklistInfo>> books_by_year_list = new ArrayList<ArrayList<bookbklistInfo>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress_qkjs.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Fetches years strictly in order, publishing and then caching each batch. An
				// exception ends the loop, so later years are neither shown nor cached.
				String bkpzid = book_list_info.pzInfo.bkpzid;
				for (int year_index = 0; year_index < years.size(); year_index++) {
					// 根据年份，获取期刊信息
					ArrayList<bookbklistInfo> book_list_by_year = HttpApi
							.getAllByYear_new(years.get(year_index), bkpzid);
					publishProgress(book_list_by_year);
					// 将 book_list_by_year 写入 数据库中
					cacheOutdateBookListToDB(book_list_by_year);
				}
			} catch (Exception e) {
				doError(e);
				Log.e("期刊介绍", e + "");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(ArrayList<bookbklistInfo>... values) {
			super.onProgressUpdate(values);
			ArrayList<bookbklistInfo> books_by_year = values[0];
			all_books.addAll(books_by_year);
			books_by_year_list.add(books_by_year);
			// Every arriving batch rebuilds the whole list with a new adapter, which lets rows
			// fill in one year at a time.
			processOutdateBookFromNet(
					years, books_by_year_list);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		public void update(Observable observable, Object data) {
			Integer msg = (Integer) data;
			if (msg.intValue() == 0 && getStatus() == Status.RUNNING) {
				cancel(true);
			}
		}
	}

	/**
	 * One row per year, each holding a horizontal strip of covers. The alist field is overwritten
	 * with the row's issues on every getView call.
	 */
	class MyAdapter extends BaseAdapter {

		private Context context; // 运行上下文
		private ArrayList<bookbklistInfo> alist = new ArrayList<bookbklistInfo>(); // 期刊信息集合
		private List<ArrayList<bookbklistInfo>> galleryList;
		private ArrayList<String> year_list;

		/**
		 * Starts with an empty row list, so the screen shows no past issues until one of the
		 * process methods replaces this adapter.
		 */
		public MyAdapter(QKJS_Activity activity) {
			context = activity;
			galleryList = new ArrayList<ArrayList<bookbklistInfo>>();

		}

		public MyAdapter(QKJS_Activity activity,
				List<ArrayList<bookbklistInfo>> galleyList) {
			context = activity;
			galleryList = galleyList;
		}

		public void clear() {
			alist.clear();
		}

		public int getCount() {
			return galleryList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public ArrayList<String> getYear_list() {
			return year_list;
		}

		public void setYear_list(ArrayList<String> year_list) {
			this.year_list = year_list;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and its year label and strip adapter are set again
			// below.
			if (convertView == null) { // 初次加载
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_qkjs_list, null);

			}
			TextView tv_year = (TextView) convertView.findViewById(R.id.tv_year);
			HorizontalListView gallery = (HorizontalListView) convertView
					.findViewById(R.id.gallery1);
			gallery.spaceGap = 15;
			// The row index is stored as the strip's tag so onItemClick can tell which year the
			// tapped cover belongs to.
			gallery.setTag(position);
			alist = galleryList.get(position);

			String year_str = "";

			// Uses the year list when it covers this row. Otherwise the label comes from the first
			// issue's qishu, which requires the row to hold at least one issue.
			if (year_list != null && year_list.size() > position) {
				year_str = year_list.get(position) + "年";
			} else {
				year_str = String.valueOf(alist.get(0).qishu).substring(0, 4)
						+ "年";
			}

			tv_year.setText(year_str);

			// A new GalleryAdapter is attached on every bind, so a recycled strip always shows the
			// issues of its current row.
			GalleryAdapter ga = new GalleryAdapter(context, alist);
			gallery.setAdapter(ga);

			gallery.setOnItemClickListener(QKJS_Activity.this);

			return convertView;
		}

	}

	/**
	 * A simple list adapter that inflates a new row view on every call without recycling, and
	 * fills only the year label with a fixed text.
	 */
	public class PKJSAdapter extends BaseAdapter {

		private bookbklistInfo task;
		private List<bookbklistInfo> list = new ArrayList<bookbklistInfo>();

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			// Returns the issue when the position is in range, and the boxed position otherwise.
			return position < list.size() ? list.get(position) : position;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup viewGroup) {

			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);

			View itemView = inflater.inflate(R.layout.list_qkjs_list,
					null);

			TextView tv_year = (TextView) itemView.findViewById(R.id.tv_year);
			Gallery g1 = (Gallery) itemView.findViewById(R.id.gallery1);

			if (position < list.size()) {
				task = list.get(position);
				tv_year.setText("2012"); // 显示标题
			}

			return itemView;
		}

		public void addTweetList(List<bookbklistInfo> tweetWorkList) {
			list.addAll(tweetWorkList);
			notifyDataSetChanged();
		}

		public void clear() {
			list.clear();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is the Integer row index set in MyAdapter.getView, and position is the cover
		// index within that row.
		Integer row = (Integer) parent.getTag();

		list_id = galleryList.get(row).get(position).listid;
		book_list_info = galleryList.get(row).get(position);
		// Cleared so the page data of the newly chosen issue is fetched instead of reusing the
		// previous issue's data.
		current_reading_book_info = null;
		setSelectBookInfo(book_list_info);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Handles only the first back-key event, so repeats fall through to the default handling.
		// It consumes nothing, returning false after finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (fromxktj) {
				startActivity(new Intent(this, Home_Activity.class));
			}

			finish();

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Only iv_logourl is handled; it always opens ABook regardless of screen size and sends
		// neither can_read_pages nor book_info.
		switch (v.getId()) {
		case R.id.iv_logourl:
			if (book_list_info != null) {
				Intent in = new Intent(getApplicationContext(), ABook.class);
				in.putExtra("listid", book_list_info.listid);
				in.putExtra("fenleititle", book_list_info.pzInfo.sortmc
						+ book_list_info.qishu);
				in.putExtra("bkdz", book_list_info.bkdz);
				in.putExtra("title", book_list_info.pzInfo.bkmc);
				in.putExtra("qishu", String.valueOf(book_list_info.qishu));
				in.putExtra("fm_url", book_list_info.coverPath);
				SpaceApplication.mypage = 0;
				startActivity(in);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Clearing the queue first means several changes within 500 ms lead to only one refresh.
		mhandler.removeMessages(1);
		mhandler.sendEmptyMessageDelayed(1, 500);
	}

	/**
	 * Message 1 reads the display metrics again and redraws the current adapter after a
	 * configuration change; other message codes are ignored.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				adapter.notifyDataSetChanged();

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Runs on the main thread after getAllYears. It first shows one empty row per year and then
	 * starts the task that fetches each year's issues.
	 */
	private Handler yearsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			processOutdateBookFromNet(years, new ArrayList<ArrayList<bookbklistInfo>>());
			get_out_date_book_list_task = new GetOutDateBookListTask();
			get_out_date_book_list_task.execute();
			mTaskManager.addTask(get_out_date_book_list_task);
		}
	};

	/**
	 * Fetches the year list for the issue's periodical id. The handler message is sent even after
	 * an exception, in which case years keeps its previous contents.
	 */
	private void getAllYears() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String bkpzid = book_list_info.pzInfo.bkpzid;
				try {
					years = HttpApi.getAllYearByBkpzid(bkpzid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				yearsHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the registered AsyncTasks and drops any pending refresh. Plain threads started
		// here are not tracked and keep running.
		mTaskManager.cancleAll();
		mhandler.removeMessages(1);
	}

	/**
	 * Builds each cover cell of one year strip: the free badges, the cover image and the issue
	 * number.
	 */
	class GalleryAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<bookbklistInfo> alist;

		public GalleryAdapter(Context context, ArrayList<bookbklistInfo> alist) {
			this.context = context;
			this.alist = alist;
		}

		@Override
		public int getCount() {
			return alist.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) { // 初次加载

				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_qkjs_gallery_, null);
			}

			String freeType = alist.get(position).getFreeType();
			// 设置 免费标志

			if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
				ImageView iv_free_today = (ImageView) convertView
						.findViewById(R.id.iv_book_free_logo_today);
				ImageView iv_free_hour = (ImageView) convertView
						.findViewById(R.id.iv_book_free_logo_hour);

				if (freeType != null && freeType.equals("FreeLimit")) {
					iv_free_hour.setVisibility(View.VISIBLE);
					iv_free_today.setVisibility(View.GONE);
				} else if (freeType != null && freeType.equals("FreeToday")) {
					iv_free_today.setVisibility(View.VISIBLE);
					iv_free_hour.setVisibility(View.GONE);
				} else {
					iv_free_hour.setVisibility(View.GONE);
					iv_free_today.setVisibility(View.GONE);
				}
			}
			ImageView mImage = (ImageView) convertView
					.findViewById(R.id.iv_image);
			TextView mtext = (TextView) convertView.findViewById(R.id.tv_qishu);

			// Covers go through the app's shared image downloader, not ImageLoader, so recycled
			// cells get the new URL on each bind.
			SpaceApplication.imagedownloader.download(
					alist.get(position).coverPath, mImage);
			mtext.setText(alist.get(position).qishu + "");
			return convertView;
		}

	}

	private void getPriceInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An exception sends no message, which leaves the price text views unchanged.
				try {
					PayInfoAll result = HttpApi.getPayInfoByAll();
					if (result != null) {
						Message msg = new Message();
						msg.obj = result;
						msg.what = 0;
						priceHandler.sendMessage(msg);
					} else {
						priceHandler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private Handler priceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				PayInfoAll result = (PayInfoAll) msg.obj;
				if (result != null) {
					// Prices arrive as integer text in hundredths and are shown as floats; for
					// example "1200" becomes 1200 / 100.0F = 12.0. The main channel uses the
					// all-periodical yearly and monthly prices, the single-magazine channel the
					// per-magazine ones.
					if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {
						String price_by_year = result.byAll_Yearly;
						int price_by_year_int = Integer
								.parseInt(price_by_year);
						String price_by_year_str = price_by_year_int / 100.0F
								+ "";
						String price_by_month = result.byAll_Monthly;
						int price_by_month_int = Integer
								.parseInt(price_by_month);
						String price_by_month_str = price_by_month_int / 100.0F
								+ "";

						tv_price_by_year.setText(price_by_year_str);
						tv_price_by_month.setText(price_by_month_str);
					} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
						String price_by_year = result.byYear_Time;
						int price_by_year_int = Integer
								.parseInt(price_by_year);
						String price_by_year_str = price_by_year_int / 100.0F
								+ "";
						String price_by_month = result.byMonth_Time;
						int price_by_month_int = Integer
								.parseInt(price_by_month);
						String price_by_month_str = price_by_month_int / 100.0F
								+ "";
						tv_price_by_year.setText(price_by_year_str);
						tv_price_by_month.setText(price_by_month_str);
					} else {
						tv_price_by_year.setVisibility(View.GONE);
						tv_price_by_month.setVisibility(View.GONE);
					}
				}
				break;
			}
			case -1: {
				// A null price result clears both texts instead of hiding them.
				tv_price_by_year.setText("");
				tv_price_by_month.setText("");
				break;
			}
			}
		}
	};

	/**
	 * Fades an image in only the first time its URI finishes loading; later loads of the same URI
	 * appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every listener instance shares the set of URIs already
		 * shown, and loads completing on different threads can update it.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			// A failed load with no bitmap is neither animated nor recorded.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {

					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
