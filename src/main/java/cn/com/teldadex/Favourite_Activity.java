/*
 * Shows the user's favourite books as a shelf grid, with navigation toolbars whose tabs and logos
 * depend on the build channel reported by Tools.checkChannel. Each onResume, prelistview reloads
 * every favourite from FavouriteBookInfoDAO into the shared listdata list, and the adapter packs
 * that flat list into rows of several covers. Every cover and remove icon carries its flat list
 * index as a view tag and sends clicks to this activity's onClick. A cover tap converts the stored
 * record with convertFromDAO and opens QKJS_Activity. A remove tap deletes the record by listid
 * and reloads. The delete flag switches edit mode, which getView reads to show or hide the remove
 * icons.
 */
package cn.com.teldadex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import cn.com.teldadex.db.FavouriteBookInfoDAO;
import cn.com.teldadex.db.FavouriteBookInfoDTO;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.pojo.bookbkpzInfo;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the single click and long-click listener for the cover and remove icons that the
 * adapters bind, so every tap on a shelf ends in onClick or onLongClick below.
 */
public class Favourite_Activity extends BaseActivity implements OnClickListener, OnLongClickListener {
	/**
	 * Typed as the shared base so that onClick can look books up through getlistitem whichever
	 * shelf layout is attached.
	 */
	private BaseShelfAdapter adapter;
	private ImageDownloader imagedownloader;
	private FavouriteBookInfoDAO favourite_book_dao;
	/**
	 * Edit-mode flag, flipped by the edit label and by onLongClick; getView reads it on every bind
	 * to show or hide the remove icons.
	 */
	private boolean delete = false;

