// Stand-in for com.xiexj.ebook.ImageDownloader, the page-image loader of the pad's flip view:
// it hands each page image on to the app's own adapter.ImageDownloader.
package com.xiexj.ebook;

import android.content.Context;
import android.widget.ImageView;

public class ImageDownloader {
	private static ImageDownloader instance;
	private final Context context;

	public static ImageDownloader getinstace(Context context) {
		if (instance == null) {
			instance = new ImageDownloader(context.getApplicationContext());
		}
		return instance;
	}

	private ImageDownloader(Context context) {
		this.context = context;
	}

	public void download(String url, ImageView imageView) {
		cn.com.teldadex.adapter.ImageDownloader.getinstace(context).download(url, imageView);
	}
}
