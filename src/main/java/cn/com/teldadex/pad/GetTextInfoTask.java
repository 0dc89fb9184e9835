/*
 * Fetches the article text for one page and shows it in a dialog with three text-size buttons.
 * onPreExecute builds and shows the dialog with a spinner on the UI thread, doInBackground looks
 * in a shared cache or asks HttpApi, and onPostExecute hides the spinner, caches a non-empty
 * result and fills the title and content. The cache and the dialog are static, so every task
 * instance shares them.
 */
package cn.com.teldadex.pad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.teldadex.SpaceApplication;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.WzInfo;

import com.raldavan.kind52_295.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetTextInfoTask extends AsyncTask<String, Void, List<WzInfo>>
{
	int page = 0;
	private Activity context;
	private String listid;
	/**
	 * Keyed by listid + "/" + page; synchronized since doInBackground reads it on a worker thread
	 * while onPostExecute writes it on the UI thread.
	 */
	private static Map<String, List<WzInfo>> wzinfomap = Collections.synchronizedMap(new HashMap<String, List<WzInfo>>());
	private TextView tv_content;
	private TextView tv_title;
	private ProgressBar progress;
	/**
	 * Content text size in sp, loaded from preferences with 20 as default and stored again
	 * whenever a size button is pressed.
	 */
	private float size = 20;
	public static Dialog dialog;
	private RelativeLayout ll_cancel_textread;
	private String[] textsize;
	public GetTextInfoTask(int page,String listid, Activity context) 
	{
		this.page = page;
		this.context = context;
		this.listid = listid;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		textsize = context.getResources().getStringArray(R.array.textsize);
		size = SpaceApplication.bookan_pref.getFloat("textsize", 20);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.abook_textread);
		progress = (ProgressBar) dialog.findViewById(R.id.progress);
		tv_content = (TextView) dialog.findViewById(R.id.tv_content);
		tv_title = (TextView)dialog.findViewById(R.id.tv_title);
		tv_content.setTextSize(size);
		tv_content.setText("");
		Button smallBtn = (Button) dialog.findViewById(R.id.size_small);
		final Button middleBtn = (Button) dialog.findViewById(R.id.size_middle);
		final Button bigBtn = (Button) dialog.findViewById(R.id.size_big);
		View.OnClickListener textSizeClick = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// Index into the textsize array: 0 for the small button, 1 for middle, 2 for big;
				// the chosen value is applied at once and saved under the textsize key.
				int idx = 0;
				if(v.equals(middleBtn))
				{
					idx = 1;
				}
				else if(v.equals(bigBtn))
				{
					idx = 2;
				}
				size =Float.parseFloat(textsize[idx]);
				tv_content.setTextSize(size);
				SpaceApplication.bookan_pref.edit().putFloat("textsize", size).commit();
			}
		};
		smallBtn.setOnClickListener(textSizeClick);
		middleBtn.setOnClickListener(textSizeClick);
		bigBtn.setOnClickListener(textSizeClick);
		progress.setVisibility(View.VISIBLE);
		ll_cancel_textread = (RelativeLayout) dialog.findViewById(R.id.ll_cancel_textread);
		ll_cancel_textread.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// After show(), the dialog window is sized 100 px smaller than the visible frame in width
		// and in height.
		lp.width = frame.width() - 100;
		lp.height = frame.height() - 100;
		dialog.getWindow().setAttributes(lp); // 设置生效
		
	}

	@Override
	protected List<WzInfo> doInBackground(String... params) 
	{
		List<WzInfo> info = null;
		try 
		{
			// An exception in the lookup or fetch leaves info null, which onPostExecute treats
			// like an empty page.
			info = wzinfomap.get(listid + "/" + page);
			if(info == null)
			{
				info = HttpApi.getwzInfobyPage(listid, page);
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return info;
	}

	@Override
	protected void onPostExecute(List<WzInfo> result)
	{
		super.onPostExecute(result);
		progress.setVisibility(View.GONE);
		
		if(result == null || result.size() <= 0)
		{
			// With no text for this page, shows the nearest of the 9 previous pages already in the
			// cache, e.g. page 12 tries 11 down to 3; nothing is fetched for those pages.
			for (int i = 1; i < 10; i++)
			{
				result = wzinfomap.get(listid + "/" + (page - i));
				if(result != null && result.size() > 0)
				{
					break;
				}
			}
		}
		else
		{
			// Only non-empty results are cached.
			wzinfomap.put(listid + "/" + page, result);
		}
		if(result != null && result.size() > 0)
		{
			String str = "";
			for (WzInfo w : result)
			{
				// Each entry's content is appended after two newlines; the title ends up showing
				// the last entry's Title, since each pass overwrites it.
				str = str + "\n\n" + w.content;
				tv_title.setText(w.Title);
			}

			// Each <p> gets two ideographic spaces (U+3000) as a first-line indent before the HTML
			// is rendered.
			str = str.replaceAll("<p>", "<p>\u3000\u3000");
			tv_content.setText(Html.fromHtml(str));
		}
		
	}

}
