/*
 * Looks up a download row's title, speed and progress views once, then fills them; of the setData
 * arguments, only title, speed and progress are displayed.
 */
package com.common.download.widgets;

import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.teldadex.pojo.bookbklistInfo;

import com.raldavan.kind52_295.R;

//下载列表的一行；行不在屏幕上时 view 为 null，setData 什么也不做
public class ViewHolder {
	private boolean hasInited = false;
	private TextView title;
	private TextView speed;
	private ProgressBar progressBar;

	public ViewHolder(View view) {
		if (view != null) {
			title = (TextView) view.findViewById(R.id.title);
			speed = (TextView) view.findViewById(R.id.speed);
			progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			hasInited = true;
		}
	}

	public void setData(String bookListId, String url, String speed, String progress, String title,
			String fmUrl, String bkdz, bookbklistInfo bookInfo) {
		if (!hasInited) {
			return;
		}
		this.title.setText(title);
		this.speed.setText(speed);
		// Null or empty draws 0; any other string must parse as an integer, such as "37", or
		// parseInt throws.
		progressBar.setProgress(TextUtils.isEmpty(progress) ? 0 : Integer.parseInt(progress));
	}
}