	protected void onStart() {
		super.onStart();
		// Analytics activity tracking; the start here is paired with the activityStop call in
		// onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Backing list shared by the activity and its adapters; it is cleared and refilled in place,
	 * so the adapter keeps the same list reference, and view tags index straight into it.
	 */
	private List<FavouriteBookInfoDTO> listdata = new ArrayList<FavouriteBookInfoDTO>();

	private View toolBar_bottom_shouye;
	private View toolBar_bottom_fenlei;
	private View toolBar_bottom_tuijian;
	private View toolBar_bottom_home;
	private View toolBar_bottom_setting;

	private ImageView iv_org_logo;
	private ImageView toolbar_bg;
	private ImageView toolBar_top_back;
	private ImageView toolBar_top_setting;
	private TextView tv_favourite_edit;
	private ListView lv_favourite_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_favourite);
		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home = findViewById(R.id.daohang_home);
		toolBar_bottom_setting = findViewById(R.id.daohang_setting);
		// Gives the home tab the grey background while this screen is showing.
		toolBar_bottom_home.setBackgroundResource(R.color.background_grey);
		// The recommendation tab is made visible only on the CHANNEL_RALDAVAN channel; on other
		// channels it keeps its visibility from the layout.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
		toolBar_bottom_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Favourite_Activity.this, Setting_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_shouye.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Favourite_Activity.this, XKTJ_Activity.class);
				startActivity(intent);
			}
		});
		// On every channel except CHANNEL_RALDAVAN_SINGLE the category tab opens the category
		// screen; on the single channel it opens QKJS_Activity directly for one list.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
			toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Favourite_Activity.this, FenleiPad_Activity.class);
					startActivity(intent);
				}
			});
		} else {
			toolBar_bottom_fenlei.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Takes the first entry of SpaceApplication.tjbklistinfos, so that list must
					// hold at least one entry when the tab is tapped, or get(0) throws.
					bookbklistInfo book_info = SpaceApplication.tjbklistinfos.get(0);
					Intent intent = new Intent(Favourite_Activity.this, QKJS_Activity.class);
					intent.putExtra("listid", book_info.listid);
					startActivity(intent);
				}
			});
		}
		toolBar_bottom_tuijian.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Favourite_Activity.this, TJPM_Activity.class);
				startActivity(intent);
			}
		});
		toolBar_bottom_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Favourite_Activity.this, Home_Activity.class);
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
		toolBar_top_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);
		toolBar_top_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_setting = new Intent(Favourite_Activity.this, Setting_Activity.class);
				startActivity(intent_setting);
			}
		});
		iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
		// The logo URL stays null for channels that match none of the three branches, and in that
		// case no logo is downloaded.
		String org_logo_url = null;
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_top_logo);
			// Only the CHANNEL_BOOKAN branch looks up and fills the toolbar background image; the
			// other channels leave the field null.
			toolbar_bg = null;
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_org_logo);
			toolbar_bg = (ImageView) findViewById(R.id.toolbar_bg);
			String org_logo_bg_url = SpaceApplication.getPrefValue(StringConstants.logo_org_logo_bg);
			if (!TextUtils.isEmpty(org_logo_bg_url)) {
				SpaceApplication.imagedownloader.download(org_logo_bg_url, toolbar_bg);
			}
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
			org_logo_url = SpaceApplication.getPrefValue(StringConstants.logo_mag_logo);
			toolbar_bg = null;
		}
		// A missing or empty preference value skips the download, so the layout's default image
		// stays.
		if (!TextUtils.isEmpty(org_logo_url)) {
			SpaceApplication.imagedownloader.download(org_logo_url, iv_org_logo);
		}
		tv_favourite_edit = (TextView) findViewById(R.id.favourite_edit);
		tv_favourite_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips edit mode, then notifyDataSetChanged makes every visible row run getView
				// again, which applies the new remove-icon visibility.
				delete = !delete;
				adapter.notifyDataSetChanged();
			}
		});
		favourite_book_dao = new FavouriteBookInfoDAO();
		imagedownloader = SpaceApplication.imagedownloader;
		lv_favourite_list = (ListView) findViewById(R.id.lv_favourite_list);
		// The adapter must exist before onResume calls prelistview. The three-per-row phone
		// adapter is the one attached.
		adapter = new PhoneShelfAdapter(this);
		lv_favourite_list.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the screen, so favourites added or removed elsewhere appear
		// without restarting the activity.
		prelistview();
	}

	private void prelistview() {
		// 初始化数据
		listdata.clear();
		// The list is cleared before the query. A null or empty result therefore leaves it empty,
		// getCount returns 0 and the shelf shows no rows.
		List<FavouriteBookInfoDTO> list = favourite_book_dao.getAllFavouriteBookList(getApplicationContext());
		if (list != null && list.size() > 0) {
			listdata.addAll(list);
		}
		// Notifies even when nothing was loaded, so rows left over from the previous data are
		// removed.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Cover and remove icon ids are shared by every row. The book is found through the tag,
		// which holds the flat index getView set: for example, the third cover in the second row
		// of the three-wide shelf has tag 1*3+2 = 5.
		switch (v.getId()) {
		case R.id.iv_book1:
		case R.id.iv_book2:
		case R.id.iv_book3:
		case R.id.iv_book4:
		case R.id.iv_book5:
		case R.id.iv_book6:
		case R.id.iv_book7:
		case R.id.iv_book8:
			Integer index = (Integer) v.getTag();
			// getlistitem returns null for an index at or past the list size.
			FavouriteBookInfoDTO book_dao = adapter.getlistitem(index);
			// The stored record is turned into the bookbklistInfo form that QKJS_Activity reads
			// from the "book_info" extra.
			bookbklistInfo book_info = convertFromDAO(book_dao);
			Intent intent = new Intent(this, QKJS_Activity.class);
			intent.putExtra("book_info", book_info);
			intent.putExtra("listid", book_info.listid);
			startActivity(intent);
			break;
		case R.id.iv_stop1:
		case R.id.iv_stop2:
		case R.id.iv_stop3:
		case R.id.iv_stop4:
		case R.id.iv_stop5:
		case R.id.iv_stop6:
		case R.id.iv_stop7:
		case R.id.iv_stop8:
			index = (Integer) v.getTag();
			// Deletes by the book's listid and then reloads. The reload rebinds every row, so the
			// remaining books get fresh index tags after the shift.
			favourite_book_dao.deleteFavouriteBookInfo(getApplicationContext(), adapter.getlistitem(index).getListid());
			prelistview();
		// The remove case has no break and falls into default, which only breaks.
		default:
			break;
		}
	}

	/**
	 * Copies a stored favourite, whose fields are held as strings, into the typed bookbklistInfo
	 * plus its nested bookbkpzInfo.
	 */
	private bookbklistInfo convertFromDAO(FavouriteBookInfoDTO book) {
		bookbklistInfo book_local = new bookbklistInfo();
		book_local.setBkdz(book.getBkdz());
		book_local.setCoverPath(book.getCoverPath());
		book_local.setListid(book.getListid());
		book_local.setFreeType(book.getFreeType());
		String qishu_str = book.getQishu();
		// qishu is set only when the string is made entirely of digits: "12" becomes 12, while ""
		// or "12a" leave the field at its default. A null string would throw on matches.
		if (qishu_str.matches("^[0-9]+$")) {
			book_local.setQishu(Integer.parseInt(qishu_str));
		}
		book_local.setBkpath(book.getBkpath());
		book_local.setUpdatedate(book.getUpdatetime());
		String ifFree_str = book.getIfFree();
		boolean ifFree = false;
		if (ifFree_str != null) {
			// Only the exact string "true" gives true; null, "TRUE" or "1" all give false.
			if (ifFree_str.equals("true")) {
				ifFree = true;
			}
		}
		book_local.setIfFree(ifFree);
		String can_download_str = book.getCanDL();
		boolean can_download = false;
		if (can_download_str != null) {
			// Same rule as ifFree: only the exact string "true" enables downloading.
			if (can_download_str.equals("true")) {
				can_download = true;
			}
		}
		book_local.setCanDL(can_download);
		// Book metadata such as name, sort and logo goes into a separate bookbkpzInfo attached as
		// pzInfo.
		bookbkpzInfo pzInfo = new bookbkpzInfo();
		pzInfo.setBkmc(book.getBkmc());
		pzInfo.setBkdh(book.getBkdh());
		pzInfo.setBkpzid(book.getBkpzid());
		pzInfo.setSortid(book.getSortid());
		pzInfo.setSortmc(book.getSortmc());
		pzInfo.setDj(book.getDj());
		String rank_str = book.getRank();
		// The rank string must hold a decimal integer, otherwise Integer.parseInt throws
		// NumberFormatException.
		pzInfo.setRank(Integer.parseInt(rank_str));
		pzInfo.setLogoUrl(book.getLogoUrl());
		book_local.pzInfo = pzInfo;
		return book_local;
	}

	/**
	 * Phone shelf. Each list row shows up to three covers from list_shelf_phone_3, and row
	 * position p covers flat indexes 3p to 3p+2.
	 */
	private class PhoneShelfAdapter extends BaseShelfAdapter {
		private int maxrowsize = 3;
		private LayoutInflater mInflater;

		public PhoneShelfAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count is the ceiling of books divided by three: 7 books give 7/3 = 2 with
			// remainder 1, so 3 rows; 6 books give exactly 2.
			int size;
			if (listdata == null || listdata.size() == 0) {
				size = 0;
			} else {
				size = listdata.size();
				if (size % maxrowsize == 0) {
					size = size / maxrowsize;
				} else {
					size = size / maxrowsize + 1;
				}
			}

			return size;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row position rather than a book. Books are fetched through getlistitem
			// with a flat index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds the views looked up once per inflated row, so recycled rows skip findViewById.
		 */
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold viewhold = null;
			if (convertView == null) {
				// A new row is inflated and its holder is stored in the view tag. Recycled rows
				// read the holder back from the tag.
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
			int rowsize;
			// Full rows hold three books and the last row holds the remainder: with 7 books, row 2
			// gives (2+1)*3 = 9 > 7, so rowsize = 7 - 6 = 1.
			if ((position + 1) * maxrowsize <= listdata.size()) {
				rowsize = maxrowsize;
			} else {
				rowsize = listdata.size() - maxrowsize * position;
			}
			for (int i = 0; i < rowsize; i++) {
				// The flat index into listdata is stored as the tag of both the cover and its
				// remove icon, which is how onClick finds the book.
				int index = maxrowsize * position + i;
				FavouriteBookInfoDTO dto = listdata.get(index);
				if (i == 0) {
					viewhold.iv_stop1.setTag(index);
					viewhold.iv_book1.setTag(index);
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book1);
					// Visibility is set at the last filled slot. Because rows are recycled, a full
					// row must make slots 2 and 3 visible again after a shorter row hid them. Slot
					// 1 is never hidden.
					if (rowsize == 1) {
						viewhold.ll_book2.setVisibility(View.INVISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
					}
				} else if (i == 1) {
					viewhold.iv_stop2.setTag(index);
					viewhold.iv_book2.setTag(index);
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book2);
					if (rowsize == 2) {
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
					}
				} else if (i == 2) {
					viewhold.iv_stop3.setTag(index);
					viewhold.iv_book3.setTag(index);
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book3);
					if (rowsize == 3) {
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
					}
				}
			}
			// 为view设置监听器
			viewhold.iv_book1.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book2.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book3.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop1.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop2.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop3.setOnClickListener(Favourite_Activity.this);
			// Remove icons are VISIBLE in edit mode and GONE otherwise, the same for all three
			// slots whether or not they hold a book.
			if (delete) {
				viewhold.iv_stop1.setVisibility(View.VISIBLE);
				viewhold.iv_stop2.setVisibility(View.VISIBLE);
				viewhold.iv_stop3.setVisibility(View.VISIBLE);
			} else {
				viewhold.iv_stop1.setVisibility(View.GONE);
				viewhold.iv_stop2.setVisibility(View.GONE);
				viewhold.iv_stop3.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Wide shelf with up to eight covers per row from list_shelf_8. It also registers the activity
	 * as long-click listener, so a long press on a cover toggles edit mode.
	 */
	private class ShelfAdapterland extends BaseShelfAdapter {
		private int maxrowsize = 8;
		private LayoutInflater mInflater;

		public ShelfAdapterland(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int size;
			if (listdata == null || listdata.size() == 0) {
				size = 0;
			} else {
				size = listdata.size();
				// Same ceiling division with eight per row: 20 books give 20/8 = 2 with remainder
				// 4, so 3 rows.
				if (size % maxrowsize == 0) {
					size = size / maxrowsize;
				} else {
					size = size / maxrowsize + 1;
				}
			}

			return size;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold viewhold = null;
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
			int rowsize;
			// With 20 books, row 2 gives 3*8 = 24 > 20, so rowsize = 20 - 16 = 4.
			if ((position + 1) * maxrowsize <= listdata.size()) {
				rowsize = maxrowsize;
			} else {
				rowsize = listdata.size() - maxrowsize * position;
			}
			// Logs the row position and its book count at error level on every bind.
			Log.e("我的收藏", String.format("row:%d,size:%d", position, rowsize));
			viewhold.iv_book1.setOnLongClickListener(Favourite_Activity.this);
			viewhold.iv_book2.setOnLongClickListener(Favourite_Activity.this);
			viewhold.iv_book3.setOnLongClickListener(Favourite_Activity.this);
			viewhold.iv_book4.setOnLongClickListener(Favourite_Activity.this);
			viewhold.iv_book5.setOnLongClickListener(Favourite_Activity.this);
			viewhold.iv_book6.setOnLongClickListener(Favourite_Activity.this);
			viewhold.iv_book7.setOnLongClickListener(Favourite_Activity.this);
			viewhold.iv_book8.setOnLongClickListener(Favourite_Activity.this);
			for (int i = 0; i < rowsize; i++) {
				int index = maxrowsize * position + i;
				FavouriteBookInfoDTO dto = listdata.get(index);
				if (i == 0) {
					viewhold.iv_stop1.setTag(index);
					viewhold.iv_book1.setTag(index);
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book1);
					// At the last filled slot (i = rowsize - 1), slots up to rowsize are made
					// visible and the later ones invisible, which resets state left by a recycled
					// row. Slot 1 is never hidden.
					if (rowsize == 1) {
						viewhold.ll_book2.setVisibility(View.INVISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				} else if (i == 1) {
					viewhold.iv_stop2.setTag(index);
					viewhold.iv_book2.setTag(index);
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book2);
					if (rowsize == 2) {
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.INVISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				} else if (i == 2) {
					viewhold.iv_stop3.setTag(index);
					viewhold.iv_book3.setTag(index);
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book3);
					if (rowsize == 3) {
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.INVISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				} else if (i == 3) {
					viewhold.iv_stop4.setTag(index);
					viewhold.iv_book4.setTag(index);
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book4);
					if (rowsize == 4) {
						viewhold.ll_book2.setVisibility(View.VISIBLE);
						viewhold.ll_book3.setVisibility(View.VISIBLE);
						viewhold.ll_book4.setVisibility(View.VISIBLE);
						viewhold.ll_book5.setVisibility(View.INVISIBLE);
						viewhold.ll_book6.setVisibility(View.INVISIBLE);
						viewhold.ll_book7.setVisibility(View.INVISIBLE);
						viewhold.ll_book8.setVisibility(View.INVISIBLE);
					}
				} if (i == 4) {
					viewhold.iv_stop5.setTag(index);
					viewhold.iv_book5.setTag(index);
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book5);
					if (rowsize == 5) {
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
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book6);
					if (rowsize == 6) {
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
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book7);
					if (rowsize == 7) {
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
					imagedownloader.download(dto.getCoverPath(), viewhold.iv_book8);
					if (rowsize == 8) {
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
			// 为view设置监听器
			viewhold.iv_book1.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book2.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book3.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book4.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book5.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book6.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book7.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_book8.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop1.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop2.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop3.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop4.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop5.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop6.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop7.setOnClickListener(Favourite_Activity.this);
			viewhold.iv_stop8.setOnClickListener(Favourite_Activity.this);
			// Edit mode shows all eight remove icons; otherwise they are GONE. Empty slots are
			// hidden through their parent layouts instead.
			if (delete) {
				viewhold.iv_stop1.setVisibility(View.VISIBLE);
				viewhold.iv_stop2.setVisibility(View.VISIBLE);
				viewhold.iv_stop3.setVisibility(View.VISIBLE);
				viewhold.iv_stop4.setVisibility(View.VISIBLE);
				viewhold.iv_stop5.setVisibility(View.VISIBLE);
				viewhold.iv_stop6.setVisibility(View.VISIBLE);
				viewhold.iv_stop7.setVisibility(View.VISIBLE);
				viewhold.iv_stop8.setVisibility(View.VISIBLE);
			} else {
				viewhold.iv_stop1.setVisibility(View.GONE);
				viewhold.iv_stop2.setVisibility(View.GONE);
				viewhold.iv_stop3.setVisibility(View.GONE);
				viewhold.iv_stop4.setVisibility(View.GONE);
				viewhold.iv_stop5.setVisibility(View.GONE);
				viewhold.iv_stop6.setVisibility(View.GONE);
				viewhold.iv_stop7.setVisibility(View.GONE);
				viewhold.iv_stop8.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Base for both shelves, giving access to listdata by flat book index, whereas getCount counts
	 * rows.
	 */
	private abstract class BaseShelfAdapter extends BaseAdapter {
		public FavouriteBookInfoDTO getlistitem(int position) {
			FavouriteBookInfoDTO result = null;
			// An index at or past the list size returns null instead of throwing.
			if (position < listdata.size()) {
				result = listdata.get(position);
			}
			return result;
		}

		/**
		 * Total number of books, as opposed to the row count from getCount.
		 */
		public int getlistsize() {
			return listdata.size();
		}
	}

	/**
	 * A long press toggles the same edit-mode flag as the edit label and rebinds the rows. It
	 * returns false, so the long press is not reported as consumed.
	 */
	public boolean onLongClick(View v) {
		delete = !delete;
		adapter.notifyDataSetChanged();
		return false;
	}
}
