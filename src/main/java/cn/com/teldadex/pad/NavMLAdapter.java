/*
 * Adapts a list of table-of-contents entries to list rows that show a section label, an entry
 * title and a page. The section label appears on the first row and whenever it differs from the
 * previous entry's, so entries of one section are grouped only when they are adjacent in the list.
 */
package cn.com.teldadex.pad;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.teldadex.pojo.bookbkmllist;

import com.raldavan.kind52_295.R;

import java.util.ArrayList;
import java.util.List;

public class NavMLAdapter extends BaseAdapter
{
	private List<bookbkmllist> list = new ArrayList<bookbkmllist>();
	
	public NavMLAdapter(List<bookbkmllist> list,LayoutInflater mLayoutInflater)
	{
	
		// Keeps the caller's list object itself, so addTweetList and clear change that same list.
		this.list = list;
		this.mLayoutInflater = mLayoutInflater;
	}
	
	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int i) 
	{
		// An out-of-range position returns the position itself as an Integer.
		return i < list.size() ? list.get(i) : i;
	}

	@Override
	public long getItemId(int arg0) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call; convertView is not reused.
		convertView = mLayoutInflater.inflate(R.layout.list_qkflml_list, null);
		TextView tv_title = (TextView)convertView.findViewById(R.id.tv_title);
		TextView tv_lm = (TextView)convertView.findViewById(R.id.tv_lm);
		TextView tv_page = (TextView)convertView.findViewById(R.id.page_num);
        
		if(position < list.size())
		{
			item = list.get(position);
			tv_title.setText(" · "+item.title);
			tv_page.setText(item.page);
			bookbkmllist pre;
			if(position == 0)
			{
				// Only the first row's section label gets a leading dash.
				tv_lm.setText("-" + item.lm);
				tv_page.setText(item.page);
			}
			else
			{
				pre = list.get(position - 1);
				if(item.lm.equals(pre.lm))
				{
					// A label equal to the previous entry's is hidden, so each section shows it
					// once.
					tv_lm.setVisibility(View.GONE);
				}	
				else
				{
					tv_lm.setText(item.lm);
					tv_page.setText(item.page);
				}
			}		
	
		}
		return convertView;
	}

	public void addTweetList(List tweetWorkList) 
	{
		list.addAll(tweetWorkList);
		this.notifyDataSetChanged();
		
	}

	private LayoutInflater mLayoutInflater;
	private bookbkmllist item;

	/**
	 * Unlike addTweetList, this does not call notifyDataSetChanged.
	 */
	public void clear()
	{
		list.clear();
		
	}
}
