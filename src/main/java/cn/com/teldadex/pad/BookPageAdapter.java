/*
 * Pager adapter that creates one BookPageFragment per page from the values held in its fields.
 * getItem reads those fields only when a page is built, so the setters have to run before pages
 * appear, and pages already built keep the old values. setViewCount is the only setter that calls
 * notifyDataSetChanged, so it is the one that makes the pager refresh its page count.
 */
package cn.com.teldadex.pad;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.com.teldadex.pojo.bookbkInfo;

/**
 * ABook的翻页适配器：每页一个BookPageFragment
 */
public class BookPageAdapter extends FragmentStatePagerAdapter {
	public String listid;
	public String dataType;
	public bookbkInfo book_info;
	public boolean portrait;

	private int can_read_pages;//可阅读的页数，零为全部
	private String bookDz;
	private String bookPath;
	private int py;
	private int pages;
	private String urlPrefix;
	private int viewCount;

	public BookPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Each call builds a new fragment; FragmentStatePagerAdapter saves and restores the state
		// of pages that leave the window.
		return BookPageFragment.newInstance(position, py, bookPath, bookDz, pages, listid, urlPrefix, dataType, book_info, can_read_pages);
	}

	@Override
	public int getCount() {
		return viewCount;
	}

	public void setCan_read_pages(int can_read_pages) {
		this.can_read_pages = can_read_pages;
	}

	public void setBookDz(String bookDz) {
		this.bookDz = bookDz;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public void setPy(int py) {
		this.py = py;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
		notifyDataSetChanged();
	}

	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}
}
