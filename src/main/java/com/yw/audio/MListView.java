/*
 * Narrows LJListView's refresh callbacks to the pull-down one.
 */
package com.yw.audio;

import android.content.Context;
import android.util.AttributeSet;

import com.yw.views.LJListView;

/** The voice clips' list: pulling its top down asks for older clips. */
public class MListView extends LJListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public MListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pull-down is on from construction, so no caller has to enable it.
        setPullRefreshEnable(true);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        // Only onRefresh is forwarded; onLoadMore does nothing.
        setXListViewListener(new XListViewListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }

            @Override
            public void onLoadMore() {
            }
        });
    }

    /**
     * Call when the older clips have arrived, so the refresh header is hidden.
     */
    public void onRefreshComplete() {
        stopRefresh();
    }
}
