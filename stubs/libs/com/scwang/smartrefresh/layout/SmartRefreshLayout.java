// Stand-in for the pull-to-refresh library (com.scwang.smartrefresh), written from the app's call sites.
// Wraps one scrollable child: pulling it down past the threshold at its top calls the refresh
// listener, pulling it up past the threshold at its bottom calls the load-more listener.
// No header or footer art; the child follows the finger and springs back on release.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final float threshold;
    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loading;
    private float downY;
    // 1 while pulling down, -1 while pulling up, 0 otherwise.
    private int dragging;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 60 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        resetChild();
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        loading = false;
        resetChild();
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = 0;
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return startDrag(ev.getY() - downY);
        }
        return dragging != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(dy) && getChildCount() > 0) {
                    float offset = dragging > 0 ? Math.max(0, dy) : Math.min(0, dy);
                    getChildAt(0).setTranslationY(offset / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
                int direction = dragging;
                dragging = 0;
                // The child springs back as soon as the finger lifts, even when a refresh starts;
                // the library keeps its header open until finishRefresh.
                resetChild();
                if (direction > 0 && dy >= threshold) {
                    refreshing = true;
                    refreshListener.onRefresh(this);
                } else if (direction < 0 && -dy >= threshold) {
                    loading = true;
                    loadMoreListener.onLoadMore(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                resetChild();
                return true;
            default:
                return true;
        }
    }

    // Starts a pull once the finger has moved past the touch slop towards an edge the child
    // cannot scroll past; returns whether a pull is in progress.
    private boolean startDrag(float dy) {
        if (dragging != 0 || refreshing || loading || getChildCount() == 0) {
            return dragging != 0;
        }
        View child = getChildAt(0);
        if (dy > touchSlop && refreshListener != null && !child.canScrollVertically(-1)) {
            dragging = 1;
        } else if (dy < -touchSlop && loadMoreListener != null && !child.canScrollVertically(1)) {
            dragging = -1;
        }
        return dragging != 0;
    }

    private void resetChild() {
        if (getChildCount() > 0) {
            getChildAt(0).animate().translationY(0).setDuration(200);
        }
    }
}
