/*
 * A ListView whose touch handler resizes a header view by hand and watches upward drags at the
 * list end. Per gesture, ACTION_DOWN records the start, ACTION_MOVE grows or shrinks the header
 * and updates its hint, and ACTION_UP chooses between refresh, collapse and load-more. refreshing
 * and loading block repeat triggers until the caller reports completion.
 */
package com.yw.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.aodiheng.R;

/**
 * A list with a pull-to-refresh header and a load-more footer. Pulling the header past its height
 * and letting go calls onRefresh; tapping the footer, or pulling up at the end of the list, calls
 * onLoadMore. Each stays busy until stopRefresh / stopLoadMore.
 */
public class LJListView extends ListView {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Finger movement is divided by this factor, so a 90 px drag grows the header by (int)(90 /
     * 1.8) = 50 px.
     */
    private static final float PULL_RESISTANCE = 1.8f;

    private final View headerContent;
    private final TextView hintView;
    private final TextView timeView;
    private final TextView countView;
    private final TextView footerView;
    private final int refreshHeight;

    private XListViewListener listener;
    private boolean pullRefreshEnabled;
    private boolean pullLoadEnabled;
    private boolean animated;
    private boolean refreshing;
    private boolean loading;
    private String loadHint;
    /**
     * -1 means no gesture is in progress; a MOVE that arrives without a DOWN takes its own
     * position as the start.
     */
    private float lastY = -1;
    private boolean pulledUp;
    private ValueAnimator headerAnimator;

    public LJListView(Context context) {
        this(context, null);
    }

    public LJListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 64 dp in pixels, which is both the height at which release starts a refresh and the
        // height held while refreshing; at density 2.0 that is 128 px.
        refreshHeight = (int) (64 * getResources().getDisplayMetrics().density);

        // The header's content sits in a container so that a height of 0 really hides it.
        LinearLayout header = new LinearLayout(context);
        headerContent = LayoutInflater.from(context).inflate(R.layout.list_header, header, false);
        // Height 0 is the start state. getHeaderHeight and setHeaderHeight read and write these
        // same layout params, so the header's size is managed only through this height.
        header.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        hintView = (TextView) headerContent.findViewById(R.id.tv_hint);
        timeView = (TextView) headerContent.findViewById(R.id.tv_time);
        countView = (TextView) headerContent.findViewById(R.id.tv_count);
        // Added as not selectable, so taps on it are not item clicks; the header still takes
        // position 0, which shifts item positions seen by click listeners by one.
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerView = new TextView(context);
        int padding = refreshHeight / 4;
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(getResources().getColor(R.color.list_hint_text));
        footerView.setVisibility(View.GONE);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(footerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
    }

    /** Shows or hides the load-more footer; hint is its text ("" = the default words). */
    public void setPullLoadEnable(boolean enable, String hint) {
        pullLoadEnabled = enable;
        // A null or empty hint falls back to the default string. While a load runs, the footer
        // keeps its loading text, and the new hint shows on stopLoadMore.
        loadHint = TextUtils.isEmpty(hint) ? getResources().getString(R.string.list_load_more) : hint;
        if (!loading) {
            footerView.setText(loadHint);
        }
        footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** Whether the header slides back instead of jumping back. */
    public void setIsAnimation(boolean animation) {
        animated = animation;
    }

    public void setRefreshTime(String time) {
        timeView.setText(getResources().getString(R.string.list_last_update, time));
        timeView.setVisibility(View.VISIBLE);
    }

    /** Shows how many items the last refresh brought. */
    public void setCount(String count) {
        countView.setText(getResources().getString(R.string.list_new_count, count));
        countView.setVisibility(View.VISIBLE);
    }

    public void stopRefresh() {
        // Acts only while refreshing, so a stray or repeated call cannot collapse a header the
        // user is pulling.
        if (refreshing) {
            refreshing = false;
            hintView.setText(R.string.list_pull_refresh);
            resetHeader();
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerView.setText(loadHint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pulledUp = false;
                if (headerAnimator != null) {
                    // Cancelling a running collapse lets the new touch catch the header at its
                    // current height instead of competing with the animator.
                    headerAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header takes the move only at the top of the list, and only when pulling
                // down or when the header is already open, so pushing up first shrinks an open
                // header. Returning true keeps the ListView from scrolling at the same time.
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RESISTANCE));
                    hintView.setText(getHeaderHeight() >= refreshHeight
                            ? R.string.list_release_refresh : R.string.list_pull_refresh);
                    setSelection(0);
                    return true;
                }
                // getCount includes the header and footer, so this checks that the footer row is
                // visible; any upward move then marks the gesture for load-more.
                if (deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
                    pulledUp = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // At or past refreshHeight, the header snaps to exactly refreshHeight and a
                // refresh begins; below it, the header collapses. For example, with refreshHeight
                // 128, a header pulled to 100 px collapses and one pulled to 140 px refreshes.
                if (getHeaderHeight() > 0 && !refreshing) {
                    if (getHeaderHeight() >= refreshHeight) {
                        refreshing = true;
                        hintView.setText(R.string.list_refreshing);
                        setHeaderHeight(refreshHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        resetHeader();
                    }
                } else if (pulledUp && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        // These guards make a footer tap or pull-up a no-op while a load is already running or
        // while load-more is disabled.
        if (pullLoadEnabled && !loading) {
            loading = true;
            footerView.setText(R.string.list_loading);
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Negative heights are clamped to 0, because upward drags subtract from the height.
        headerContent.getLayoutParams().height = Math.max(0, height);
        headerContent.requestLayout();
    }

    private void resetHeader() {
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }
        if (!animated) {
            setHeaderHeight(0);
            return;
        }
        // Animates from the current height down to 0 over 250 ms, and each frame calls
        // setHeaderHeight.
        headerAnimator = ValueAnimator.ofInt(getHeaderHeight(), 0);
        headerAnimator.setDuration(250);
        headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        headerAnimator.start();
    }
}
