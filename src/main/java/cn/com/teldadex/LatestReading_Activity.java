/*
 * Shows the user's recently read books from local storage as a list whose rows each hold up to
 * three covers. onCreate wires the top and bottom toolbars, which differ by the channel
 * Tools.checkChannel reports, and attaches the adapter; onResume reloads list_data from
 * BookInfoDAO whenever the screen comes back. The adapter reads the shared list_data and the
 * delete flag, and tags each cover and stop image with its flat index into list_data. The
 * activity's onClick uses that tag either to open the book in QKJS_Activity or to delete its
 * record and reload. The edit button and onLongClick both flip delete, which decides on the next
 * redraw whether the stop icons show.
 */
package cn.com.teldadex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.teldadex.adapter.ImageDownloader;
import cn.com.teldadex.db.BookInfoDAO;
import cn.com.teldadex.db.BookInfoDTO;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.pojo.bookbkpzInfo;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;

import java.util.ArrayList;
import java.util.List;

// 最近阅读页面
public class LatestReading_Activity extends BaseActivity implements OnClickListener, OnLongClickListener
{
	private ImageView toolBar_top_setting;
	/**
	 * Shared downloader from the application object, used in getView to load cover images into
	 * recycled ImageViews.
	 */
	private ImageDownloader imagedownloader = SpaceApplication.imagedownloader;
	private ImageView toolBar_top_back;
	
	private TextView tv_favourite_edit;
	private View toolBar_bottom_shouye;
	private View toolBar_bottom_fenlei;
	private View toolBar_bottom_tuijian;
	private View toolBar_bottom_home;
	private View toolBar_bottom_setting;
	
	private ListView lv_favourite_list;
	private BaseShelfAdapter adapter;
	
	private BookInfoDAO bookinfodao;
	/**
	 * Cleared and refilled by prelistview and read directly by the adapters, so the same list
	 * object must live as long as the activity.
	 */
	private List<BookInfoDTO> list_data;// 最近阅读本地缓存
	
	private ImageView iv_org_logo;
	private ImageView toolbar_bg;
	
	/**
	 * 删除标识符；
	 */
	private boolean delete = false;
	
	@Override
	protected void onStart(){
		super.onStart();
		EasyTracker.getInstance().activityStart(this); // Google Analytic 加入activity开始监听
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this); // Google Analytic 加入activity结束监听
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, which return null without
		// it.
		setContentView(R.layout.activity_latest_reading);
		//初始化底部导航按钮
		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home = findViewById(R.id.daohang_home);
		toolBar_bottom_setting = findViewById(R.id.daohang_setting);
		
