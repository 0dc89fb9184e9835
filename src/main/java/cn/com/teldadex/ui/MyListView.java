/*
 * A ListView with a zero-height header that grows while the user drags down at the top, and a
 * footer that loads more rows when tapped or when the list is scrolled to its end. onTouchEvent
 * resizes the header during a drag. On release it either starts a refresh or collapses the header.
 * The footer click and onScroll both go through startLoadMore. The flags mPullRefreshing and
 * mPullLoading suppress repeat callbacks until the owner calls stopRefresh or stopLoadMore.
 */
package cn.com.teldadex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavan.kind52_295.R;

/**
 * 下拉刷新、滑到底部加载更多的列表
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	private static final float OFFSET_RATIO = 1.8f;	//下拉阻尼

	private MyListViewListener mListener;
	/**
	 * -1 means no pointer position is recorded; it is set from the next event seen and reset when
	 * a gesture ends.
	 */
	private float mLastY = -1;

	private View mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderProgress;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from a release past the threshold until stopRefresh; while set, drags leave the header
	 * alone and no second onRefresh fires.
	 */
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;
	/**
	 * Off by default, so reaching the bottom does nothing until setPullLoadEnable(true).
	 */
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.listview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.listview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.listview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.listview_header_time);
		mHeaderProgress = mHeaderView.findViewById(R.id.listview_header_progressbar);
		// Height 0 hides the header until a pull; setHeaderHeight edits this same LayoutParams
		// object.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.listview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.listview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.listview_footer_hint_textview);
		mFooterProgress = mFooterView.findViewById(R.id.listview_footer_progressbar);
		mFooterContent.setVisibility(View.GONE);
		// The list listens to its own scrolling to notice when the last row becomes visible.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部视图须在setAdapter之前加入
		if (getFooterViewsCount() == 0) {
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setMyListViewListener(MyListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			mFooterHint.setText("查看更多");
			mFooterProgress.setVisibility(View.GONE);
			// Tapping anywhere on the footer takes the same path as scrolling to the bottom.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		}
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running, so repeated calls have no effect.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderProgress.setVisibility(View.GONE);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText("查看更多");
			mFooterProgress.setVisibility(View.GONE);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void startLoadMore() {
		// onScroll fires repeatedly at the bottom; this guard turns that into a single onLoadMore
		// until stopLoadMore clears the flag.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText("正在加载...");
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		// Upward drags can compute negative heights; they are clamped to 0.
		mHeaderView.getLayoutParams().height = Math.max(height, 0);
		mHeaderView.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A gesture can reach here without its DOWN event, so the first event seen seeds the
		// position.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int height = mHeaderView.getLayoutParams().height;
			// Resizes only at the top of the list, and only when the header is already open or the
			// drag is downward; an upward drag on a closed header scrolls the list instead.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (height > 0 || deltaY > 0)) {
				// The drag is damped: a 90 px move changes the height by 50 px (90 / 1.8).
				setHeaderHeight(height + (int) (deltaY / OFFSET_RATIO));
				// Compares the height before this move against the content height, which is also
				// the release threshold used below.
				mHeaderHint.setText(height > mHeaderContent.getHeight() ? "松开刷新数据" : "下拉刷新");
				setSelection(0);
			}
			break;
		// UP, CANCEL and any other action end the gesture.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0) {
				// Past the content height, a refresh starts and the header is held at exactly that
				// height; otherwise it snaps shut.
				if (mHeaderView.getLayoutParams().height > mHeaderContent.getHeight()) {
					mPullRefreshing = true;
					mHeaderHint.setText("正在刷新...");
					mHeaderProgress.setVisibility(View.VISIBLE);
					setHeaderHeight(mHeaderContent.getHeight());
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// Always passes the event on, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// 滑到列表底部时加载下一页
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Header and footer count toward totalItemCount, so at least one real row is required; an
		// empty list would otherwise load as soon as it is shown.
		if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}

	/**
	 * Both callbacks come from touch, scroll or click handling; they stay suppressed until
	 * stopRefresh or stopLoadMore is called.
	 */
	public interface MyListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
