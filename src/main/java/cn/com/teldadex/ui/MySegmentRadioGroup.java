/*
 * A RadioGroup that adds no behavior; it only gives layouts a distinct class to inflate.
 */
package cn.com.teldadex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 搜索页顶部的两段切换按钮
 */
public class MySegmentRadioGroup extends RadioGroup {

	public MySegmentRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
