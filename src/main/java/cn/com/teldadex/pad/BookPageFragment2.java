/*
 * Shows one book page as a WebView that tiles 24 picture pieces in a 4-by-6 HTML table scaled to
 * the window width. onCreate restores the arguments packed by newInstance, onCreateView finds the
 * web view and text button, and onActivityCreated builds and loads the HTML and wires a double-tap
 * listener that opens ReadBigPicActivity2 with the page's folder URL. The host activity is cast to
 * ABook, so the fragment must be attached to one.
 */
package cn.com.teldadex.pad;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.ui.WebViewPager;

import com.raldavan.kind52_295.R;

public class BookPageFragment2 extends Fragment 
{
	private static final String TWOPATH = "/books/";
	private static final String HOST = HttpApi.BOOKANURL; 

	private int page;//零为封面页
	private int py;
	private String bookdz;
	private String bookpath;
	private Button btn_readtext;
	private int pageCount;
	private String listid;
	// Empty constructor, required as per Fragment docs
	public BookPageFragment2() 
	{
		super();
	}

	public WebView webview;

	public WebViewPager pager;

	// newInstance constructor for creating fragment with arguments
	static BookPageFragment2 newInstance(int page, int py, String bookpath, String bookdz, int pageCount, String listid) 
	{
		BookPageFragment2 fragment = new BookPageFragment2();
		Bundle args = new Bundle();
		args.putInt("page", page);
		args.putInt("py", py);
		args.putString("bookpath", bookpath);
		args.putString("bookdz", bookdz);
		args.putInt("pageCount", pageCount);
		args.putString("listid", listid);
		fragment.setArguments(args);
		return fragment;
	}

	// Store instance variables based on arguments passed
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) 
		{
			page = args.getInt("page");
			py = args.getInt("py");
			bookdz = args.getString("bookdz");
			bookpath = args.getString("bookpath");
			pageCount = args.getInt("pageCount");
			listid = args.getString("listid");

		} else 
		{
			page = -1;
		}

	}

	// Inflate the fragment view by instantiating its layout XML file and
	// initializing UI components
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.page3, parent, false);
 		webview = (WebView) view.findViewById(R.id.webview);
		btn_readtext = (Button) view.findViewById(R.id.btn_readtext);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Per-page folder URL, e.g. page 3 with py 0 ends in /pic3; its tiles sit under it as
		// pic_1.jpg to pic_24.jpg.
		final String bookurl = HOST + bookpath + TWOPATH + bookdz + "/pic"+(page+py);
		String imageUrl = bookurl + "/pic_";
		
		// k numbers the tiles row by row from 1 to 24; 4 columns of 240 px and 6 rows of 220 px
		// fill the declared 960 x 1320 table.
		int k = 1;
		String html_str = "<body bgColor=\"#FFF\" leftmargin=0 topmargin=0><table cellpadding=\"0\" cellspacing=\"0\" style=\"width: 960px; height: 1320px;margin:0px\">";
		for (int i = 0; i < 6; i++)
		{
			html_str += "<tr>";
			for (int j = 0; j < 4; j++)
			{
				html_str += "<td><img width=\"240px\" height=\"220px\" src=\""+imageUrl+k+".jpg\"></td>";
				k++;
			}
			html_str	+= "</tr>";		
		}
		Rect frame = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int w = frame.width();
		html_str += "</table></body>";
		
		final ABook abook = (ABook) getActivity();
		// The initial scale is a percentage fitting the 960 px table to the frame width, e.g. a
		// 1280 px frame gives 1280*100/960 = 133.
		webview.setInitialScale(w * 100 / 960);
		// The HTML is passed as data with an empty base URL; each img src carries the full path
		// built from HOST.
		webview.loadDataWithBaseURL("",html_str, "text/html", "UTF-8", "");	
		
		webview.setOnClickListener(new View.OnClickListener()
		{
			private boolean doubleClick;
			private long lastTick ;
			@Override
			public void onClick(View v) {
				long nowTick = SystemClock.uptimeMillis();
				// Same 200 ms double-tap rule as the spread pictures of BookPageFragment; the
				// viewer receives the folder URL, not a tile URL.
				if(doubleClick && (nowTick - lastTick < 200))
				{
										Intent intent = new Intent(abook, ReadBigPicActivity2.class);
										intent.putExtra("bookurl", bookurl);
										intent.putExtra("textRead", abook.canShowTextView(page));
										intent.putExtra("page", page);
										intent.putExtra("listid", listid);
										abook.startActivity(intent);
					doubleClick = false;
				}
				else
				{
					doubleClick = true;
				}
				lastTick = nowTick;
			}
		});
		// The button's visibility check and its click both use text index page - 1.
		abook.isShowTextView(page-1,btn_readtext);
		btn_readtext.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				abook.canShowTextView(page-1);
				
			}
		});
		
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

}
