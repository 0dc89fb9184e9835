/*
 * Shows two book lists, a rank list and a hot list, each taken first from a process-wide memory
 * cache in SpaceApplication, then from a local database table through a DAO, and only when both
 * are empty from HttpApi in a background AsyncTask. A downloaded list goes to the UI at once while
 * a separate thread rewrites its rows in the database, so a later visit can read it without the
 * network. Screen size picks the layout. At or below Tools.PAD_MINIMUM_INCH, two one-book-per-row
 * ListViews are swapped by visibility. Above it, a shelf adapter draws 6 or 8 covers per row from
 * list_data and is refreshed through refresh_handler. Taps on rows or covers resolve the book and
 * open QKJS_Activity with its listid.
 */
package cn.com.teldadex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.teldadex.adapter.ImageDownloader;
import cn.com.teldadex.db.HotListBookInfoDAO;
import cn.com.teldadex.db.HotListBookInfoDTO;
import cn.com.teldadex.db.RankListBookInfoDAO;
import cn.com.teldadex.db.RankListBookInfoDTO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.pojo.bookbkpzInfo;
import cn.com.teldadex.utils.CleanUtil;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements OnClickListener so every row and cover built by the adapters below can share onClick,
 * which tells taps apart by view id and reads the book index from the tapped view's tag.
 */
public class TJPM_Activity extends BaseActivity implements OnClickListener{

	/**
	 * Downloader shared through SpaceApplication; the shelf adapters use it for every cover except
	 * the first one in each row.
	 */
	private ImageDownloader imagedownloader 			= SpaceApplication.imagedownloader;
	/**
	 * Rank rows read by RankListAdapter; getRankList and getRankListTask replace the field rather
	 * than fill it, and the adapter reads the field on every call, so a new list shows once the
	 * adapter is rebuilt or notified.
	 */
	private List<bookbklistInfo> rank_list_book_data	= new ArrayList<bookbklistInfo>();
	/**
	 * Hot rows read by HotListAdapter, replaced the same way as rank_list_book_data.
	 */
	private List<bookbklistInfo> hot_list_book_data		= new ArrayList<bookbklistInfo>();
	/**
	 * Both DAOs are read by the readXxxCache methods on the UI thread and written from the threads
	 * started in the cacheXxxToDB methods.
	 */
	private HotListBookInfoDAO hot_list_book_dao;
	private RankListBookInfoDAO rank_list_book_dao;

	private ProgressBar  progress;
	private View toolBar_bottom_shouye,toolBar_bottom_fenlei,toolBar_bottom_tuijian,toolBar_bottom_home,toolBar_bottom_setting;
	private ImageView toolBar_top_back,toolBar_top_delete,toolBar_top_search,toolBar_top_setting;
	private TextView toolBar_top_tuijian,toolBar_top_paiming;
	/**
	 * One slot shared by both fetch tasks: getHotList and getRankList hand the current task to
	 * CleanUtil.cancelTask before storing a new one, so a hot fetch started while a rank fetch
	 * runs takes its place in this field.
	 */
	private AsyncTask<?, ?, ?> getRankAndHotListtask;

	private ListView lv_tjpm_list_rank,lv_tjpm_list_hot;
	/**
	 * On phones these hold RankListAdapter and HotListAdapter; on pads adapter_rank holds the
	 * shelf adapter and adapter_hot stays null, which is why the shelf branch of onClick casts
	 * adapter_rank.
	 */
	private BaseAdapter adapter_rank, adapter_hot;
	/**
	 * List the shelf adapters draw from; on pads getHotList, getRankList and the tasks point it at
	 * whichever list was loaded last.
	 */
	private List<bookbklistInfo> list_data = new ArrayList<bookbklistInfo>();
	private ImageView iv_org_logo,toolbar_bg;
	

	@Override
	protected void onStart() {
		super.onStart();
		// Starts analytics tracking for this screen; paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		// Runs before super.onStop so a fetch still running is handed to CleanUtil.cancelTask as
		// the activity leaves the foreground; a task that ends cancelled goes to onCancelled,
		// which only hides the progress bar.
		CleanUtil.cancelTask(getRankAndHotListtask);
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tjpm);

		progress = (ProgressBar) findViewById(R.id.tjpm_progress);
		
		hot_list_book_dao	= new HotListBookInfoDAO();
		rank_list_book_dao 	= new RankListBookInfoDAO();

		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home      = findViewById(R.id.daohang_home);
		toolBar_bottom_setting     = findViewById(R.id.daohang_setting);
		
		// The recommendation entry is drawn grey and its listener below is empty, so tapping it
		// leaves the user on this screen.
		toolBar_bottom_tuijian.setBackgroundResource(R.color.background_grey);
		
		// The entry is made visible only for the RALDAVAN and BOOKAN channels; other channels keep
		// the visibility given by the layout.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN||Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
		
