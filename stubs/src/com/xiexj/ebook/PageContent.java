// Stand-in for com.xiexj.ebook.PageContent, the picture of one page in BookLayout: an ImageView
// that loads its page image URL through ImageDownloader when it is shown. The flip animation's
// page kinds (cover, content page and its id) make no difference here: every page is drawn alike.
package com.xiexj.ebook;

import android.content.Context;
import android.widget.ImageView;

public class PageContent extends ImageView {
	private final String imageUrl;

	public PageContent(Context context, String imageUrl, BookLayout bookLayout) {
		super(context);
		this.imageUrl = imageUrl;
		setScaleType(ScaleType.FIT_XY);
	}

	public void setContentPage(boolean contentPage) {
	}

	public void setContentId(int contentId) {
	}

	public void setCover(boolean cover) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ImageDownloader.getinstace(getContext()).download(imageUrl, this);
	}
}
