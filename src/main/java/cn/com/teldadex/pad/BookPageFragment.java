/*
 * Shows one page of a book inside a pager, either as a single picture or as a two-picture spread,
 * depending on which image views the inflated layout contains. onCreate copies the arguments
 * packed by newInstance into fields, onCreateView finds the views and sizes the spread, and
 * onActivityCreated builds picture URLs from those fields, hands them to ImageDownloader and wires
 * the listeners. A double tap on a picture opens ReadBigPicActivity2, or MuPDFActivity for PDF
 * data, and the text buttons call into the host activity cast to ABook, so the fragment must be
 * attached to an ABook.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.com.teldadex.SpaceApplication;
import cn.com.teldadex.StringConstants;
import cn.com.teldadex.adapter.ImageDownloader;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbkInfo;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.raldavan.kind52_295.R;

public class BookPageFragment extends Fragment 
{
	/**
	 * Path segment placed between bookpath and bookdz in the two-image picture URLs; the
	 * single-image URL uses urlPrefix instead.
	 */
	private static final String TWOPATH = "/books/";
	private static final String HOST = HttpApi.BOOKANURL; 

	private int page;//零为封面页
	/**
	 * Added to page-derived numbers to form the picture file index in every URL built below.
	 */
	private int py;
	private String bookdz;
	private String bookpath;

	private ImageView mImageView;
	private ImageView mImageView1;
	private ImageView mImageView2;
	
	/**
	 * True when the layout has no imageView, which selects the spread branch in onActivityCreated.
	 */
	private boolean mIsTwoImage;
	/**
	 * Base URL ending in /pic for the spread; the double-tap listeners of both spread views append
	 * a picture index to this field.
	 */
	private String imageUrl1;
	private String imageUrl2;
	private Button btn_readtext,btn_readtext1,btn_readtext2;
	
	/**
	 * Used to detect the last spread (page * 2 == pageCount) and whether a right-hand picture
	 * exists (page * 2 < pageCount).
	 */
	private int pageCount;
	// Empty constructor, required as per Fragment docs
	public BookPageFragment() 
	{
		super();
	}

	private String listid;
	private String urlPrefix;
	private String dataType;
	private bookbkInfo book_info;
	/**
	 * Passed on to the big-picture viewer, where zero is replaced by pageCount.
	 */
	private int can_read_pages;

	// newInstance constructor for creating fragment with arguments
	static BookPageFragment newInstance(int page, int py, String bookpath, String bookdz, int pageCount, String listid, String urlPrefix, String dataType, bookbkInfo book_info, int can_read_pages) 
	{
		BookPageFragment fragment = new BookPageFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		args.putInt("py", py);
		args.putString("bookpath", bookpath);
		args.putString("bookdz", bookdz);
		args.putInt("pageCount", pageCount);
		args.putString("listid", listid);
		args.putString("urlPrefix", urlPrefix);
		args.putString("dataType", dataType);
		args.putSerializable("book_info", book_info);
		args.putInt("can_read_pages", can_read_pages);
		fragment.setArguments(args);
		return fragment;
	}

	// Store instance variables based on arguments passed
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments page becomes -1 and the other fields keep their defaults of zero or
		// null.
		if (args != null) 
		{
			page = args.getInt("page");
			py = args.getInt("py");
			bookdz = args.getString("bookdz");
			bookpath = args.getString("bookpath");
			pageCount = args.getInt("pageCount");
			listid = args.getString("listid");
			urlPrefix = args.getString("urlPrefix");
			dataType = args.getString("dataType");
			book_info = (bookbkInfo) args.getSerializable("book_info");
			can_read_pages = args.getInt("can_read_pages");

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
		View view = inflater.inflate(R.layout.page, parent, false);
		mImageView = (ImageView) view.findViewById(R.id.imageView);
		btn_readtext = (Button) view.findViewById(R.id.btn_readtext);
		
		// The view ids decide the mode: a layout with imageView shows one picture, otherwise
		// imageView1 and imageView2 form a spread.
		if(mImageView == null)
		{
			mIsTwoImage = true;
		}
		else
		{
			mIsTwoImage = false;
		}
		
		mImageView1 = (ImageView) view.findViewById(R.id.imageView1);		
		mImageView2 = (ImageView) view.findViewById(R.id.imageView2);	
		
		// Sizes both spread pictures to a 450:620 width-to-height ratio inside the visible window
		// frame.
		if(mImageView1 != null)
		{
			Rect frame = new Rect();
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mImageView1.getLayoutParams();
			FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) mImageView2.getLayoutParams();
			
			float height = frame.height();
			float width = frame.width();
			
			// Landscape frame: fit the full height, e.g. 1280x800 gives height 800 and width
			// 450*800/620 = 580.
			if (width / height > 1f)
			{
				lp2.height = lp1.height = (int) height;
				
				lp2.width = lp1.width = 450 * lp1.height / 620;			
			}
			else
			{
				// Portrait or square frame: each picture takes half the width, e.g. 800x1280 gives
				// width 400 and height 620*400/450 = 551.
				lp2.width = lp1.width = frame.width() / 2;	
				
				lp2.height = lp1.height = 620 * lp1.width / 450;
			}
			mImageView1.setLayoutParams(lp1);
			mImageView2.setLayoutParams(lp2);						
			// The spread text buttons are looked up only here, so the spread branch in
			// onActivityCreated relies on imageView1 being present.
			btn_readtext1 = (Button) view.findViewById(R.id.btn_readtext1);
			btn_readtext2 = (Button) view.findViewById(R.id.btn_readtext2);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		if (mIsTwoImage)
		{
			// Placeholder picture URL from preferences, shown on the empty side of the cover and
			// last spreads.
			String loading_img_url_catch = SpaceApplication.getPrefValue(StringConstants.logo_loading_img);
			// Cover spread: the left side gets the placeholder and the right side picture py + 1.
			if (page == 0)
			{
				imageUrl1 = HOST + bookpath + TWOPATH + bookdz + "/pic";				
				ImageDownloader.getinstace(getActivity()).download(loading_img_url_catch, mImageView1);
				ImageDownloader.getinstace(getActivity()).download(imageUrl1 + (py + 1) + "_small.jpg", mImageView2);	
			}
			else if (page * 2 == pageCount)
			{
				// Last spread, where page * 2 equals pageCount: the right side gets the
				// placeholder and the left side picture py + 1; the page != 0 block below then
				// also starts a download for the left view.
				imageUrl1 = HOST + bookpath + TWOPATH + bookdz + "/pic";
				ImageDownloader.getinstace(getActivity()).download(loading_img_url_catch, mImageView2);
				ImageDownloader.getinstace(getActivity()).download(imageUrl1 + (py + 1) + "_small.jpg", mImageView1);
			}
			
			// For spread page p the left picture is p*2 + py - 1 and its text index p*2 - 2; with
			// p = 1 and py = 0 that is picture 1 and text 0.
			if (page != 0)
			{
				imageUrl1 = HOST + bookpath + TWOPATH + bookdz + "/pic";				
				ImageDownloader.getinstace(getActivity()).download(imageUrl1 + (page * 2 + py - 1) + "_small.jpg", mImageView1);
				mImageView1.setOnClickListener(new View.OnClickListener() {
					
					private boolean doubleClick;
					private long lastTick ;
					@Override
					public void onClick(View v) {
						long nowTick = SystemClock.uptimeMillis();
						// A tap completes a double tap only if the flag is set and it comes within
						// 200 ms of the previous tap on the uptime clock; the flag is then cleared
						// so a third quick tap starts a new pair, and lastTick is updated on every
						// tap.
						if(doubleClick && (nowTick - lastTick < 200))
						{
							browerBigPic(imageUrl1+(page * 2 + py - 1),((ABook)getActivity()).canShowTextView(page*2-1-1));
							doubleClick = false;
						}
						else
						{
							doubleClick = true;
						}
						lastTick = nowTick;
					}
				});
				((ABook)getActivity()).isShowTextView(page*2-1-1,btn_readtext1);
				// The left text button uses the same text index passed to isShowTextView and
				// canShowTextView above.
				btn_readtext1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						((ABook)getActivity()).showTextView(page*2-1-1);		
					}
				});
			}
			
			// A right picture exists while page * 2 < pageCount; it is picture p*2 + py with text
			// index p*2 - 1, e.g. p = 1 and py = 0 give picture 2 and text 1.
			if (page * 2 < pageCount)
			{
				String imageUrl2 = HOST + bookpath + TWOPATH + bookdz + "/pic";						
				ImageDownloader.getinstace(getActivity()).download(imageUrl2 + (page * 2 + py) + "_small.jpg", mImageView2);
				mImageView2.setOnClickListener(new View.OnClickListener() {
					
					private boolean doubleClick;
					private long lastTick ;
					@Override
					public void onClick(View v) {
						long nowTick = SystemClock.uptimeMillis();
						if(doubleClick && (nowTick - lastTick < 200))
						{
							// The big-picture URL is built from the imageUrl1 field, which holds
							// the same /pic base as the local imageUrl2.
							browerBigPic(imageUrl1+(page * 2 + py),((ABook)getActivity()).canShowTextView(page*2-1));	
							doubleClick = false;
						}
						else
						{
							doubleClick = true;
						}
						lastTick = nowTick;
					}
				});
				((ABook)getActivity()).isShowTextView(page*2-1,btn_readtext2);
				btn_readtext2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						((ABook)getActivity()).showTextView(page*2-1);		
					}
				});
			}
			
		}
		else
		{
			// Single-image mode uses urlPrefix rather than HOST and bookpath; page p shows picture
			// p + py + 2, e.g. page 0 with py 0 loads pic2_small.jpg.
			String imageUrl = urlPrefix + bookdz + "/pic";
			ImageDownloader.getinstace(getActivity()).download(imageUrl + (page + py + 2) + "_small.jpg", mImageView);
			
			BookLayoutOnClick doubleClickListener = new BookLayoutOnClick();
			doubleClickListener.imagePath = imageUrl;
			// page_index is page + 2, so the text index page_index - 1 used on double tap equals
			// the page + 1 used by the text button below.
			doubleClickListener.page_index = page + 2;
			doubleClickListener.py = py;
			doubleClickListener.dataType = dataType;
			mImageView.setOnClickListener(doubleClickListener);
			
			btn_readtext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) 
				{
					((ABook)getActivity()).showTextView(page+1);	
				}
			});

		}
		
	}

	/**
	 * Double-tap handler for the single picture; onActivityCreated sets its fields directly before
	 * registering it, and a double tap opens either a PDF or the big-picture viewer.
	 */
	private class BookLayoutOnClick implements View.OnClickListener {

		public String imagePath;
		private int page_index;
		private int py;
		private String dataType;
		
		// 是否触发双击事件
		private boolean doubleClick;
		private long lastTick;
		
		@Override
		public void onClick(View v) {
			
			long nowTick = SystemClock.elapsedRealtime();
			// Here a double tap means two taps within 500 ms on the elapsed-realtime clock, a
			// wider window than the 200 ms of the spread listeners.
			if (doubleClick && (nowTick - lastTick < 500)) 
			{
				// book_info maps the picture page index to a PDF file number and to the page
				// offset inside that file.
				int pdf_file_index = book_info.pdfIndexForPageIndex(page_index);
				int pdf_page_offset = book_info.pdfPaddingForPageIndex(page_index);
				if (dataType != null && dataType.equalsIgnoreCase("PDF")) 
				{
					// Swaps the trailing /pic for /pages_, e.g. .../abc/pic with file index 3
					// becomes .../abc/pages_3, and browerPDF then appends .PDF.
					int index = imagePath.lastIndexOf("/");
					String pdfPath = imagePath.substring(0, index) + "/pages_";
					browerPDF(pdfPath + pdf_file_index, pdf_page_offset);
					
				} else 
				{
					// Non-PDF data opens the picture URL without the _small.jpg suffix used for
					// the thumbnail.
					String image_url = imagePath + page_index;
					browerBigPic(image_url, ((ABook)getActivity()).canShowTextView(page_index - 1));
				} 
				
				doubleClick = false;
			} else 
			{
				doubleClick = true;
			}
			lastTick = nowTick;
		}

		/**
		 * Unlike the outer browerBigPic, this sends page_index as the page plus the total page
		 * count, the readable page limit and py.
		 */
		private void browerBigPic(String url, boolean textread) {

			Intent intent = new Intent(getActivity(),
					ReadBigPicActivity2.class);
			intent.putExtra("bookurl", url);
			intent.putExtra("textRead", textread);
			intent.putExtra("page", page_index);
			intent.putExtra("listid", listid);
			intent.putExtra("col", book_info.col);
			intent.putExtra("row", book_info.row);
			intent.putExtra("width", book_info.width);
			intent.putExtra("height", book_info.height);
			intent.putExtra("pages", pageCount);
			intent.putExtra("can_read_pages", can_read_pages == 0 ? pageCount : can_read_pages);
			intent.putExtra("py", py);

			startActivity(intent);
		}

		private void browerPDF(String url, int pdf_page_offset) {
			Intent intent = new Intent(getActivity(), MuPDFActivity.class);
			intent.putExtra("bookurl", url + ".PDF");
			intent.putExtra("page", page_index);
			intent.putExtra("listid", listid);
			intent.putExtra("pdf_page_offset", pdf_page_offset);
			startActivity(intent);
		}
	}

	/**
	 * Called by the spread listeners; sends the fragment's page number and the book_info grid and
	 * size values, but no page count, readable limit or py.
	 */
	private void browerBigPic(String url,boolean text) 
	{
		
		Intent intent = new Intent(getActivity(), ReadBigPicActivity2.class);
		intent.putExtra("bookurl", url);
		intent.putExtra("textRead", text);		
		intent.putExtra("page", page);
		intent.putExtra("listid", listid);	
		intent.putExtra("col", book_info.col);
		intent.putExtra("row", book_info.row);
		intent.putExtra("width", book_info.width);
		intent.putExtra("height", book_info.height);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

}
