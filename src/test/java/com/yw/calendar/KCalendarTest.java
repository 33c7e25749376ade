/*
 * Lays a KCalendar out 700 px wide, taps cells by row and column, and records what its click
 * listener reports as "click year month date".
 */
package com.yw.calendar;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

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
        return calendar;
    }

    private void tap(KCalendar calendar, int row, int col) {
        // Aims at the centre of a cell: tap(2, 3) gives x = 3*100+50 = 350 and y = 48+2*80+40 =
        // 248.
        float x = col * 100 + 50;
        float y = 48 + row * 80 + 40;
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void daysAfterTheMaxDayCannotBePicked() {
        KCalendar calendar = layOut();
        Calendar max = Calendar.getInstance();
        max.set(2025, Calendar.JANUARY, 15, 12, 0);
        calendar.setMaxDay(max.getTime());
        // The month here is 1 for January, whereas Calendar.JANUARY on the line above is 0.
        calendar.showCalendar(2025, 1);

        tap(calendar, 2, 3); // 15 January
        // 16 January falls after the maximum day (15 January at noon), so this tap must report
        // nothing.
        tap(calendar, 2, 4); // 16 January

        // Only the first tap reports, with month 1 and the date written as yyyy/MM/dd.
        assertEquals(List.of("click 2025 1 2025/01/15"), events);
    }
}
