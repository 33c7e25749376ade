package com.yw.views;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LJListViewTest {

    private final List<String> calls = new ArrayList<>();

    private final LJListView list = new LJListView(RuntimeEnvironment.getApplication());

    private void pullDown(float distance) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100 + distance, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 100 + distance, 0));
    }

    @Test
    public void pullingAndTheFooterCallTheListenerOnceUntilStopped() {
        list.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, List.of("a", "b", "c")));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.setPullRefreshEnable(true);
        list.setXListViewListener(new LJListView.XListViewListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("more");
            }
        });

        pullDown(300);
        pullDown(300); // still refreshing
        list.stopRefresh();
        pullDown(50); // too short: springs back
        pullDown(300);

        ListAdapter adapter = list.getAdapter();
        TextView footer = (TextView) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
        list.setPullLoadEnable(false, "");
        footer.performClick();
        list.setPullLoadEnable(true, "");
        footer.performClick();
        assertEquals("Loading…", footer.getText().toString());
        footer.performClick();
        list.stopLoadMore();
        assertEquals("Load more", footer.getText().toString());
        footer.performClick();

        assertEquals(List.of("refresh", "refresh", "more", "more"), calls);
    }
}
