/*
 * Shows periodical covers three per row, either for one sort or, when the sort id is empty, for
 * the application-wide list of today's new issues. onCreate reads the sort's name, counts and id
 * from the intent, then either copies the cached today list or starts a background fetch of the
 * first page. Worker threads parse the reply's "maglist" array and report through myHandler with
 * message 0 (today list ready), 2 (sort page ready) or 1 (failure or empty page). The handler then
 * copies the data into book_list_data and notifies the adapter on the UI thread. Pulling up calls
 * onLoadMore for page pageIndex of the active mode, and tapping a cover opens QKJS_Activity with
 * that issue's listid.
 */
package cn.com.teldadex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.teldadex.db.BookInfoBySortDAO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookAllStats;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.pojo.bookbkpzInfo;
import cn.com.teldadex.ui.AutoScrollTextView;
import cn.com.teldadex.ui.MyListView;
import cn.com.teldadex.ui.MyListView.MyListViewListener;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cover taps from the adapter rows come back through this class's onClick, and pull-to-load events
 * through the MyListViewListener methods.
 */
public class FlymPad_Activity extends BaseActivity implements OnClickListener, MyListViewListener {
	private MyListView lv_flym_list;
	private BaseShelfAdapter adapter;
	private ProgressBar progress;
	/**
	 * Next page number to request; starts at 0 and a fetch raises it only when the reply holds a
	 * full PAGE_SIZE items, so the same page is asked for again after a short one.
	 */
	private int pageIndex = 0;
	/**
	 * Page size for both endpoints; a reply with fewer items than this counts as the last page.
	 */
	private static final int PAGE_SIZE = 9;
	/**
	 * Stays false for the first fetch, which shows and hides the central ProgressBar; onLoadMore
	 * sets it true for good, so later fetches leave that bar alone.
	 */
	private boolean isUseProgress = false;
	/**
	 * Data the adapter draws; it is replaced whole on the UI thread from bookListByPage or
	 * SpaceApplication.tjbklistinfos and never filled directly by worker threads.
	 */
	private List<bookbklistInfo> book_list_data = new ArrayList<bookbklistInfo>();
	/**
	 * An empty value here switches the screen to today's-new-issues mode.
	 */
	private String sortid = "";
	private boolean isNewPeriodicalForToday = false;

	
	private TextView toolBar_top_kind_name;
	private TextView toolBar_top_book_count;
	private TextView toolBar_top_kind_count;
	private LinearLayout toolbar_top_kind_count_layout;
	private ImageView toolBar_top_back;
	private ImageView toolBar_top_delete;
	private ImageView toolBar_top_search;
	private ImageView toolBar_top_setting;
	private View toolBar_bottom_shouye;
	private View toolBar_bottom_fenlei;
	private View toolBar_bottom_tuijian;
	private View toolBar_bottom_setting;

	private View toolBar_bottom_home;

