/*
 * Shows the table of contents of one issue and opens the text reader at the page the user picks.
 * onCreate takes the book info passed in the intent and posts it to the handler. The handler fills
 * the adapter and keeps bkpath, pages and py for later reader intents. update can fetch the same
 * info over the network instead. onResume refreshes can_read_pages on a background thread, and a
 * click caps the target page by it.
 */
package cn.com.teldadex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.bookbkInfo;
import cn.com.teldadex.pojo.bookbkmllist;
import cn.com.teldadex.pojo.bookbkmllists;

import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QKFLML_Activity extends BaseActivity {

	private ProgressBar progress_paiming;
	private TextView tv_title;
	private TextView tv_qishu;

	private ListView lvQkflmlList;

	private QKFLMLAdapter adapter;

	private String listid = null;

	private String title;

	private String qishu;
	private String bkdz;
	private String bkpath;
	private int pages;
	private int py;

	private bookbkmllists bkmllist = new bookbkmllists();

	/**
	 * Page limit from the caller's intent or from the server; -1 until either sets it, and 0 means
	 * no cap at item click time.
	 */
	private int can_read_pages = -1;
	private bookbkInfo currentReadingBookInfo;
	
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

	/**
	 * True only when a cached user exists and is flagged valid; a null user gives false rather
	 * than throwing.
	 */
	private boolean checkUserValidate() {
		boolean validate = false;
		User user = SpaceApplication.cache_user;
		if (user != null && user.IsValid) {
			validate = true;
		}
		return validate;
	}

	/**
	 * Reads the cached user's ErrInfo as JSON and returns true only for the four listed sType
	 * values; empty or malformed ErrInfo gives false. cache_user must be non-null here, since
	 * ErrInfo is read without a check.
	 */
	private boolean isBuy() {
		boolean buy = false;
		User user = SpaceApplication.cache_user;
		String errInfo = user.ErrInfo;
		if (!TextUtils.isEmpty(errInfo)) {
			try {
				JSONObject json = new JSONObject(errInfo);
				String sType = json.optString("sType");
				if (sType.equals("byYear_Time") || sType.equals("byMonth_Time") || sType.equals("byAll_Yearly")
						|| sType.equals("byAll_Monthly")) {
					buy = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return buy;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qkflml);
		progress_paiming = (ProgressBar) findViewById(R.id.progress_paiming);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_qishu = (TextView) findViewById(R.id.tv_qishu);
		listid = getIntent().getStringExtra("listid");
		bkdz = getIntent().getStringExtra("bkdz");
		title = getIntent().getStringExtra("title");
		qishu = getIntent().getStringExtra("qishu");
		can_read_pages = getIntent().getIntExtra("can_read_pages",-1);
		// The same bookbkinfo extra is read again below to seed the list; this copy is only
		// forwarded to the reader.
		currentReadingBookInfo = (bookbkInfo)getIntent().getSerializableExtra("bookbkinfo");

		tv_title.setText(title);
		tv_qishu.setText(qishu);
		adapter = new QKFLMLAdapter();
		lvQkflmlList = (ListView) findViewById(R.id.lv_qkflml_list);
		lvQkflmlList.setAdapter(adapter);

		lvQkflmlList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent in = new Intent(getApplicationContext(), Read_Activity_With_Text.class);
				in.putExtra("listid", listid);
				in.putExtra("bkdz", bkdz);
				in.putExtra("bkpath", bkpath);
				in.putExtra("pages", pages);
				in.putExtra("py", py);

				bookbkmllist listItem = (bookbkmllist) adapter.getItem(position);

				// page must be decimal text, or parseInt throws NumberFormatException and the
				// click fails.
				String jump_page = listItem.page;
				int jump_page_int = Integer.parseInt(jump_page);
				// A limit of 0 means no cap; otherwise a page past the limit opens the last
				// readable page, e.g. can_read_pages 10 and page "25" sends "10", while page "7"
				// sends "7".
				if(can_read_pages!=0 && jump_page_int>can_read_pages)
				{
					in.putExtra("page", ""+can_read_pages);
				}else
				{
					in.putExtra("page", ""+jump_page_int);
				}
				in.putExtra("title", title);
				in.putExtra("qishu", qishu);
				in.putExtra("can_read_pages", can_read_pages);
				in.putExtra("current_reading_book_info",currentReadingBookInfo);
				
				startActivity(in);
			}
		});
		// Emptying the list before the first message keeps addTweetList from stacking a second set
		// of rows onto old ones.
		adapter.clear();
		bookbkInfo book_info = (bookbkInfo) getIntent().getSerializableExtra("bookbkinfo");
		// Goes through the handler so the list is filled by the same code path as a network fetch
		// in update; a null extra is ignored there.
		handler.sendMessage(handler.obtainMessage(0, book_info));
	}

	/**
	 * Fetches the book info on a new thread and reports back through the handler: what 0 with the
	 * info, or 99 with an error text that the handler shows as a toast.
	 */
	public void update() {
		progress_paiming.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				try {

					bookbkInfo book_info = HttpApi.getbkInfoByID_new(listid);
					handler.sendMessage(handler.obtainMessage(0, book_info));
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(99, "验证失败！"));
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					can_read_pages = HttpApi.getCanRead_New(listid);
					// 0 from the server is replaced by the page count that the handler stored, so
					// the later click check sees a real limit.
					if(can_read_pages == 0) can_read_pages = pages;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Any message ends the loading state, whether it carries data or an error.
			progress_paiming.setVisibility(View.GONE);

			if (message.what == 0) {
				if (message.obj != null) {
					bookbkInfo book_info = (bookbkInfo) message.obj;
					if (book_info != null) {
						// An empty contents list leaves the stored paths and page values as they
						// were and only refreshes the view.
						if (book_info.mllist.size() > 0) {
							adapter.addTweetList(book_info.mllist);
							bkmllist.mllist = book_info.mllist;
							bkpath = book_info.bkpath;
							pages = book_info.pages;
							py = book_info.py;
						} else {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (message.what == 1) {
			} else {
				Toast.makeText(getApplicationContext(), (String) message.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};

	public class QKFLMLAdapter extends BaseAdapter {

		private List<bookbkmllist> itemList;
		private bookbkmllist item;

		public QKFLMLAdapter() {
			itemList = new ArrayList<bookbkmllist>();
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			// Past the end this returns the boxed position instead of a row.
			return position < itemList.size() ? itemList.get(position) : position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.list_qkflml_list, null);
			TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
			TextView tv_lm = (TextView) itemView.findViewById(R.id.tv_lm);
			TextView pageNum = (TextView) itemView.findViewById(R.id.pageNum);
			if (position < itemList.size()) {
				item = itemList.get(position);
				tv_title.setText(" · " + item.title);
				pageNum.setText(item.page);
				// The first row always shows its label with a leading dash; with the inserted
				// first-page entry that label is empty, so it shows just "-".
				if (position == 0) {
					tv_lm.setText("-" + item.lm);
				} else {
					bookbkmllist pre = itemList.get(position - 1);
					// A label is hidden when it matches the row above, so labels "A","A","B" show
					// "A", nothing, "B". lm must be non-null for equals to work.
					if (item.lm.equals(pre.lm)) {
						tv_lm.setVisibility(View.GONE);
					} else {
						tv_lm.setText(item.lm);
					}
				}
			}
			return itemView;
		}

		// 添加目录数据，并在开头插入首页条目
		public void addTweetList(List<bookbkmllist> tweetWorkList) {
			// Each call adds another first-page entry at index 0, so the list must be cleared
			// before data is loaded again.
			itemList.addAll(tweetWorkList);
			bookbkmllist listItem = new bookbkmllist();
			listItem.lm = "";
			listItem.page = "2";// 首页页码
			listItem.title = "首页";
			itemList.add(0, listItem);
			notifyDataSetChanged();
		}

		// 清空数据
		public void clear() {
			itemList.clear();
		}
	}

}
