package com.evdatra.canes.worker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatra.canes.worker.R;

/**
 * A ListView with a pull-to-refresh header, always header 0 (so item positions start at 1), and a
 * load-more footer that loads the next page when clicked.
 */
public class XListView extends ListView {

	/**
	 * The header grows by the finger's travel divided by this.
	 */
	private final static float OFFSET_RATIO = 1.8f;

	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_LOADING = 2;

	/**
	 * −1 means no gesture is being tracked.
	 */
	private float mLastY = -1;
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderContainer;
	private View mHeaderContent, mHeaderArrow, mHeaderProgress;
	private TextView mHeaderHint, mHeaderTime;
	/**
	 * Height of the header's content: pulling further than this and letting go refreshes.
	 */
	private int mHeaderHeight;
	/**
	 * Starts at −1 so the first setHeaderState(STATE_NORMAL) is not skipped.
	 */
	private int mHeaderState = -1;
	private boolean mEnablePullRefresh = true, mRefreshing;

	private View mFooterContent, mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad, mLoadingMore;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		// The container's height is the header's visible height; the content keeps its own
		// height at the container's bottom, so pulling uncovers it from below.
		View header = inflater.inflate(R.layout.xlistview_header, null);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Measured once, unconstrained, before the view is attached.
		mHeaderHeight = header.getMeasuredHeight();
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.setGravity(Gravity.BOTTOM);
		mHeaderContainer.addView(header, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
		LinearLayout headerRoot = new LinearLayout(context);
		// The container starts at height 0, so the header stays hidden until pulled.
		headerRoot.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		setHeaderState(STATE_NORMAL);
		// Added as not selectable, before any adapter is set.
		addHeaderView(headerRoot, null, false);

		LinearLayout footerRoot = new LinearLayout(context);
		footerRoot.addView(inflater.inflate(R.layout.xlistview_footer, null),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		mFooterContent = footerRoot.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footerRoot.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footerRoot.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		// The whole footer is clickable. Clicks are ignored while it is disabled or already
		// loading.
		footerRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad && !mLoadingMore) {
					mLoadingMore = true;
					setFooterLoading(true);
					if (mListViewListener != null) {
						mListViewListener.onLoadMore();
					}
				}
			}
		});
		// The footer starts hidden and ignores clicks.
		setPullLoadEnable(false);
		addFooterView(footerRoot, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * Kept so the header can tell an OnXScrollListener that it moved.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
		// Still passed on, so the list's own scroll events reach the same listener.
		super.setOnScrollListener(l);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Only the content is hidden. mEnablePullRefresh is what stops pulling in onTouchEvent.
		mHeaderContent.setVisibility(enable ? VISIBLE : INVISIBLE);
	}

	/**
	 * Shows the footer, ready to be clicked, or hides it.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// This also ends a pending load-more.
		mLoadingMore = false;
		setFooterLoading(false);
		mFooterContent.setVisibility(enable ? VISIBLE : GONE);
	}

	/**
	 * Ends a refresh, and a load-more too: the callers have no separate call for that.
	 */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setVisibleHeight(0);
			setHeaderState(STATE_NORMAL);
		}
		if (mLoadingMore) {
			mLoadingMore = false;
			setFooterLoading(false);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private int getVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		// Negative heights clamp to 0, so pushing up stops once the header is hidden.
		lp.height = Math.max(height, 0);
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Repeated states are skipped, so each move event does not redo the view updates.
		if (state == mHeaderState) {
			return;
		}
		mHeaderState = state;
		mHeaderArrow.setVisibility(state == STATE_LOADING ? INVISIBLE : VISIBLE);
		// The arrow turns 180° when letting go would refresh.
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);
		mHeaderHint.setText(state == STATE_NORMAL ? R.string.xlistview_header_hint_normal
				: state == STATE_READY ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_loading);
	}

	private void setFooterLoading(boolean loading) {
		mFooterProgress.setVisibility(loading ? VISIBLE : GONE);
		mFooterHint.setVisibility(loading ? GONE : VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If the down event was not seen here, tracking starts from this event.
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
			// At the top of the list a pull down grows the header, a push up shrinks it again.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// Travel is divided by 1.8 and truncated: a 90 px pull adds 50 px, and a 1 px move
				// adds nothing.
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RATIO));
				if (!mRefreshing) {
					// While refreshing, the state stays LOADING.
					setHeaderState(getVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
				}
				// Keeps the header pinned to the top while its height changes.
				setSelection(0);
				if (mScrollListener instanceof OnXScrollListener) {
					((OnXScrollListener) mScrollListener).onXScrolling(this);
				}
			}
			break;
		default:
			// Up, cancel and any other action end the gesture.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Letting go past mHeaderHeight starts a refresh. A refresh already running is not
				// restarted.
				if (mEnablePullRefresh && !mRefreshing && getVisibleHeight() > mHeaderHeight) {
					mRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// The header springs back: whole while refreshing, hidden otherwise.
				setVisibleHeight(mRefreshing ? mHeaderHeight : 0);
			}
			break;
		}
		// Every event also goes to ListView, so normal scrolling continues.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		/**
		 * Called from the touch release. The refresh ends with stopRefresh.
		 */
		public void onRefresh();

		/**
		 * Called from the footer click. It ends with stopRefresh or setPullLoadEnable.
		 */
		public void onLoadMore();
	}

	/**
	 * A scroll listener that is also told when the pull header moves.
	 */
	public interface OnXScrollListener extends AbsListView.OnScrollListener {
		public void onXScrolling(View view);
	}
}
