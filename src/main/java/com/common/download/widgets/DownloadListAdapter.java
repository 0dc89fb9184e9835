/*
 * Backs the download list with Items of two kinds: tasks announced by the download service, and
 * finished rows loaded as fromDb. Each row's buttons change the item's paused flag locally, send a
 * command intent to the service, then redraw. Percentages arrive separately through setProgress,
 * keyed by url, and are read whenever rows are drawn.
 */
package com.common.download.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.teldadex.adapter.ImageDownloader;
import cn.com.teldadex.pojo.bookbklistInfo;

import com.raldavan.kind52_295.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//下载列表：正在下载的期刊（可暂停、继续、删除）和已下载的期刊（可删除）；每行以 url 为 tag
public class DownloadListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Item> items = new ArrayList<Item>();
	//各下载任务最后报告的进度，以 url 为键；行重绘（暂停、清空后重新加入）时沿用
	private final Map<String, String> progress = new HashMap<String, String>();

	private static class Item {
		String bookListId, url, fileName, fmUrl, bkdz;
		boolean isPaused, fromDb;
		bookbklistInfo bookInfo;
	}

	public DownloadListAdapter(Context context) {
		this.context = context;
	}

	public void addItem(String bookListId, String url, boolean isPaused, String fileName, String fmUrl,
			String bkdz, bookbklistInfo bookInfo, boolean fromDb) {
		//下载任务在服务重新通知时不重复加入
		for (Item item : items) {
			// Only service rows are deduplicated, by url; db rows are always added.
			if (!fromDb && !item.fromDb && item.url.equals(url)) {
				return;
			}
		}
		Item item = new Item();
		item.bookListId = bookListId;
		item.url = url;
		item.isPaused = isPaused;
		item.fileName = fileName;
		item.fmUrl = fmUrl;
		item.bkdz = bkdz;
		item.bookInfo = bookInfo;
		item.fromDb = fromDb;
		items.add(item);
		notifyDataSetChanged();
	}

	//下载服务报告的进度
	public void setProgress(String url, String percent) {
		// Does not redraw; the value appears the next time getView draws that url's row.
		progress.put(url, percent);
	}

	public void clearAllData() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a row is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.download_list_item, parent, false);
		}
		final Item item = items.get(position);
		// The url tag lets a caller find the visible row for a given task.
		convertView.setTag(item.url);
		// Speed is always blank here. Db rows show 100, and service rows show their last reported
		// percent, or null, which ViewHolder draws as 0.
		new ViewHolder(convertView).setData(item.bookListId, item.url, "", item.fromDb ? "100" : progress.get(item.url),
				item.fileName, item.fmUrl, item.bkdz, item.bookInfo);
		ImageDownloader.getinstace(context).download(item.fmUrl, (ImageView) convertView.findViewById(R.id.iv_qkfm));
		View pause = convertView.findViewById(R.id.btn_pause);
		View resume = convertView.findViewById(R.id.btn_continue);
		// Db rows get neither button; running tasks show pause and paused ones show continue.
		pause.setVisibility(!item.fromDb && !item.isPaused ? View.VISIBLE : View.GONE);
		resume.setVisibility(!item.fromDb && item.isPaused ? View.VISIBLE : View.GONE);
		pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.isPaused = true;
				send(3, item);
			}
		});
		resume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.isPaused = false;
				send(5, item);
			}
		});
		convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removed before the command, so the redraw in send drops the row at once.
				items.remove(item);
				progress.remove(item.url);
				send(4, item);
			}
		});
		return convertView;
	}

	//向下载服务发送命令：3 暂停，4 删除，5 继续
	private void send(int type, Item item) {
		// The service's delete uses listid and bkdz to find the issue's directory and its
		// downloaded record.
		Intent intent = new Intent("com.common.download.services.IDownloadService");
		intent.putExtra("type", type);
		intent.putExtra("url", item.url);
		intent.putExtra("listid", item.bookListId);
		intent.putExtra("bkdz", item.bkdz);
		context.startService(intent);
		notifyDataSetChanged();
	}
}
