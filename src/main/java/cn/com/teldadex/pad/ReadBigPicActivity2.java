/*
 * Shows a book as swipeable pages, each a WebView rendering a grid of image tiles. onCreate builds
 * one base URL per page from the "bookurl" extra and feeds the list to PicAdapter. Pages past the
 * preview limit (canReadPages, shifted by py) show a login or purchase dialog instead of content.
 * page follows the ViewPager and is handed to the text-reading task. On back or a double tap the
 * activity stores how many pages the user moved from startPosition and finishes.
 */
package cn.com.teldadex.pad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.com.teldadex.BaseActivity;
import cn.com.teldadex.Buy_Activity;
import cn.com.teldadex.Login_Activity;
import cn.com.teldadex.SpaceApplication;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.utils.Tools;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;

import java.util.ArrayList;
import java.util.List;

//同步书籍阅读界面
public class ReadBigPicActivity2 extends BaseActivity implements
		GestureDetector.OnGestureListener {

	private ViewPager viewPager;
	private PicAdapter picAdapter ;
	private GestureDetector detector;
	private List<String> urlList;
	private Button btn_readtext;
	private String bookurl;
	private int page;

	/**
	 * lastTick and doubleClick are used only by onSingleTapUp to detect a double tap.
	 */
	private long lastTick ; //上一次单击的时间
	private boolean doubleClick ;
	
	/**
	 * pages is the number of page URLs built; canReadPages defaults to -1 when the extra is
	 * missing.
	 */
	private int pages, canReadPages;
	private int startPosition ;
	

	private int py = 0 ;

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
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page3);
		urlList = new ArrayList<String>();

		viewPager = (ViewPager) findViewById(R.id.read_big_picture_viewpage);
		detector = new GestureDetector(this);

		btn_readtext = (Button) findViewById(R.id.btn_readtext);

		bookurl = getIntent().getStringExtra("bookurl");
		int bookurlLastIndex = bookurl.lastIndexOf("/");
		
		page = getIntent().getIntExtra("page", 0);
		final String listid = getIntent().getStringExtra("listid");
		pages = getIntent().getIntExtra("pages", 0);
		canReadPages = getIntent().getIntExtra("can_read_pages", -1);
		// Offset between pager positions and printed page numbers, 2 if not supplied; it is used
		// in the preview check below.
		py = getIntent().getIntExtra("py", 2);
		
		// Kept so the page offset can be computed when leaving.
		startPosition = page ;
		
		for (int i = 0; i < pages; i++) {
			// Keeps everything up to three characters past the last slash and appends the page
			// index. For "x/abcde", i = 3 gives "x/abc3", which is stored as "x/abc3/pic_". The
			// original text needs at least three characters after its last slash.
			bookurl = bookurl.substring(0, bookurlLastIndex +4) + i;
			initView(urlList, bookurl + "/pic_");
		}
		picAdapter = new PicAdapter();
		viewPager.setAdapter(picAdapter);
		viewPager.setCurrentItem(page);

		boolean show = getIntent().getBooleanExtra("textRead",false);
		if (show) {
			btn_readtext.setVisibility(View.VISIBLE);
		} else {
			btn_readtext.setVisibility(View.INVISIBLE);
		}

		btn_readtext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// curPos is one-based,change it to zero- based
				new GetTextInfoTask(page - 1, listid, ReadBigPicActivity2.this)
						.execute();
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps page in step with the visible page for the text-reading button.
				page = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void initView(List<String> list, String url) {
		list.add(url);
	}

	//读取缓存中的user对象，判断是否登录
	private boolean checkUserValidate(){
		boolean validate = false ;
		User user = SpaceApplication.cache_user ; 
		if(user != null && user.IsValid){
			validate = true ;
		}
		return validate ;
	}
	

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches still go to the pager and WebViews first, and are then also fed to the gesture
		// detector for tap detection.
		super.dispatchTouchEvent(ev);
		return detector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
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

	//判断是否双击，是则退出阅读界面，否则不处理
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		long nowTick = SystemClock.uptimeMillis() ;
		  // A tap within 500 ms of a first tap exits, and clearing the flag makes a third tap
		  // start a new pair.
		  if (doubleClick && nowTick - lastTick < 500) { 
			  onBackPressed(); 
			  doubleClick = false;
		  }else {
			  doubleClick = true; 
		  }
		  lastTick = nowTick ; 
		  return false;
	}
	
	//单击返回键关闭试读界面
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SharedPreferences sPreferences = getSharedPreferences("bkconfig", MODE_PRIVATE);
		SharedPreferences.Editor dEditor = sPreferences.edit();
		// Pages moved since opening: started at 5 and left at 8 stores 3.
		dEditor.putInt("offset", viewPager.getCurrentItem() - startPosition);
		dEditor.commit();
		Tools.IS_BIG_PIC_BACK_READACTIVITY = true;
		finish();
	}

	
	private class PicAdapter extends PagerAdapter {

		/**
		 * Holds the position last instantiated, which may be a neighbouring page the pager
		 * preloads rather than the visible one; getPosition returns it minus one.
		 */
		private int mPosition = 0 ; 
		
		@Override
		public int getCount() {
			return urlList != null ? urlList.size(): 0;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		public int getPosition(){
			return mPosition - 1 ; 
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mPosition = position;
			WebView mWebView = new WebView(ReadBigPicActivity2.this);
			
			//检测是否超出可试读页数
			if(position - py - 2 >= canReadPages){
				// With py = 2 and canReadPages = 10, position 14 gives 10 and is blocked, while
				// position 13 still renders.
				boolean isLogin = checkUserValidate();
				if(isLogin){
					openBuyReadServiceDialog();
				}else{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							ReadBigPicActivity2.this);

					String title = getResources().getString(R.string.read_control_notice);
					
					alertDialogBuilder.setTitle(title);
					String msg = getResources().getString(R.string.read_control_not_login);
					// Fills the message's placeholder with the number of preview pages.
					msg = String.format(msg, canReadPages+"");
					String go_login = getResources().getString(R.string.read_control_login);
					String go_read = getResources().getString(R.string.read_control_read);
					
					
					alertDialogBuilder
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(go_login,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent intent = new Intent(
													ReadBigPicActivity2.this,
													Login_Activity.class);
											startActivity(intent);
											// Static flag set once the login screen has been
											// started.
											Tools.IS_READACTIVITY_TO_LOGIN = true ;
										}
									})
							.setNegativeButton(go_read,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});

					AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();
				}
				
			}else{
				mWebView.getSettings().setSupportZoom(true); 
				mWebView.getSettings().setBuiltInZoomControls(true);
					   mWebView.getSettings().setUseWideViewPort(true);
					   mWebView.getSettings().setLoadWithOverviewMode(true);
					   mWebView.setWebViewClient(new MyWebViewClient());
					   mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
					   
				int width = getIntent().getIntExtra("width", 960) ;
				int height = getIntent().getIntExtra("height", 1320) ;
				
				int col = getIntent().getIntExtra("col", 4) ;
				int row = getIntent().getIntExtra("row", 6) ;
				
				// The defaults split 960 x 1320 into 4 columns and 6 rows, giving 240 x 220 px
				// tiles.
				int cellWidth = width/col ;
				int cellHeight = height/row ;
				
			    // Tiles are numbered from 1, row by row, so a 4 x 6 grid uses images 1 to 24.
			    int imageIndex = 1 ;
			    
			    Log.d("instantiateItem", "canReadPages:"+ canReadPages);
			    Log.d("instantiateItem", "position:"+position);
			    
						String html = "<body bgColor=\"#FFF\">";
								  html+="<table width= \"100%\"   border=\"0\"   cellspacing=\"0\"   cellpadding=\"0\"   height=\"100%\"><tr><td align=\"center\">";
								  html+="<table cellpadding=\"0\" cellspacing=\"0\" style=\"width:"+width+"px; height:"+height+"px;margin:0px\">";
							   for (int i = 0; i < row; i++) {
									html+="<tr>";
									for (int j = 0; j < col; j++) {
										// Example source: "x/abc3/pic_7.jpg" for page 3, tile 7.
										html+="<td><img width=\""+ cellWidth + "px\" height=\""+ cellHeight +"px\" src=\""+urlList.get(position)+imageIndex+".jpg\"></td>";
										imageIndex++;
									}
									html+="</tr>";
							   }
								   html+="</table></td></tr></table></body>";

					   // The outer full-size table centres the fixed-size tile grid in the
					   // WebView.
					   mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
					   
					   ViewPager pager = (ViewPager) container;
					   // Only rendered pages are added to the pager here.
					   pager.addView(mWebView,0);

			}
			return mWebView;
		}
	}

	private class MyWebViewClient extends WebViewClient {
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    view.loadDataWithBaseURL("", url, "text/html", "UTF-8", "");
		    return super.shouldOverrideUrlLoading(view, url);
		   }
	}
	
	/**
	 * Shown to logged-in users past the preview: buying opens the purchase screen and closes this
	 * reader, while cancelling only dismisses the dialog.
	 */
	private void openBuyReadServiceDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ReadBigPicActivity2.this);

		String title = getResources().getString(R.string.read_control_notice);
		
		alertDialogBuilder.setTitle(title);
		String msg = getResources().getString(R.string.read_control_not_buy);
		msg = String.format(msg, canReadPages+"");
		String go_cancel = getResources().getString(R.string.read_control_cancel);
		String go_buy = getResources().getString(R.string.read_contro_go_buy);
		
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(go_buy,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										ReadBigPicActivity2.this,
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

}