	private ImageView iv_org_logo;
	private ImageView toolbar_bg;

	
	private AutoScrollTextView tv_notice;
	/**
	 * Set for a non-numeric sort id, in which case leaving this screen opens Search_Activity.
	 */
	private boolean isBackToSearchActivity=false;
	
	
	/**
	 * onCreate calls equals on the sortid, pzcnt and qscnt extras, so all three must arrive as
	 * non-null strings.
	 */
	public static void startFlymActivity(Activity from,bookAllStats sort){
		Intent intent = new Intent(from, FlymPad_Activity.class);
		intent.putExtra("sortname",sort.sortname);
		intent.putExtra("sortid",sort.sortid);
		intent.putExtra("qscnt",sort.qscnt);
		intent.putExtra("pzcnt",sort.pzcnt);
		from.startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics covers only the span this screen is
		// visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The default back handling runs first; the Search_Activity launch is added only for a
		// non-numeric sort id.
		if(isBackToSearchActivity){
			startActivity(new Intent(this,Search_Activity.class));
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flym);
		// initView must come before the intent extras are applied, because it looks up the toolbar
		// TextViews and the count layout written just below.
		initView();
		
		Intent intent=getIntent();
		toolBar_top_kind_name.setText(intent.getStringExtra("sortname"));
		// An empty pzcnt hides the whole count layout, not just its own text, and the same holds
		// for qscnt below, so either empty count hides the layout.
		if(intent.getStringExtra("pzcnt").equals("")){
			toolbar_top_kind_count_layout.setVisibility(View.GONE);
			toolBar_top_kind_count.setVisibility(View.GONE);
		}else{
			toolBar_top_kind_count.setText(intent.getStringExtra("pzcnt"));
		}
		
		if(intent.getStringExtra("qscnt").equals("")){
			toolbar_top_kind_count_layout.setVisibility(View.GONE);
			toolBar_top_book_count.setVisibility(View.GONE);
		}else{
			
			toolBar_top_book_count.setText(intent.getStringExtra("qscnt"));
			
		}
		
		book_list_by_sort_dao = new BookInfoBySortDAO();
		lv_flym_list = (MyListView) findViewById(R.id.lv_flym_list);
		// Only pull-up paging is used; pull-down refresh is off, which is why onRefresh is empty.
		lv_flym_list.setPullLoadEnable(true);
		lv_flym_list.setPullRefreshEnable(false);
		lv_flym_list.setMyListViewListener(this);
		adapter = new PhoneShelfAdapter(FlymPad_Activity.this);
		lv_flym_list.setAdapter(adapter);
		sortid =intent.getStringExtra("sortid");
		Log.e("分类页面pad sortid", "" + sortid);
		// Empty sortid reuses the cached today list instead of fetching. pageIndex resumes after
		// the full pages already held, e.g. 20 cached items give 20/9 = 2, so the next load asks
		// for page 2.
		if (sortid.equals("")) {
			isNewPeriodicalForToday = true;
			book_list_data.clear();
			book_list_data.addAll(SpaceApplication.tjbklistinfos);
			pageIndex=book_list_data.size()/PAGE_SIZE;
			adapter.notifyDataSetChanged();
			
			
		} else {
			isNewPeriodicalForToday = false;
			// Both buffers are emptied before the first request so the handler's copy starts from
			// nothing.
			bookListByPage.clear();
			book_list_data.clear();
			getListBySortid(sortid);
			// A non-numeric sort id sets the flag that sends back navigation to Search_Activity.
			if(!Tools.isNumeric(sortid)){
				isBackToSearchActivity=true;
			}
		}
	}
	
