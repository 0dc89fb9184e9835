/*
 * Shows per-category book statistics as a grid on large screens or a list on small ones, framed by
 * top and bottom toolbars that open other activities. onCreate wires the toolbars, picks a logo
 * URL from preferences by distribution channel, sets up the adapter and the chosen view, then
 * starts an AsyncTask fetch. On success, the task's onPostExecute refills the shared
 * bookstatslist, refreshes the adapter and writes the list to preferences and SpaceApplication. In
 * grid mode the adapter inserts a logo cell at position 4, so getView and onItemClick both shift
 * later positions back by one.
 */
package cn.com.teldadex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookAllStats;
import cn.com.teldadex.utils.TaskManager;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FenleiPad_Activity extends BaseActivity implements
		OnItemClickListener, OnClickListener {

	private GridView sortGridView;
	private ListView sortlistView;
	private SortAdapter sortadapter;

	/**
	 * Keeps the most recent fetch task so getAllSortStats can tell whether one is still running.
	 */
	private getAllSortStatsTask getallsortstatstask;

	/**
	 * Shared by the adapter, the fetch task and onItemClick; only onPostExecute replaces its
	 * contents.
	 */
	private List<bookAllStats> bookstatslist = new ArrayList<bookAllStats>();
	private ProgressBar progress;

	private ImageView iv_org_logo;
	private ImageView toolbar_bg;

	private View toolBar_bottom_shouye;
	private View toolBar_bottom_fenlei;
	private View toolBar_bottom_tuijian;
	private View toolBar_bottom_home;
	private View toolBar_bottom_setting;
	private View toolBar_bottom_moreapp;
	
	private ImageView toolBar_top_back;
	private ImageView toolBar_top_delete;
	private ImageView toolBar_top_search;
	private ImageView toolBar_top_setting;
	private TextView toolBar_top_kind_name;

	/**
	 * Collects started fetch tasks so onDestroy can cancel them together.
	 */
	private TaskManager mTaskManager = new TaskManager();

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fenlei_pad);

		// Bottom ToolBar
		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home = findViewById(R.id.daohang_home);
		toolBar_bottom_setting = findViewById(R.id.daohang_setting);
		
		// The more-apps button is looked up and shown only for the single channel, so
		// toolBar_bottom_moreapp stays null in every other channel.
		if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE){
			toolBar_bottom_moreapp = findViewById(R.id.daohang_moreapp);
			toolBar_bottom_moreapp.setVisibility(View.VISIBLE);
			toolBar_bottom_moreapp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FenleiPad_Activity.this,MoreApp_Activity.class);
					startActivity(intent);
				}
			});
		}
		
		if(Tools.checkChannel(Tools.PACKAGE_NAME)==Tools.CHANNEL_RALDAVAN || Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN){
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
	
		// The grey background marks categories as the current tab, which is why its own click
		// handler below does nothing.
		toolBar_bottom_fenlei.setBackgroundResource(R.color.background_grey);
		toolBar_bottom_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FenleiPad_Activity.this,
						Setting_Activity.class);
				startActivity(intent);
			}
		});
		
		toolBar_bottom_shouye.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FenleiPad_Activity.this,XKTJ_Activity.class);
				startActivity(intent);
			}
		});
		
		toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		toolBar_bottom_tuijian.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FenleiPad_Activity.this,TJPM_Activity.class);
				startActivity(intent);
			}
		});
		
		toolBar_bottom_home.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FenleiPad_Activity.this,Home_Activity.class);
				startActivity(intent);
			}
		});

		// Top ToolBar
		toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolBar_top_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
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
				Intent intent_search = new Intent(FenleiPad_Activity.this,Search_Activity.class);
				startActivity(intent_search);
			}
		});
		
		toolBar_top_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);
		toolBar_top_setting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent_setting = new Intent(FenleiPad_Activity.this,Setting_Activity.class);
				startActivity(intent_setting);
			}
		});
		
		toolBar_top_kind_name =  (TextView) findViewById(R.id.toolbar_tv_kind);
		toolBar_top_kind_name.setText(R.string.fenlei);

		iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
		String org_logo_url = null;
		// Each channel reads a different preference key for the logo, and only the BOOKAN channel
		// loads a toolbar background. If no channel matches, org_logo_url stays null and no
		// download starts.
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
			SpaceApplication.imagedownloader
					.download(org_logo_url, iv_org_logo);
		}

		// progress must be assigned before getAllSortStats or dismissprogress run, because both
		// paths end up hiding it.
		progress = (ProgressBar) findViewById(R.id.progress);
		sortadapter = new SortAdapter(this);

		InitSortGridView();

		// With no entries yet, a network fetch starts and the spinner stays until onPostExecute
		// hides it; otherwise the spinner is hidden at once.
		if (bookstatslist.size() == 0) {
			getAllSortStats();
		} else {
			dismissprogress();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the tasks registered in getAllSortStats through the task manager.
		mTaskManager.cancleAll();
	}

	private void getAllSortStats() {
		// Starts a new fetch only when none exists or the previous one is not running, so repeated
		// calls never run two fetches at once.
		if (getallsortstatstask == null
				|| getallsortstatstask.getStatus() != Status.RUNNING) {
			getallsortstatstask = new getAllSortStatsTask();
			getallsortstatstask.execute();

			mTaskManager.addTask(getallsortstatstask);
		}
	}

	/**
	 * Flattens the list into preferences as a count key plus six keys per entry suffixed with its
	 * index; for 3 entries the count is "3" and the keys end in _0, _1 and _2.
	 */
	private void cacheBookState(List<bookAllStats> state_list) {
		int stateSize = state_list.size();
		SpaceApplication.setPrefValue("fenlei_book_kind_count", "" + stateSize);

		for (int pos = 0; pos < stateSize; pos += 1) {
			bookAllStats state = state_list.get(pos);

			SpaceApplication.setPrefValue("fenlei_book_kind_pzcnt_" + pos,
					state.pzcnt);
			SpaceApplication.setPrefValue("fenlei_book_kind_qscnt_" + pos,
					state.qscnt);
			SpaceApplication.setPrefValue("fenlei_book_kind_sortid_" + pos,
					state.sortid);
			SpaceApplication.setPrefValue("fenlei_book_kind_sortname_" + pos,
					state.sortname);
			SpaceApplication.setPrefValue("fenlei_book_kind_sortimg4pad_" + pos,
					state.sortimg4pad);
			SpaceApplication.setPrefValue(
					"fenlei_book_kind_sortimg4phone_" + pos,
					state.sortimg4phone);
		}
	}

	/**
	 * Rebuilds the list from the keys written by cacheBookState, reading only as many indexes as
	 * the stored count. A null or empty count gives 0 and an empty list.
	 */
	private ArrayList<bookAllStats> getCacheBookState() {
		String state_size_str = SpaceApplication
				.getPrefValue("fenlei_book_kind_count");
		int state_size = 0;
		if (state_size_str != null && !state_size_str.equals("")) {
			state_size = Integer.parseInt(state_size_str);
		}
		ArrayList<bookAllStats> state_list = new ArrayList<bookAllStats>();
		Log.e("FenleiPad read cache book state", "fenlei_book_kind_count: "
				+ state_size);

		for (int pos = 0; pos < state_size; pos += 1) {
			bookAllStats state = new bookAllStats();
			state.pzcnt = SpaceApplication
					.getPrefValue("fenlei_book_kind_pzcnt_" + pos);
			state.qscnt = SpaceApplication
					.getPrefValue("fenlei_book_kind_qscnt_" + pos);
			state.sortid = SpaceApplication
					.getPrefValue("fenlei_book_kind_sortid_" + pos);
			state.sortname = SpaceApplication
					.getPrefValue("fenlei_book_kind_sortname_" + pos);
			state.sortimg4pad = SpaceApplication
					.getPrefValue("fenlei_book_kind_sortimg4pad_" + pos);
			state.sortimg4phone = SpaceApplication
					.getPrefValue("fenlei_book_kind_sortimg4phone_" + pos);

			state_list.add(state);
		}

		return state_list;
	}

	private void dismissprogress() {
		progress.setVisibility(View.GONE);
	}

	/**
	 * GridView实现
	 */
	private void InitSortGridView() {
		// Screen size decides the mode, and only one of sortGridView and sortlistView is assigned;
		// onItemClick tests sortGridView for null to know it is in grid mode.
		if (Tools.getScreenInch(FenleiPad_Activity.this) > Tools.PAD_MINIMUM_INCH) {// Pad

			sortGridView = (GridView) findViewById(R.id.sortgridview);
			sortGridView.setAdapter(sortadapter);
			sortGridView.setOnItemClickListener(FenleiPad_Activity.this);

		} else { // Phone

			sortlistView = (ListView) findViewById(R.id.sortlistview);
			sortlistView.setAdapter(sortadapter);
			sortlistView.setOnItemClickListener(FenleiPad_Activity.this);

		}

	}

	private class SortAdapter extends BaseAdapter {
		private Context mContext;

		public SortAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// In grid mode, 4 or more entries get one extra slot for the logo cell at position 4.
			// For example, 8 entries give 9 cells: positions 0-3 show entries 0-3, position 4 the
			// logo and positions 5-8 entries 4-7. With fewer than 4 entries, or in list mode, the
			// count equals the list size.
			int size = bookstatslist.size();
			if (Tools.getScreenInch(FenleiPad_Activity.this) > Tools.PAD_MINIMUM_INCH) {
				if (size == 0) {
					size = 0;
				} else if (size >= 4) {
					size += 1;
				}
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Indexes the list directly with no logo offset, so grid-mode callers must pass the
			// already shifted index.
			return bookstatslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater mInflater = LayoutInflater.from(mContext);
			View view = null;
			if (Tools.getScreenInch(FenleiPad_Activity.this) <= Tools.PAD_MINIMUM_INCH) {// Phone

				view = mInflater.inflate(R.layout.list_feilei_item, null);
				TextView tv_sortname = (TextView) view
						.findViewById(R.id.tv_sortname);
				TextView tv_pzcnt = (TextView) view.findViewById(R.id.tv_pzcnt);
				TextView tv_qscnt = (TextView) view.findViewById(R.id.tv_qscnt);

				bookAllStats item = (bookAllStats) getItem(position);
				tv_sortname.setText(item.sortname);

				tv_pzcnt.setText(item.pzcnt);
				tv_qscnt.setText(item.qscnt);
				final ImageView iv_feilei_bg = (ImageView) view
						.findViewById(R.id.iv_feilei_bg);
				// The phone image is requested twice: through imagedownloader, and through
				// ImageLoader with disk caching and RGB_565 bitmaps, whose completion callback
				// clears the background and sets the loaded bitmap.
				if (item.sortimg4phone != null) {
					SpaceApplication.imagedownloader.download(item.sortimg4phone,
							iv_feilei_bg);
					ImageLoader.getInstance().loadImage(
							item.sortimg4phone,
							new DisplayImageOptions.Builder()
									.cacheInMemory(false).cacheOnDisc(true)
									.considerExifParams(true)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.build(),
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view,
											loadedImage);
									iv_feilei_bg.setBackgroundDrawable(null);
									iv_feilei_bg.setImageBitmap(loadedImage);
								}
							});
				}

			} else { // Pad

				// Any position other than 4 is a category cell; position 4 is the logo cell
				// counted in by getCount.
				if (position != 4) {
					view = mInflater.inflate(R.layout.feilei_gridview_item,
							null);
					TextView tv_sortname = (TextView) view
							.findViewById(R.id.tv_sortname);
					TextView tv_pzcnt = (TextView) view
							.findViewById(R.id.tv_pzcnt);
					TextView tv_qscnt = (TextView) view
							.findViewById(R.id.tv_qscnt);
					ImageView iv_feilei_bg = (ImageView) view
							.findViewById(R.id.iv_feilei_bg);

					bookAllStats item = null;
					// Positions below 4 map straight to entries; positions above 4 skip the logo
					// cell, so position 5 shows entry 4.
					if (position < 4) {
						item = (bookAllStats) getItem(position);
					} else if (position > 4) {
						item = (bookAllStats) getItem(position - 1);

					}
					if (item.sortimg4pad != null) {
						SpaceApplication.imagedownloader.download(item.sortimg4pad,
								iv_feilei_bg);
					}

					tv_sortname.setText(item.sortname);

					tv_pzcnt.setText(item.pzcnt);
					tv_qscnt.setText(item.qscnt);
				} else {
					// The logo cell always reads the "logo_top_logo" preference, whichever channel
					// branch onCreate took.
					view = mInflater.inflate(R.layout.feilei_gridview_mid, null);
					ImageView iv_logo = (ImageView) view
							.findViewById(R.id.iv_logo);
					String logo_org_logo = SpaceApplication
							.getPrefValue("logo_top_logo");
					SpaceApplication.imagedownloader.download(logo_org_logo,
							iv_logo);

				}
				// Each grid cell is a third of the grid height minus 5 pixels, so a 900-pixel grid
				// gives 295-pixel cells and three rows fit. sortGridView is set here because only
				// grid mode reaches this branch.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						sortGridView.getHeight() / 3 - 5);
				view.setLayoutParams(params);
			}

			return view;
		}

	}

	private class getAllSortStatsTask extends
			AsyncTask<Void, Void, List<bookAllStats>> implements Observer {

		@Override
		protected List<bookAllStats> doInBackground(Void... params) {
			// Stays null when the request throws, after doError has been called with the
			// exception.
			List<bookAllStats> allSortStats = null;

			try {
				allSortStats = HttpApi.getAllSortStats();
			} catch (Exception e) {
				// 错误处理
				e.printStackTrace();
				doError(e);
			}

			return allSortStats;
		}

		@Override
		protected void onPostExecute(List<bookAllStats> result) {
			// Only a non-empty result replaces the shown list and the caches; on null or empty the
			// previous entries stay. The spinner is hidden in both cases.
			if (result != null && result.size() > 0) {
				bookstatslist.clear();
				bookstatslist.addAll(result);

				sortadapter.notifyDataSetChanged();
				SpaceApplication.cache_book_all_state = result;
				cacheBookState(bookstatslist);
			}
			super.onPostExecute(result);
			dismissprogress();
		}

		@Override
		public void update(Observable observable, Object data) {
			// Observer callback that cancels the task while it runs if the notification data is
			// the Integer 0; any other value leaves it running.
			if (((Integer) data).intValue() == 0 && getStatus() == Status.RUNNING) {
				this.cancel(true);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The pad grid shows the logo cell at position 4, shifting later items by one
		if (sortGridView != null) {
			if (position == 4) {
				return;
			}
			if (position > 4) {
				position--;
			}
		}
		// In list mode the position maps straight to an entry; in grid mode it has just been
		// shifted past the logo cell.
		bookAllStats item = bookstatslist.get(position);
		FlymPad_Activity.startFlymActivity(FenleiPad_Activity.this, item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}
}
