/*
 * Extends ListView with a text header for pull-to-refresh and a text footer for load-more.
 * onTouchEvent follows a downward drag that began at the top and calls the refresh listener when
 * it is released past pullDistance. onScroll records the position, and onScrollStateChanged calls
 * the load listener once scrolling stops at the end. After each page arrives the caller must call
 * setResultSize. That clears both busy flags and decides from the page size whether more can load.
 */
package cisl.ma.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、滚动到底部自动加载的ListView。第0项是下拉刷新的头部，数据从第1项开始。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private TextView header;
	private TextView footer;
	private int pageSize = 10;// 每页条数
	private boolean isLoadFull = false;// 上一页不满一页时没有更多数据
	private boolean isLoading = false;
	private boolean isRefreshing = false;
	private boolean isAtEnd = false;
	private int firstVisibleItem;
	private float startY = -1;// 在顶部按下时的位置
	private float pullDistance;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 density-independent pixels; for example, a density of 2.0 gives a 120-pixel
		// threshold.
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;
		header = newRow(context, "下拉刷新");
		footer = newRow(context, "加载更多");
		// Added in the constructor before any adapter, so the header is position 0 and the footer
		// follows the last data row. Passing false for isSelectable keeps both rows from taking
		// item clicks.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	private TextView newRow(Context context, String text) {
		TextView row = new TextView(context);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, 24, 0, 24);
		row.setText(text);
		return row;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	// 根据返回的条数判断是否还有下一页，并结束正在进行的加载和刷新
	public void setResultSize(int resultSize) {
		// With pageSize 10, a page of 7 rows sets isLoadFull and loading stops. Exactly 10 rows
		// leaves it false, so one more load may return 0 rows.
		isLoadFull = resultSize < pageSize;
		footer.setText(isLoadFull ? "没有更多了" : "加载更多");
		onLoadComplete();
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		isRefreshing = false;
		header.setText("下拉刷新");
	}

	public void onLoadComplete() {
		isLoading = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press counts only when the header is the first visible item. -1 marks a press
			// elsewhere, so the moves that follow are ignored.
			startY = firstVisibleItem == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0 && !isRefreshing) {
				header.setText(ev.getY() - startY > pullDistance ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			// isRefreshing stays true until onRefreshComplete or setResultSize, so a second pull
			// during a refresh does nothing.
			if (startY >= 0 && !isRefreshing && ev.getY() - startY > pullDistance) {
				isRefreshing = true;
				header.setText("正在刷新...");
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
			startY = -1;
			break;
		}
		// The event still reaches ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Waiting for SCROLL_STATE_IDLE fires one load per stop at the end instead of one per
		// scroll step. isLoading blocks repeats until the caller reports the result.
		if (scrollState == SCROLL_STATE_IDLE && isAtEnd && !isLoadFull && !isLoading
				&& onLoadListener != null) {
			isLoading = true;
			footer.setText("加载中...");
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// totalItemCount includes the header and footer, so this is true once the footer is in
		// view.
		isAtEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
	}
}
