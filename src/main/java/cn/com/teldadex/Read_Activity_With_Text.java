/*
 * Shows a book one page at a time as a thumbnail image plus that page's article text, in a
 * two-slot ViewFlipper whose slots alternate as the user swipes. A swipe updates pageindex and
 * firstpage, then prepareview loads the thumbnail and starts a GetWzInfoTask for that slot, and
 * through PreHandler it prefetches the neighbouring page into the other slot. A double tap on the
 * thumbnail opens the page in the PDF or big-picture viewer. Pages at or beyond canReadPages bring
 * up a buy or login dialog instead. Each onResume refreshes canReadPages on a background thread
 * and shifts pageindex by offsets those viewers leave in the "bkconfig" preferences.
 */
package cn.com.teldadex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pad.ReadBigPicActivity2;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.WzInfo;
import cn.com.teldadex.pojo.bookbkInfo;
import cn.com.teldadex.utils.CleanUtil;
import cn.com.teldadex.utils.Tools;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Read_Activity_With_Text extends BaseActivity implements
		GestureDetector.OnGestureListener {
	/**
	 * Minimum horizontal travel, in the pixel units MotionEvent.getX reports, that onFling needs
	 * before a swipe turns the page.
	 */
	final int FLING_MIN_DISTANCE = 100;

	/**
	 * Minimum absolute horizontal fling velocity, as GestureDetector reports it, needed for a page
	 * turn.
	 */
	final int FLING_MIN_VELOCITY = 200;

	private String strurl = HttpApi.BOOKANURL;

	private String strurl2 = "/books/";

	/**
	 * Total page count, shown after the slash in the toolbar and used in the PDF file number math;
	 * onCreate replaces it with the "pages" extra, default 10.
	 */
	private int pages = 10;

	/**
	 * Offset added to a page number to form image file numbers in prepareview; onCreate overwrites
	 * this initial value with the "py" extra, default 0.
	 */
	private int py = 2;

	/**
	 * Highest page the reader may reach; -1 until known, which blocks every forward swipe, and 0
	 * from the intent or server is mapped to pages, meaning no limit.
	 */
	private int canReadPages = -1;// 可阅读页数

	// 把成员变量的初始化放在声明的地方，在变量声明后面赋值，在构造函数之前执行
	Animation[] animations = new Animation[4];

	int i = 0;

	/**
	 * The two page slots held by the ViewFlipper; slot 0 is filled when firstpage is true and slot
	 * 1 otherwise, and the parallel arrays below hold each slot's widgets and loading task.
	 */
	View[] views = new View[2];

	ImageView[] imageview = new ImageView[2];

	TextView[] textview = new TextView[2];

	ProgressBar[] progress = new ProgressBar[2];

	GetWzInfoTask[] task = new GetWzInfoTask[2];

	/**
	 * Selects the slot that holds the current page; each swipe toggles it so the new page loads
	 * into the slot the flipper is about to show.
	 */
	boolean firstpage = true;

	/**
	 * Current page number, shown in the toolbar as pageindex/pages; right swipes stop at 2.
	 */
	int pageindex = 2;

	/**
	 * Article lists keyed by page number as a string; synchronized because GetWzInfoTask reads it
	 * on a worker thread and writes it on the UI thread.
	 */
	Map<String, List<WzInfo>> wzinfomap = Collections.synchronizedMap(new HashMap<String, List<WzInfo>>());

	private String listid;

	private String bkdz;

	private String bkpath;

	private String page;

	private PreHandler mhandler;

	private static final int MSG_PREPAREPRE = 0;

	private static final int MSG_PREPARENEXT = 1;

	private GestureDetector detector;

	String base_url;

	/**
	 * Direction of the last swipe: true after a left fling so prepareview prefetches the following
	 * page, false to prefetch the preceding one.
	 */
	boolean next = false;

	/**
	 * Book metadata from the "current_reading_book_info" extra; onCreate dereferences it at once,
	 * so the intent must carry it.
	 */
	private bookbkInfo currentReadingBookInfo;

	private String title, bookurl, qishu;

	private TextView toolbar_book_name_textview, toolbar_book_qishu_textview;

	private ImageView toolbar_iv_back, toolbar_iv_menu;

	private TextView toolbar_current_page_textview;

	ViewFlipper flipper;

	BookLayoutOnClick doubleClickListener;

	LayoutInflater mInflater;
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees one session per visible period.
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
		// The flag is cleared first so the offset is applied once per return; when the key exists,
		// the stored "pdf_page_offset" is added to pageindex, e.g. page 5 with offset 3 becomes 8,
		// and the current slot is reloaded.
		if (Tools.IS_PDF_BACK_READACTIVITY) {
			Tools.IS_PDF_BACK_READACTIVITY = false;
			SharedPreferences sPreferences = getSharedPreferences("bkconfig", MODE_PRIVATE);
			if (sPreferences.contains("pdf_page_offset")) {
				int pdf_page_offset = sPreferences.getInt("pdf_page_offset", 0);
				pageindex = pageindex + pdf_page_offset;
				toolbar_current_page_textview.setText(pageindex + "/" + pages);
				prepareview(true, firstpage, pageindex);

				/**
				 * 阅读PDF到最后一页返回时直接打开后续页所在的PDF
				 */
				if (Tools.IS_PDF_BACK_READACTIVITY_READ_NEXT) {
					Tools.IS_PDF_BACK_READACTIVITY_READ_NEXT = false;
					// After 500 ms this opens the PDF holding the page after the current one, or
					// shows the buy dialog when pageindex is not below canReadPages.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (pageindex < canReadPages) {
								base_url = currentReadingBookInfo.urlPrefix
										+ bkdz + "/pic";
								final BookLayoutOnClick doubleClickListener = new BookLayoutOnClick();
								doubleClickListener.imagePath = base_url;
								doubleClickListener.page_index = pageindex + 1
										+ currentReadingBookInfo.py; // 2+这里的选项为文章列表的一个偏移值；
								doubleClickListener.dataType = currentReadingBookInfo.dataType;
								imageview[0]
										.setOnClickListener(doubleClickListener);
								imageview[1]
										.setOnClickListener(doubleClickListener);

								int pdfSize = getSharedPreferences("bkconfig",
										MODE_PRIVATE).getInt("pdfsize", 5);
								// The file number is page_index divided by the "pdfsize"
								// preference (default 5), raised by one unless already at
								// pages/pdfSize, and never below 1; e.g. page_index 12, pdfSize 5,
								// pages 40 gives 12/5 = 2, and 2 < 8 so 3.
								int pdf_file_index = doubleClickListener.page_index
										/ pdfSize;
								if (pdf_file_index < (pages / pdfSize)) {
									pdf_file_index++;
								}
								if (pdf_file_index <= 0) {
									pdf_file_index = 1;
								}

								currentReadingBookInfo
										.pdfPaddingForPageIndex(doubleClickListener.page_index);

								// Everything after the last slash of the picture URL is replaced
								// with "pages_" and the file number, then ".PDF" is appended, e.g.
								// ".../pic" becomes ".../pages_3.PDF".
								int index = doubleClickListener.imagePath
										.lastIndexOf("/");
								String pdfPath = doubleClickListener.imagePath
										.substring(0, index) + "/pages_";
								String url = pdfPath + pdf_file_index;
								Intent intent = new Intent(
										Read_Activity_With_Text.this,
										MuPDFActivity.class);

								Bundle bundle = new Bundle();
								url = url + ".PDF";
								bundle.putString("bookurl", url);
								bundle.putInt("page",
										doubleClickListener.page_index);
								bundle.putString("listid", listid);
								bundle.putInt("pdf_page_offset", 0);
								bundle.putInt("pages", pages);
								intent.putExtras(bundle);
								startActivity(intent);
							} else {
								openBuyReadServiceDialog();
							}
						}
					}, 500);

				}
			}
		}

		if (Tools.IS_BIG_PIC_BACK_READACTIVITY) {
			Tools.IS_BIG_PIC_BACK_READACTIVITY = false;
			SharedPreferences sPreferences = getSharedPreferences("bkconfig", MODE_PRIVATE);
			// Returning from the big-picture viewer applies the "offset" preference the same way,
			// adding it to pageindex and reloading the current slot.
			if (sPreferences.contains("offset")) {
				int pdf_page_offset = sPreferences.getInt("offset", 0);
				pageindex = pageindex + pdf_page_offset;
				toolbar_current_page_textview.setText(pageindex + "/" + pages);
				prepareview(true, firstpage, pageindex);
			}
		}
		// Runs on every resume, including the first, so the readable limit is fetched again each
		// time the screen comes back.
		onRefreshCanReadPages();
	}

	private void onRefreshCanReadPages() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The network call runs off the UI thread and writes the field directly; on an
					// exception the previous value stays.
					canReadPages = HttpApi.getCanRead_New(listid);
					if (canReadPages == 0) {
						canReadPages = pages;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

			}

		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_flipper);
		listid = this.getIntent().getStringExtra("listid");
		bkdz = this.getIntent().getStringExtra("bkdz");
		bkpath = this.getIntent().getStringExtra("bkpath");
		page = this.getIntent().getStringExtra("page");
		// Integer.valueOf throws if the "page" extra is missing or not a number, so callers must
		// pass the page as a decimal string.
		pageindex = Integer.valueOf(page);
		pages = this.getIntent().getIntExtra("pages", 10);
		py = this.getIntent().getIntExtra("py", 0);
		title = this.getIntent().getStringExtra("title");
		qishu = this.getIntent().getStringExtra("qishu");
		// Same mapping of 0 to pages as in onRefreshCanReadPages.
		canReadPages = getIntent().getIntExtra("can_read_pages", -1);
		if (canReadPages == 0) {
			canReadPages = pages;
		}

		currentReadingBookInfo = (bookbkInfo) getIntent().getSerializableExtra(
				"current_reading_book_info");

		// Prefix for every thumbnail URL; prepareview appends an image number and "_small.jpg".
		bookurl = currentReadingBookInfo.urlPrefix + bkdz + "/pic";

		toolbar_book_name_textview = (TextView) findViewById(R.id.tv_book_name);
		toolbar_book_qishu_textview = (TextView) findViewById(R.id.tv_book_qishu);
		toolbar_book_name_textview.setText(title);
		toolbar_book_qishu_textview.setText(qishu);

		toolbar_current_page_textview = (TextView) findViewById(R.id.tool_bar_current_page);
		toolbar_current_page_textview.setText(page + "/" + pages);
		toolbar_iv_menu = (ImageView) findViewById(R.id.toolbar_iv_menu);
		toolbar_iv_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens QKFLML_Activity with the book ids, title and cached book info, and
				// finishes this activity.
				Intent in = new Intent(getApplicationContext(),
						QKFLML_Activity.class);
				in.putExtra("listid", listid);
				in.putExtra("bkdz", bkdz);
				in.putExtra("title", title);
				in.putExtra("qishu", qishu);
				in.putExtra("bookbkinfo", SpaceApplication.cache_book_info);

				startActivity(in);
				finish();

			}
		});

		toolbar_iv_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolbar_iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mInflater = LayoutInflater.from(this);
		flipper = (ViewFlipper) findViewById(R.id.flipper);

		// The activity itself receives the swipe callbacks; dispatchTouchEvent and onTouchEvent
		// feed it events.
		detector = new GestureDetector(this);

		animations[0] = AnimationUtils.loadAnimation(this, R.anim.left_in);

		animations[1] = AnimationUtils.loadAnimation(this, R.anim.left_out);

		animations[2] = AnimationUtils.loadAnimation(this, R.anim.right_in);

		animations[3] = AnimationUtils.loadAnimation(this, R.anim.right_out);

		// Screen width in pixels; each thumbnail is sized to fill it.
		int w = getWindowManager().getDefaultDisplay().getWidth();
		String base_url = currentReadingBookInfo.urlPrefix + bkdz + "/pic";
		// Both slots are inflated once here and reused for every page.
		for (int i = 0; i < 2; i++) {
			views[i] = mInflater.inflate(R.layout.activity_read_book_with_text,
					null);
			imageview[i] = (ImageView) views[i].findViewById(R.id.iv_bookimage);
			textview[i] = (TextView) views[i].findViewById(R.id.tv_book);
			doubleClickListener = new BookLayoutOnClick();
			doubleClickListener.imagePath = base_url;
			// Image number is the page plus one plus the book's offset, e.g. pageindex 5 with py 2
			// gives image 8.
			doubleClickListener.page_index = pageindex + 1
					+ currentReadingBookInfo.py; // 2+这里的选项为文章列表的一个偏移值；
			doubleClickListener.dataType = currentReadingBookInfo.dataType;
			imageview[i].setOnClickListener(doubleClickListener);
			LinearLayout.LayoutParams lapar = (LinearLayout.LayoutParams) imageview[i]
					.getLayoutParams();
			lapar.width = w;
			// Keeps a 450:620 aspect, e.g. width 1080 gives 1080*620/450 = 1488.
			lapar.height = w * 620 / 450;// 根据实际大小进行计算
			imageview[i].setLayoutParams(lapar);
			progress[i] = (ProgressBar) views[i].findViewById(R.id.progress);
			flipper.addView(views[i]);
		}

		mhandler = new PreHandler();

		// Fills slot 0 with the opening page and, since next is still false, schedules the
		// preceding page into slot 1.
		prepareview(false, firstpage, pageindex);

	}

	/**
	 * Acts only on a double tap; its page_index and dataType are fixed when it is created, which
	 * is why prepareview installs a fresh one on every page change.
	 */
	private class BookLayoutOnClick implements View.OnClickListener {
		private long lastTick;
		private boolean doubleClick;
		private int page_index;
		private String dataType;
		public String imagePath;

		public void onClick(View v) {
			long nowTick = SystemClock.elapsedRealtime();

			// A tap within 500 ms of a first tap counts as the second; a slower tap leaves
			// doubleClick true and restarts the timer, acting as a new first tap.
			if (doubleClick
					&& (nowTick - lastTick < 500)) {
				int pdf_file_index = currentReadingBookInfo
						.pdfIndexForPageIndex(page_index);
				if (pdf_file_index <= 0) {
					pdf_file_index = 1;
				}

				int pdf_page_offset = currentReadingBookInfo
						.pdfPaddingForPageIndex(page_index);
				// Compares the activity's current pageindex, not page_index, against the limit.
				if (canReadPages > pageindex) {
					// PDF books open the PDF file that holds the page; any other data type opens
					// the full-size picture.
					if (dataType != null && dataType.equalsIgnoreCase("PDF")) {
						int index = imagePath.lastIndexOf("/");
						String pdfPath = imagePath.substring(0, index) + "/pages_";
						String url = pdfPath + pdf_file_index;
						browerPDF(url, pdf_page_offset);
					} else {
						// 非PDF数据以大图模式阅读
						String image_url = imagePath + page_index;
						browerBigPic(image_url, false);
					}

				} else {
					// A valid logged-in user is offered a purchase; anyone else is offered login,
					// with the limit shown in the message.
					boolean isValid = checkUserValidate();
					if (isValid) {
						openBuyReadServiceDialog();
					} else {

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								Read_Activity_With_Text.this);
						String title = getResources().getString(
								R.string.read_control_notice);
						alertDialogBuilder.setTitle(title);
						String msg = getResources().getString(
								R.string.read_control_not_login);

						msg = String.format(msg, "" + canReadPages);
						String go_login = getResources().getString(
								R.string.read_control_login);
						String go_read = getResources().getString(
								R.string.read_control_read);
						alertDialogBuilder
								.setMessage(msg)
								.setCancelable(false)
								.setPositiveButton(go_login,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												Intent intent = new Intent(
														Read_Activity_With_Text.this,
														Login_Activity.class);
												startActivity(intent);
												cn.com.teldadex.utils.Tools.IS_READACTIVITY_TO_LOGIN = true;
											}
										})
								.setNegativeButton(go_read,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// if this button is clicked,
												// just close
												// the dialog box and do nothing
											}
										});

						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();

					}
				}
				// Reset after a double tap so a third quick tap starts a new pair.
				doubleClick = false;
			} else {
				doubleClick = true;
			}
			lastTick = nowTick;
		}

		/**
		 * Passes the page, limits and the cached book's col, row, width and height to the picture
		 * viewer.
		 */
		private void browerBigPic(String url,boolean textRead) {
			Intent intent = new Intent(Read_Activity_With_Text.this,ReadBigPicActivity2.class);
			intent.putExtra("bookurl", url);
			intent.putExtra("textRead", textRead);
			intent.putExtra("page", page_index);
			intent.putExtra("listid", listid);
			intent.putExtra("pages", pages);
			intent.putExtra("col", SpaceApplication.cache_book_info.col);
			intent.putExtra("row", SpaceApplication.cache_book_info.row);
			intent.putExtra("width", SpaceApplication.cache_book_info.width);
			intent.putExtra("height", SpaceApplication.cache_book_info.height);
			intent.putExtra("can_read_pages", canReadPages);
			intent.putExtra("py", py);
			startActivity(intent);
		}

		/**
		 * The "page" key carries the absolute page index, while "pdf_page_offset" carries the
		 * value from pdfPaddingForPageIndex.
		 */
		private void browerPDF(String url, int pdf_page_offset) {

			Intent intent = new Intent(Read_Activity_With_Text.this,
					MuPDFActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("bookurl", url + ".PDF");
			bundle.putInt("page", page_index);
			bundle.putString("listid", listid);
			bundle.putInt("pdf_page_offset", pdf_page_offset);
			bundle.putInt("pages", pages);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * True only when a cached user exists and its IsValid flag is set; a null user counts as not
	 * logged in.
	 */
	private boolean checkUserValidate() {
		boolean isValid = false;
		User user = SpaceApplication.cache_user;
		if (user != null && user.IsValid) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Runs delayed prefetches: loads the neighbour page into the slot not being shown, with pre
	 * true so no further prefetch is chained.
	 */
	private class PreHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PREPAREPRE:
				prepareview(true, !firstpage, pageindex - 1);
				break;

			case MSG_PREPARENEXT:
				prepareview(true, !firstpage, pageindex + 1);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Every event first goes through normal view dispatch, and the return value then reflects only
	 * whether the gesture detector consumed it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return detector.onTouchEvent(ev);
	}

	/**
	 * Loads the small image for page into the slot chosen by first and starts its article task,
	 * cancelling any task already running for that slot.
	 */
	private void prepareview(boolean pre, boolean first, int page) {
		if (first) {
			String url = bookurl
					+ String.valueOf(page + 1 + this.py)+ "_small.jpg";
			SpaceApplication.imagedownloader.download(url, imageview[0]);
			CleanUtil.cancelTask(task[0]);
			task[0] = new GetWzInfoTask(0, page);
			task[0].execute();
		} else {
			String url = bookurl
					+ String.valueOf(page + 1 + this.py)+ "_small.jpg";
			SpaceApplication.imagedownloader.download(url, imageview[1]);
			CleanUtil.cancelTask(task[1]);
			task[1] = new GetWzInfoTask(1, page);
			task[1].execute();
		}
		// Only user-driven loads schedule a prefetch; removing old messages first keeps quick
		// swipes from stacking prefetches for stale pages.
		if (!pre) {
			mhandler.removeMessages(MSG_PREPARENEXT);
			mhandler.removeMessages(MSG_PREPAREPRE);
			if (next) {
				mhandler.sendEmptyMessageDelayed(MSG_PREPARENEXT, 600);
			} else {
				mhandler.sendEmptyMessageDelayed(MSG_PREPAREPRE, 600);
			}

		}
		String base_url = currentReadingBookInfo.urlPrefix + bkdz + "/pic";
		// A new listener per call, so its page_index follows the updated pageindex; both slots
		// share it.
		BookLayoutOnClick doubleClickListener = new BookLayoutOnClick();
		doubleClickListener.imagePath = base_url;
		doubleClickListener.page_index = pageindex + 1
				+ currentReadingBookInfo.py; // 2+这里的选项为文章列表的一个偏移值；
		doubleClickListener.dataType = currentReadingBookInfo.dataType;
		imageview[0].setOnClickListener(doubleClickListener);
		imageview[1].setOnClickListener(doubleClickListener);
	}

	/**
	 * The message is formatted with the readable page limit; the buy button opens Buy_Activity and
	 * closes this screen.
	 */
	private void openBuyReadServiceDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		String title = getResources().getString(R.string.read_control_notice);
		alertDialogBuilder.setTitle(title);
		String msg = getResources()
				.getString(R.string.read_control_not_buy);
		msg = String.format(msg, "" + canReadPages);
		String go_cancel = getResources().getString(R.string.read_control_cancel);
		String go_buy = getResources().getString(R.string.read_contro_go_buy);

		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(go_buy,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Read_Activity_With_Text.this,
										Buy_Activity.class);
								startActivity(intent);
								finish();
							}
						})
				.setNegativeButton(go_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Loads the articles for one page into one slot, cache first and then the server, with the
	 * slot's progress bar showing meanwhile.
	 */
	private class GetWzInfoTask extends AsyncTask<String, Void, List<WzInfo>> {
		int viewindex = 0;

		int page = 0;

		public GetWzInfoTask(int viewindex, int page) {
			super();
			this.viewindex = viewindex;
			this.page = page;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progress[viewindex].setVisibility(View.VISIBLE);
			textview[viewindex].setText("");
			TextView title = (TextView) views[viewindex]
					.findViewById(R.id.spline);
			title.setText("");
		}

		@Override
		protected List<WzInfo> doInBackground(String... params) {
			List<WzInfo> wzlist = null;

			try {
				// A cache hit skips the network; exceptions are logged and yield null, which
				// onPostExecute handles.
				wzlist = wzinfomap.get(String.valueOf(page));
				if (wzlist == null) {
					wzlist = HttpApi.getwzInfobyPage(listid, page);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return wzlist;
		}

		@Override
		protected void onPostExecute(List<WzInfo> result) {
			super.onPostExecute(result);
			progress[viewindex].setVisibility(View.INVISIBLE);

			// An empty result falls back to the nearest earlier page cached within nine pages,
			// e.g. page 10 tries 9 down to 1; only non-empty results are cached.
			if (result == null || result.size() <= 0) {
				for (int i = 1; i < 10; i++) {
					result = wzinfomap.get(String
							.valueOf((page - i)));
					if (result != null && result.size() > 0) {
						break;
					}
				}
			} else {

				wzinfomap.put(String.valueOf(page), result);
			}
			String str = "";
			TextView title = (TextView) views[viewindex]
					.findViewById(R.id.spline);
			title.setText("");
			if (result != null && result.size() > 0) {
				// Each article's content is preceded by two newlines, and the title line ends up
				// showing the last article's Title.
				for (WzInfo w : result) {
					str += "\n\n" + w.content;
					title.setText(w.Title);
				}
				// Two ideographic spaces after each <p> give a first-line indent once
				// Html.fromHtml renders the markup.
				str = str.replaceAll("<p>", "<p>\u3000\u3000");

				textview[viewindex].setText(Html.fromHtml(str));
			}

		}

		@Override
		protected void onCancelled() {
			// Hides the spinner so a cancelled slot does not keep showing progress.
			super.onCancelled();
			progress[viewindex].setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * android.view.GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Left fling: the finger moved right to left by more than FLING_MIN_DISTANCE fast enough,
		// which advances one page.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) // Fling left
		{

			// Forward moves are allowed only below canReadPages; at the limit the same buy or
			// login choice as a refused double tap appears.
			if (pageindex < canReadPages) {
				next = true;
				flipper.setInAnimation(animations[0]);
				flipper.setOutAnimation(animations[1]);
				pageindex++;
				// Toggling firstpage before prepareview puts the new page into the slot that
				// showNext brings in.
				firstpage = !firstpage;
				toolbar_current_page_textview.setText(pageindex + "/" + pages);
				prepareview(false, firstpage, pageindex);
				flipper.showNext();
			} else {
				boolean isValid = checkUserValidate();
				if (isValid) {
					openBuyReadServiceDialog();
				} else {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							Read_Activity_With_Text.this);
					String title = getResources().getString(
							R.string.read_control_notice);
					alertDialogBuilder.setTitle(title);
					String msg = getResources().getString(
							R.string.read_control_not_login);
					msg = String.format(msg, "" + canReadPages);
					String go_login = getResources().getString(
							R.string.read_control_login);
					String go_read = getResources().getString(
							R.string.read_control_read);
					alertDialogBuilder
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(go_login,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent intent = new Intent(
													Read_Activity_With_Text.this,
													Login_Activity.class);
											startActivity(intent);
											cn.com.teldadex.utils.Tools.IS_READACTIVITY_TO_LOGIN = true;
										}
									})
							.setNegativeButton(go_read,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// if this button is clicked, just
											// close
											// the dialog box and do nothing
										}
									});

					AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();

				}
			}

			return true;

		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) // Fling right
		{
			// Page 2 is the lowest reachable page, so right flings there are consumed without any
			// change.
			if (pageindex == 2) {
				return true;
			} else {
				next = false;
				flipper.setInAnimation(animations[2]);
				flipper.setOutAnimation(animations[3]);
				firstpage = !firstpage;
				pageindex--;
				toolbar_current_page_textview.setText(pageindex + "/" + pages);
				prepareview(false, firstpage, pageindex);
				flipper.showPrevious();
				return true;
			}
		}
		// Any other motion is reported as not handled.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Drops pending prefetches and cancels both tasks so no callback touches the views after
		// destruction.
		mhandler.removeMessages(MSG_PREPARENEXT);
		mhandler.removeMessages(MSG_PREPAREPRE);
		CleanUtil.cancelTask(task[0]);
		CleanUtil.cancelTask(task[1]);
	}

	public boolean onTouchEvent(MotionEvent event) {

		// Touch events that reach the activity itself also go to the gesture detector.
		return detector.onTouchEvent(event);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}// 类结束
