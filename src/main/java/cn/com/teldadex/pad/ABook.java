/*
 * Book-reading screen that loads one issue's page data from the network and shows it either as a
 * swipeable single-page pager or as a two-page flip layout. onCreate reads the intent extras and
 * builds the widgets in initViews, then LoadBookTask fetches the book info on a worker thread and
 * posts it to loadBookHandler. On the UI thread that handler runs
 * loadingCurrentReadingBookInfoDone, which calls setupPageContent, setupViews and
 * cacheReadedBookToDatabase in that order. The listeners share currentReadingBookInfo,
 * canReadPages (0 meaning no limit) and mCurPos, which is mirrored into SpaceApplication.mypage.
 * Moving past the readable limit raises a buy or login dialog, a double tap on a page opens an
 * enlarged image or PDF view, and an optional ad dialog appears after a delay read from
 * preferences.
 */
package cn.com.teldadex.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.com.teldadex.Buy_Activity;
import cn.com.teldadex.Login_Activity;
import cn.com.teldadex.SpaceApplication;
import cn.com.teldadex.StringConstants;
import cn.com.teldadex.db.BookInfoDAO;
import cn.com.teldadex.db.BookInfoDTO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.bookbkInfo;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.pojo.bookbkmllist;
import cn.com.teldadex.ui.WebViewPager;
import cn.com.teldadex.utils.CleanUtil;
import cn.com.teldadex.utils.Tools;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;
import com.xiexj.ebook.BookLayout;
import com.xiexj.ebook.ImageDownloader;
import com.xiexj.ebook.PageContent;
import com.xiexj.ebook.SinglePage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ABook extends FragmentActivity implements
		GestureDetector.OnGestureListener {
	/**
	 * Dialog id passed to showDialog when the toolbar page counter is tapped and matched in
	 * onCreateDialog to build the jump-to-page dialog.
	 */
	public static final int DIALOG_PAGE = 10;
	public static final int DIALOG_TEXTSIZE = 11;
	private View mErrorView; // View to appear when there's a loading error
	private View mLoadingView; // Loading view
	private ViewSwitcher view_switcher;

	private WebViewPager onePageView;
	private BookLayout twoPageView;

	private NavigationBar bookMenuView;
	private List<SinglePage> singlePageList;
	private ImageView Cover;
	private ImageView Back;
	private BookPageAdapter bookPageAdapter;
	private GetTextInfoTask getTextInfoTask;

	/**
	 * Book key used for the network fetches, the database row and the extras handed to the viewer
	 * activities.
	 */
	private String listid = null;
	private String title;
	private String fenleititle = null;
	private String fm_url;

	/**
	 * Inserted into every page image URL between the book's urlPrefix and "/pic", and given to
	 * both page adapters.
	 */
	private String bkdz = "";
	private int pages;
	/**
	 * Number of pages the reader may reach; every check below treats 0 as no limit. Seeded from
	 * the intent extra, then overwritten by the lookup started in onResume.
	 */
	private int canReadPages = 0;

	/**
	 * Copied from the loaded book info and forwarded to the enlarged-image viewer.
	 */
	private int py = 0;
	private boolean hasTwoImage;

	/**
	 * Page total shown after the slash in the toolbar counter and used as the upper bound in the
	 * jump dialog.
	 */
	private int mViewCount;
	/**
	 * Zero-based position last accepted by a page-change listener or moved by the toolbar arrows;
	 * it is copied into SpaceApplication.mypage so that rebuilt views reopen at the same page.
	 */
	private int mCurPos;

	private bookbklistInfo bookBklistInfo;
	private bookbkInfo currentReadingBookInfo;
	/**
	 * Page numbers, as strings, of each table-of-contents entry. It stays null until the book info
	 * arrives, and lookups treat null as "no entry".
	 */
	private Set<String> bookMenuPageNumList;

	/**
	 * Message codes passed from LoadBookTask to loadBookHandler.
	 */
	private static final int MSG_OK = 1;
	private static final int MSG_ERROR = 3;

	private GestureDetector detector;
	/**
	 * Holds the delayed ad runnable; onDestroy clears it.
	 */
	private Handler adHandler = new Handler();

	/**
	 * Static so other classes reach the same downloader; reassigned on each onCreate.
	 */
	public static ImageDownloader ebookDownloader;

	private ImageView toolbarHomePageIv;
	private ImageView toolbarBookMarkIv;
	private ImageView toolbarShareIv;
	private ImageView toolbarBookMenuIv;
	private ImageView toolbarPagePreBtn;
	private ImageView toolbarPageNextBtn;
	private TextView toolbarCurrentPageTextview;

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// Google Analytics
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		// Google Analytics
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the readable-page limit off the UI thread. A result of 0 is replaced by pages,
		// and a failed call leaves the previous value in place.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					canReadPages = HttpApi.getCanRead_New(listid);
					if (canReadPages == 0) {
						canReadPages = pages;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// Load the book info if it is not available yet.
		if (currentReadingBookInfo == null) {
			new LoadBookTask().start();
		} else {
			loadingCurrentReadingBookInfoDone();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abook);
		ebookDownloader = ImageDownloader.getinstace(this);
		detector = new GestureDetector(this);
		// getExtras returns null when the intent carries no extras, so this screen has to be
		// started with the title, fm_url, fenleititle, listid, bkdz and can_read_pages extras.
		Bundle bundle_info = getIntent().getExtras();
		bookBklistInfo = (bookbklistInfo) getIntent().getSerializableExtra(
				"book_info");
		title = bundle_info.getString("title");
		fm_url = bundle_info.getString("fm_url");
		fenleititle = bundle_info.getString("fenleititle");
		listid = bundle_info.getString("listid");
		bkdz = bundle_info.getString("bkdz");
		canReadPages = bundle_info.getInt("can_read_pages");

		// If the static text dialog is on screen at creation, it is sized to the visible window
		// frame minus 100 pixels each way. For example, a 1280x752 frame gives a 1180x652 dialog.
		if (GetTextInfoTask.dialog != null && GetTextInfoTask.dialog.isShowing()) {
			WindowManager.LayoutParams params = GetTextInfoTask.dialog.getWindow().getAttributes();
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int dialogHeight = rect.height() - 100;
			int dialogWidth = rect.width() - 100;
			params.width = dialogWidth;
			params.height = dialogHeight;
			GetTextInfoTask.dialog.getWindow().setAttributes(params);
		}

		// The views must exist before the book info is processed, because
		// loadingCurrentReadingBookInfoDone fills them.
		initViews();

		// Load the book info if it is not available yet.
		if (currentReadingBookInfo == null) {
			new LoadBookTask().start();
		} else {
			loadingCurrentReadingBookInfoDone();
		}

		loadAd();
	}

	/**
	 * True only when a cached user exists and is flagged IsValid. The page-limit listeners use it
	 * to pick the buy dialog over the login dialog.
	 */
	private boolean checkUserValidate() {
		boolean validate = false;
		User user = SpaceApplication.cache_user;
		if (user != null && user.IsValid == true) {
			validate = true;
		}
		return validate;

	}

	/**
	 * Shown to a logged-in user who reaches the readable limit. "Buy" opens the purchase screen
	 * and finishes this reader, so leaving the purchase screen does not return here; "Cancel" only
	 * dismisses the dialog.
	 */
	private void openBuyReadServiceDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		String title = getResources().getString(R.string.read_control_notice);
		alertDialogBuilder.setTitle(title);

		String msg = getResources().getString(R.string.read_control_not_buy);
		// The message resource has a placeholder that receives the readable page count.
		msg = String.format(msg, "" + canReadPages);
		String go_cancel = getResources().getString(
				R.string.read_control_cancel);
		String go_buy = getResources().getString(R.string.read_contro_go_buy);

		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(go_buy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(ABook.this, Buy_Activity.class);
						startActivity(intent);
						ABook.this.finish();
					}
				})
				.setNegativeButton(go_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}

				);
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

	}
	

	/**
	 * Shows the button only for pages that start a table-of-contents entry; any other page hides
	 * it with GONE, so it takes no space.
	 */
	public void isShowTextView(int page, Button btn) {
		if (bookMenuPageNumList != null
				&& bookMenuPageNumList.contains(String.valueOf(page))) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Same lookup as isShowTextView, returned as a flag; the double-tap handler uses it to tell
	 * the image viewer whether text reading is offered.
	 */
	public boolean canShowTextView(int page) {
		return bookMenuPageNumList != null
				&& bookMenuPageNumList.contains(String.valueOf(page));
	}

	/**
	 * Cancels any running text fetch before starting a new one, so only the latest requested page
	 * fills the text dialog.
	 */
	public void showTextView(int page) {
		CleanUtil.cancelTask(getTextInfoTask);
		getTextInfoTask = (GetTextInfoTask) new GetTextInfoTask(page, listid, this).execute();
	}

	/**
	 * Finds or creates the views, adds the contents panel and the page layers to content_view, and
	 * wires the contents toggles. Listeners that need book data are attached later in setupViews.
	 */
	private void initViews() {
		view_switcher = (ViewSwitcher) findViewById(R.id.view_switcher);

		RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
		
		// The contents panel starts hidden with a provisional size; setupPageSize later gives it
		// page-sized layout params centred in the parent.
		bookMenuView = (NavigationBar) this.getLayoutInflater().inflate(R.layout.activity_readbook_contents, null);
		bookMenuView.setBookName(title);
		bookMenuView.setVisibility(View.GONE);
		
		contentView.addView(bookMenuView, 1, 8);
		
		ImageView book_menu_close_iv = (ImageView) bookMenuView
				.findViewById(R.id.book_menu_close);
		book_menu_close_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles on the panel's own mode. Visibility is set before show and after close,
				// so the panel is visible while it is opening and gone once it has closed.
				if (bookMenuView.mCurrentMode == NavigationBar.MODE.SHOW) {
					bookMenuView.close();
					bookMenuView.setVisibility(View.GONE);
				} else if (bookMenuView.mCurrentMode == NavigationBar.MODE.HIDE) {
					bookMenuView.setVisibility(View.VISIBLE);
					bookMenuView.show();
				}
				
			}
		});

		toolbarHomePageIv = (ImageView) findViewById(R.id.toolbar_home_page);
		toolbarHomePageIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		toolbarBookMarkIv = (ImageView) findViewById(R.id.toolbar_book_mark);
		toolbarBookMarkIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		toolbarShareIv = (ImageView) findViewById(R.id.toolbar_share);
		toolbarShareIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		toolbarBookMenuIv = (ImageView) findViewById(R.id.toolbar_contents);
		toolbarBookMenuIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bookMenuView.mCurrentMode == NavigationBar.MODE.SHOW) {
					bookMenuView.close();
					bookMenuView.setVisibility(View.GONE);
				} else if (bookMenuView.mCurrentMode == NavigationBar.MODE.HIDE) {
					bookMenuView.setVisibility(View.VISIBLE);
					bookMenuView.show();
				}
			}
		});

		// The single-page pager comes from the layout, while the two-page view is built in code
		// and inserted below.
		onePageView = (WebViewPager) findViewById(R.id.view_pager);

		twoPageView = new BookLayout(this);
		// Each of the three views is inserted at index 1. The final order is Back, Cover, then
		// twoPageView, so the two images draw beneath the flip layout, and the contents panel,
		// added earlier, stays above all three.
		contentView.addView(twoPageView, 1);

		Cover = new ImageView(this);
		Back = new ImageView(this);
		contentView.addView(Cover, 1);
		Cover.setScaleType(ImageView.ScaleType.FIT_XY);
		contentView.addView(Back, 1);
		Back.setScaleType(ImageView.ScaleType.FIT_XY);

		// With attachToRoot true, inflate returns the root, so both fields refer to view_switcher.
		// The loading layout becomes its first child and the error layout its second, which is the
		// order showNext relies on in the error path.
		mLoadingView = getLayoutInflater().inflate(R.layout.abook_loading,
				view_switcher, true);
		mErrorView = getLayoutInflater().inflate(R.layout.abook_error,
				view_switcher, true);
		Button reload_btn = (Button) mLoadingView.findViewById(R.id.btnReload);
		reload_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// The arrow listeners are attached in setupViews because they read the loaded book info.
		toolbarCurrentPageTextview = (TextView) findViewById(R.id.tool_bar_current_page);

		toolbarPagePreBtn = (ImageView) findViewById(R.id.toolbar_page_pre);
		toolbarPageNextBtn = (ImageView) findViewById(R.id.toolbar_page_next);

	}

	/**
	 * Requires currentReadingBookInfo to be set. setupPageContent must run before setupViews,
	 * because it creates the bookPageAdapter that setupViews configures.
	 */
	private void loadingCurrentReadingBookInfoDone() {
		bookMenuPageNumList = new HashSet<String>();
		for (bookbkmllist b : currentReadingBookInfo.mllist) {
			bookMenuPageNumList.add(b.page);
		}
		setupPageContent();
		setupViews();
		cacheReadedBookToDatabase();
	}

	/**
	 * Swaps the loading switcher for the content, fills the contents panel with title and
	 * thumbnail adapters, configures the pager adapter, and builds one SinglePage per readable
	 * image for the two-page layout.
	 */
	private void setupPageContent() {
		view_switcher.setVisibility(View.GONE);
		findViewById(R.id.content_view).setVisibility(View.VISIBLE);

		List<bookbkmllist> book_menu_item_list = currentReadingBookInfo.mllist;

		NavMLAdapter book_menu_adapter = new NavMLAdapter(book_menu_item_list,
				getLayoutInflater());

		bookMenuView.setTitleAdapter(book_menu_adapter);
		
		NavThumAdapter thum_adapter = new NavThumAdapter(this,
				getLayoutInflater(), currentReadingBookInfo.pages, currentReadingBookInfo.py);
		thum_adapter.setBookDz(bkdz);
		thum_adapter.setBookPath(currentReadingBookInfo.bkpath);
		bookMenuView.setThumailAdapter(thum_adapter);

		bookMenuView.setOnTitleClick(bookMenuClickListener);
		bookMenuView.setOnThumClick(thumbClickListener);
		// The pager adapter receives every value it needs to build page URLs and to stop at the
		// readable limit.
		bookPageAdapter = new BookPageAdapter(getSupportFragmentManager());
		bookPageAdapter.setCan_read_pages(canReadPages);
		bookPageAdapter.setBookDz(bkdz);
		bookPageAdapter.setBookPath(currentReadingBookInfo.bkpath);
		bookPageAdapter.setPy(currentReadingBookInfo.py);
		bookPageAdapter.setPages(currentReadingBookInfo.pages);
		bookPageAdapter.setUrlPrefix(currentReadingBookInfo.urlPrefix);
		bookPageAdapter.listid=listid;
		bookPageAdapter.dataType=currentReadingBookInfo.dataType;

		bookPageAdapter.book_info = currentReadingBookInfo;
		// pages is first set here; until then it is 0.
		pages = bookPageAdapter.book_info.pages;

		boolean isLeft = false;
		singlePageList = new ArrayList<SinglePage>();
		// Page image URLs follow the pattern urlPrefix + bkdz + "/pic" + number + "_small.jpg".
		String base_url = currentReadingBookInfo.urlPrefix + bkdz + "/pic";
		// Upper image number for the flip layout. With 20 pages and no limit, images 2..21 are
		// built (20 pages). With canReadPages 10, 21 > 10 gives 12, so images 2..12 are built (11
		// pages).
		int max_readable_pages = currentReadingBookInfo.pages + 1;
		if (canReadPages != 0 && max_readable_pages > canReadPages) {
			max_readable_pages = canReadPages + 2;
		}
		for (int i = 2; i <= max_readable_pages; i++) {
			String image_path = base_url + i + "_small.jpg";
			PageContent page_content_view = new PageContent(this, image_path,
					twoPageView);

			// Only images numbered 4 up to pages-1 are marked as content pages with an id; the
			// first two images (2 and 3) and the final ones are treated as covers.
			if (i > 3 && i < currentReadingBookInfo.pages) {
				page_content_view.setContentPage(true);
				page_content_view.setContentId(i);
			} else {
				page_content_view.setCover(true);
			}

			SinglePage page = new SinglePage(this, isLeft, i, twoPageView,
					page_content_view);
			page.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Each page gets its own listener carrying its image number, so a double tap knows
			// which page to open.
			BookLayoutOnClick doubleClickListener = new BookLayoutOnClick();
			doubleClickListener.imagePath = base_url;
			doubleClickListener.page_index = i;
			doubleClickListener.py = currentReadingBookInfo.py;
			doubleClickListener.dataType=currentReadingBookInfo.dataType;
			page.setOnDoubleClickListener(doubleClickListener);
			singlePageList.add(page);
			// Sides alternate, starting with a non-left page for image 2, then a left page for
			// image 3, and so on.
			if (isLeft == false) {
				isLeft = true;
			} else {
				isLeft = false;
			}
		}

		twoPageView.setPageList(singlePageList, -1);
		setupPageSize();
	}

	/**
	 * Fits two pages of 450:620 proportion side by side, with 50 pixels subtracted from the
	 * display height. On 1280x800 the usable height is 750, and 1280/750 = 1.71 exceeds 900/620
	 * (about 1.4516). So height limits the size: 750x544 pages with a left padding of
	 * (1280-1088)/2 = 96. On 800x1280, width limits it: 400x551 pages with padding 0.
	 */
	private void setupPageSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;

		int height = dm.heightPixels - 50;

		if ((float) width / height > 1.451613f) {
			twoPageView.PAGE_HEIGHT = height;
			twoPageView.PAGE_WIDTH = twoPageView.PAGE_HEIGHT * 450 / 620;
		} else {
			twoPageView.PAGE_WIDTH = width / 2;
			twoPageView.PAGE_HEIGHT = twoPageView.PAGE_WIDTH * 620 / 450;
		}

		twoPageView.padding_left = (width - twoPageView.PAGE_WIDTH * 2) / 2;
		
		// Cover and Back both show the cached loading logo until the flip layout draws over them.
		String loading_img_url_catch = SpaceApplication.getPrefValue(StringConstants.logo_loading_img);
		SpaceApplication.imagedownloader.download(loading_img_url_catch, Cover);
		SpaceApplication.imagedownloader.download(loading_img_url_catch, Back);

		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
				twoPageView.PAGE_WIDTH, twoPageView.PAGE_HEIGHT);
		layout_params.leftMargin = twoPageView.padding_left;

		Cover.setLayoutParams(layout_params);

		RelativeLayout.LayoutParams layout_params1 = new RelativeLayout.LayoutParams(
				twoPageView.PAGE_WIDTH, twoPageView.PAGE_HEIGHT);
		// Back sits immediately right of Cover, matching the two page slots.
		layout_params1.leftMargin = twoPageView.padding_left
				+ twoPageView.PAGE_WIDTH;
		Back.setLayoutParams(layout_params1);
		
		RelativeLayout.LayoutParams layout_params_menu = new RelativeLayout.LayoutParams(
				twoPageView.PAGE_WIDTH, twoPageView.PAGE_HEIGHT);
		layout_params_menu.addRule(RelativeLayout.CENTER_IN_PARENT);

		bookMenuView.setLayoutParams(layout_params_menu); 

	}

	/**
	 * Chooses single- or two-page mode, sizes the pages, attaches the adapter, and wires the
	 * page-change listeners and toolbar arrows. It runs again on each configuration change, so
	 * every listener is replaced rather than added.
	 */
	private void setupViews() {
		if (currentReadingBookInfo != null) {
			setupPageSize();
			try {
				// Both branches use one view per page and differ only in the portrait flag. A
				// NotFoundException from a missing resource falls to the catch.
				if (getResources().getBoolean(R.bool.has_two_image)) {
					mViewCount = currentReadingBookInfo.pages;
					bookPageAdapter.setViewCount(mViewCount);

					bookPageAdapter.setPortrait(false);
					onePageView.portrait = false;
				} else {
					mViewCount = currentReadingBookInfo.pages;
					bookPageAdapter.setViewCount(mViewCount);

					bookPageAdapter.setPortrait(true);
					onePageView.portrait = true;
				}

				onePageView.setAdapter(bookPageAdapter);
				onePageView.setCurrentItem(SpaceApplication.mypage);
			} catch (Exception e) {
				// Without the resource, the count is pages halved and rounded up, plus one: 21
				// pages gives 11, then 12; 20 pages gives 10, then 11.
				if (currentReadingBookInfo.pages % 2 == 0) {
					mViewCount = currentReadingBookInfo.pages / 2;
				} else {
					mViewCount = (currentReadingBookInfo.pages / 2) + 1;
				}

				bookPageAdapter.setViewCount(++mViewCount);

				bookPageAdapter.setPortrait(false);
				onePageView.portrait = false;
			}

			onePageView.setAdapter(bookPageAdapter);

			// Only one of the two page views is visible at a time; Cover and Back belong with the
			// two-page view.
			if (bookPageAdapter.portrait) {
				onePageView.setVisibility(View.VISIBLE);
				onePageView.setCurrentItem(SpaceApplication.mypage);
				twoPageView.setVisibility(View.GONE);
				Cover.setVisibility(View.GONE);
				Back.setVisibility(View.GONE);
			} else {
				twoPageView.setVisibility(View.VISIBLE);
				onePageView.setVisibility(View.GONE);
				Cover.setVisibility(View.VISIBLE);
				Back.setVisibility(View.VISIBLE);
				twoPageView.setCurrentPage(SpaceApplication.mypage);
			}
			
			twoPageView.setCanReadBookPages(canReadPages);
			
			twoPageView
					.setOnPageChangeListener(new BookLayout.OnPageChangeListener() {

						@Override
						public void onChanged(int newPage) {
							bookMenuView.close();
							bookMenuView.setVisibility(View.GONE);
							// The limit is pages-1, lowered to canReadPages when that is smaller
							// and non-zero. With 20 pages and canReadPages 10, any page at or past
							// index 10 raises a dialog, and mCurPos is not updated.
							int max_pages = currentReadingBookInfo.pages - 1;
							if(canReadPages!=0 && max_pages > canReadPages)
								max_pages = canReadPages;
							if (newPage >= max_pages) {
								if (checkUserValidate() == true) {
									openBuyReadServiceDialog();
								} else {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ABook.this);

									String title = getResources().getString(R.string.read_control_notice);
									alertDialogBuilder.setTitle(title);

									String msg = getResources().getString(R.string.read_control_not_login);
									msg = String.format(msg, ""+canReadPages);
									String go_login = getResources().getString(R.string.read_control_login);
									String go_read = getResources().getString(R.string.read_control_read);
									alertDialogBuilder
											.setMessage(msg)
											.setCancelable(false)
											.setPositiveButton(go_login, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													Intent intent = new Intent(ABook.this, Login_Activity.class);
													startActivity(intent);
													// The flag is set after starting the login screen
													// and is left for other classes to read.
													Tools.IS_READACTIVITY_TO_LOGIN=true;
												}
											})
											.setNegativeButton(go_read, new DialogInterface.OnClickListener() {
												// Keep reading only closes the dialog; the page is
												// not moved back.
												public void onClick(DialogInterface dialog, int id) {
												}
											} );
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show();
								}
							}else{
								mCurPos = newPage;
								SpaceApplication.mypage = mCurPos;
								// The flip-layout counter shows the position plus one, with no py
								// offset.
								int cur_disp = mCurPos + 1;
								toolbarCurrentPageTextview.setText(String.valueOf(cur_disp) + "/" + mViewCount);
							}
						}
					});

			onePageView
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						// Pager page selection applies the same readable-limit rule as the flip
						// layout.
						@Override
						public void onPageSelected(int position) {
							bookMenuView.close();
							bookMenuView.setVisibility(View.GONE);
							int max_pages = currentReadingBookInfo.pages - 1;
							if (canReadPages != 0 && max_pages > canReadPages)
								max_pages = canReadPages;
							if (position >= max_pages) {
								if (checkUserValidate() == true) {
									openBuyReadServiceDialog();
								} else {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ABook.this);

									String title = getResources().getString(R.string.read_control_notice);
									alertDialogBuilder.setTitle(title);

									String msg = getResources().getString(R.string.read_control_not_login);
									msg = String.format(msg, ""+canReadPages);
									String go_login = getResources().getString(R.string.read_control_login);
									String go_read = getResources().getString(R.string.read_control_read);
									alertDialogBuilder
											.setMessage(msg)
											.setCancelable(false)
											.setPositiveButton(go_login, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													Intent intent = new Intent(ABook.this, Login_Activity.class);
													startActivity(intent);
													Tools.IS_READACTIVITY_TO_LOGIN=true;
												}
											})
											.setNegativeButton(go_read, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
												}
											} );
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show();
								}
							} else {
								mCurPos = position;
								SpaceApplication.mypage = mCurPos;
								// The pager counter subtracts the book's py. For example, position
								// 5 with py 2 shows 4.
								int cur_disp = mCurPos + 1 - currentReadingBookInfo.py;
								toolbarCurrentPageTextview.setText(String.valueOf(cur_disp) + "/" + mViewCount);
							}
						}

						@Override
						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {

						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});
			// Initial counter, clamped at 0 so that a py larger than the position does not show a
			// negative number.
			int cur_disp = mCurPos + 1 - currentReadingBookInfo.py;
			if (cur_disp < 0)
				cur_disp = 0;
			toolbarCurrentPageTextview.setText(String.valueOf(cur_disp) + "/"
					+ mViewCount);
			toolbarCurrentPageTextview
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// showDialog builds the dialog once through onCreateDialog and reuses
							// it on later taps.
							showDialog(DIALOG_PAGE);
						}
					});

			toolbarPagePreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Steps back one position in portrait, or two in two-page mode, then syncs the
					// flip layout to the same position.
					if (mCurPos > 0) {
						onePageView.setCurrentItem(--mCurPos);
						if (!onePageView.portrait) {
							onePageView.setCurrentItem(--mCurPos);
						}
						twoPageView.setCurrentPage(mCurPos);
					}
				}
			});
			toolbarPageNextBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same limit as the listeners, but compared strictly, so the dialog appears
					// only once mCurPos is already past max_pages. Otherwise the position advances
					// by one, or by two in two-page mode.
					int max_pages = currentReadingBookInfo.pages - 1;
					if (canReadPages != 0 && max_pages > canReadPages)
						max_pages = canReadPages;
					if (mCurPos > max_pages) {
						if (checkUserValidate() == true) {
							openBuyReadServiceDialog();
						} else {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ABook.this);

							String title = getResources().getString(R.string.read_control_notice);
							alertDialogBuilder.setTitle(title);

							String msg = getResources().getString(R.string.read_control_not_login);
							msg = String.format(msg, "" + canReadPages);
							String go_login = getResources().getString(R.string.read_control_login);
							String go_read = getResources().getString(R.string.read_control_read);
							alertDialogBuilder
									.setMessage(msg)
									.setCancelable(false)
									.setPositiveButton(go_login, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(ABook.this, Login_Activity.class);
											startActivity(intent);
											Tools.IS_READACTIVITY_TO_LOGIN=true;
										}
									})
									.setNegativeButton(go_read, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									} );
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						}
					} else {
						onePageView.setCurrentItem(++mCurPos);
						if (!onePageView.portrait) {
							onePageView.setCurrentItem(++mCurPos);
						}
						twoPageView.setCurrentPage(mCurPos);
					}

				}
			});
		}
	}

	/**
	 * Records the opened issue in the local database, copying fields from the intent's
	 * bookBklistInfo rather than from the downloaded book info.
	 */
	public void cacheReadedBookToDatabase() {
		BookInfoDAO bookDao = new BookInfoDAO();

		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH); // 在Android当中，Calendar的月份是从0开始记起的！
		int day = calendar.get(Calendar.DAY_OF_MONTH); // 需要特别注意！
		// The insert date is built without zero padding, unlike the yyyy-MM-dd update time below.
		String date = year + "-" + month + "-" + day;

		BookInfoDTO dto = new BookInfoDTO();
		dto.setListid(bookBklistInfo.listid);
		dto.setQishu(bookBklistInfo.qishu + "");
		dto.setCoverPath(bookBklistInfo.coverPath);
		dto.setBkpath(bookBklistInfo.bkpath);
		dto.setBkdz(bookBklistInfo.bkdz);
		dto.setInsertdate(date);
		String updatedate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		dto.setUpdatetime(updatedate);
		dto.setIfFree(bookBklistInfo.IfFree + "");
		dto.setBkmc(bookBklistInfo.pzInfo.bkmc);
		dto.setBkdh(bookBklistInfo.pzInfo.bkdh);
		dto.setBkpzid(bookBklistInfo.pzInfo.bkpzid);
		dto.setSortid(bookBklistInfo.pzInfo.sortid);
		dto.setSortmc(bookBklistInfo.pzInfo.sortmc);
		dto.setHints(bookBklistInfo.pzInfo.hits + "");
		dto.setDj(bookBklistInfo.pzInfo.dj + "");
		dto.setRank(bookBklistInfo.pzInfo.rank + "");
		dto.setLogoUrl(bookBklistInfo.pzInfo.logoUrl);
		dto.setFreeType(bookBklistInfo.FreeType);
		dto.setCanDL(bookBklistInfo.canDL+"");

		// Deleting by listid before inserting keeps one row per book, replaced each time the book
		// is opened.
		bookDao.deleteBookInfo(getApplicationContext(), listid);
		bookDao.insertBookInfo(getApplicationContext(), dto);

	}

	/**
	 * Contents entry tap: jumps to the entry's page, capped at the readable limit, then closes the
	 * panel.
	 */
	private AdapterView.OnItemClickListener bookMenuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			bookbkmllist content_item = (bookbkmllist) parent.getAdapter()
					.getItem(position);
			if (content_item != null) {
				String jump_page = content_item.page;
				int jump_page_int = 0;
				// An empty page string gives page 0, which then targets position -1.
				if (!"".equals(jump_page)){
					jump_page_int = Integer.parseInt(jump_page);
				}
				int real_page;
				// An entry past the limit jumps to the last readable page instead.
				if (canReadPages != 0 && jump_page_int > canReadPages) {
					real_page = canReadPages;
				} else {
					real_page = jump_page_int;
				}
				try {
					if (getResources().getBoolean(R.bool.has_two_image)) {
						twoPageView.setCurrentPage(real_page - 1);
					} else {
						onePageView.setCurrentItem(real_page - 1);
					}
				} catch (Exception e) {
					// Without the resource, the half-count pager is used: page 7 maps to 7/2 + 1 =
					// 4.
					onePageView.setCurrentItem((real_page / 2) + 1);
				}
			}
			bookMenuView.close();
			bookMenuView.setVisibility(View.GONE);

		}
	};

	/**
	 * The back key is first offered to the contents panel, and it only reaches the activity when
	 * the panel does not consume it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean intercepted = bookMenuView.onBackPressed();
			if (!intercepted) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setupViews then re-applies the mode chosen from R.bool.has_two_image, recomputes page
		// sizes for the new display and rewires the listeners.
		bookPageAdapter.setPortrait(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				|| newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupViews();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupViews();
		}

		bookMenuView.setVisibility(View.GONE);
		bookMenuView.close();

	}

	/**
	 * Contract for views that may consume the back key; returning true means the press was
	 * handled.
	 */
	public interface OnBackListener {
		public boolean onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// removeCallbacksAndMessages(null) drops every pending callback, so a delayed ad cannot
		// show after destruction.
		CleanUtil.cancelTask(getTextInfoTask);
		adHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Fetches the book info off the UI thread. A null result and any exception both post
	 * MSG_ERROR, so the UI always gets an answer.
	 */
	private class LoadBookTask extends Thread {
		@Override
		public void run() {
			try {
				bookbkInfo bookinfo = HttpApi.getbkInfoByID_new(listid);
				if (bookinfo != null) {
					loadBookHandler.sendMessage(loadBookHandler.obtainMessage(
							MSG_OK, bookinfo));
				} else {
					loadBookHandler.sendEmptyMessage(MSG_ERROR);
				}
			} catch (Exception e) {
				loadBookHandler.sendEmptyMessage(MSG_ERROR);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
	 * touch views.
	 */
	private Handler loadBookHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return; // the reader was left before the book came
			}
			switch (msg.what) {
			case MSG_OK:
				currentReadingBookInfo = (bookbkInfo) msg.obj;
				py = currentReadingBookInfo.py;
				loadingCurrentReadingBookInfoDone();
				break;
			case MSG_ERROR:
				Toast.makeText(ABook.this, "加载失败", Toast.LENGTH_SHORT).show();
				// Moves the switcher from the loading layout to the error layout.
				view_switcher.showNext();
				break;
			}
		}
	};

	/**
	 * Builds the jump-to-page dialog for DIALOG_PAGE; other ids go to the default implementation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PAGE: {
			View layoutnum = getLayoutInflater().inflate(R.layout.editnum, null);
			final EditText etnum = (EditText) layoutnum.findViewById(R.id.num);
			dialog = new AlertDialog.Builder(this).setTitle("跳转到").setView(layoutnum)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int page;
							try {
								// Text that is not a number becomes page 0. A number above a
								// non-zero readable limit is lowered to that limit.
								page = Integer.parseInt(etnum.getText().toString());
								if (canReadPages != 0 && page > canReadPages){
									page = canReadPages;
								}
							} catch (Exception e) {
								page = 0;
							}
							// The result is capped at mViewCount and then made zero-based. With
							// mViewCount 20, input 30 gives item 19.
							if (page >= mViewCount) {
								page = mViewCount;
							}
							onePageView.setCurrentItem(Integer.valueOf(page - 1));
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * super dispatches the event to the views first, but the method returns the gesture detector's
	 * result, not the views' result.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return detector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return detector.onTouchEvent(event);
	}

	/**
	 * Each gesture callback returns false or does nothing, so the detector consumes no gestures
	 * here.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {
		return;

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;

	}

	@Override
	public void onShowPress(MotionEvent e) {
		return;

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;

	}

	/**
	 * Per-page double-tap detector for the flip layout. A second click within 500 ms of the
	 * previous one opens the page in a full viewer, using PDF or images depending on the book's
	 * dataType.
	 */
	private class BookLayoutOnClick implements View.OnClickListener {
		private long lastTick;
		private boolean doubleClick;
		public String imagePath;
		private int page_index;
		private int py;
		private String dataType;

		@Override
		public void onClick(View v) {
			long nowTick = SystemClock.elapsedRealtime();
			// With clicks at 1000 ms and 1300 ms, the gap is 300, so the page opens. With clicks
			// at 1000 and 1700, the gap is 700, so the flag stays armed and a click at 1900 opens
			// it.
			if (doubleClick && nowTick - lastTick < 500) {
				// double Click
				int pdf_file_index = currentReadingBookInfo.pdfIndexForPageIndex(page_index);
				int pdf_page_offset = currentReadingBookInfo.pdfPaddingForPageIndex(page_index);
				if (dataType != null && dataType.equalsIgnoreCase("PDF")) {
					// Cutting at the last slash drops "/pic", so the file becomes urlPrefix + bkdz
					// + "/pages_" + file index + ".PDF".
					int index = imagePath.lastIndexOf("/");
					String pdfPath = imagePath.substring(0, index) + "/pages_";
					browerPDF(pdfPath + pdf_file_index, pdf_page_offset);
				} else {

					// The full image URL is the base plus the image number, without the
					// "_small.jpg" suffix used for the flip layout.
					String image_url = imagePath + page_index;
					browerBigPic(image_url, canShowTextView(page_index - 1));

				}

				doubleClick = false;// reset the state
			} else {
				doubleClick = true;

			}
			lastTick = nowTick;

		}

		/**
		 * Sends the enlarged-image viewer the page, the tile geometry, the page counts and the
		 * readable limit.
		 */
		private void browerBigPic(String url, boolean textRead) {
			Intent intent = new Intent(ABook.this, ReadBigPicActivity2.class);
			intent.putExtra("bookurl", url);
			intent.putExtra("textRead", textRead);
			intent.putExtra("page", page_index);
			intent.putExtra("listid", listid);
			intent.putExtra("col", currentReadingBookInfo.col);
			intent.putExtra("row", currentReadingBookInfo.row);
			intent.putExtra("width", currentReadingBookInfo.width);
			intent.putExtra("height", currentReadingBookInfo.height);
			intent.putExtra("pages", pages);
			intent.putExtra("can_read_pages", canReadPages);
			intent.putExtra("py", py);

			startActivity(intent);
		}

		/**
		 * Opens the PDF viewer on the file holding this page, with the page's offset inside that
		 * file.
		 */
		private void browerPDF(String url, int pdf_page_offset) {
			Intent intent = new Intent(ABook.this, MuPDFActivity.class);
			intent.putExtra("bookurl", url + ".PDF");
			intent.putExtra("page", page_index);
			intent.putExtra("listid", listid);
			intent.putExtra("pdf_page_offset", pdf_page_offset);
			startActivity(intent);
		}
	}

	/**
	 * Thumbnail tap: the adapter's item is a page number, and the handler jumps there without a
	 * readable-limit cap, then closes the panel.
	 */
	private AdapterView.OnItemClickListener thumbClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Integer page = (Integer) parent.getAdapter().getItem(position);
			if (page != null) {
				try {
					if (getResources().getBoolean(R.bool.has_two_image)) {
						twoPageView.setCurrentPage(page - 1);
					} else {
						onePageView.setCurrentItem(page - 1);
					}
				} catch (Exception e) {
					// The half-count pager mapping here is (page + 1) / 2, so page 7 gives 4 and
					// page 8 gives 4.
					onePageView.setCurrentItem((page + 1) / 2);
				}
			}
			bookMenuView.close();
			bookMenuView.setVisibility(View.GONE);
		}
	};

	// ----------------------------------------------
	// Ad
	private void loadAd() {
		// The delay comes from preferences in milliseconds. An empty value means 0, and any other
		// value must parse as a long.
		long delay = 0;
		String ad = SpaceApplication.getPrefValue(StringConstants.ad_delay);
		if (!"".equals(ad)) {
			delay = Long.parseLong(ad);
		}

		// The ad is shown only when the ad_enabled preference is exactly "1".
		if (SpaceApplication.getPrefValue(StringConstants.ad_enabled).equals("1")) {
			adHandler.postDelayed(new Runnable() {
				public void run() {
					Dialog ad_dialog = new AdDialog(ABook.this);
					ad_dialog.show();
				}
			}, delay);
		}

		Log.e("期刊封面", "弹出广告test");

	}

	/**
	 * Dialog holding a WebView that loads the ad URL from preferences, plus a close image that
	 * cancels the dialog.
	 */
	public class AdDialog extends android.app.AlertDialog {
		public AdDialog(Context context) {
			super(context);

			View view = getLayoutInflater().inflate(R.layout.ad, null);
			ImageView closeImg = (ImageView) view.findViewById(R.id.ad_close_img);
			closeImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AdDialog.this.cancel();
				}
			});

			WebView aboutPage = (WebView) view.findViewById(R.id.dialog_ad);
			String url = SpaceApplication.getPrefValue(StringConstants.ad_Url);

			aboutPage.loadUrl(url);

			setView(view);
		}
	}

}
