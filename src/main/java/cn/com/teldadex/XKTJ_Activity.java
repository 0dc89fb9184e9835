/*
 * Shows the day's newly updated magazines as a cover carousel, loading the list from the local
 * database on start and otherwise from the server. onCreate reads cached rows through
 * getAllBookList; if there are none, update starts a worker thread that stores overall counts in
 * preferences via cacheAllState and then calls getTodayBook. getTodayBook fetches a page, rewrites
 * each row in the database, sorts the list and posts a message to handler. handler runs on the
 * main thread and, depending on the message code, fills the GalleryFlow or shows a toast, then
 * wires the toolbar, notice and refresh views. The static iLoadType, set just before each fetch,
 * decides which code getTodayBook posts, and channel checks on Tools.PACKAGE_NAME switch logos and
 * toolbar controls throughout.
 */
package cn.com.teldadex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.teldadex.adapter.ImageAdapter;
import cn.com.teldadex.db.TodayUpdateBookInfoDAO;
import cn.com.teldadex.db.TodayUpdateBookInfoDTO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.AllStats;
import cn.com.teldadex.pojo.bookAllStats;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.pojo.bookbkpzInfo;
import cn.com.teldadex.ui.AutoScrollTextView;
import cn.com.teldadex.ui.GalleryFlow;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current recommended list in bklistinfos_jrtj, which worker threads replace and which
 * the main-thread handler and the gallery click listener read.
 */
public class XKTJ_Activity extends BaseActivity {
	private GalleryFlow galleryFlow;
	private List<bookbklistInfo> bklistinfos_jrtj = null;
	/**
	 * Passed as the row count to HttpApi.getNewMagByPage; the loop in getTodayBook sizes its list
	 * from the returned maglist array, not from this value.
	 */
	private static final int pageSize = 9;								//一次请求的杂志数量
    /**
     * Static, so the value outlives this instance; update sets 1 and refreshData sets 2 before
     * starting a fetch, and getTodayBook posts message 0 or 1 from it, or no message for any other
     * value.
     */
    private static int iLoadType = 0;                                   //加载方式 1 首次加载 2 刷新
	/**
	 * Both counts are read from preferences at the top of each handleMessage call, for non-single
	 * channels only, and copied into the today's-new-issues item when that button is clicked.
	 */
	String today_update_book_kind_count = null;
	String today_update_book_count = null;

