/*
 * A ViewPager with one public portrait flag that callers set and read; the pager itself never
 * reads it.
 */
package cn.com.teldadex.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * pad阅读页的翻页控件
 */
public class WebViewPager extends ViewPager {

	//true 单页显示，false 双页显示
	public boolean portrait;

	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
