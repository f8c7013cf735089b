/*
 * Wraps a ListView under a hidden header to add pull-to-refresh and a load-more footer. A negative
 * top margin equal to the header's height keeps the header off screen. Dragging down while the
 * list is at its top shrinks that margin, and releasing past full height enters REFRESHING and
 * calls onRefresh. A click on the footer, or scrolling near the end when auto fetch is on, calls
 * onMore. One state field allows a single operation at a time: it starts as LOADING, and only the
 * caller's notifyDid* call, through done, returns it to IDLE.
 */
package com.telrelor.widget.pullDown;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelor.handlogis.R;

/**
 * 下拉刷新、底部“更多”的列表：列表在顶部时下拉超过头部高度松开即刷新；
 * 点击底部或（开启自动加载时）滚到底部即加载更多。每次加载结束前不再触发新的刷新或更多，
 * 调用方以notifyDidLoad/notifyDidRefresh/notifyDidMore告知结束。
 */
public class PullDownView extends LinearLayout implements AbsListView.OnScrollListener, View.OnClickListener {

    public interface OnPullDownListener {
        void onRefresh();
        void onMore();
    }

    /**
     * LOADING and MORE only block new operations; REFRESHING also changes the header text.
     */
    private static final int IDLE = 0, LOADING = 1, REFRESHING = 2, MORE = 3;

    private final ListView listView;
    private final View header, footer, headerLoading, footerLoading;
    private final ImageView headerArrow;
    private final TextView headerText, headerDate, footerText;
    /**
     * headerHeight is measured once in the constructor; touchSlop is the smallest movement that
     * counts as a drag.
     */
    private final int headerHeight, touchSlop;
    private OnPullDownListener listener;
    // 首次加载（notifyDidLoad）结束前处于LOADING
    private int state = LOADING;
    /**
     * enableRefresh gates both pulling and loading more; autoFetchMore starts false; pulling is
     * true while the current gesture drags the header.
     */
    private boolean enableRefresh = true, showMore = true, autoFetchMore, pulling;
    // armed：离开底部后再到达底部才自动加载一次，避免加载结束后的重新布局连续触发
    private boolean armed = true;
    /**
     * How many items from the end of the list trigger an automatic load.
     */
    private int fetchIndex = 1;
    private float downY;

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        header = inflater.inflate(R.layout.pulldown_header, this, false);
        headerArrow = (ImageView) header.findViewById(R.id.pulldown_header_arrow);
        headerLoading = header.findViewById(R.id.pulldown_header_loading);
        headerText = (TextView) header.findViewById(R.id.pulldown_header_text);
        headerDate = (TextView) header.findViewById(R.id.pulldown_header_date);
        // Measured without limits because the header is not yet attached; its height is fixed from
        // then on.
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        lp.topMargin = -headerHeight;
        addView(header, lp);

        listView = new ListView(context);
        footer = inflater.inflate(R.layout.pulldown_footer, listView, false);
        footerLoading = footer.findViewById(R.id.pulldown_footer_loading);
        footerText = (TextView) footer.findViewById(R.id.pulldown_footer_text);
        footer.setOnClickListener(this);
        // The footer is not selectable, so only its click listener reacts to it.
        listView.addFooterView(footer, null, false);
        listView.setOnScrollListener(this);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPullDownListener(OnPullDownListener l) {
        listener = l;
    }

    public ListView getListView() {
        return listView;
    }

    /** 滚到距底部index项以内时自动加载更多 */
    public void enableAutoFetchMore(boolean enable, int index) {
        autoFetchMore = enable;
        // Clamped to at least 1; an index of 0 becomes 1.
        fetchIndex = Math.max(1, index);
    }

    public void notifyDidLoad() {
        done();
    }