	private static int pageIndex = 0;
	// 返回键双击的标识
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	/**
	 * Runs the 3000 ms reset of isExit after the first back press; cancelled in onDestroy.
	 */
	Timer tExit = new Timer();
	private AutoScrollTextView tv_notice;
	private ImageView iv_org_logo;
	private ImageView toolbar_bg;
	/**
	 * Assigned only inside handleMessage, so it stays null until the first message arrives; the
	 * null checks before clearAnimation rely on that.
	 */
	ImageView refreshItem;
	private ProgressBar progress_xktj;

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};
	private ImageAdapter adapter;
	/**
	 * Used on the main thread by getAllBookList and on worker threads by getTodayBook.
	 */
	private TodayUpdateBookInfoDAO today_update_book_dao;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xktj);
		// Every channel except the single-magazine one hides the plain kind label and shows the
		// layout that carries the update counts.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
			findViewById(R.id.toolbar_tv_kind).setVisibility(View.GONE);
			findViewById(R.id.toolbar_top_kind_count_layout).setVisibility(
					View.VISIBLE);
		}
		progress_xktj = (ProgressBar) findViewById(R.id.progress_xktj);
		iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
		String org_logo_url = null;
		// The logo preference key depends on the channel: the top logo, the organisation logo plus
		// a toolbar background image, or the magazine logo; an empty URL skips the download.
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
		today_update_book_dao = new TodayUpdateBookInfoDAO();
		adapter = new ImageAdapter(this);
		galleryFlow = (GalleryFlow) findViewById(R.id.gallery_flow);
		galleryFlow.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
				// The gallery position can exceed the list size, so it is wrapped: with 9 books,
				// position 20 maps to index 2; a null or empty list gives 0.
				int currentIndex = bklistinfos_jrtj == null || bklistinfos_jrtj.size() == 0 ? 0 : position % bklistinfos_jrtj.size();
				if (bklistinfos_jrtj != null
						&& currentIndex < bklistinfos_jrtj.size()) {
					// Only items with a non-empty listid open the detail screen; a click on any
					// other item does nothing.
					if (bklistinfos_jrtj.get(currentIndex).listid != null
							&& bklistinfos_jrtj.get(currentIndex).listid
									.length() > 0) {
						bookbklistInfo book_info = bklistinfos_jrtj
								.get(currentIndex);
						Intent intent = new Intent(XKTJ_Activity.this,
								QKJS_Activity.class);
						intent.putExtra("listid", book_info.listid);
						startActivity(intent);
					}
				}
			}

		});

		// Non-single channels open the category screen from the home button; the single-magazine
		// channel opens the detail screen for the first cached recommendation instead, and does
		// nothing when that list or its listid is empty.
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
			findViewById(R.id.enter_home).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(XKTJ_Activity.this,
									FenleiPad_Activity.class);
							startActivity(intent);
						}
					});
		} else {
			findViewById(R.id.enter_home).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							bookbklistInfo book_info = null;
							if (SpaceApplication.tjbklistinfos != null
									&& SpaceApplication.tjbklistinfos.size() > 0) {
								book_info = SpaceApplication.tjbklistinfos
										.get(0);
							}
							Intent intent = new Intent(XKTJ_Activity.this,
									QKJS_Activity.class);
							if (book_info != null && !TextUtils.isEmpty(book_info.listid)) {
								intent.putExtra("listid", book_info.listid);
								startActivity(intent);
							}

						}
					});
		}

		// Cached rows render through message 0, which the handler processes after onCreate
		// returns; an empty cache starts a network load that posts the same code when it finishes.
		if (bklistinfos_jrtj == null || bklistinfos_jrtj.size() == 0) {
			bklistinfos_jrtj = getAllBookList();
			// 内存缓存为空时从数据库读出杂志清单
			if (bklistinfos_jrtj.size() == 0) {
				// 从网络获得所有要缓存的信息
				update();
			} else {
				// 从数据库读出所有要加载的信息
				handler.sendMessage(handler.obtainMessage(0));
			}
		}
	}

	/**
	 * Maps database rows to list items. The issue number is set only when the stored text is all
	 * digits, and IfFree and canDL become true only for the exact text "true". Rank must parse as
	 * an int, or Integer.parseInt throws NumberFormatException. The result is published to
	 * SpaceApplication.tjbklistinfos when the DAO returns a list; when it returns null, an empty
	 * list comes back without publishing.
	 */
	private ArrayList<bookbklistInfo> getAllBookList() {
		ArrayList<TodayUpdateBookInfoDTO> allBookList = today_update_book_dao
				.getAllBookList(XKTJ_Activity.this);
		ArrayList<bookbklistInfo> today_book_list = new ArrayList<bookbklistInfo>();
		if (allBookList != null) {
			for (TodayUpdateBookInfoDTO book : allBookList) {
				bookbklistInfo book_local = new bookbklistInfo();
				book_local.setBkdz(book.getBkdz());
				book_local.setCoverPath(book.getCoverPath());
				book_local.setListid(book.getListid());
				book_local.setFreeType(book.getFreeType());
				String qishu_str = book.getQishu();
				if (qishu_str.matches("^[0-9]+$")) {
					book_local.setQishu(Integer.valueOf(qishu_str));
				}
				book_local.setBkpath(book.getBkpath());
				book_local.setUpdatedate(book.getUpdatetime());
				String ifFree_str = book.getIfFree();
				boolean ifFree = false;
				if (ifFree_str != null && ifFree_str.equals("true")) {
					ifFree = true;
				}
				book_local.setIfFree(ifFree);
				String can_download_str = book.getCanDL();
				boolean can_download = false;
				if (can_download_str != null && can_download_str.equals("true")) {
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
				today_book_list.add(book_local);
			}
			SpaceApplication.tjbklistinfos = today_book_list;

			Log.e("今日推荐 read catch db", "缓存数据条数：" + allBookList.size());
		}
		return today_book_list;
	}

	/**
	 * Marks this as a first load, shows the spinner that handleMessage hides, and runs the fetch
	 * off the main thread. If cacheAllState throws, getTodayBook is skipped and message 99 carries
	 * the toast text.
	 */
	private void update() {
        iLoadType = 1;
		progress_xktj.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					cacheAllState();
                    // getTodayBook starts its own thread and returns at once, so this thread ends
                    // before the list arrives.
                    getTodayBook(pageSize,pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(99, "验证失败！"));
				}

			}
		}.start();

	}

	/**
	 * Created as a field while the activity is built on the main thread, so messages posted from
	 * worker threads are handled there. Code 0 renders a first load, 1 rebuilds after a refresh
	 * and shows a toast, and any other code shows msg.obj as a toast. After any of these, the
	 * toolbar, notice and refresh listeners are bound again.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

            // Hides the spinner for every code, errors included.
            progress_xktj.setVisibility(View.GONE);
            // For the single-magazine channel the count fields are not reread here and keep their
            // earlier values.
            if(Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
                today_update_book_kind_count = SpaceApplication
                        .getPrefValue("today_update_book_kind_count");
                today_update_book_count = SpaceApplication
                        .getPrefValue("today_update_book_count");
            }
			if (msg.what == 0) {
				if(Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
					((TextView) findViewById(R.id.toolbar_tv_kind_count))
							.setText(today_update_book_kind_count);
					((TextView) findViewById(R.id.toolbar_tv_book_count))
							.setText(today_update_book_count);
				}
				if (bklistinfos_jrtj != null && bklistinfos_jrtj.size() > 0) {
					try {
						adapter.createReflectedImages(bklistinfos_jrtj);
						galleryFlow.setAdapter(adapter);
						// Starts the carousel on the last book; the spacing of -50 makes
						// neighbouring covers overlap.
						galleryFlow.setSelection(bklistinfos_jrtj.size() - 1);
						galleryFlow.setSpacing(-50);
						adapter.notifyDataSetChanged();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (msg.what == 1) {//刷新
                String count = SpaceApplication.getPrefValue(StringConstants.today_update_book_count);
                String toast = "今日更新了：" + count + "本杂志！";
                if(Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
                    Toast.makeText(XKTJ_Activity.this, toast,
                            Toast.LENGTH_SHORT).show();
                }
				if (refreshItem != null) {
					refreshItem.clearAnimation();
				}
				if (bklistinfos_jrtj != null && bklistinfos_jrtj.size() > 0) {
					try {
						// A new adapter is built for the refreshed list instead of reusing the one
						// from the first load.
						adapter = null;
						adapter = new ImageAdapter(XKTJ_Activity.this);
						adapter.createReflectedImages(bklistinfos_jrtj);
						galleryFlow.setAdapter(adapter);
						galleryFlow.setSelection(bklistinfos_jrtj.size() - 1);
						galleryFlow.setSpacing(-50);
						adapter.notifyDataSetChanged();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Stops the spinning refresh icon, whose animation repeats until cleared, when a
				// fetch fails.
				if (refreshItem != null) {
					refreshItem.clearAnimation();
				}
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
			}
			// Builds a category-like item carrying today's counts so FlymPad_Activity can list
			// today's new issues.
			if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
				// 今日新刊。
				findViewById(R.id.jrxk)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								bookAllStats item = new bookAllStats();
								item.sortname = "今日新刊";
								item.sortid = "";
								item.qscnt = today_update_book_count;
								item.pzcnt = today_update_book_kind_count;
								FlymPad_Activity.startFlymActivity(
										XKTJ_Activity.this, item);
							}
						});

			}
			if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
				findViewById(R.id.more_magazine)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(XKTJ_Activity.this,
										MoreApp_Activity.class);
								startActivity(intent);

							}
						});
			}
			// Reading the notice from preferences here means each message restarts the scroll with
			// the latest cached text.
			tv_notice = (AutoScrollTextView) findViewById(R.id.tv_notice);
            String notice_catch = SpaceApplication.getPrefValue(StringConstants.today_system_notice_message);
			tv_notice.setText(notice_catch);
			tv_notice.init(getWindowManager());
			tv_notice.startScroll();

			refreshItem = (ImageView) findViewById(R.id.refresh);
			refreshItem.setVisibility(View.VISIBLE);
			refreshItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 展示刷新动画
					Animation refreshAnim = AnimationUtils.loadAnimation(
							XKTJ_Activity.this, R.anim.refresh);
					// Repeats until clearAnimation runs in handleMessage, for code 1 or an error
					// code.
					refreshAnim.setRepeatCount(Animation.INFINITE);
					refreshItem.startAnimation(refreshAnim);
					// 刷新今日推荐
					refreshData();

				}
			});

		};

	};

	/**
	 * Same fetch as update, but marked as a refresh so getTodayBook posts code 1; no spinner is
	 * shown, and the refresh icon's animation stands in for it.
	 */
	public void refreshData() {
        iLoadType = 2;
		new Thread() {
			@Override
			public void run() {
				try {
					cacheAllState();
                    getTodayBook(pageSize,pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(99, "验证失败！"));
				}
			}
		}.start();

	}

	/**
	 * Writes the four counts from HttpApi.getAllStats into preferences; handleMessage reads the
	 * two today counts back for the toolbar and the toast. Any exception propagates so the caller
	 * posts message 99.
	 */
	private void cacheAllState() throws Exception {
		AllStats allStats = HttpApi.getAllStats();
		SpaceApplication.setPrefValue(StringConstants.book_kind_count,
				allStats.pzcnt);
		SpaceApplication.setPrefValue(StringConstants.book_count,
				allStats.qscnt);
		SpaceApplication.setPrefValue(
				StringConstants.today_update_book_kind_count,
				allStats.todaypzcnt);
		SpaceApplication.setPrefValue(
				StringConstants.today_update_book_count,
				allStats.todayqscnt);
	}

	private void cacheTodayNewBook() throws Exception {
        final List<bookbklistInfo> todayBooks = HttpApi.getTJBK_new();
        if(todayBooks!=null){
            bklistinfos_jrtj = todayBooks;
            SpaceApplication.tjbklistinfos = todayBooks;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 在数据库中
                    // 如果有此数据则更新
                    // 无则插入
                    GregorianCalendar calendar = new GregorianCalendar();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    String date = year + "-" + month + "-" + day;
                    for (bookbklistInfo book : todayBooks) {
                        TodayUpdateBookInfoDTO dto = new TodayUpdateBookInfoDTO();
                        dto.setListid(book.listid);
                        dto.setQishu("" + book.qishu);
                        dto.setCoverPath(book.coverPath);
                        dto.setBkpath(book.bkpath);
                        dto.setBkdz(book.bkdz);
                        dto.setInsertdate(date);
                        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                                "yyyy-MM-dd");
                        String updatedate = formatter.format(new java.util.Date());
                        dto.setUpdatetime(updatedate);
                        dto.setIfFree("" + book.IfFree);
                        dto.setBkmc(book.pzInfo.bkmc);
                        dto.setBkdh(book.pzInfo.bkdh);
                        dto.setBkpzid(book.pzInfo.bkpzid);
                        dto.setSortid(book.pzInfo.sortid);
                        dto.setSortmc(book.pzInfo.sortmc);
                        dto.setHints("" + book.pzInfo.hits);
                        dto.setDj("" + book.pzInfo.dj);
                        dto.setRank("" + book.pzInfo.rank);
                        dto.setLogoUrl(book.pzInfo.logoUrl);
                        dto.setFreeType(book.FreeType);
                        dto.setCanDL("" + book.canDL);
                        today_update_book_dao.deleteBookInfo(
                                XKTJ_Activity.this.getApplicationContext(),
                                book.listid);
                        today_update_book_dao.insertBookInfo(
                                XKTJ_Activity.this.getApplicationContext(), dto);
                    }
                    Log.e("今日推荐 catch to db", "" + todayBooks.size());

                }
            }).start();
        }
	}

	/**
	 * Cancels tExit so no pending reset runs after the activity ends, clears the static exit flag
	 * for the next instance, and destroys the shared ImageLoader only if it was initialised.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tExit.cancel();
		isExit = false;
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees matching start and stop calls.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// checkChannel depends on Tools.PACKAGE_NAME, so an empty value is restored from the
		// private bkconfig preferences when that key exists.
		if (TextUtils.isEmpty(Tools.PACKAGE_NAME)) {
			SharedPreferences sPreferences = getSharedPreferences("bkconfig",
					Activity.MODE_PRIVATE);
			if (sPreferences.contains("PackageName")) {
				Tools.PACKAGE_NAME = sPreferences.getString("PackageName",
						Tools.PACKAGE_NAME);
			}
		}
		// One-shot flag: it is cleared before use, so later resumes skip this block. Only the
		// organisation channel refreshes the list and reloads both logos.
		if (Tools.IS_LOGIN_TO_WELCOME) {
			Tools.IS_LOGIN_TO_WELCOME = false;
			if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
				// 刷新今日推荐
				refreshData();

				iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
				String org_logo_url = SpaceApplication
						.getPrefValue(StringConstants.logo_org_logo);
				toolbar_bg = (ImageView) findViewById(R.id.toolbar_bg);
				String org_logo_bg_url = SpaceApplication
						.getPrefValue(StringConstants.logo_org_logo_bg);
				if (!TextUtils.isEmpty(org_logo_url)) {
					SpaceApplication.imagedownloader.download(org_logo_url,
							iv_org_logo);
				}
				if (!TextUtils.isEmpty(org_logo_bg_url)) {
					// Clears the old background before the new image is downloaded into the view.
					toolbar_bg.setBackgroundDrawable(null);
					SpaceApplication.imagedownloader.download(org_logo_bg_url,
							toolbar_bg);
				}
			}
		}
	}

    /**
     * Orders by issue number compared as text, then by magazine name. Because the comparison is
     * textual, issue 12 sorts before 9, since '1' precedes '9'. Both arguments are cast to
     * bookbklistInfo, and when issues tie, each pzInfo and bkmc must be non-null.
     */
    public class ComparatorUser implements Comparator<Object> {
        public int compare(Object first, Object second) {
            int i = 0;
            bookbklistInfo item_tmp0 = (bookbklistInfo) first;
            bookbklistInfo item_tmp1 = (bookbklistInfo) second;
            //首先比较期数，如果期数相同，则比较刊名
            i = ("" + item_tmp0.getQishu()).compareTo(""
                    + item_tmp1.getQishu());
            if (i == 0) {
                i = item_tmp0.pzInfo.bkmc.compareTo(item_tmp1.pzInfo.bkmc);
            }
            return i;
        }
    }//class ComparatorUser

    /**
     * 分页获取最新杂志并缓存到数据库中
     * @param rowNum  每页数量
     * @param rowStart 页码
     */
    private void getTodayBook(final int rowNum, final int rowStart) {
        // Runs on a new thread on each call. Parses the maglist array from the page response and
        // builds a list item and a database row for each entry. Sorting and publishing happen only
        // after every row is written, and the message code comes from iLoadType.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<bookbklistInfo> todayBooks = new ArrayList<bookbklistInfo>();
                String todayBook = "";
                try {
                    todayBook = HttpApi.getNewMagByPage(rowNum, rowStart);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 在数据库中
                // 如果有此数据则更新
                // 无则插入
                GregorianCalendar calendar = new GregorianCalendar();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH counts from 0, so on the fifth day of the third month this string
                // ends in "-2-5"; updatetime below uses the zero-padded yyyy-MM-dd pattern
                // instead.
                String date = year+"-"+month+"-"+day;
                try {
                    JSONObject jsonObject = new JSONObject(todayBook);
                    JSONArray jsonArray = jsonObject.getJSONArray("maglist");
                    int jsonArraySize = jsonArray.length();
                    for (int i = 0; i < jsonArraySize; i++) {
                        bookbklistInfo book = new bookbklistInfo();
                        book.pzInfo = new bookbkpzInfo();
                        book.setListid(jsonArray.optJSONObject(i)
                                .optString("listid"));
                        String temp = jsonArray.optJSONObject(i)
                                .optString("qishu");
                        // Non-numeric issue text leaves the item's issue unset, but the raw text
                        // is still stored in the database row below.
                        if (temp.matches("^[0-9]+$")) {
                            book.setQishu(Integer.valueOf(temp));
                        }
                        book.pzInfo.setBkmc(jsonArray.optJSONObject(i)
                                .optString("bkmc"));
                        //获得屏幕尺寸，判断下载大图还是小图
                        if (Tools.getScreenInch(XKTJ_Activity.this) >= 5.0) {
                            book.setCoverPath(jsonArray.optJSONObject(i).optString("imgurl_l"));
                        } else {
                            book.setCoverPath(jsonArray.optJSONObject(i).optString("imgurl_s"));
                        }
                        book.pzInfo.setLogoUrl(jsonArray.optJSONObject(i).optString("img_logo"));
                        book.setFreeType(jsonArray.optJSONObject(i)
                                .optString("freetype"));
                        todayBooks.add(book);
                        TodayUpdateBookInfoDTO dto = new TodayUpdateBookInfoDTO();
                        dto.setListid(book.listid);
                        if (temp.matches("^[0-9]+$")) {
                            dto.setQishu("" + book.getQishu());
                        } else {
                            dto.setQishu(temp);
                        }
                        dto.setCoverPath(book.coverPath);
                        dto.setBkpath(book.bkpath);
                        dto.setBkdz(book.bkdz);
                        dto.setInsertdate(date);
                        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                                "yyyy-MM-dd");
                        String updatedate = formatter.format(new java.util.Date());
                        dto.setUpdatetime(updatedate);
                        dto.setIfFree("" + book.IfFree);
                        dto.setBkmc(book.pzInfo.bkmc);
                        dto.setBkdh(book.pzInfo.bkdh);
                        dto.setBkpzid(book.pzInfo.bkpzid);
                        dto.setSortid(book.pzInfo.sortid);
                        dto.setSortmc(book.pzInfo.sortmc);
                        dto.setHints("" + book.pzInfo.hits);
                        dto.setDj("" + book.pzInfo.dj);
                        dto.setRank("" + book.pzInfo.rank);
                        dto.setLogoUrl(book.pzInfo.logoUrl);
                        dto.setFreeType(book.FreeType);
                        dto.setCanDL("" + book.canDL);
                        // Delete then insert by listid works as an upsert: a book already cached
                        // is replaced, not duplicated.
                        today_update_book_dao.deleteBookInfo(
                                XKTJ_Activity.this.getApplicationContext(),
                                book.listid);
                        today_update_book_dao.insertBookInfo(
                                XKTJ_Activity.this.getApplicationContext(),
                                dto);

                    }
                    // 按期数排序
                    ComparatorUser comparator = new ComparatorUser();
                    // Sorted after all rows are stored, so the database keeps server order and
                    // only the in-memory list is reordered.
                    Collections.sort(todayBooks, comparator);
                    // The shared list is replaced from this worker thread; the handler reads it on
                    // the main thread once the message below is processed.
                    bklistinfos_jrtj = todayBooks;
                    SpaceApplication.tjbklistinfos = todayBooks;

                    if(iLoadType == 1) {
                        handler.sendMessage(handler.obtainMessage(0));
                    }
                    if(iLoadType ==2) {
                        handler.sendMessage(handler.obtainMessage(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(99, "验证失败！"));
                }

                Log.e("今日推荐 catch to db", "" + todayBooks.size());

            }
        }).start();
    }


    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press arms isExit and shows a hint, and tExit clears the flag after 3000
		// ms. A second press within those 3 seconds exits the app and stops ImageLoader.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, "点击两次退出", Toast.LENGTH_SHORT).show();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 3000);
			} else {
				AppManager.getAppManager().AppExit(this);
				if (ImageLoader.getInstance().isInited()) {
					ImageLoader.getInstance().stop();
				}
			}
		}
		// Returns false for every key, so the event is always reported as not consumed.
		return false;
	}

}
