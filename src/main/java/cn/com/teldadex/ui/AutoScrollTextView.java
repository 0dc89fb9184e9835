/*
 * Draws its own text as a marquee: init captures the text and widths, startScroll begins the
 * animation, and each onDraw moves the text 0.5 px left and schedules the next frame with
 * invalidate.
 */
package cn.com.teldadex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 系统通知的滚动条：文字从右向左循环滚过
 */
public class AutoScrollTextView extends TextView {

	private String text = "";
	private float textLength = 0f;		//文字宽度
	private float viewWidth = 0f;		//控件宽度
	private float step = 0f;			//已滚动的距离
	private float y = 0f;				//文字基线
	private boolean isStarting = false;

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//每次setText之后调用，重新测量文字和控件宽度
	public void init(WindowManager windowManager) {
		Paint paint = getPaint();
		text = getText().toString();
		textLength = paint.measureText(text);
		viewWidth = getWidth();
		if (viewWidth == 0 && windowManager != null) {
			// Before layout getWidth returns 0, so the display width is used instead.
			viewWidth = windowManager.getDefaultDisplay().getWidth();
		}
		step = 0f;
		y = getTextSize() + getPaddingTop();
	}

	public void startScroll() {
		isStarting = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		canvas.drawText(text, viewWidth - step, y, paint);
		if (!isStarting) {
			return;
		}
		step += 0.5f;
		// Wraps once the text's right end has passed the left edge: with viewWidth 480 and
		// textLength 200 the reset comes after 680 px, which is 1361 frames.
		if (step > viewWidth + textLength) {
			step = 0f;
		}
		invalidate();
	}
}
