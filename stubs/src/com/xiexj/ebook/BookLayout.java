// Stand-in for com.xiexj.ebook.BookLayout, the pad reader's two-page flip view (ABook), without
// its flip animation: it shows the spread (left and right SinglePage, PAGE_WIDTH x PAGE_HEIGHT,
// padding_left from the left) that holds the current page, turns by setCurrentPage and by taps
// on a page's outer edge, never past the readable pages, and reports each new page to onChanged.
package com.xiexj.ebook;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BookLayout extends FrameLayout {
	public int PAGE_WIDTH;
	public int PAGE_HEIGHT;
	public int padding_left;
	private List<SinglePage> pageList = new ArrayList<SinglePage>();
	private int currentPage = -1;
	private int canReadBookPages;
	private OnPageChangeListener onPageChangeListener;

	public interface OnPageChangeListener {
		void onChanged(int newPage);
	}

	public BookLayout(Context context) {
		super(context);
	}

	public void setPageList(List<SinglePage> pageList, int currentPage) {
		this.pageList = pageList;
		this.currentPage = currentPage;
		showSpread();
	}

	/** 可阅读的页数，0为不限 */
	public void setCanReadBookPages(int canReadBookPages) {
		this.canReadBookPages = canReadBookPages;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		onPageChangeListener = listener;
	}

	public void setCurrentPage(int page) {
		int last = pageList.size() - 1;
		if (canReadBookPages > 0 && last > canReadBookPages) {
			last = canReadBookPages;
		}
		currentPage = Math.max(0, Math.min(page, last));
		showSpread();
		if (onPageChangeListener != null) {
			onPageChangeListener.onChanged(currentPage);
		}
	}

	/** 翻到下一个或上一个对开页 */
	void turn(boolean forward) {
		int left = leftPage();
		setCurrentPage(forward ? left + 2 : left - 1);
	}

	private int leftPage() {
		return pageList.get(currentPage).isLeft ? currentPage : currentPage - 1;
	}

	private void showSpread() {
		removeAllViews();
		if (currentPage < 0 || currentPage >= pageList.size()) {
			return;
		}
		int left = leftPage();
		for (int i = left; i <= left + 1; i++) {
			if (i >= 0 && i < pageList.size()) {
				LayoutParams params = new LayoutParams(PAGE_WIDTH, PAGE_HEIGHT);
				params.leftMargin = padding_left + (i - left) * PAGE_WIDTH;
				addView(pageList.get(i), params);
			}
		}
	}
}