		//对版本进行检查
		if(Tools.checkChannel(Tools.PACKAGE_NAME)==Tools.CHANNEL_RALDAVAN){
			//如果是官方版本
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
		
		// The home tab is the only bottom tab whose background is changed here.
		toolBar_bottom_home.setBackgroundResource(R.color.background_grey);
		
		toolBar_bottom_setting.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LatestReading_Activity.this, Setting_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_shouye.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LatestReading_Activity.this, XKTJ_Activity.class);
				startActivity(intent);
			}
		});
		
		//如果不是报刊版本,底部分类按钮的逻辑
		if(Tools.checkChannel(Tools.PACKAGE_NAME)!=Tools.CHANNEL_RALDAVAN_SINGLE){
			// Every channel except CHANNEL_RALDAVAN_SINGLE opens FenleiPad_Activity from this tab;
			// that channel instead opens QKJS_Activity with the listid of the first entry in
			// SpaceApplication.tjbklistinfos.
			toolBar_bottom_fenlei.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(LatestReading_Activity.this, FenleiPad_Activity.class);
					startActivity(intent);
				}
			});
		}else{
			toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Index 0 is read at click time, so tjbklistinfos must hold at least one entry
					// by then.
					bookbklistInfo book_info = SpaceApplication.tjbklistinfos.get(0);
					Intent intent = new Intent(LatestReading_Activity.this, QKJS_Activity.class);
					intent.putExtra("listid", book_info.listid);
					startActivity(intent);
				}
			});
		}
		
		//底部推荐点击事件逻辑
		toolBar_bottom_tuijian.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LatestReading_Activity.this,TJPM_Activity.class);
				startActivity(intent);
			}
		});
		
		//底部home按钮的点击事件
		toolBar_bottom_home.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LatestReading_Activity.this, Home_Activity.class);
				startActivity(intent);
			}
		});
		
		
		// 设置头部返回按钮
		toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolBar_top_back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Closes this screen and returns to whichever activity started it.
				finish();
			}
		});
		// 设置头部设置按钮
		toolBar_top_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);
		toolBar_top_setting.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent_setting = new Intent(LatestReading_Activity.this, Setting_Activity.class);
				startActivity(intent_setting);
			}
		});
		
		//设置ToolBar上Logo
		iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
		// Stays null when none of the three channel branches matches, and the isEmpty check below
		// then skips the logo download.
		String org_logo_url = null;
		
		//根据版本设置logo
		if(Tools.checkChannel(Tools.PACKAGE_NAME)==Tools.CHANNEL_RALDAVAN){
			org_logo_url  = SpaceApplication.getPrefValue(StringConstants.logo_top_logo);
			// This channel has no toolbar background image, so toolbar_bg is left null.
			toolbar_bg = null;
		}else if(Tools.checkChannel(Tools.PACKAGE_NAME)==Tools.CHANNEL_BOOKAN){
			org_logo_url  = SpaceApplication.getPrefValue(StringConstants.logo_org_logo);
			toolbar_bg = (ImageView) findViewById(R.id.toolbar_bg);
			String org_logo_bg_url = SpaceApplication.getPrefValue(StringConstants.logo_org_logo_bg);
			//设置头部背景图，如果org_logo的链接为空，则不对toolbar_bg进行图片加载
			if(org_logo_url!=null){
				SpaceApplication.imagedownloader.download(org_logo_bg_url, toolbar_bg);
			}
		}else if(Tools.checkChannel(Tools.PACKAGE_NAME)==Tools.CHANNEL_RALDAVAN_SINGLE){
			org_logo_url  = SpaceApplication.getPrefValue(StringConstants.logo_mag_logo);
			toolbar_bg = null;
		}
		
		//如果url获取失败，则不进行加载
		if(!TextUtils.isEmpty(org_logo_url)){
			// TextUtils.isEmpty is true for both null and an empty string, so a missing preference
			// leaves the layout's own logo untouched.
			SpaceApplication.imagedownloader.download(org_logo_url, iv_org_logo);
		}
		
		//ToolBar上删除按钮点击事件
		tv_favourite_edit = (TextView) findViewById(R.id.favourite_edit);
		tv_favourite_edit.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Each tap flips delete mode, and notifyDataSetChanged redraws every row so all
				// stop icons appear or vanish together.
				delete = !delete;
				adapter.notifyDataSetChanged();
			}
		});
		
		// The DAO and list_data must exist before the adapter is used; they stay empty until
		// onResume, which runs after onCreate, fills them.
		bookinfodao = new BookInfoDAO();
		list_data = new ArrayList<BookInfoDTO>();
		
		// **********初始化ListView***************//
		lv_favourite_list = (ListView) findViewById(R.id.lv_latest_read_list);
		
		// PhoneShelfAdapter is the only concrete subclass of BaseShelfAdapter in this class and
		// lays out three books per row.
		adapter = new PhoneShelfAdapter(this);
		lv_favourite_list.setAdapter(adapter);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reloading on every resume shows changes to the stored list made while another screen was
		// in front.
		prelistview();
	}
	
	private void prelistview()
	{
		// Clearing first makes repeated calls replace the data instead of appending; a null or
		// empty DAO result leaves the shelf empty, so getCount returns 0.
		list_data.clear();
		List<BookInfoDTO> list = bookinfodao.getAllBookList(getApplicationContext());
		
		if (list != null && list.size() > 0)
		{
			list_data.addAll(list);
		}
		// Called even when nothing was added, so rows from the previous data disappear.
		adapter.notifyDataSetChanged();
	}
	
	// 书本及删除按钮的点击事件
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// ImageView的点击事件时间
			case R.id.iv_book1:
			case R.id.iv_book2:
			case R.id.iv_book3:
			case R.id.iv_book4:
			case R.id.iv_book5:
			case R.id.iv_book6:
			case R.id.iv_book7:
			case R.id.iv_book8:
			{
				
				// The tag is the flat index getView set, row position times 3 plus column; for
				// example, the second cover in row position 2 carries 2*3+1 = 7.
				Integer index = (Integer) v.getTag();
				BookInfoDTO book_dto = adapter.getlistitem(index);
				// 只需要部分的字段，不需要全部的信息
				bookbklistInfo book_info = convertFromDAO(book_dto);
				
				// Both the converted record and its listid are passed to QKJS_Activity as extras.
				Intent intent = new Intent(LatestReading_Activity.this, QKJS_Activity.class);
				
				intent.putExtra("book_info", book_info);
				intent.putExtra("listid", book_info.listid);
				startActivity(intent);
			}
				break;
			// imageview对应的删除点击事件
			case R.id.iv_stop1:
			case R.id.iv_stop2:
			case R.id.iv_stop3:
			case R.id.iv_stop4:
			case R.id.iv_stop5:
			case R.id.iv_stop6:
			case R.id.iv_stop7:
			case R.id.iv_stop8:
			{
				
				Integer index = (Integer) v.getTag();
				// Deletes by the tapped record's listid, then reloads everything from the DAO so
				// row counts and tags are recomputed from the shortened list.
				bookinfodao.deleteBookInfo(getApplicationContext(), adapter.getlistitem(index).getListid());
				prelistview();
			}
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Builds a bookbklistInfo with a nested bookbkpzInfo from a stored record, turning its string
	 * fields back into ints and booleans.
	 */
	private bookbklistInfo convertFromDAO(BookInfoDTO book)
	{
		bookbklistInfo book_local = new bookbklistInfo();
		
		book_local.setBkdz(book.getBkdz());
		book_local.setCoverPath(book.getCoverPath());
		book_local.setListid(book.getListid());
		book_local.setFreeType(book.getFreeType());
		String qishu_str = book.getQishu();
		// The issue number is parsed only when it is all digits: "12" gives 12, while "12a" leaves
		// setQishu uncalled.
		if (qishu_str.matches("^[0-9]+$"))
		{
			book_local.setQishu(Integer.parseInt(qishu_str));
		}
		book_local.setBkpath(book.getBkpath());
		book_local.setUpdatedate(book.getUpdatetime());
		
		String ifFree_str = book.getIfFree();
		boolean ifFree = false;
		
		// Only the exact lowercase string "true" counts; null, "TRUE" or "1" all give false.
		// getCanDL below follows the same rule.
		if (ifFree_str != null && ifFree_str.equals("true"))
		{
			ifFree = true;
		}
		book_local.setIfFree(ifFree);
		
		String can_download_str = book.getCanDL();
		
		boolean can_download = false;
		if (can_download_str != null && can_download_str.equals("true"))
		{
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
		// No digit check runs before this, so rank must hold a decimal integer or Integer.parseInt
		// throws NumberFormatException.
		pzInfo.setRank(Integer.parseInt(rank_str));
		pzInfo.setLogoUrl(book.getLogoUrl());
		book_local.pzInfo = pzInfo;
		return book_local;
	}
	
	@Override
	public boolean onLongClick(View v)
	{
		// Flips the same delete flag as the edit button; returning false marks the long click as
		// not consumed.
		delete = !delete;
		adapter.notifyDataSetChanged();
		return false;
	}
	
	/**
	 * 书架adapter
	 * 
	 */
	private abstract class BaseShelfAdapter extends BaseAdapter
	{
		/**
		 * Positions at or past the end give null rather than an exception; negative positions are
		 * not checked.
		 */
		public BookInfoDTO getlistitem(int position)
		{
			BookInfoDTO listitem = null;
			if (position < list_data.size())
			{
				listitem = list_data.get(position);
			}
			return listitem;
		}
		
		public int getlistsize()
		{
			// Counts books, while getCount below counts rows.
			return list_data.size();
		}
	}
	
	/**
	 * 手机版书架adapter，每行3本；
	 * 
	 */
	private class PhoneShelfAdapter extends BaseShelfAdapter
	{
		private LayoutInflater mInflater;
		
		/**
		 * Books per row; getCount and getView derive row counts and flat indexes from it, and
		 * ViewHold has exactly three slots, so a different value needs matching layout and holder
		 * changes.
		 */
		private int maxrowsize = 3;
		
		public PhoneShelfAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
		}
		
		@Override
		public int getCount()
		{
			// The row count is the ceiling of size / 3: 7 books give 7/3 = 2 with remainder 1, so
			// 3 rows, while 6 books give exactly 2.
			int count = 0;
			if (list_data == null || list_data.size() == 0) // 如果size==0，则返回
			{
				count = 0;
			}else
			{
				int size = list_data.size();
				if (size % maxrowsize == 0)
				{
					count = size / maxrowsize;
				}else
				{
					count = size / maxrowsize + 1;
				}
			}
			return count;
		}
		
		@Override
		public Object getItem(int position)
		{
			// Returns the row position itself; getView finds the books through list_data, not
			// through this value.
			return position;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHold viewhold = null;
			// Views are inflated once and cached in a ViewHold stored as the view's tag, then
			// reused when the ListView recycles rows.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_shelf_phone_3, null);
				viewhold = new ViewHold();
				viewhold.ll_book1 = (LinearLayout) convertView.findViewById(R.id.ll_book1);
				viewhold.ll_book2 = (LinearLayout) convertView.findViewById(R.id.ll_book2);
				viewhold.ll_book3 = (LinearLayout) convertView.findViewById(R.id.ll_book3);
				
				viewhold.iv_book1 = (ImageView) convertView.findViewById(R.id.iv_book1);
				viewhold.iv_book2 = (ImageView) convertView.findViewById(R.id.iv_book2);
				viewhold.iv_book3 = (ImageView) convertView.findViewById(R.id.iv_book3);
				
				// stop
				viewhold.iv_stop1 = (ImageView) convertView.findViewById(R.id.iv_stop1);
				viewhold.iv_stop2 = (ImageView) convertView.findViewById(R.id.iv_stop2);
				viewhold.iv_stop3 = (ImageView) convertView.findViewById(R.id.iv_stop3);
				
				convertView.setTag(viewhold);
			}else
			{
				
				viewhold = (ViewHold) convertView.getTag();
			}
			
			int rowsize = 0;
			// Full rows hold 3 books and the last row holds the remainder: with 7 books, row
			// position 2 gives (2+1)*3 = 9 > 7, so rowsize = 7 - 3*2 = 1.
			if ((position + 1) * maxrowsize <= list_data.size())
			{
				rowsize = maxrowsize;
			}else
			{
				rowsize = list_data.size() - maxrowsize * position;
			}
			
			for (int i = 0; i < rowsize; i++)
			{
				
				// The same flat index goes into the tags that onClick reads back.
				int index = maxrowsize * position + i;
				BookInfoDTO info = list_data.get(index);
				if (i == 0)
				{
					viewhold.iv_stop1.setTag(Integer.valueOf(index));
					viewhold.iv_book1.setTag(Integer.valueOf(index));
					
					// 下载图片
					imagedownloader.download(info.getCoverPath(), viewhold.iv_book1);
					
					// rowsize小于3时，不显示没有的图片信息
					if (rowsize == 1)
					{
						// INVISIBLE rather than GONE keeps the first cover in its own column when
						// a row holds a single book.
						viewhold.ll_book2.setVisibility(View.INVISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
					}
				}else if (i == 1)
				{
					
					viewhold.iv_stop2.setTag(Integer.valueOf(index));
					viewhold.iv_book2.setTag(Integer.valueOf(index));
					
					// 下载图片
					imagedownloader.download(info.getCoverPath(), viewhold.iv_book2);
					// rowsize小于3时，不显示没有的图片信息
					if (rowsize == 2)
					{
						// A recycled row may arrive with slots hidden by an earlier, shorter row,
						// so each branch sets visibility for its own rowsize.
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
					}
				}else if (i == 2)
				{
					viewhold.iv_stop3.setTag(Integer.valueOf(index));
					viewhold.iv_book3.setTag(Integer.valueOf(index));
					
					// 下载图片
					imagedownloader.download(info.getCoverPath(), viewhold.iv_book3);
					// 满一行时全部显示
					if (rowsize == 3)
					{
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// 设置点击事件
			viewhold.iv_book1.setOnClickListener(LatestReading_Activity.this);
			viewhold.iv_book2.setOnClickListener(LatestReading_Activity.this);
			viewhold.iv_book3.setOnClickListener(LatestReading_Activity.this);
			
			viewhold.iv_stop1.setOnClickListener(LatestReading_Activity.this);
			viewhold.iv_stop2.setOnClickListener(LatestReading_Activity.this);
			viewhold.iv_stop3.setOnClickListener(LatestReading_Activity.this);
			// In delete mode all three stop icons show; otherwise they are GONE.
			if (delete)
			{
				viewhold.iv_stop1.setVisibility(View.VISIBLE);
				viewhold.iv_stop2.setVisibility(View.VISIBLE);
				viewhold.iv_stop3.setVisibility(View.VISIBLE);
			}else
			{
				viewhold.iv_stop1.setVisibility(View.GONE);
				viewhold.iv_stop2.setVisibility(View.GONE);
				viewhold.iv_stop3.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		// viewhold来缓存对应的控件
		private class ViewHold
		{
			/**
			 * Slot containers, the only views whose visibility changes with the number of books in
			 * the row.
			 */
			public LinearLayout ll_book1, ll_book2, ll_book3;
			
			public ImageView iv_book1, iv_book2, iv_book3;
			
			public ImageView iv_stop1, iv_stop2, iv_stop3;
			
		}
	}
}