	/**
	 * Binds the notice banner, both toolbars and the channel-dependent logo; it must run after
	 * setContentView, since every view comes from R.layout.activity_flym.
	 */
	private void initView() {
		progress = (ProgressBar) findViewById(R.id.progress);
		
		tv_notice=(AutoScrollTextView) findViewById(R.id.tv_notice);
		
		// Notice text comes from a stored preference; init receives the window manager before
		// startScroll starts the scrolling.
		String notice_catch=SpaceApplication.getPrefValue(StringConstants.today_system_notice_message);
		tv_notice.setText(notice_catch);
		
		this.tv_notice.init(getWindowManager());
		this.tv_notice.startScroll();
		
		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home = findViewById(R.id.daohang_home);
		toolBar_bottom_setting = findViewById(R.id.daohang_setting);
		
		
		
		// Grey background marks the fenlei button, the one that opens FenleiPad_Activity, as
		// highlighted.
		toolBar_bottom_fenlei.setBackgroundResource(R.color.background_grey);
		
		
		// Only the RALDAVAN channel makes the tuijian button visible; other channels keep the
		// layout's own setting.
		if(Tools.checkChannel(Tools.PACKAGE_NAME)==Tools.CHANNEL_RALDAVAN){
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
		
		toolBar_bottom_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlymPad_Activity.this, Setting_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_shouye.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlymPad_Activity.this, XKTJ_Activity.class);
				startActivity(intent);

			}
		});
		toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlymPad_Activity.this, FenleiPad_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_tuijian.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlymPad_Activity.this, TJPM_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlymPad_Activity.this, Home_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolBar_top_delete = (ImageView) findViewById(R.id.toolbar_iv_delete);
		toolBar_top_search = (ImageView) findViewById(R.id.toolbar_iv_search);
		toolBar_top_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);
		
		toolBar_top_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Going through onBackPressed gives the top back button the same return-to-search
				// rule.
				onBackPressed();
			}
		});
		toolBar_top_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		toolBar_top_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlymPad_Activity.this, Search_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_top_setting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlymPad_Activity.this, Setting_Activity.class);
				startActivity(intent);
			}
		});

		
		iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
		
		String org_logo_url = null;
		// Each channel reads a different preference key for the logo URL; if none of the three
		// channels matches, org_logo_url stays null and no download starts.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_top_logo);
			toolbar_bg = null;
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
			
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_org_logo);
			toolbar_bg=(ImageView) findViewById(R.id.toolbar_bg);
			String org_logo_bg_url = SpaceApplication.getPrefValue(StringConstants.logo_org_logo_bg);
			// For BOOKAN the toolbar background image is also downloaded, but only when its stored
			// URL is non-empty.
			if (!TextUtils.isEmpty(org_logo_bg_url)) {
				SpaceApplication.imagedownloader.download(org_logo_bg_url, toolbar_bg);
			}
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_mag_logo);
			toolbar_bg = null;
		}
		if (!TextUtils.isEmpty(org_logo_url)) {
			SpaceApplication.imagedownloader.download(org_logo_url, iv_org_logo);
		}
		
		
		
		toolbar_top_kind_count_layout = (LinearLayout) findViewById(R.id.toolbar_top_kind_count_layout);
		// The layout is forced visible here, so the empty-count checks in onCreate are what hide
		// it.
		toolbar_top_kind_count_layout.setVisibility(View.VISIBLE);
		toolBar_top_kind_name = (TextView) findViewById(R.id.toolbar_tv_kind);
		toolBar_top_book_count = (TextView) findViewById(R.id.toolbar_tv_book_count);
		toolBar_top_kind_count = (TextView) findViewById(R.id.toolbar_tv_kind_count);
		
		
		toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolBar_top_delete = (ImageView) findViewById(R.id.toolbar_iv_delete);
		toolBar_top_search= (ImageView) findViewById(R.id.toolbar_iv_search);
		toolBar_top_setting= (ImageView) findViewById(R.id.toolbar_iv_setting);
		
	}

	private void getListBySortid(String sortid) {
		// Uses the current pageIndex, which is 0 on first entry.
		getBookListByPage(sortid, PAGE_SIZE, pageIndex);
	}

	@Override
	public void onClick(View v) {
		// Handles cover taps wired in the adapter; each cover's tag holds its absolute index in
		// book_list_data, e.g. the middle cover of row 2 carries 3*2+1 = 7.
		switch (v.getId()) {
		case R.id.toolbar_iv_back: {
			onBackPressed();
		}
			break;
		case R.id.iv_book1:
		case R.id.iv_book2:
		case R.id.iv_book3:
		case R.id.iv_book4:
		case R.id.iv_book5:
		case R.id.iv_book6:
		case R.id.iv_book7:
		case R.id.iv_book8:
		{
			int pos = (Integer) v.getTag();
			// getlistitem looks the book up by that index; the tag is reset on every getView, so
			// it matches the data drawn at that time.
			bookbklistInfo book_info = adapter.getlistitem(pos);
			Intent intent = new Intent(FlymPad_Activity.this, QKJS_Activity.class);
			intent.putExtra("listid", book_info.listid);
			startActivity(intent);
		}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {


	}

	@Override
	public void onLoadMore() {
		// Sort mode sets isUseProgress before fetching, so this and every later fetch leaves the
		// central ProgressBar hidden; today mode never shows it at all.
		if (!isNewPeriodicalForToday) {
			isUseProgress = true;
			getBookListByPage(sortid, PAGE_SIZE, pageIndex);
		} else {
			getTodayBook(PAGE_SIZE, pageIndex);
		}

	}

	/**
	 * Ends the list's loading state after every handler message; the refresh time label is today's
	 * date formatted as yyyy-MM-dd.
	 */
	private void onLoaded() {
		lv_flym_list.stopLoadMore();
		lv_flym_list.stopRefresh();
		lv_flym_list.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	/**
	 * Holds every sort-mode page fetched so far; worker threads append to it and the message-2
	 * branch copies all of it into book_list_data, redrawing every page each time.
	 */
	private List<bookbklistInfo> bookListByPage = new ArrayList<bookbklistInfo>();
	BookInfoBySortDAO book_list_by_sort_dao;

	/**
	 * Runs the request and JSON parsing on a new thread, then reports to myHandler; pageIndex is
	 * advanced from that thread.
	 */
	private void getBookListByPage(final String sort_id, final int pageSize, final int page) {
		if (!isUseProgress)
		{
			progress.setVisibility(View.VISIBLE);
		}
		new Thread(new Runnable() {
			public void run() {

				String listBooksByPage = null;

				List<bookbklistInfo> bookList = new ArrayList<bookbklistInfo>();
				try {
					// A network exception sends message 1 and leaves listBooksByPage null, so the
					// parse block below is skipped.
					listBooksByPage = HttpApi.getSortListByPage(sort_id, pageSize, page);
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(1);
				}

				if (listBooksByPage != null && !listBooksByPage.isEmpty()) {
					try {
						JSONObject jsonobject = new JSONObject(listBooksByPage);
						JSONArray jsonArray = jsonobject.getJSONArray("maglist");
						int jsonArraySize = jsonArray.length();
						for (int p = 0; p < jsonArraySize; p++) {
							bookbklistInfo book = new bookbklistInfo();
							book.pzInfo = new bookbkpzInfo();
							book.setListid(jsonArray.optJSONObject(p).optString("listid"));
							String qishu_str = jsonArray.optJSONObject(p).optString("qishu");
							// Only an all-digit qishu is stored: "12" becomes 12, while "" or
							// "12a" leaves the issue number unset.
							if (qishu_str.matches("^[0-9]+$")) {
								book.setQishu(Integer.valueOf(qishu_str));
							}
							book.pzInfo.setBkmc(jsonArray.optJSONObject(p).optString("bkmc"));
							String temp = jsonArray.optJSONObject(p).optString("imgurl_s");
							// contains looks for two backslashes in a row; when found,
							// replaceAll's regex strips every backslash from the cover URL, while
							// a URL with only lone backslashes is kept as is.
							if(temp.contains("\\\\")){
								temp=temp.replaceAll("\\\\", "");
							}
							book.setCoverPath(temp);
							book.pzInfo.setLogoUrl(jsonArray.optJSONObject(p).optString("img_logo"));
							book.setFreeType(jsonArray.optJSONObject(p).optString("freetype"));
							bookList.add(book);
						}
						// Pages are appended before the handler copies them, so the list shows all
						// pages fetched so far.
						bookListByPage.addAll(bookList);
						// A full page of 9 raises pageIndex for the next load; a shorter one posts
						// runnableMyListViewUI to turn pull-to-load off, e.g. 4 items on page 2
						// means page 3 is never asked for.
						if (jsonArraySize >= PAGE_SIZE) {
							pageIndex++;
						} else {
							myHandler.post(runnableMyListViewUI);
						}
						// Message 2 refreshes the list from bookListByPage; an empty array sends
						// message 1, which only hides the progress and ends loading.
						if (jsonArraySize > 0) {
							myHandler.sendEmptyMessage(2);
						} else {
							myHandler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						myHandler.sendEmptyMessage(1);
					}
				}
				Log.e("期刊分类列表", "" + bookListByPage.size());
			}

		}).start();
	}

	/**
	 * Same parsing as the sort fetch but without the backslash cleanup, and results are appended
	 * to the shared SpaceApplication.tjbklistinfos, so that cache grows with each page and is what
	 * onCreate reuses in today mode.
	 */
	private void getTodayBook(final int mPageSize, final int mPage) {

		new Thread(new Runnable() {
			public void run() {

				List<bookbklistInfo> todayBooks = new ArrayList<bookbklistInfo>();
				String todayBook = "";
				try {
					todayBook = HttpApi.getNewMagByPage(mPageSize, mPage);
				} catch (Exception e) {
					// On a network failure todayBook stays empty, so the JSONObject constructor
					// below throws JSONException and message 1 is sent.
					e.printStackTrace();
				}
				try {
					JSONObject jsonobject = new JSONObject(todayBook);
					JSONArray jsonArray = jsonobject.getJSONArray("maglist");
					int jsonArraySize = jsonArray.length();
					for (int p = 0; p < jsonArraySize; p++) {
						bookbklistInfo book = new bookbklistInfo();
						book.pzInfo = new bookbkpzInfo();
						book.setListid(jsonArray.optJSONObject(p).optString("listid"));
						String qishu_str = jsonArray.optJSONObject(p).optString("qishu");
						if (qishu_str.matches("^[0-9]+$")) {
							book.setQishu(Integer.valueOf(qishu_str));
						}
						book.pzInfo.setBkmc(jsonArray.optJSONObject(p).optString("bkmc"));
						book.setCoverPath(jsonArray.optJSONObject(p).optString("imgurl_s"));
						book.pzInfo.setLogoUrl(jsonArray.optJSONObject(p).optString("img_logo"));
						book.setFreeType(jsonArray.optJSONObject(p).optString("freetype"));
						todayBooks.add(book);
					}
					SpaceApplication.tjbklistinfos.addAll(todayBooks);

					// Same paging rule as the sort fetch: a full page of 9 raises pageIndex, a
					// shorter one turns pull-to-load off.
					if (jsonArraySize >= PAGE_SIZE) {
						pageIndex++;
					} else {
						myHandler.post(runnableMyListViewUI);
					}
					if (jsonArraySize > 0) {
						// Message 0 copies the whole shared cache, not just this page, into the
						// list.
						myHandler.sendEmptyMessage(0);
					} else {
						myHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(1);
				}

				Log.e("今日推荐", "" + todayBooks.size());
			}
		}).start();

	}

	// Disables pull-to-load once the last page has been fetched.
	Runnable runnableMyListViewUI = new Runnable() {
		public void run() {
			// Posted through myHandler, so it runs on the UI thread; nothing in this class turns
			// pull-to-load back on afterwards.
			lv_flym_list.setPullLoadEnable(false);
		}

	};

	/**
	 * Lays out book_list_data three covers per row using list_shelf_phone_3; row r shows items 3r
	 * to 3r+2.
	 */
	private class PhoneShelfAdapter extends BaseShelfAdapter {
		private LayoutInflater mInflater;
		private int maxrowsize = 3;

		public PhoneShelfAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Caches a row's child views in the row's tag so recycled rows skip findViewById; the
		 * badge views are looked up only outside the BOOKAN channel and stay null there.
		 */
		private class ViewHold {
			LinearLayout ll_book1;
			LinearLayout ll_book2;
			LinearLayout ll_book3;

			ImageView iv_book1;
			ImageView iv_book2;
			ImageView iv_book3;


			public ImageView iv_book1_free_logo_today;
			public ImageView iv_book2_free_logo_today;
			public ImageView iv_book3_free_logo_today;

			public ImageView iv_book1_free_logo_hour;
			public ImageView iv_book2_free_logo_hour;
			public ImageView iv_book3_free_logo_hour;

			public ImageView iv_stop1;
			public ImageView iv_stop2;
			public ImageView iv_stop3;

		}

		@Override
		public int getCount() {
			if (book_list_data == null || book_list_data.size() == 0)
				return 0;
			int size = book_list_data.size();
			// Rounds up: 10 items give 10/3 = 3 full rows plus 1 for the remainder, so 4 rows,
			// while 9 items give exactly 3.
			int rowsize = size % maxrowsize == 0 ? size / maxrowsize : size / maxrowsize + 1;
			return rowsize;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row number, not a book; cover data is read through getlistitem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold viewhold;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_shelf_phone_3, null);
				viewhold = new ViewHold();

				viewhold.ll_book1 = (LinearLayout) convertView.findViewById(R.id.ll_book1);
				viewhold.ll_book2 = (LinearLayout) convertView.findViewById(R.id.ll_book2);
				viewhold.ll_book3 = (LinearLayout) convertView.findViewById(R.id.ll_book3);

				viewhold.iv_book1 = (ImageView) convertView.findViewById(R.id.iv_book1);
				viewhold.iv_book2 = (ImageView) convertView.findViewById(R.id.iv_book2);
				viewhold.iv_book3 = (ImageView) convertView.findViewById(R.id.iv_book3);


				if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {

					viewhold.iv_book1_free_logo_today = (ImageView)  convertView.findViewById(R.id.iv_book1_free_logo_today);
					viewhold.iv_book2_free_logo_today = (ImageView)  convertView.findViewById(R.id.iv_book2_free_logo_today);
					viewhold.iv_book3_free_logo_today = (ImageView)  convertView.findViewById(R.id.iv_book3_free_logo_today);

					viewhold.iv_book1_free_logo_hour = (ImageView)  convertView.findViewById(R.id.iv_book1_free_logo_hour);
					viewhold.iv_book2_free_logo_hour = (ImageView)  convertView.findViewById(R.id.iv_book2_free_logo_hour);
					viewhold.iv_book3_free_logo_hour = (ImageView) convertView.findViewById(R.id.iv_book3_free_logo_hour);
				}

				viewhold.iv_stop1 = (ImageView) convertView.findViewById(R.id.iv_stop1);
				viewhold.iv_stop2 = (ImageView) convertView.findViewById(R.id.iv_stop2);
				viewhold.iv_stop3 = (ImageView) convertView.findViewById(R.id.iv_stop3);

				convertView.setTag(viewhold);
			} else {
				viewhold = (ViewHold) convertView.getTag();
			}

			int rowsize;
			// Covers in this row: full rows get 3, the last gets the remainder, e.g. row 3 of 10
			// items has (3+1)*3 = 12 > 10, so 10 - 9 = 1 cover.
			if ((position + 1) * maxrowsize <= book_list_data.size()) {
				rowsize = maxrowsize;
			} else {
				rowsize = book_list_data.size() - maxrowsize * position;
			}

			for (int i = 0; i < rowsize; i++) {
				int pos = maxrowsize * position + i;
				bookbklistInfo info = book_list_data.get(pos);

				String freeType = info.FreeType;

				// Slot 1 is filled whenever the row exists, so only slots 2 and 3 change
				// visibility. Each slot clears its background and loads the cover with memory
				// caching off, disc caching on, and the loading image used as placeholder, empty
				// and error image.
				if (i == 0) {
					viewhold.iv_stop1.setTag(Integer.valueOf(pos));
					viewhold.iv_book1.setTag(Integer.valueOf(pos));
					viewhold.iv_book1.setBackgroundDrawable(null);
					ImageLoader.getInstance().displayImage(info.coverPath, viewhold.iv_book1,
							new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
									.showImageForEmptyUri(R.drawable.pic_loading)
									.showImageOnFail(R.drawable.pic_loading)
									.cacheInMemory(false)
									.cacheOnDisc(true)
									.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
									.build(),
							new AnimateFirstDisplayListener());

					if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
						
						// FreeLimit shows the hour badge and FreeToday the today badge; any other
						// value or null hides both, so a recycled row keeps no old badge.
						if (freeType != null && freeType.equals("FreeLimit")) {
							viewhold.iv_book1_free_logo_hour.setVisibility(View.VISIBLE);
							viewhold.iv_book1_free_logo_today.setVisibility(View.GONE);
							viewhold.iv_book1_free_logo_hour.setTag(Integer.valueOf(pos));
						} else if (freeType != null && freeType.equals("FreeToday")) {
							viewhold.iv_book1_free_logo_today.setVisibility(View.VISIBLE);
							viewhold.iv_book1_free_logo_hour.setVisibility(View.GONE);
							viewhold.iv_book1_free_logo_today.setTag(Integer.valueOf(pos));
						} else {
							viewhold.iv_book1_free_logo_hour.setVisibility(View.GONE);
							viewhold.iv_book1_free_logo_today.setVisibility(View.GONE);
						}
					}

					// A one-cover row hides slots 2 and 3 with INVISIBLE, so they keep their space
					// in the row.
					if (rowsize == 1) {
						viewhold.ll_book2.setVisibility(View.INVISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
					}
				} else if (i == 1) {
					viewhold.iv_stop2.setTag(Integer.valueOf(pos));
					viewhold.iv_book2.setTag(Integer.valueOf(pos));
					viewhold.iv_book2.setBackgroundDrawable(null);
					ImageLoader.getInstance().displayImage(info.coverPath, viewhold.iv_book2,
							new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
									.showImageForEmptyUri(R.drawable.pic_loading)
									.showImageOnFail(R.drawable.pic_loading)
									.cacheInMemory(false)
									.cacheOnDisc(true)
									.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
									.build(),
							new AnimateFirstDisplayListener());
					if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
						if (freeType != null && freeType.equals("FreeLimit")) {
							viewhold.iv_book2_free_logo_hour.setVisibility(View.VISIBLE);
							viewhold.iv_book2_free_logo_today.setVisibility(View.GONE);
							viewhold.iv_book2_free_logo_hour.setTag(Integer.valueOf(pos));
						} else if (freeType != null && freeType.equals("FreeToday")) {
							viewhold.iv_book2_free_logo_today.setVisibility(View.VISIBLE);
							viewhold.iv_book2_free_logo_hour.setVisibility(View.GONE);
							viewhold.iv_book2_free_logo_today.setTag(Integer.valueOf(pos));
						} else {
							viewhold.iv_book2_free_logo_hour.setVisibility(View.GONE);
							viewhold.iv_book2_free_logo_today.setVisibility(View.GONE);
						}
					}

					// Slot 2 is shown again in case the recycled row had hidden it, and slot 3 is
					// hidden.
					if (rowsize == 2) {
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
					}
				} else if (i == 2) {
					viewhold.iv_stop3.setTag(Integer.valueOf(pos));
					viewhold.iv_book3.setTag(Integer.valueOf(pos));
					viewhold.iv_book3.setBackgroundDrawable(null);
					ImageLoader.getInstance().displayImage(info.coverPath, viewhold.iv_book3,
							new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
									.showImageForEmptyUri(R.drawable.pic_loading)
									.showImageOnFail(R.drawable.pic_loading)
									.cacheInMemory(false)
									.cacheOnDisc(true)
									.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
									.build(),
							new AnimateFirstDisplayListener());
					if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
						if (freeType != null && freeType.equals("FreeLimit")) {
							viewhold.iv_book3_free_logo_hour.setVisibility(View.VISIBLE);
							viewhold.iv_book3_free_logo_today.setVisibility(View.GONE);
							viewhold.iv_book3_free_logo_hour.setTag(Integer.valueOf(pos));
						} else if (freeType != null && freeType.equals("FreeToday")) {
							viewhold.iv_book3_free_logo_today.setVisibility(View.VISIBLE);
							viewhold.iv_book3_free_logo_hour.setVisibility(View.GONE);
							viewhold.iv_book3_free_logo_today.setTag(Integer.valueOf(pos));
						} else {
							viewhold.iv_book3_free_logo_hour.setVisibility(View.GONE);
							viewhold.iv_book3_free_logo_today.setVisibility(View.GONE);
						}
					}
					// A full row restores both later slots that a recycled short row may have
					// hidden.
					if (rowsize == 3) {
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
					}
				}
			}

			// Every row sends cover clicks to the activity's onClick, which reads the index tag
			// set above.
			viewhold.iv_book1.setOnClickListener(FlymPad_Activity.this);
			viewhold.iv_book2.setOnClickListener(FlymPad_Activity.this);
			viewhold.iv_book3.setOnClickListener(FlymPad_Activity.this);

			// Stop icons are always hidden, though their tags are still set to the item index
			// above.
			viewhold.iv_stop1.setVisibility(View.GONE);
			viewhold.iv_stop2.setVisibility(View.GONE);
			viewhold.iv_stop3.setVisibility(View.GONE);


			return convertView;
		}

	}

	/**
	 * Returns the book at an absolute index, or null once the index reaches the list size.
	 */
	private abstract class BaseShelfAdapter extends BaseAdapter {

		public bookbklistInfo getlistitem(int position) {
			if (position < book_list_data.size()) {
				return book_list_data.get(position);
			}
			return null;
		}
	}

	/**
	 * Fades a cover in over 500 ms only the first time its URI finishes loading; the URI list is
	 * static and synchronized, shared by every listener instance, so later rows with the same URI
	 * appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (null != loadedImage) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}


	/**
	 * Built with the activity on the UI thread, so worker threads use it to apply list changes
	 * there: 0 copies the today cache, 2 copies the stored sort pages and 1 only ends loading;
	 * branch 0 leaves the ProgressBar alone because the today path never shows it.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				book_list_data.clear();
				book_list_data.addAll(SpaceApplication.tjbklistinfos);
				adapter.notifyDataSetChanged();
				onLoaded();
			} else if (msg.what == 1) {
				if (!isUseProgress) {
					progress.setVisibility(View.GONE);
				}
				onLoaded();
			} else if (msg.what == 2) {
				if (!isUseProgress) {
					progress.setVisibility(View.GONE);
				}
				book_list_data.clear();
				book_list_data.addAll(bookListByPage);
				adapter.notifyDataSetChanged();
				onLoaded();
			}
		};
	};

}