    public void notifyDidRefresh() {
        done();
        headerDate.setText("更新于：" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
    }

    public void notifyDidMore() {
        done();
    }

    /** false：没有更多数据，隐藏底部并停止自动加载 */
    public void ifShowMore(boolean show) {
        showMore = show;
        // Only the footer's text and spinner are hidden; clicks still reach more(), which refuses
        // while showMore is false.
        footerText.setVisibility(show ? VISIBLE : GONE);
        footerLoading.setVisibility(GONE);
        if (show) {
            armed = true;
        }
    }

    /** 删除模式下禁止刷新和更多 */
    public void setMEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    private void done() {
        state = IDLE;
        headerLoading.setVisibility(GONE);
        headerArrow.setVisibility(VISIBLE);
        // Runs after state becomes IDLE, so the header text returns to the pull prompt rather than
        // the refreshing text.
        setHeader(0);
        footerLoading.setVisibility(GONE);
        footerText.setText("更多");
    }

    private boolean more() {
        // The boolean result lets onScroll disarm only when a load actually started.
        if (listener == null || state != IDLE || !enableRefresh || !showMore) {
            return false;
        }
        // State changes before onMore is called, so a notifyDidMore made synchronously inside the
        // callback still ends at IDLE.
        state = MORE;
        footerLoading.setVisibility(VISIBLE);
        footerText.setText("加载中...");
        listener.onMore();
        return true;
    }

    @Override
    public void onClick(View v) {
        more();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        // total counts the footer, so at least one real row is required. With 20 rows plus the
        // footer (total 21) and fetchIndex 3, end becomes true once first+visible exceeds 18,
        // which is when row index 18 is visible.
        boolean end = total > listView.getFooterViewsCount() && first + visible > total - fetchIndex;
        if (!end) {
            armed = true;
        } else if (armed && autoFetchMore && more()) {
            armed = false;
        }
    }

    /** 头部露出shown像素 */
    private void setHeader(int shown) {
        // Capped at twice the header height, so the top margin ranges from -headerHeight to
        // +headerHeight; with a 60 px header, 200 becomes 120 and the margin becomes 60.
        shown = Math.min(shown, headerHeight * 2);
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        lp.topMargin = shown - headerHeight;
        header.setLayoutParams(lp);
        if (state == REFRESHING) {
            headerText.setText("正在刷新...");
        } else {
            headerText.setText(shown >= headerHeight ? "松开刷新" : "下拉刷新");
        }
        // The arrow flips once the pull passes full header height, which is the point where
        // releasing triggers a refresh.
        headerArrow.setRotation(shown >= headerHeight ? 180 : 0);
    }

    private boolean canPull() {
        if (listener == null || state != IDLE || !enableRefresh) {
            return false;
        }
        View first = listView.getChildAt(0);
        // The list counts as at its top when it is empty, or when position 0 is the first visible
        // row and its top is not above the list's padding.
        return first == null || listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            pulling = false;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE && e.getY() - downY > touchSlop && canPull()) {
            pulling = true;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Half the finger distance gives the pull resistance: a 240 px drag shows 120 px of
        // header.
        int shown = (int) (e.getY() - downY) / 2;
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = e.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // The raw distance (shown*2) is compared with the slop here for gestures that no child
            // consumed, which therefore never passed through the intercept check.
            if (!pulling && shown * 2 > touchSlop && canPull()) {
                pulling = true;
            }
            if (pulling) {
                setHeader(Math.max(0, shown));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (!pulling) {
                break;
            }
            pulling = false;
            // Releasing short of full height, or any cancel, collapses the header without
            // refreshing.
            if (shown < headerHeight || e.getAction() == MotionEvent.ACTION_CANCEL) {
                setHeader(0);
                break;
            }
            // The header stays at full height with its spinner until notifyDidRefresh calls done.
            state = REFRESHING;
            headerArrow.setVisibility(GONE);
            headerLoading.setVisibility(VISIBLE);
            setHeader(headerHeight);
            listener.onRefresh();
            break;
        }
        return true;
    }
}
