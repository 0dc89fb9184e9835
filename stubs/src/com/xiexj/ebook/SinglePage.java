// Stand-in for com.xiexj.ebook.SinglePage, one page of BookLayout's spread: it holds its
// PageContent; a tap on its outer edge turns the book, any other tap goes to the double-click
// listener (ABook's listener tells a double tap from two taps itself).
package com.xiexj.ebook;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SinglePage extends FrameLayout {
	final boolean isLeft;
	private final BookLayout bookLayout;
	private View.OnClickListener onDoubleClickListener;

	public SinglePage(Context context, boolean isLeft, int pageNo, BookLayout bookLayout, PageContent content) {
		super(context);
		this.isLeft = isLeft;
		this.bookLayout = bookLayout;
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnDoubleClickListener(View.OnClickListener listener) {
		onDoubleClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float edge = getWidth() / 4f;
			if (isLeft && event.getX() < edge) {
				bookLayout.turn(false);
			} else if (!isLeft && event.getX() > getWidth() - edge) {
				bookLayout.turn(true);
			} else if (onDoubleClickListener != null) {
				onDoubleClickListener.onClick(this);
			}
		}
		return true;
	}
}
