/*
 * Shows an issue's cover page, loads its book info in the background, saves a reading record, and
 * opens the contents screen. onCreate reads the intent extras, keeps the cover unclickable and
 * starts LoadBookTask. It also schedules an ad dialog unless the package is the CHANNEL_BOOKAN
 * channel. LoadBookTask caches the result application-wide and posts it to mLoadBookHandler. On
 * success that handler enables the cover, records the reading and loads the cover image. Both the
 * cover and the contents button open QKFLML_Activity with the loaded info and close this screen.
 */
package cn.com.teldadex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.teldadex.db.BookInfoDAO;
import cn.com.teldadex.db.BookInfoDTO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbkInfo;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class QKSY_Activity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_qkfm;

	private TextView tv_title;

	private bookbklistInfo book_info;

	private String title;

	private String qishu;
	private String fm_url;
	private String bookurl;

	private ProgressBar progress;

	private String strurl = HttpApi.BOOKANURL;
	private String strurl2 = "/books/";

	private bookbkInfo mReadedBookInfo;

	private BookInfoDAO bookDao;

	private String listid = null;

	private String bkpath;

	private int can_read_pages = -1;

	/**
	 * Message codes for mLoadBookHandler; other values are ignored by its switch.
	 */
	private static final int MSG_OK = 1;

	private static final int MSG_ERROR = 3;

	private String fenleititle = null;

	private String bkdz = "";

	/**
	 * Holds the delayed ad post so onDestroy can drop it before it fires on a finished activity.
	 */
	private Handler mAdHandler = new Handler();
	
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
	protected void onDestroy() {
		super.onDestroy();
		mAdHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qksy);
		bookDao = new BookInfoDAO();
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_qkfm = (ImageView) findViewById(R.id.iv_qkfm);
		progress = (ProgressBar) findViewById(R.id.qksy_progress);
		book_info = (bookbklistInfo) getIntent().getSerializableExtra("book_info");
		title = getIntent().getStringExtra("title");
		qishu = getIntent().getStringExtra("qishu");
		fm_url = getIntent().getStringExtra("fm_url");
		fenleititle = getIntent().getStringExtra("fenleititle");
		listid = getIntent().getStringExtra("listid");
		can_read_pages = getIntent().getIntExtra("can_read_pages",-1);
		bkdz = getIntent().getStringExtra("bkdz");
		
		tv_title.setText(title);

		Button muluBn = (Button) findViewById(R.id.btn_mulu);
		muluBn.setOnClickListener(QKSY_Activity.this);
		iv_qkfm.setOnClickListener(QKSY_Activity.this);
		// The cover opens the contents screen only after loading succeeds, so it never forwards
		// missing book info. The contents button has no such guard: pressed early, it sends a null
		// bookbkinfo, which the next screen's handler skips.
		iv_qkfm.setClickable(false);
		if(Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN){
			loadAd();
		}
		new LoadBookTask().start();
	}

	private Handler mLoadBookHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_OK:
				iv_qkfm.setClickable(true);
				mReadedBookInfo = (bookbkInfo) msg.obj;
				bkpath = mReadedBookInfo.bkpath;
				readrecord();
				// Cover address is the server's prefix, then the bkdz extra, then the fixed small
				// image name.
				bookurl = mReadedBookInfo.urlPrefix + bkdz + "/pic2_small.jpg";

				// The loading picture also stands in for an empty address or a failed download.
				// Images are cached on disk only, and RGB_565 halves memory per pixel against
				// ARGB_8888.
				ImageLoader.getInstance().displayImage(bookurl, iv_qkfm,
						new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading)
								.showImageForEmptyUri(R.drawable.pic_loading).showImageOnFail(R.drawable.pic_loading)
								.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
								.bitmapConfig(Bitmap.Config.RGB_565).build());

				break;
			case MSG_ERROR:
				Toast.makeText(QKSY_Activity.this, "加载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	// 保存阅读记录
	public void readrecord() {
		bookDao = new BookInfoDAO();
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);

		String date = year + "-" + month + "-" + day;

		BookInfoDTO dto = new BookInfoDTO();
		dto.setListid(book_info.listid);
		dto.setQishu("" + book_info.qishu);
		dto.setCoverPath(book_info.coverPath);
		dto.setBkpath(book_info.bkpath);
		dto.setBkdz(book_info.bkdz);
		dto.setInsertdate(date);
		String updatedate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		dto.setUpdatetime(updatedate);
		dto.setIfFree("" + book_info.IfFree);
		dto.setBkmc(book_info.pzInfo.bkmc);
		dto.setBkdh(book_info.pzInfo.bkdh);
		dto.setBkpzid(book_info.pzInfo.bkpzid);
		dto.setSortid(book_info.pzInfo.sortid);
		dto.setSortmc(book_info.pzInfo.sortmc);
		dto.setHints("" + book_info.pzInfo.hits);
		dto.setDj("" + book_info.pzInfo.dj);
		dto.setRank("" + book_info.pzInfo.rank);
		dto.setLogoUrl(book_info.pzInfo.logoUrl);
		dto.setFreeType(book_info.FreeType);
		dto.setCanDL("" + book_info.canDL);

		// Deleting by listid before inserting keeps the order delete then insert for this book's
		// record.
		bookDao.deleteBookInfo(getApplicationContext(), listid);
		bookDao.insertBookInfo(getApplicationContext(), dto);

	}

	@Override
	public void onClick(View v) {
		// Shared by the cover and the contents button, both registered in onCreate. can_read_pages
		// passes through unchanged, since the next screen refreshes it itself.
		Intent in = new Intent(getApplicationContext(), QKFLML_Activity.class);
		in.putExtra("listid", listid);
		in.putExtra("fenleititle", fenleititle);
		in.putExtra("bkdz", bkdz);
		
		in.putExtra("title", title);

		in.putExtra("qishu", qishu);
		in.putExtra("fm_url", fm_url);

		in.putExtra("bookbkinfo", mReadedBookInfo);
		in.putExtra("can_read_pages", can_read_pages);
		
		startActivity(in);
		// Finishing here means going back from the contents screen skips this cover page.
		finish();

	}

	/**
	 * Ad popup whose content is a WebView loading the address stored under ad_Url; the close image
	 * cancels the dialog.
	 */
	public class AdDialog extends AlertDialog {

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

			WebView adPage = (WebView) view.findViewById(R.id.dialog_ad);
			String url = SpaceApplication.getPrefValue(StringConstants.ad_Url);
			adPage.loadUrl(url);
			setView(view);
		}

	}

	/**
	 * The delay comes from the ad_delay preference in milliseconds, or 1000 when it is empty;
	 * non-numeric text makes parseLong throw.
	 */
	private void loadAd() {
		long delay;
		if(!TextUtils.isEmpty(SpaceApplication.getPrefValue(StringConstants.ad_delay))){
			delay = Long.parseLong(SpaceApplication.getPrefValue(StringConstants.ad_delay));
		}else {
			delay = 1000;
		}
		// 是否开启广告
		String enabled = SpaceApplication.getPrefValue(StringConstants.ad_enabled);
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
			enabled = "-1";
		}
		// Only the exact value "1" shows the ad. The CHANNEL_BOOKAN channel is forced to "-1", so
		// it never shows there even if called.
		if (enabled.equals("1")) {
			mAdHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final Dialog adDialog = new AdDialog(QKSY_Activity.this);
					adDialog.show();
				}
			}, delay);
		}
		Log.e("期刊封面", "弹出广告test");
	}

	private class LoadBookTask extends Thread {
		@Override
		public void run() {
			// Thread.run runs off the UI thread, so the progress bar has to be shown through
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					progress.setVisibility(View.VISIBLE);
				}
			});
			try {
				bookbkInfo current_reading_book_info = HttpApi.getbkInfoByID_new(listid);
				// Cached application-wide so other screens can reach the issue just loaded, even
				// though it is also passed on through the intent.
				SpaceApplication.cache_book_info = current_reading_book_info;
				mLoadBookHandler.sendMessage(mLoadBookHandler.obtainMessage(MSG_OK, current_reading_book_info));
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the fetch ends in the error toast and leaves the cover
				// unclickable.
				mLoadBookHandler.sendEmptyMessage(MSG_ERROR);
			}
		}
	}

}