		// Each bottom bar entry opens another screen with a plain Intent, without finishing this
		// one.
		toolBar_bottom_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TJPM_Activity.this, Setting_Activity.class);
				startActivity(intent);
			}
		});

		toolBar_bottom_shouye.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TJPM_Activity.this, XKTJ_Activity.class);
				startActivity(intent);
			}
		});

		toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TJPM_Activity.this, FenleiPad_Activity.class);
				startActivity(intent);
			}
		});

		toolBar_bottom_tuijian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		toolBar_bottom_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TJPM_Activity.this, Home_Activity.class);
				startActivity(intent);
			}
		});

		toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolBar_top_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		toolBar_top_delete = (ImageView) findViewById(R.id.toolbar_iv_delete);
		toolBar_top_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		toolBar_top_search = (ImageView) findViewById(R.id.toolbar_iv_search);
		toolBar_top_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_search = new Intent(TJPM_Activity.this,Search_Activity.class);
				startActivity(intent_search);
			}
		});
		
		toolBar_top_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);
		toolBar_top_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_setting = new Intent(TJPM_Activity.this, Setting_Activity.class);
				startActivity(intent_setting);
			}
		});
		
		iv_org_logo = (ImageView)findViewById(R.id.iv_org_logo);
		
		// Each channel reads a different preference key for the logo; a channel matching none of
		// the three leaves the URL null, so no logo is loaded. Only BOOKAN also loads a toolbar
		// background image.
		String org_logo_url = null;
		if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN){
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_top_logo);
			toolbar_bg = null;
		}else if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN){
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_org_logo);
			toolbar_bg = (ImageView)findViewById(R.id.toolbar_bg);
			String org_logo_bg_url = SpaceApplication.getPrefValue(StringConstants.logo_org_logo_bg);
			if(!TextUtils.isEmpty(org_logo_bg_url)){
				SpaceApplication.imagedownloader.download(org_logo_bg_url, toolbar_bg);
			}
		}else if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE){
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_mag_logo);
			toolbar_bg = null;
		}
		
		// TextUtils.isEmpty covers both a missing and an empty preference, so no download is
		// started for either.
		if(!TextUtils.isEmpty(org_logo_url)){
			SpaceApplication.imagedownloader.download(org_logo_url, iv_org_logo);
		}
		
		toolBar_top_tuijian = (TextView) findViewById(R.id.tv_tjpm_tj);
		toolBar_top_paiming  = (TextView) findViewById(R.id.tv_tjpm_pm);

		// These listeners read lv_tjpm_list_hot and lv_tjpm_list_rank, which are assigned a few
		// lines below; that works because the fields are read only when a tap arrives, after
		// onCreate has returned.
		toolBar_top_tuijian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getHotList may answer from cache or start a download. On phones the hot ListView
				// is bound and shown at once, and the task's onPostExecute rebinds it when the
				// download ends. On pads the two lists are not swapped; the shelf is refreshed
				// from list_data instead.
				getHotList();
				if(Tools.getScreenInch(TJPM_Activity.this) <= Tools.PAD_MINIMUM_INCH){
					adapter_hot = new HotListAdapter(TJPM_Activity.this);
					lv_tjpm_list_hot.setAdapter(adapter_hot);
					lv_tjpm_list_rank.setVisibility(View.INVISIBLE);
					lv_tjpm_list_hot.setVisibility(View.VISIBLE);
				}
			}
		});

		toolBar_top_paiming.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the tab above for the rank list, showing the rank ListView and hiding
				// the hot one on phones.
				getRankList();
				if(Tools.getScreenInch(TJPM_Activity.this) <= Tools.PAD_MINIMUM_INCH){
					adapter_rank = new RankListAdapter(TJPM_Activity.this);
					lv_tjpm_list_rank.setAdapter(adapter_rank);
					lv_tjpm_list_hot.setVisibility(View.INVISIBLE);
					lv_tjpm_list_rank.setVisibility(View.VISIBLE);
				}
			}
		});
		
		lv_tjpm_list_rank = (ListView) findViewById(R.id.lv_tjpm_list_rank);
		lv_tjpm_list_hot  = (ListView) findViewById(R.id.lv_tjpm_list_hot);
		
		// Phones get one book per row in two ListViews toggled by visibility. Pads get a shelf in
		// the rank ListView: ShelfAdapter with 6 covers per row in portrait, or ShelfAdapterland
		// with 8 per row in landscape. The hot ListView stays invisible on pads.
		if(Tools.getScreenInch(TJPM_Activity.this) <= Tools.PAD_MINIMUM_INCH){
			adapter_rank = new RankListAdapter(TJPM_Activity.this);
			lv_tjpm_list_rank.setAdapter(adapter_rank);
			lv_tjpm_list_rank.setVisibility(View.VISIBLE);
			lv_tjpm_list_hot.setVisibility(View.INVISIBLE);
		}else{
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				adapter_rank = new ShelfAdapter(TJPM_Activity.this);
			}else{
				adapter_rank = new ShelfAdapterland(TJPM_Activity.this);
			}
			
			lv_tjpm_list_rank.setVisibility(View.VISIBLE);
			lv_tjpm_list_hot.setVisibility(View.INVISIBLE);
			lv_tjpm_list_rank.setAdapter(adapter_rank);
		}
		 
		// The rank list is loaded first, so rank data is what the screen shows on entry.
		getRankList();
	}
	
	/**
	 * Looks for hot data in three places and stops at the first non-empty one:
	 * SpaceApplication.cache_hot_list, then the database via readHotListCache, then the network
	 * via getHotListTask. On pads it then points list_data at hot_list_book_data and posts message
	 * 1 even when a task was just started; the list drawn then is whatever hot_list_book_data held
	 * before, and the task posts again when it finishes.
	 */
	private void getHotList(){
		if(SpaceApplication.cache_hot_list.size() > 0){
			// Shares the cached list object itself, so this field and
			// SpaceApplication.cache_hot_list refer to the same list.
			hot_list_book_data = SpaceApplication.cache_hot_list;
		}else{
			// readHotListCache stores its result, even an empty one, in
			// SpaceApplication.cache_hot_list; an empty cache fails the size check above next
			// time, so the database is asked again.
			ArrayList<bookbklistInfo> hot_list_cache = readHotListCache();
			if(hot_list_cache.size() == 0) {
				// Hands any running fetch, rank or hot, to CleanUtil.cancelTask before the shared
				// task field is replaced.
				CleanUtil.cancelTask(getRankAndHotListtask);
				getRankAndHotListtask = new getHotListTask().execute();
			}else{
				hot_list_book_data = hot_list_cache;
			}
		}
		if(Tools.getScreenInch(TJPM_Activity.this) > Tools.PAD_MINIMUM_INCH){
			list_data = hot_list_book_data;
			refresh_handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Same three-step lookup as getHotList for the rank list. On pads, list_data is updated and
	 * message 0 posted here only when data came from memory or the database; when a download
	 * starts, getRankListTask.onPostExecute does both instead.
	 */
	private void getRankList(){
		if(SpaceApplication.cache_rank_list.size() > 0){
			rank_list_book_data = SpaceApplication.cache_rank_list;
			if(Tools.getScreenInch(TJPM_Activity.this) > Tools.PAD_MINIMUM_INCH){
				list_data = rank_list_book_data;
				refresh_handler.sendEmptyMessage(0);
			}
		}else{
			ArrayList<bookbklistInfo> rank_list_cache = readRankListCache();
			Log.i("rank_list_cache size", ""+rank_list_cache.size());
			if(rank_list_cache.size() == 0) {
				CleanUtil.cancelTask(getRankAndHotListtask);
				getRankAndHotListtask = new getRankListTask().execute();
			}else{
				rank_list_book_data = rank_list_cache;
				if(Tools.getScreenInch(TJPM_Activity.this) > Tools.PAD_MINIMUM_INCH){
					list_data = rank_list_book_data;
					refresh_handler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	/**
	 * Turns each RankListBookInfoDTO row into a bookbklistInfo with a nested bookbkpzInfo, undoing
	 * the text encoding that cacheRankListToDB writes. A null list from the DAO gives an empty
	 * result. The result is also stored as SpaceApplication.cache_rank_list before it is returned.
	 */
	private ArrayList<bookbklistInfo> readRankListCache(){
		ArrayList<RankListBookInfoDTO> all_book_list = rank_list_book_dao.getAllBookList(TJPM_Activity.this);
		ArrayList<bookbklistInfo> rank_book_list = new ArrayList<bookbklistInfo>();
		
		if(all_book_list!= null){
			for(RankListBookInfoDTO book :all_book_list){
				bookbklistInfo book_local = new bookbklistInfo();
				
				book_local.setBkdz(book.getBkdz());
				book_local.setCoverPath(book.getCoverPath());
				book_local.setListid(book.getListid());
				book_local.setFreeType(book.getFreeType());
				String qishu_str = book.getQishu();
				// qishu is set only when the stored text is all digits: "12" becomes 12, while "",
				// "12a" or "-1" leave the field at its default. The writer stores ""+book.qishu,
				// so non-negative numbers it wrote pass.
				if(qishu_str.matches("^[0-9]+$")){
					book_local.setQishu(Integer.valueOf(qishu_str));
				}
				book_local.setBkpath(book.getBkpath());
				book_local.setUpdatedate(book.getUpdatetime());
				
				String ifFree_str = book.getIfFree();
				boolean ifFree = false;
				// The writer stores ""+book.IfFree, giving "true" or "false"; only the exact text
				// "true" maps back to true, while null or any other text gives false.
				if((ifFree_str != null) && ifFree_str.equals("true")){
					ifFree = true;
				}
				book_local.setIfFree(ifFree);
				
				String can_download_str = book.getCanDL();
				boolean can_download = false;
				// Same round trip as ifFree, for the canDL flag.
				if((can_download_str != null) && can_download_str.equals("true")){
					can_download = true;
				}
				book_local.setCanDL(can_download);
				
				bookbkpzInfo pzInfo = new bookbkpzInfo();
				pzInfo.setBkmc(book.getBkmc());
				pzInfo.setBkdh(book.getBkdh());
				pzInfo.setBkpzid(book.getBkpzid());
				pzInfo.setSortid(book.getSortid());
				pzInfo.setSortmc(book.getSortmc());
				pzInfo.setDj(book.getDj());
				String rank_str = book.getRank();
				// The writer stores ""+pzInfo.rank, so rank comes back as a decimal string.
				// Integer.parseInt throws NumberFormatException for any text that is not one,
				// including null, and that exception leaves this method.
				pzInfo.setRank(Integer.parseInt(rank_str));
				pzInfo.setLogoUrl(book.getLogoUrl());
				
				book_local.pzInfo = pzInfo;
				
				rank_book_list.add(book_local);
			}
			Log.e("期刊排名列表 read catch db", "缓存数据条数："+all_book_list.size());
		}
		// Replaces the process-wide rank cache with the list just read, empty or not.
		SpaceApplication.cache_rank_list = rank_book_list;
		return rank_book_list;
	}
	
	/**
	 * Hot-list twin of readRankListCache. It reads HotListBookInfoDTO rows with the same field
	 * mapping and the same text rules for qishu, ifFree, canDL and rank, and stores the result in
	 * SpaceApplication.cache_hot_list.
	 */
	private ArrayList<bookbklistInfo> readHotListCache(){
		ArrayList<HotListBookInfoDTO> all_book_list = hot_list_book_dao.getAllBookList(TJPM_Activity.this);
		ArrayList<bookbklistInfo> hot_book_list = new ArrayList<bookbklistInfo>();
		
		if(all_book_list!= null){
			for(HotListBookInfoDTO book :all_book_list){
				bookbklistInfo book_local = new bookbklistInfo();
				
				book_local.setBkdz(book.getBkdz());
				book_local.setCoverPath(book.getCoverPath());
				book_local.setListid(book.getListid());
				book_local.setFreeType(book.getFreeType());
				String qishu_str = book.getQishu();
				if(qishu_str.matches("^[0-9]+$")){
					book_local.setQishu(Integer.valueOf(qishu_str));
				}
				book_local.setBkpath(book.getBkpath());
				book_local.setUpdatedate(book.getUpdatetime());
				
				String ifFree_str = book.getIfFree();
				boolean ifFree = false;
				if((ifFree_str != null) && ifFree_str.equals("true")){
					ifFree = true;
				}
				book_local.setIfFree(ifFree);
				
				String can_download_str = book.getCanDL();
				boolean can_download = false;
				if((can_download_str != null) && can_download_str.equals("true")){
					can_download = true;
				}
				book_local.setCanDL(can_download);
				
				bookbkpzInfo pzInfo = new bookbkpzInfo();
				pzInfo.setBkmc(book.getBkmc());
				pzInfo.setBkdh(book.getBkdh());
				pzInfo.setBkpzid(book.getBkpzid());
				pzInfo.setSortid(book.getSortid());
				pzInfo.setSortmc(book.getSortmc());
				pzInfo.setDj(book.getDj());
				String rank_str = book.getRank();
				pzInfo.setRank(Integer.parseInt(rank_str));
				pzInfo.setLogoUrl(book.getLogoUrl());
				book_local.pzInfo = pzInfo;
				
				hot_book_list.add(book_local);
			}
			Log.e("热门期刊列表 read catch db", "缓存数据条数："+all_book_list.size());
		}
		SpaceApplication.cache_hot_list = hot_book_list;
		return hot_book_list;
	}
	
	/**
	 * Runs on the AsyncTask's background thread. It fetches the rank list from HttpApi, which may
	 * throw, and returns it at once. A non-null list is written to the database by a second
	 * thread, so the caller gets the list while rows are still being written; nothing here waits
	 * for that write. A null list skips the write and is returned as null.
	 */
	private List<bookbklistInfo> cacheRankListToDB() throws Exception{
		final List<bookbklistInfo> rank_list_books = HttpApi.getRankList();
		if(rank_list_books != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					GregorianCalendar calendar = new GregorianCalendar();
					int year  = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day   = calendar.get(Calendar.DAY_OF_MONTH);
					// Calendar.MONTH counts from 0 and nothing is zero-padded, so insertdate has a
					// different form from the yyyy-MM-dd updatetime below; the first month of a
					// year is written as 0.
					String date = ""+year+"-"+month+"-"+day;
					for(bookbklistInfo book:rank_list_books){
						RankListBookInfoDTO dto = new RankListBookInfoDTO();
						dto.setListid(book.listid);
						dto.setQishu(""+book.qishu);
						dto.setCoverPath(book.coverPath);
						dto.setBkpath(book.bkpath);
						dto.setBkdz(book.bkdz);
						dto.setInsertdate(date);
						
						// updatetime is the value readRankListCache later copies into
						// bookbklistInfo.updatedate.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						String updatedate = format.format(new Date());
						dto.setUpdatetime(updatedate);
						
						// Booleans and numbers are stored as text; readRankListCache parses them
						// back by the rules noted there.
						dto.setIfFree(""+book.IfFree);
						dto.setBkmc(book.pzInfo.bkmc);
						dto.setBkdh(book.pzInfo.bkdh);
						dto.setBkpzid(book.pzInfo.bkpzid);
						dto.setSortid(book.pzInfo.sortid);

						dto.setSortmc(book.pzInfo.sortmc);
						dto.setHints(""+book.pzInfo.hits);
						dto.setDj(""+book.pzInfo.dj);
						dto.setRank(""+book.pzInfo.rank);
						dto.setLogoUrl(book.pzInfo.logoUrl);
						
						dto.setFreeType(book.FreeType);
						dto.setCanDL(""+book.canDL);
						
						// Deleting by listid before inserting keeps one row per listid, so a
						// repeated fetch replaces rows instead of adding copies. Rows whose listid
						// is absent from this fetch are not removed here.
						rank_list_book_dao.deleteBookInfo(getApplicationContext(), book.listid);
						rank_list_book_dao.insertBookInfo(getApplicationContext(), dto);
					}
					
					Log.e("期刊排名列表 catch to db", ""+rank_list_books.size());
				}
			}).start();
		}
		return rank_list_books;
	}
	
	/**
	 * Hot-list twin of cacheRankListToDB: the same fetch-then-write-on-another-thread order and
	 * the same text encoding, writing HotListBookInfoDTO rows through hot_list_book_dao.
	 */
	private List<bookbklistInfo> cacheHotListToDB() throws Exception{
		final List<bookbklistInfo> hot_list_books = HttpApi.getHotList();
		if(hot_list_books != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					GregorianCalendar calendar = new GregorianCalendar();
					int year  = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day   = calendar.get(Calendar.DAY_OF_MONTH);
					String date = ""+year+"-"+month+"-"+day;
					for(bookbklistInfo book:hot_list_books){
						HotListBookInfoDTO dto = new HotListBookInfoDTO();
						dto.setListid(book.listid);
						dto.setQishu(""+book.qishu);
						dto.setCoverPath(book.coverPath);
						dto.setBkpath(book.bkpath);
						dto.setBkdz(book.bkdz);
						dto.setInsertdate(date);
						
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						String updatedate = format.format(new Date());
						dto.setUpdatetime(updatedate);
						
						dto.setIfFree(""+book.IfFree);
						dto.setBkmc(book.pzInfo.bkmc);
						dto.setBkdh(book.pzInfo.bkdh);
						dto.setBkpzid(book.pzInfo.bkpzid);
						dto.setSortid(book.pzInfo.sortid);

						dto.setSortmc(book.pzInfo.sortmc);
						dto.setHints(""+book.pzInfo.hits);
						dto.setDj(""+book.pzInfo.dj);
						dto.setRank(""+book.pzInfo.rank);
						dto.setLogoUrl(book.pzInfo.logoUrl);
						
						dto.setFreeType(book.FreeType);
						dto.setCanDL(""+book.canDL);
						
						// Same delete-then-insert per listid as the rank writer, keeping one hot
						// row per book.
						hot_list_book_dao.deleteBookInfo(getApplicationContext(), book.listid);
						hot_list_book_dao.insertBookInfo(getApplicationContext(), dto);
					}
					
					Log.e("热门期刊列表 catch to db", ""+hot_list_books.size());
				}
			}).start();
		}
		return hot_list_books;
	}

	/**
	 * Downloads the hot list when neither memory nor the database has it; progress is shown from
	 * onPreExecute until onPostExecute or onCancelled hides it.
	 */
	private class getHotListTask extends AsyncTask<String, Void, List<bookbklistInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<bookbklistInfo> doInBackground(String... params) {
			List<bookbklistInfo> bookInfo_list = null;
			try {
					bookInfo_list = cacheHotListToDB();
			} catch (Exception e) {
				// A failed fetch is passed to doError and the task returns null, so onPostExecute
				// only hides the progress bar and leaves the current lists as they were.
				doError(e);
				e.printStackTrace();
			}
			return bookInfo_list;
		}

		@Override
		protected void onPostExecute(List<bookbklistInfo> result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			// Only a non-null result replaces hot_list_book_data; an empty list still replaces it.
			if (result != null){
				hot_list_book_data = result;
				if(Tools.getScreenInch(TJPM_Activity.this) > Tools.PAD_MINIMUM_INCH){
					list_data = hot_list_book_data;
					refresh_handler.sendEmptyMessage(1);
				}else{
					adapter_hot = new HotListAdapter(TJPM_Activity.this);
					lv_tjpm_list_hot.setAdapter(adapter_hot);
					adapter_hot.notifyDataSetChanged();
					lv_tjpm_list_hot.setVisibility(View.VISIBLE);
				}
				// Stores the result as the memory cache, so the next getHotList returns it without
				// reading the database, provided it is not empty.
				SpaceApplication.cache_hot_list = result;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rank-list counterpart of getHotListTask, started by getRankList; on pads it refreshes the
	 * shelf through message 0.
	 */
	private class getRankListTask extends AsyncTask<String, Void, List<bookbklistInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<bookbklistInfo> doInBackground(String... params) {
			List<bookbklistInfo> bookInfo_list = null;
			try {
					bookInfo_list = cacheRankListToDB();
			} catch (Exception e) {
				doError(e);
				e.printStackTrace();
			}
			return bookInfo_list;
		}

		@Override
		protected void onPostExecute(List<bookbklistInfo> result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			if (result != null){
				rank_list_book_data = result;
				if(Tools.getScreenInch(TJPM_Activity.this) > Tools.PAD_MINIMUM_INCH){
					list_data = rank_list_book_data;
					refresh_handler.sendEmptyMessage(0);
				}else{
					adapter_rank = new RankListAdapter(TJPM_Activity.this);
					lv_tjpm_list_rank.setAdapter(adapter_rank);
					adapter_rank.notifyDataSetChanged();
					lv_tjpm_list_rank.setVisibility(View.VISIBLE);
				}
				SpaceApplication.cache_rank_list = result;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Created during construction on the main thread, so its messages run there and may touch
	 * views. Message 0 binds adapter_rank to the rank ListView, and message 1 binds the same
	 * adapter_rank to the hot ListView. On pads adapter_rank is a shelf adapter reading list_data,
	 * so notifyDataSetChanged redraws from the list last put there.
	 */
	private Handler refresh_handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				lv_tjpm_list_rank.setAdapter(adapter_rank);
				adapter_rank.notifyDataSetChanged();
				break;
			case 1:
				lv_tjpm_list_hot.setAdapter(adapter_rank);
				adapter_rank.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Phone adapter for the hot list, one book per row, reading hot_list_book_data on every call
	 * so a replaced list is picked up after a rebind. getlistitem and getlistsize mirror getItem
	 * and getCount, with the same bounds check.
	 */
	private class HotListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private bookbklistInfo item;
		
		public bookbklistInfo getlistitem(int position) {
			return position < hot_list_book_data.size() ? hot_list_book_data.get(position) : null;
		}
		
		public int getlistsize() {
			return hot_list_book_data.size();
		}
		
		public HotListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return hot_list_book_data.size();
		}

		@Override
		public Object getItem(int i) {
			return i < hot_list_book_data.size() ? hot_list_book_data.get(i)
					: null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
			// A new row is inflated on every call and convertView is not reused, so nothing from a
			// previous position needs clearing.
			View view = mInflater.inflate(R.layout.list_paiming_list, null);
			
			View ll_paiming = view.findViewById(R.id.ll_paiming);
	        // Each row taps through the activity's onClick; the tag carries the row position,
	        // which onClick looks up again in the visible adapter.
	        ll_paiming.setOnClickListener(TJPM_Activity.this);
	        ll_paiming.setTag(i);
	        
			TextView 		tv_paiming_num = (TextView) view.findViewById(R.id.tv_paiming_num);
			ImageView 		iv_paiming_image = (ImageView) view.findViewById(R.id.iv_paiming_image);

			if (i < hot_list_book_data.size()) {	
				// Only the first three rows get a number, 1 to 3; from the fourth row on, the
				// number view keeps whatever the layout gives it.
				if(i <= 2){
					tv_paiming_num.setText(String.valueOf(i+1));
				}
				
				item = hot_list_book_data.get(i);
				
				// Loads the logo rather than the cover. Loading, empty URI and failure all show
				// pic_loading. Images are cached on disk only, decoded as RGB_565, and faded in on
				// first display by AnimateFirstDisplayListener.
				ImageLoader.getInstance().displayImage(item.pzInfo.logoUrl, iv_paiming_image, new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_loading).showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
				.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build(), new AnimateFirstDisplayListener());
			}
			
			return view;
		}
	}
	
	/**
	 * Phone adapter for the rank list, reading rank_list_book_data. It builds rows the same way as
	 * HotListAdapter and also sets a content description on each image.
	 */
	private class RankListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private bookbklistInfo item;
		
		public bookbklistInfo getlistitem(int position) {
			return position < rank_list_book_data.size() ? rank_list_book_data.get(position) : null;
		}
		
		public int getlistsize() {
			return rank_list_book_data.size();
		}
		
		public RankListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return rank_list_book_data.size();
		}

		@Override
		public Object getItem(int i) {
			return i < rank_list_book_data.size() ? rank_list_book_data.get(i)
					: null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
			View view = mInflater.inflate(R.layout.list_paiming_list, null);
			
			View ll_paiming = view.findViewById(R.id.ll_paiming);
	        ll_paiming.setOnClickListener(TJPM_Activity.this);
	        ll_paiming.setTag(i);
	        
			TextView 		tv_paiming_num = (TextView) view.findViewById(R.id.tv_paiming_num);
			ImageView 		iv_paiming_image = (ImageView) view.findViewById(R.id.iv_paiming_image);

			if (i < rank_list_book_data.size()) {
				if(i <= 2){
					tv_paiming_num.setText(String.valueOf(i+1));
				}
				
				item = rank_list_book_data.get(i);
				
				String descript = item.pzInfo.bkmc;
				// Uses the book title as the image's content description; the ""+ turns a null
				// title into the text "null".
				iv_paiming_image.setContentDescription(""+descript);
				
				ImageLoader.getInstance().displayImage(item.pzInfo.logoUrl, iv_paiming_image, new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_loading).showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
				.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build(), new AnimateFirstDisplayListener());
			}
			
			return view;
		}
	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.ll_paiming:
	    	int index_phone = (Integer) v.getTag();
        	bookbklistInfo book_info = null;
        	// The book is looked up in whichever ListView is visible, checking rank first; a
        	// position past the list's end gives null from getItem, and then no screen is opened.
        	if(lv_tjpm_list_rank.getVisibility() == View.VISIBLE){
        		book_info = (bookbklistInfo) adapter_rank.getItem(index_phone);
        	}else if(lv_tjpm_list_hot.getVisibility() == View.VISIBLE){
        		book_info = (bookbklistInfo) adapter_hot.getItem(index_phone);
        	}
        	
            Intent intent = new Intent(this, QKJS_Activity.class);
            if(book_info != null){
            	 intent.putExtra("listid", book_info.listid);
                 startActivity(intent);
            }
            break;
	    // Shelf covers carry an absolute index into list_data set in getView, computed as row
	    // times books per row plus slot. For example, in landscape, row 2 slot i = 3 gives 8*2+3 =
	    // 19.
	    case R.id.iv_book1:
	    case R.id.iv_book2:
	    case R.id.iv_book3:
	    case R.id.iv_book4:
	    case R.id.iv_book5:
	    case R.id.iv_book6:
	    case R.id.iv_book7:
	    case R.id.iv_book8:
	    	// These ids come only from the shelf layouts, which are used only when adapter_rank
	    	// holds a shelf adapter, so the cast matches the adapter in use.
	    	bookbklistInfo shelf_book = ((BaseShelfAdapter) adapter_rank).getlistitem((Integer) v.getTag());
	    	Intent shelf_intent = new Intent(this, QKJS_Activity.class);
	    	shelf_intent.putExtra("listid", shelf_book.listid);
	    	startActivity(shelf_intent);
	    	break;
	    default:
	    	break;
	    }
	}
	
	/**
	 * Shared lookup for both shelf adapters: the position is an index into list_data, not a row
	 * number, and any index past the end gives null.
	 */
	private abstract class BaseShelfAdapter extends BaseAdapter {
		public bookbklistInfo getlistitem(int position) {
			return position < list_data.size() ? list_data.get(position) : null;
		}
		
		public int getlistsize() {
			return list_data.size();
		}
	}
	
	/**
	 * Pad landscape shelf: list_data is cut into rows of maxrowsize = 8 covers, with one
	 * list_shelf_8 row per adapter position and holders reused through convertView.
	 */
	private class ShelfAdapterland extends BaseShelfAdapter{
		
		private LayoutInflater mInflater;
		private int				maxrowsize 	= 8;
		
		public ShelfAdapterland(Context context) {
			super();
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count is the book count divided by 8, rounded up: 21 books give 21/8 = 2 with 5
			// left over, so 3 rows; no books give 0 rows.
			int size = 0;
			if (list_data == null || list_data.size()==0){
				return 0;
			} else {
				size = list_data.size();
				return size%maxrowsize == 0 ? size/maxrowsize : size/maxrowsize +1;
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the row number, not a book; covers are looked up through getlistitem
			// instead.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHold viewhold;
			// Holder pattern: views are found once per inflated row and kept in its tag, so a
			// recycled row keeps its holder and only its images, tags and visibilities are
			// rewritten below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_shelf_8, null);
				
				viewhold = new ViewHold();
				viewhold.ll_book1 = (LinearLayout) convertView.findViewById(R.id.ll_book1);
				viewhold.ll_book2 = (LinearLayout) convertView.findViewById(R.id.ll_book2);
				viewhold.ll_book3 = (LinearLayout) convertView.findViewById(R.id.ll_book3);
				viewhold.ll_book4 = (LinearLayout) convertView.findViewById(R.id.ll_book4);
				viewhold.ll_book5 = (LinearLayout) convertView.findViewById(R.id.ll_book5);
				viewhold.ll_book6 = (LinearLayout) convertView.findViewById(R.id.ll_book6);
				viewhold.ll_book7 = (LinearLayout) convertView.findViewById(R.id.ll_book7);
				viewhold.ll_book8 = (LinearLayout) convertView.findViewById(R.id.ll_book8);
				viewhold.iv_book1 = (ImageView) convertView.findViewById(R.id.iv_book1);
				viewhold.iv_book2 = (ImageView) convertView.findViewById(R.id.iv_book2);
				viewhold.iv_book3 = (ImageView) convertView.findViewById(R.id.iv_book3);
				viewhold.iv_book4 = (ImageView) convertView.findViewById(R.id.iv_book4);
				viewhold.iv_book5 = (ImageView) convertView.findViewById(R.id.iv_book5);
				viewhold.iv_book6 = (ImageView) convertView.findViewById(R.id.iv_book6);
				viewhold.iv_book7 = (ImageView) convertView.findViewById(R.id.iv_book7);
				viewhold.iv_book8 = (ImageView) convertView.findViewById(R.id.iv_book8);
				
				viewhold.iv_stop1 = (ImageView) convertView.findViewById(R.id.iv_stop1);
				viewhold.iv_stop2 = (ImageView) convertView.findViewById(R.id.iv_stop2);
				viewhold.iv_stop3 = (ImageView) convertView.findViewById(R.id.iv_stop3);
				viewhold.iv_stop4 = (ImageView) convertView.findViewById(R.id.iv_stop4);
				viewhold.iv_stop5 = (ImageView) convertView.findViewById(R.id.iv_stop5);
				viewhold.iv_stop6 = (ImageView) convertView.findViewById(R.id.iv_stop6);
				viewhold.iv_stop7 = (ImageView) convertView.findViewById(R.id.iv_stop7);
				viewhold.iv_stop8 = (ImageView) convertView.findViewById(R.id.iv_stop8);
				convertView.setTag(viewhold);
			} else {
				viewhold = (ViewHold) convertView.getTag();
			}
			// number of books in this row; the last row may be partly filled
			int size = 0;
			// With 21 books, rows 0 and 1 pass (8 and 16 are at most 21) and get 8; row 2 fails
			// (24 > 21) and gets 21 - 16 = 5.
			if((position+1) * maxrowsize <= list_data.size()){
				size = maxrowsize;
			} else {
				size = list_data.size()-maxrowsize*position;
			}
			// Slot i of this row shows book maxrowsize*position + i. The visibility block runs
			// only in the slot whose number equals size; it shows slots 2 to size and hides the
			// rest. Because rows are recycled, a full row sets every slot visible again in case it
			// last showed a shorter row. Slot 1's layout is never hidden.
			for (int i = 0; i < size; i++) {
				final int index = maxrowsize*position+i;
				final bookbklistInfo info = list_data.get(index);
				if (i == 0) {
					viewhold.iv_stop1.setTag(index);
					viewhold.iv_book1.setTag(index);
					
					// The first cover goes through ImageLoader with the same options as the phone
					// rows but without the fade-in listener; covers 2 to 8 go through
					// imagedownloader.
					ImageLoader.getInstance().displayImage(info.coverPath, viewhold.iv_book1, new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.pic_loading).showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
					.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build());
					
					if(size == 1){
						viewhold.ll_book2.setVisibility(View.INVISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				}
					
				if (i == 1) {
					viewhold.iv_stop2.setTag(index);
					viewhold.iv_book2.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book2);
					
					if(size == 2){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				}
					
				if (i == 2) {
					viewhold.iv_stop3.setTag(index);
					viewhold.iv_book3.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book3);
					
					if(size == 3){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				}
					
				if (i == 3) {
					viewhold.iv_stop4.setTag(index);
					viewhold.iv_book4.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book4);
					if(size == 4){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				}
					
				if (i == 4) {
					viewhold.iv_stop5.setTag(index);
					viewhold.iv_book5.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book5);
					if(size == 5){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.VISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
					}
					
				if (i == 5) {
					viewhold.iv_stop6.setTag(index);
					viewhold.iv_book6.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book6);
					if(size == 6){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.VISIBLE);
						viewhold.ll_book6.setVisibility(View.VISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
					}
						
				if (i == 6) {
					viewhold.iv_stop7.setTag(index);
					viewhold.iv_book7.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book7);
					if(size == 7){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.VISIBLE);
						viewhold.ll_book6.setVisibility(View.VISIBLE);
						viewhold.ll_book7.setVisibility(View.VISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				}
						
				if (i == 7) {
					viewhold.iv_stop8.setTag(index);
					viewhold.iv_book8.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book8);
					if(size == 8){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.VISIBLE);
						viewhold.ll_book6.setVisibility(View.VISIBLE);
						viewhold.ll_book7.setVisibility(View.VISIBLE);
						viewhold.ll_book8.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// Listeners are set again on every bind; onClick tells the books apart only by the
			// image tags set in the loop above.
			viewhold.iv_book1.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book2.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book3.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book4.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book5.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book6.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book7.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book8.setOnClickListener(TJPM_Activity.this);

			// Every stop icon is set GONE on each bind, whatever book its slot shows.
			viewhold.iv_stop1.setVisibility(View.GONE);
			viewhold.iv_stop2.setVisibility(View.GONE);
			viewhold.iv_stop3.setVisibility(View.GONE);
			viewhold.iv_stop4.setVisibility(View.GONE);
			viewhold.iv_stop5.setVisibility(View.GONE);
			viewhold.iv_stop6.setVisibility(View.GONE);
			viewhold.iv_stop7.setVisibility(View.GONE);
			viewhold.iv_stop8.setVisibility(View.GONE);
			return convertView;
		}

		private class ViewHold {
			public LinearLayout ll_book1;
			public LinearLayout ll_book2;
			public LinearLayout ll_book3;
			public LinearLayout ll_book4;
			public LinearLayout ll_book5;
			public LinearLayout ll_book6;
			public LinearLayout ll_book7;
			public LinearLayout ll_book8;
			public ImageView iv_stop1;
			public ImageView iv_stop2;
			public ImageView iv_stop3;
			public ImageView iv_stop4;
			public ImageView iv_stop5;
			public ImageView iv_stop6;
			public ImageView iv_stop7;
			public ImageView iv_stop8;
			public ImageView iv_book1;
			public ImageView iv_book2;
			public ImageView iv_book3;
			public ImageView iv_book4;
			public ImageView iv_book5;
			public ImageView iv_book6;
			public ImageView iv_book7;
			public ImageView iv_book8;
		}
	}
	
	/**
	 * Pad portrait shelf: the same scheme as ShelfAdapterland, with maxrowsize = 6 and the
	 * list_shelf_land layout, and the first cover fades in through AnimateFirstDisplayListener.
	 */
	private class ShelfAdapter extends BaseShelfAdapter{
		
		private LayoutInflater mInflater;
		private int				maxrowsize 	= 6;
		
		public ShelfAdapter(Context context) {
			super();
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int size = 0;
			if (list_data == null || list_data.size()==0){
				return 0;
			} else {
				size = list_data.size();
				Log.i("getCount size", ""+size);
				// Rounds up as in the landscape adapter: 13 books give 13/6 = 2 with 1 left over,
				// so 3 rows.
				return size%maxrowsize == 0 ? size/maxrowsize : size/maxrowsize +1;
			}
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHold viewhold;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_shelf_land, null);
				
				viewhold = new ViewHold();
				viewhold.ll_book1 = (LinearLayout) convertView.findViewById(R.id.ll_book1);
				viewhold.ll_book2 = (LinearLayout) convertView.findViewById(R.id.ll_book2);
				viewhold.ll_book3 = (LinearLayout) convertView.findViewById(R.id.ll_book3);
				viewhold.ll_book4 = (LinearLayout) convertView.findViewById(R.id.ll_book4);
				viewhold.ll_book5 = (LinearLayout) convertView.findViewById(R.id.ll_book5);
				viewhold.ll_book6 = (LinearLayout) convertView.findViewById(R.id.ll_book6);
				viewhold.iv_book1 = (ImageView) convertView.findViewById(R.id.iv_book1);
				viewhold.iv_book2 = (ImageView) convertView.findViewById(R.id.iv_book2);
				viewhold.iv_book3 = (ImageView) convertView.findViewById(R.id.iv_book3);
				viewhold.iv_book4 = (ImageView) convertView.findViewById(R.id.iv_book4);
				viewhold.iv_book5 = (ImageView) convertView.findViewById(R.id.iv_book5);
				viewhold.iv_book6 = (ImageView) convertView.findViewById(R.id.iv_book6);
				viewhold.iv_stop1 = (ImageView) convertView.findViewById(R.id.iv_stop1);
				viewhold.iv_stop2 = (ImageView) convertView.findViewById(R.id.iv_stop2);
				viewhold.iv_stop3 = (ImageView) convertView.findViewById(R.id.iv_stop3);
				viewhold.iv_stop4 = (ImageView) convertView.findViewById(R.id.iv_stop4);
				viewhold.iv_stop5 = (ImageView) convertView.findViewById(R.id.iv_stop5);
				viewhold.iv_stop6 = (ImageView) convertView.findViewById(R.id.iv_stop6);
				convertView.setTag(viewhold);
			} else {
				viewhold = (ViewHold) convertView.getTag();
			}
			// number of books in this row; the last row may be partly filled
			int size = 0;
			// With 13 books, rows 0 and 1 get 6 each and row 2 gets 13 - 12 = 1, which takes the
			// size == 1 branch in slot 1 and hides slots 2 to 6.
			if((position+1) * maxrowsize <= list_data.size()){
				size = maxrowsize;
			} else {
				size = list_data.size()-maxrowsize*position;
			}
			for (int i = 0; i < size; i++) {
				final int index = maxrowsize*position+i;
				final bookbklistInfo info = list_data.get(index);
				if (i == 0) {
					viewhold.iv_stop1.setTag(index);
					viewhold.iv_book1.setTag(index);
					ImageLoader.getInstance().displayImage(info.coverPath, viewhold.iv_book1, new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.pic_loading).showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
					.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build(), new AnimateFirstDisplayListener());
					
					if(size == 1){
						viewhold.ll_book2.setVisibility(View.INVISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
					}
				}
					
				if (i == 1) {
					viewhold.iv_stop2.setTag(index);
					viewhold.iv_book2.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book2);
					if(size == 2){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
					}
				}
					
				if (i == 2) {
					viewhold.iv_stop3.setTag(index);
					viewhold.iv_book3.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book3);
					if(size == 3){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
					}
				}
					
				if (i == 3) {
					viewhold.iv_stop4.setTag(index);
					viewhold.iv_book4.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book4);
					if(size == 4){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
					}
				}
					
				if (i == 4) {
					viewhold.iv_stop5.setTag(index);
					viewhold.iv_book5.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book5);
					if(size == 5){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.VISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
					}
				}
					
					
				if (i == 5) {
					viewhold.iv_stop6.setTag(index);
					viewhold.iv_book6.setTag(index);
					imagedownloader.download(info.coverPath, viewhold.iv_book6);
					if(size == 6){
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.VISIBLE);
						viewhold.ll_book6.setVisibility(View.VISIBLE);
					}
				}
			}
			
			viewhold.iv_book1.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book2.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book3.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book4.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book5.setOnClickListener(TJPM_Activity.this);
        	viewhold.iv_book6.setOnClickListener(TJPM_Activity.this);

			viewhold.iv_stop1.setVisibility(View.GONE);
			viewhold.iv_stop2.setVisibility(View.GONE);
			viewhold.iv_stop3.setVisibility(View.GONE);
			viewhold.iv_stop4.setVisibility(View.GONE);
			viewhold.iv_stop5.setVisibility(View.GONE);
			viewhold.iv_stop6.setVisibility(View.GONE);
			Log.i("view", "" + (convertView == null));
			return convertView;
		}

		private class ViewHold {
			public LinearLayout ll_book1;
			public LinearLayout ll_book2;
			public LinearLayout ll_book3;
			public LinearLayout ll_book4;
			public LinearLayout ll_book5;
			public LinearLayout ll_book6;
			public ImageView iv_stop1;
			public ImageView iv_stop2;
			public ImageView iv_stop3;
			public ImageView iv_stop4;
			public ImageView iv_stop5;
			public ImageView iv_stop6;
			public ImageView iv_book1;
			public ImageView iv_book2;
			public ImageView iv_book3;
			public ImageView iv_book4;
			public ImageView iv_book5;
			public ImageView iv_book6;
		}
	}
	
	/**
	 * Fades a freshly loaded image in over 500 ms the first time its URI completes, and shows
	 * later loads of the same URI without animation. displayedImages is static, so this record is
	 * shared by every instance and adapter for the life of the process, and no code here removes
	 * entries. The synchronized list guards each single call on it.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap means there is nothing to animate, and its URI is not recorded, so a
			// later successful load of it still fades in.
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
