package com.yw.calendar;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.yw.aodiheng.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KCalendarTest {

    private final List<String> events = new ArrayList<>();

    /** 700 wide: cells are 100 x 80 under a 48 high weekday row. */
    private KCalendar layOut() {
        KCalendar calendar = new KCalendar(RuntimeEnvironment.getApplication(), null);
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        calendar.layout(0, 0, 700, calendar.getMeasuredHeight());
        calendar.setOnCalendarClickListener((year, month, date) -> events.add("click " + year + " " + month + " " + date));
        calendar.setOnCalendarDateChangedListener((year, month) -> events.add("month " + year + " " + month));
        return calendar;
    }

    private void tap(KCalendar calendar, int row, int col) {
        float x = col * 100 + 50;
        float y = 48 + row * 80 + 40;
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void monthsTurnOverTheYearEndAndCellsNameTheirOwnMonth() {
        KCalendar calendar = layOut();
        calendar.showCalendar(2024, 12);
        calendar.nextMonth();
        assertEquals(2025, calendar.getCalendarYear());
        assertEquals(1, calendar.getCalendarMonth());
        calendar.markDate("2025/1/2", R.drawable.bg_dialog);
        calendar.draw(new Canvas(Bitmap.createBitmap(700, calendar.getHeight(), Bitmap.Config.ARGB_8888)));

        // 1 January 2025 is a Wednesday, so the Sunday-first grid opens on 29 December 2024.
        tap(calendar, 0, 0);
        tap(calendar, 0, 4);
        calendar.previousMonth();

        assertEquals(List.of("month 2024 12", "month 2025 1", "click 2024 12 2024/12/29",
                "click 2025 1 2025/01/02", "month 2024 12"), events);
    }

    @Test
    public void daysAfterTheMaxDayCannotBePicked() {
        KCalendar calendar = layOut();
        Calendar max = Calendar.getInstance();
        max.set(2025, Calendar.JANUARY, 15, 12, 0);
        calendar.setMaxDay(max.getTime());
        calendar.showCalendar(2025, 1);
        events.clear();

        tap(calendar, 2, 3); // 15 January
        tap(calendar, 2, 4); // 16 January

        assertEquals(List.of("click 2025 1 2025/01/15"), events);
    }
}
