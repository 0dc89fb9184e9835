/*
 * Runs a book search screen: typing a keyword and pressing the search button installs a fresh
 * three-per-row shelf adapter, then starts a background task that fetches matching books through
 * HttpApi. When the task finishes it replaces the shared list_data, notifies the adapter and
 * updates the result count, or shows a toast if nothing came back. Each shelf row packs several
 * covers, and a tapped cover's tag gives its index in list_data, which opens QKJS_Activity with
 * that book's listid. A segment control, relayed through a Handler, swaps between the keyword box
 * with its result list and an A–Z grid whose buttons open FlymPad_Activity for a letter. Toolbar
 * buttons start other screens, and onStop cancels any running search.
 */
package cn.com.teldadex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.teldadex.adapter.ImageDownloader;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookAllStats;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.ui.MySegmentRadioGroup;
import cn.com.teldadex.utils.CleanUtil;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the click listener for every cover image the shelf adapters create, and as the listener
 * for the segment control. All results pass through the single list_data field, so the adapters,
 * the task and onClick must keep agreeing on the indices into it.
 */
public class Search_Activity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Loader taken from the application-wide field when the activity is constructed, so every
	 * adapter here shares it.
	 */
	private ImageDownloader imagedownloader = SpaceApplication.imagedownloader;

	/**
	 * Single backing store for whichever shelf adapter is active. Only onPostExecute changes it,
	 * on the main thread. Each adapter's getView reads it directly, so after a change the adapter
	 * must be notified before the next layout pass.
	 */
	private List<bookbklistInfo> list_data = new ArrayList<bookbklistInfo>();
	/**
	 * Stays null until the search button is first pressed, which assigns a new PhoneShelfAdapter.
	 * Both onClick and onPostExecute dereference it, so they rely on a search having been started
	 * first.
	 */
	private BaseShelfAdapter adapter;

	/**
	 * Shown by the search task's onPreExecute and hidden again in either onPostExecute or
	 * onCancelled.
	 */
	private ProgressBar progress;
	private RelativeLayout realay_search_box=null;// 搜索框布局
	private MySegmentRadioGroup segmentGroup=null;//排列方式切换
	private GridView searchGridView=null;// 九宫阁视图

	private View toolBar_bottom_shouye;
	private View toolBar_bottom_fenlei;
	private View toolBar_bottom_tuijian;
	private View toolBar_bottom_home;
	private View toolBar_bottom_setting;

	private ImageView toolBar_top_back;
	private ImageView toolBar_top_setting;
	private ListView lv_search_result_list;// 搜索结果

	private EditText searchKey;
	private ImageView searchBtn;
	private TextView search_result_count;// 搜索到的资源数目
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		// Cancels the running search before the activity stops, so its result is not applied to a
		// screen that is no longer visible.
		CleanUtil.cancelTask(getSearchResultListtask);
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		realay_search_box = (RelativeLayout) findViewById(R.id.rl_search_box);// 搜索框布局
		progress=(ProgressBar)findViewById(R.id.search_progress);
		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home = findViewById(R.id.daohang_home);
		toolBar_bottom_setting = findViewById(R.id.daohang_setting);

		// Only the fenlei tab gets this grey background; the other bottom tabs keep whatever the
		// layout gives them.
		toolBar_bottom_fenlei.setBackgroundResource(R.color.background_grey);
		// The tuijian tab is made visible only for this one channel; for every other channel it
		// keeps the visibility set in the layout.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
		toolBar_bottom_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Search_Activity.this,
						Setting_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_shouye.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Search_Activity.this,
						XKTJ_Activity.class);
				startActivity(intent);

			}
		});
		// For every channel except the single-list one, the fenlei tab opens the category screen;
		// the single-list channel jumps straight to one list instead.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
			toolBar_bottom_fenlei.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Search_Activity.this,
							FenleiPad_Activity.class);
					startActivity(intent);
				}
			});
		} else {
			toolBar_bottom_fenlei.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Takes the first entry of the application-wide recommended list, so that list
					// must have at least one entry before this tab is tapped.
					bookbklistInfo book_info = SpaceApplication.tjbklistinfos
							.get(0);
					Intent intent = new Intent(Search_Activity.this,
							QKJS_Activity.class);
					intent.putExtra("listid", book_info.listid);
					startActivity(intent);
				}
			});
		}
		toolBar_bottom_tuijian.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Search_Activity.this,
						TJPM_Activity.class);
				startActivity(intent);
			}
		});

		toolBar_bottom_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Search_Activity.this,Home_Activity.class);
				startActivity(intent);
			}
		});

		toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolBar_top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes only this screen and returns to whichever activity is beneath it on the
				// back stack.
				Search_Activity.this.finish();
			}
		});

		toolBar_top_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);
		toolBar_top_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_setting = new Intent(Search_Activity.this,
						Setting_Activity.class);
				startActivity(intent_setting);
			}
		});

		lv_search_result_list = (ListView) findViewById(R.id.lv_search_result_list);
		searchGridView = (GridView) findViewById(R.id.search_gridview);// 搜索九宫阁视图
		searchGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

			}
		});
		search_result_count=(TextView)findViewById(R.id.search_result_count);


		searchKey = (EditText) findViewById(R.id.search_key);
		searchBtn = (ImageView) findViewById(R.id.search_btn);

		// Each press replaces the adapter before any network work starts, so the list is empty
		// until results arrive. onPostExecute can then call notifyDataSetChanged on a non-null
		// adapter.
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every search uses the three-per-row phone layout; the six- and eight-per-row
				// adapters below are not chosen here.
				adapter=new PhoneShelfAdapter(Search_Activity.this);

				lv_search_result_list.setAdapter(adapter);
				String text = searchKey.getText().toString();
				// An empty box never reaches the network. Instead a toast is shown centred
				// horizontally and offset 100 pixels on the y axis.
				if (text != null && !text.isEmpty()) {
					getSearchResultList(text);
				}else{
					Toast toast=Toast.makeText(Search_Activity.this, getText(R.string.search_notice), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 100);
					toast.show();
				}
			}
		});
		// Checking the first or second segment is forwarded to searchHandler as message 0 or 1 by
		// onCheckedChanged.
		segmentGroup = (MySegmentRadioGroup) findViewById(R.id.segment_radio_group);// 顶部title
		segmentGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Holds the most recently started search so that a newer search or onStop can cancel it.
	 */
	private AsyncTask<?,?,?> getSearchResultListtask;

	private void getSearchResultList(String keyword) {
		// Cancels the previous search before starting a new one, so a slow earlier request cannot
		// overwrite newer results in list_data when it finishes.
		CleanUtil.cancelTask(getSearchResultListtask);
		getSearchResultListtask = new getSearchResultListTask().execute(keyword);
	}

	/**
	 * Handles taps on the cover images that every shelf adapter wires to this activity. The
	 * image's tag holds the book's absolute index in list_data, set in getView as row times row
	 * size plus slot. For example, in the three-per-row adapter, row 2 slot 3 carries tag 2*3+2 =
	 * 8.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_book1:
			case R.id.iv_book2:
			case R.id.iv_book3:
			case R.id.iv_book4:
			case R.id.iv_book5:
			case R.id.iv_book6:
			case R.id.iv_book7:
			case R.id.iv_book8:
				// The unboxing assumes getView has already tagged this image; an untagged view
				// would have a null tag here.
				int pos = (Integer) v.getTag();
				bookbklistInfo book_info = adapter.getlistitem(pos);
				Intent intent = new Intent(this, QKJS_Activity.class);
				intent.putExtra("listid", book_info.listid);
				startActivity(intent);
				break;
		}
	}


	/**
	 * Shelf adapter that lays out eight covers per row using list_shelf_8. It reads list_data
	 * directly instead of keeping its own copy.
	 */
	private class ShelfAdapterland extends BaseShelfAdapter {
		/**
		 * Changing this also requires matching slot views in the layout and the ViewHold fields,
		 * because getView only handles slot indices 0 to 7.
		 */
		private int maxrowsize = 8;
		private LayoutInflater mInflater;

		public ShelfAdapterland(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// Returns the number of rows, rounding up: 17 books with 8 per row gives 17/8 = 2 plus
			// 1 for the remainder, so 3 rows. An empty list gives 0 rows.
			if (list_data != null && list_data.size() != 0) {
				int count = list_data.size();
				if (count % maxrowsize == 0) {
					return count / maxrowsize;
				} else {
					return count / maxrowsize + 1;
				}
			} else {
				return 0;
			}
		}

		/**
		 * Returns the row position itself instead of a book, because one row holds several books.
		 * Callers use the image tags to identify a book.
		 */
		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold viewhold;

			// Recycled rows keep their ViewHold in the view tag, so the findViewById lookups run
			// only once for each inflated row.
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
			// Works out how many books fill this row: full rows get maxrowsize, and the last row
			// gets the remainder. For example, with 17 books, row 2 has (2+1)*8 = 24 > 17, so len
			// = 17 - 16 = 1.
			int len = maxrowsize;
			if ((position + 1) * maxrowsize <= list_data.size()) {
				len = maxrowsize;
			} else {
				len = list_data.size() - maxrowsize * position;
			}
			// Slot i of this row shows list_data entry maxrowsize*position + i, and the same
			// number is written as the tag of both the cover and the stop image.
			for (int i = 0; i < len; i++) {
				int id = maxrowsize * position + i;
				bookbklistInfo book = list_data.get(id);

				// Visibility of the sibling slots is set only in the branch for the last filled
				// slot (i == len - 1). That resets a recycled row that used to be shorter or
				// longer. Slot 1 is never hidden here.
				if (i == 0) {
					viewhold.iv_stop1.setTag(id);
					viewhold.iv_book1.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book1);
						if (len == 1) {
							viewhold.ll_book2.setVisibility(View.INVISIBLE);
							viewhold.ll_book3.setVisibility(View.INVISIBLE);
							viewhold.ll_book4.setVisibility(View.INVISIBLE);
							viewhold.ll_book5.setVisibility(View.INVISIBLE);
							viewhold.ll_book6.setVisibility(View.INVISIBLE);
							viewhold.ll_book7.setVisibility(View.INVISIBLE);
							viewhold.ll_book8.setVisibility(View.INVISIBLE);
						}
				} else if (i == 1) {
					viewhold.iv_stop2.setTag(id);
					viewhold.iv_book2.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book2);
						if (len == 2) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.INVISIBLE);
							viewhold.ll_book4.setVisibility(View.INVISIBLE);
							viewhold.ll_book5.setVisibility(View.INVISIBLE);
							viewhold.ll_book6.setVisibility(View.INVISIBLE);
							viewhold.ll_book7.setVisibility(View.INVISIBLE);
							viewhold.ll_book8.setVisibility(View.INVISIBLE);
						}
				} else if (i == 2) {
					viewhold.iv_stop3.setTag(id);
					viewhold.iv_book3.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book3);
						if (len == 3) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.VISIBLE);
							viewhold.ll_book4.setVisibility(View.INVISIBLE);
							viewhold.ll_book5.setVisibility(View.INVISIBLE);
							viewhold.ll_book6.setVisibility(View.INVISIBLE);
							viewhold.ll_book7.setVisibility(View.INVISIBLE);
							viewhold.ll_book8.setVisibility(View.INVISIBLE);
						}
				} else if (i == 3) {
					viewhold.iv_stop4.setTag(id);
					viewhold.iv_book4.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book4);
						if (len == 4) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.VISIBLE);
							viewhold.ll_book4.setVisibility(View.VISIBLE);
							viewhold.ll_book5.setVisibility(View.INVISIBLE);
							viewhold.ll_book6.setVisibility(View.INVISIBLE);
							viewhold.ll_book7.setVisibility(View.INVISIBLE);
							viewhold.ll_book8.setVisibility(View.INVISIBLE);
						}
				}
				// These separate if statements act the same as the else-if chain above, because i
				// takes exactly one value on each pass.
				if (i == 4) {
					viewhold.iv_stop5.setTag(id);
					viewhold.iv_book5.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book5);
						if (len == 5) {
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
					viewhold.iv_stop6.setTag(id);
					viewhold.iv_book6.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book6);
						if (len == 6) {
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
					viewhold.iv_stop7.setTag(id);
					viewhold.iv_book7.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book7);
						if (len == 7) {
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
					viewhold.iv_stop8.setTag(id);
					viewhold.iv_book8.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book8);
						if (len == 8) {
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
			// Listeners are attached to all eight covers even when some are hidden. Hidden
			// INVISIBLE views do not receive taps, so only filled slots can reach onClick.
			viewhold.iv_book1.setOnClickListener(Search_Activity.this);
			viewhold.iv_book2.setOnClickListener(Search_Activity.this);
			viewhold.iv_book3.setOnClickListener(Search_Activity.this);
			viewhold.iv_book4.setOnClickListener(Search_Activity.this);
			viewhold.iv_book5.setOnClickListener(Search_Activity.this);
			viewhold.iv_book6.setOnClickListener(Search_Activity.this);
			viewhold.iv_book7.setOnClickListener(Search_Activity.this);
			viewhold.iv_book8.setOnClickListener(Search_Activity.this);

			// The stop overlays are always hidden on this screen, whatever their tags hold.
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
			public ImageView iv_book1;
			public ImageView iv_book2;
			public ImageView iv_book3;
			public ImageView iv_book4;
			public ImageView iv_book5;
			public ImageView iv_book6;
			public ImageView iv_book7;
			public ImageView iv_book8;
			public ImageView iv_stop1;
			public ImageView iv_stop2;
			public ImageView iv_stop3;
			public ImageView iv_stop4;
			public ImageView iv_stop5;
			public ImageView iv_stop6;
			public ImageView iv_stop7;
			public ImageView iv_stop8;

		}
	}

	/**
	 * Shelf adapter that lays out six covers per row using list_shelf_land, with the same row
	 * arithmetic as the eight-per-row version.
	 */
	private class ShelfAdapter extends BaseShelfAdapter {
		private int maxrowsize = 6;
		private LayoutInflater mInflater;

		public ShelfAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			if (list_data != null && list_data.size() != 0) {
				int count = list_data.size();
				if (count % maxrowsize == 0) {
					return count / maxrowsize;
				} else {
					return count / maxrowsize + 1;
				}
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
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
			int len = maxrowsize;
			if ((position + 1) * maxrowsize <= list_data.size()) {
				len = maxrowsize;
			} else {
				len = list_data.size() - maxrowsize * position;
			}
			for (int i = 0; i < len; i++) {
				int id = maxrowsize * position + i;
				bookbklistInfo book = list_data.get(id);

				if (i == 0) {
					viewhold.iv_stop1.setTag(id);
					viewhold.iv_book1.setTag(id);
					// The first cover goes through the universal image loader. It shows
					// pic_loading while loading, for an empty URI and on failure, caches on disk
					// but not in memory, decodes as RGB_565 and fades in on first display. The
					// other five slots use the shared imagedownloader instead.
					ImageLoader.getInstance().displayImage(book.coverPath, viewhold.iv_book1,
							new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
									.showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
									.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
									.bitmapConfig(Bitmap.Config.RGB_565).build(),
							new AnimateFirstDisplayListener());

					if (len == 1) {
						viewhold.ll_book2.setVisibility(View.INVISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						// Covers 2 to 6 are hidden when the row holds a single book; the order of
						// these calls has no effect.
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
					}
				} else if (i == 1) {
					viewhold.iv_stop2.setTag(id);
					viewhold.iv_book2.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book2);
					if (len == 2) {
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
					}
				} else if (i == 2) {
					viewhold.iv_stop3.setTag(id);
					viewhold.iv_book3.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book3);
						if (len == 3) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.VISIBLE);
							viewhold.ll_book4.setVisibility(View.INVISIBLE);
							viewhold.ll_book5.setVisibility(View.INVISIBLE);
							viewhold.ll_book6.setVisibility(View.INVISIBLE);
						}
				} else if (i == 3) {
					viewhold.iv_stop4.setTag(id);
					viewhold.iv_book4.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book4);
						if (len == 4) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.VISIBLE);
							viewhold.ll_book4.setVisibility(View.VISIBLE);
							viewhold.ll_book5.setVisibility(View.INVISIBLE);
							viewhold.ll_book6.setVisibility(View.INVISIBLE);
						}
				}
				if (i == 4) {
					viewhold.iv_stop5.setTag(id);
					viewhold.iv_book5.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book5);
						if (len == 5) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.VISIBLE);
							viewhold.ll_book4.setVisibility(View.VISIBLE);
							viewhold.ll_book5.setVisibility(View.VISIBLE);
							viewhold.ll_book6.setVisibility(View.INVISIBLE);
						}
				}
				if (i == 5) {
					viewhold.iv_stop6.setTag(id);
					viewhold.iv_book6.setTag(id);
					imagedownloader.download(book.coverPath, viewhold.iv_book6);
						if (len == 6) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.VISIBLE);
							viewhold.ll_book4.setVisibility(View.VISIBLE);
							viewhold.ll_book5.setVisibility(View.VISIBLE);
							viewhold.ll_book6.setVisibility(View.VISIBLE);
						}
				}
			}
			viewhold.iv_book1.setOnClickListener(Search_Activity.this);
			viewhold.iv_book2.setOnClickListener(Search_Activity.this);
			viewhold.iv_book3.setOnClickListener(Search_Activity.this);
			viewhold.iv_book4.setOnClickListener(Search_Activity.this);
			viewhold.iv_book5.setOnClickListener(Search_Activity.this);
			viewhold.iv_book6.setOnClickListener(Search_Activity.this);

			viewhold.iv_stop1.setVisibility(View.GONE);
			viewhold.iv_stop2.setVisibility(View.GONE);
			viewhold.iv_stop3.setVisibility(View.GONE);
			viewhold.iv_stop4.setVisibility(View.GONE);
			viewhold.iv_stop5.setVisibility(View.GONE);
			viewhold.iv_stop6.setVisibility(View.GONE);

			return convertView;
		}

		private class ViewHold {

			public LinearLayout ll_book1;
			public LinearLayout ll_book2;
			public LinearLayout ll_book3;
			public LinearLayout ll_book4;
			public LinearLayout ll_book5;
			public LinearLayout ll_book6;
			public ImageView iv_book1;
			public ImageView iv_book2;
			public ImageView iv_book3;
			public ImageView iv_book4;
			public ImageView iv_book5;
			public ImageView iv_book6;
			public ImageView iv_stop1;
			public ImageView iv_stop2;
			public ImageView iv_stop3;
			public ImageView iv_stop4;
			public ImageView iv_stop5;
			public ImageView iv_stop6;

		}
	}

	/**
	 * Shelf adapter that lays out three covers per row using list_shelf_phone_3. It is the only
	 * shelf adapter the search button installs.
	 */
	private class PhoneShelfAdapter extends BaseShelfAdapter {
		/**
		 * With 7 results getCount gives 7/3 = 2 plus 1 = 3 rows. The last row has len = 7 - 6 = 1,
		 * so covers 2 and 3 are hidden.
		 */
		private int maxrowsize = 3;
		private LayoutInflater mInflater;

		public PhoneShelfAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			if (list_data != null && list_data.size() != 0) {
				int count = list_data.size();
				if (count % maxrowsize == 0) {
					return count / maxrowsize;
				} else {
					return count / maxrowsize + 1;
				}
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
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
				viewhold.iv_stop1 = (ImageView) convertView.findViewById(R.id.iv_stop1);
				viewhold.iv_stop2 = (ImageView) convertView.findViewById(R.id.iv_stop2);
				viewhold.iv_stop3 = (ImageView) convertView.findViewById(R.id.iv_stop3);
				convertView.setTag(viewhold);
			} else {
				viewhold = (ViewHold) convertView.getTag();
			}
			int len = maxrowsize;
			if ((position + 1) * maxrowsize <= list_data.size()) {
				len = maxrowsize;
			} else {
				len = list_data.size() - maxrowsize * position;
			}
			for (int i = 0; i < len; i++) {
				int id = maxrowsize * position + i;
				bookbklistInfo book = list_data.get(id);

				if (i == 0) {
					viewhold.iv_stop1.setTag(id);
					viewhold.iv_book1.setTag(id);
					// Clears any background left on a recycled image before the loader sets the
					// new cover.
					viewhold.iv_book1.setBackgroundDrawable(null);
					// Each call builds a new options object with the same settings used in the
					// six-per-row adapter: pic_loading placeholder for loading, empty URI and
					// failure, disk cache only, and RGB_565 decoding.
					ImageLoader.getInstance().displayImage(book.coverPath, viewhold.iv_book1,
							new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
									.showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
									.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
									.bitmapConfig(Bitmap.Config.RGB_565).build(),
							new AnimateFirstDisplayListener());
						// A one-book row hides the second and third covers. A longer row shows
						// them again in the branch for its last slot, which undoes this state when
						// the view is recycled.
						if (len == 1) {
							viewhold.ll_book2.setVisibility(View.INVISIBLE);
							viewhold.ll_book3.setVisibility(View.INVISIBLE);
						}
				} else if (i == 1) {
					viewhold.iv_stop2.setTag(id);
					viewhold.iv_book2.setTag(id);
					viewhold.iv_book2.setBackgroundDrawable(null);
					ImageLoader.getInstance().displayImage(book.coverPath, viewhold.iv_book2,
							new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
									.showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
									.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
									.bitmapConfig(Bitmap.Config.RGB_565).build(),
							new AnimateFirstDisplayListener());
						if (len == 2) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.INVISIBLE);
						}
				} else if (i == 2) {
					viewhold.iv_stop3.setTag(id);
					viewhold.iv_book3.setTag(id);
					viewhold.iv_book3.setBackgroundDrawable(null);
					ImageLoader.getInstance().displayImage(book.coverPath, viewhold.iv_book3,
							new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
									.showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
									.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
									.bitmapConfig(Bitmap.Config.RGB_565).build(),
							new AnimateFirstDisplayListener());
						if (len == 3) {
							viewhold.ll_book2.setVisibility(View.VISIBLE);
							viewhold.ll_book3.setVisibility(View.VISIBLE);
						}
				}
			}
			viewhold.iv_book1.setOnClickListener(Search_Activity.this);
			viewhold.iv_book2.setOnClickListener(Search_Activity.this);
			viewhold.iv_book3.setOnClickListener(Search_Activity.this);
			viewhold.iv_stop1.setVisibility(View.GONE);
			viewhold.iv_stop2.setVisibility(View.GONE);
			viewhold.iv_stop3.setVisibility(View.GONE);
			return convertView;
		}

		private class ViewHold {

			public LinearLayout ll_book1;
			public LinearLayout ll_book2;
			public LinearLayout ll_book3;
			public ImageView iv_book1;
			public ImageView iv_book2;
			public ImageView iv_book3;
			public ImageView iv_stop1;
			public ImageView iv_stop2;
			public ImageView iv_stop3;

		}
	}

	/**
	 * Shared base for the shelf adapters, giving onClick index-based access to the same list_data
	 * they display.
	 */
	private abstract class BaseShelfAdapter extends BaseAdapter {

		/**
		 * Returns null for any index at or beyond the current size, for example index 7 when only
		 * 7 books are loaded.
		 */
		public bookbklistInfo getlistitem(int pos) {
			return pos < list_data.size() ? list_data.get(pos) : null;
		}

		public int getlistsize() {
			return list_data.size();
		}
	}

	/**
	 * Fades a cover in over 500 ms the first time its URI finishes loading. Images with a null
	 * bitmap get no animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every listener instance and every loader callback thread
		 * shares one record. A URI that has faded in once, in any adapter, then appears without
		 * animation. Entries are only ever added.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

	/**
	 * Any other checked id sends nothing, so the current view stays as it is.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.button_one:
				searchHandler.sendEmptyMessage(0);
				break;
			case R.id.button_two:
				searchHandler.sendEmptyMessage(1);
				break;
		}

	}
	/**
	 * Built on the thread that constructs the activity, so handleMessage runs there and is free to
	 * change views.
	 */
	private Handler searchHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				// Keyword mode shows the search box and the result list and hides the letter grid.
				case 0:
					realay_search_box.setVisibility(View.VISIBLE);
					lv_search_result_list.setVisibility(View.VISIBLE);
					searchGridView.setVisibility(View.GONE);
					break;
				// Letter mode hides the keyword box and the results, then installs a new letter
				// adapter on the grid each time this message arrives.
				case 1:
					realay_search_box.setVisibility(View.GONE);
					lv_search_result_list.setVisibility(View.GONE);
					searchGridView.setVisibility(View.VISIBLE);
					searchGridView.setAdapter(new GridViewAdapter(Search_Activity.this));
					break;
			}
		}
	};

	class GridViewAdapter extends BaseAdapter {
		/**
		 * The 26 letters shown in the grid. The position of a button indexes this array both for
		 * its label and for the category it opens.
		 */
		private String[] strs = new String[] { "A", "B", "C", "D", "E", "F",
				"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
				"T", "U", "V", "W", "X", "Y", "Z" };
		private Context context;

		GridViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return strs.length;
		}

		/**
		 * Returns the position instead of the letter; the click handler reads strs directly.
		 */
		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			// A new Button is created only when no view is recycled; its GridView.LayoutParams of
			// 70 by 70 are in pixels.
			Button Button_firstPinYInword;
			if (convertView == null) {
				// 第一步：新建Button对象
				Button_firstPinYInword = new Button(context);
				// 第二步，给Button对象设置排版
				Button_firstPinYInword
						.setLayoutParams(new GridView.LayoutParams(70, 70));
				// 第三部，设置Button与内边距,位置
				Button_firstPinYInword.setPadding(4, 4, 4, 4);
			} else {
				// 如果有缓存直接取出来
				Button_firstPinYInword = (Button) convertView;
			}
			//第四步，设置Button文本
			Button_firstPinYInword.setText(strs[position]);
			//设置Button字体颜色
			Button_firstPinYInword.setTextColor(Color.WHITE);
			//设置按钮字体大小
			Button_firstPinYInword.setTextSize(16);
			//设置按钮背景
			Button_firstPinYInword
					.setBackgroundResource(R.drawable.button_shape_selector);
			// 第六步，给button设置监听事件
			Button_firstPinYInword.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The listener is replaced on every getView call and captures the final
					// position, so a recycled button always opens the letter it currently shows.
					// For example, position 0 builds an item whose name and id are both "A".
					bookAllStats item = new bookAllStats();
					item.sortname = strs[position];// 类目名称
					item.sortid = strs[position];// 类目id，按照首字母排序
					item.qscnt = "";
					item.pzcnt = "";
					// The request is handed to FlymPad_Activity's static starter together with
					// this activity as the context.
					FlymPad_Activity.startFlymActivity(
							Search_Activity.this, item);
				}
			});
			return Button_firstPinYInword;
		}
	}

	/**
	 * Fetches books for one keyword off the main thread. Progress display and the changes to
	 * list_data stay on the main thread in the pre- and post-execute callbacks.
	 */
	private class getSearchResultListTask extends AsyncTask<String, Void, List<bookbklistInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);

		}

		@Override
		protected List<bookbklistInfo> doInBackground(String... params) {
			// Stays null if the request throws, which onPostExecute treats the same as an empty
			// result.
			List<bookbklistInfo> booklis=null;
			try {
				booklis=HttpApi.getListByKeyword(params[0]);
			} catch (Exception e) {
				// Called from the background thread with the exception that was raised. The task
				// then returns null.
				doError(e);
				e.printStackTrace();
			}
			return booklis;
		}

		@Override
		protected void onPostExecute(List<bookbklistInfo> result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			// A null or empty result both lead to the no-result branch. Any other result replaces
			// the previous list completely instead of appending to it, and the count label shows
			// the string resource followed by the size, for example the prefix and then 12.
			if(result!=null&&result.size()>0){
				list_data.clear();
				list_data.addAll(result);
				adapter.notifyDataSetChanged();
				search_result_count.setText(Search_Activity.this.getString(R.string.search_result_count)+result.size());
			}else{
				// Earlier results are cleared here too, so a failed or empty search never leaves
				// the previous books on screen.
				list_data.clear();
				adapter.notifyDataSetChanged();
				search_result_count.setText("");
				Toast toast=Toast.makeText(Search_Activity.this, getText(R.string.search_no_result), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 100);
				toast.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// After cancellation onPostExecute is not called, so this is the only place the
			// spinner is hidden for a cancelled search. list_data keeps its earlier contents.
			progress.setVisibility(View.GONE);
		}

	}
}
