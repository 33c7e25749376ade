/*
 * Draws one month as a grid and reports taps on its days. year and month (1-based) pick the month;
 * cellDay maps each of the 42 cells to a midnight Calendar, starting with the week that holds the
 * 1st, aligned to the locale's first weekday. onDraw and cellAt use the same cellHeight and column
 * width, so the drawn cells and the hit areas match. Marks are keyed by key's zero-padded strings,
 * which both markDate and onDraw build. Month changes all go through showCalendar, which redraws
 * and notifies the date listener.
 */
package com.yw.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A month as a grid of six weeks under the weekday names, the neighbouring months' days in grey.
 * Dates are "yyyy/MM/dd" strings, months 1-based. Days after the max day are greyed and cannot be
 * picked; marked days are drawn over their drawable.
 */
public class KCalendar extends View {

    /**
     * Called only for cells not after maxDay, and only when the press and release fall in the same
     * cell.
     */
    public interface OnCalendarClickListener {
        /** year and month of the tapped date, which may lie in the month before or after. */
        void onCalendarClick(int year, int month, String date);
    }

    public interface OnCalendarDateChangedListener {
        void onCalendarDateChanged(int year, int month);
    }

    /**
     * Six weeks fit any month: a 31-day month starting on a week's last day spans six rows.
     */
    private static final int ROWS = 6;
    /** The weekday row's height, in day rows. */
    private static final float HEADER_ROWS = 0.6f;

    /**
     * Starts at the current month.
     */
    private int year;
    private int month;
    /**
     * Null means no limit; compared with each cell's midnight, so the day containing maxDay can
     * still be picked while later days cannot.
     */
    private Date maxDay;
    private final Map<String, Integer> marks = new HashMap<String, Integer>();
    private OnCalendarClickListener clickListener;
    private OnCalendarDateChangedListener dateChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 when no press is active or the press began outside the grid.
     */
    private int downCell = -1;

    public KCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH) + 1;
    }

    public void setMaxDay(Date maxDay) {
        this.maxDay = maxDay;
        invalidate();
    }

    public int getCalendarYear() {
        return year;
    }

    public int getCalendarMonth() {
        return month;
    }

    /**
     * Expects month 1..12; cellDay hands month - 1 to Calendar. The listener is called even when
     * the month is unchanged.
     */
    public void showCalendar(int year, int month) {
        this.year = year;
        this.month = month;
        invalidate();
        if (dateChangedListener != null) {
            dateChangedListener.onCalendarDateChanged(year, month);
        }
    }

    public void previousMonth() {
        // Month 1 of year Y goes to month 12 of Y - 1; otherwise the year stays.
        showCalendar(month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1);
    }

    public void nextMonth() {
        showCalendar(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1);
    }

    public void showToday() {
        Calendar today = Calendar.getInstance();
        showCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
    }

    /** Marks a "y/M/d" date with a drawable. */
    public void markDate(String date, int drawableRes) {
        // Parts are parsed as integers and re-padded by key, so "…/3/5" and "…/03/05" mark the
        // same cell; fewer than three parts or a non-number throws.
        String[] parts = date.split("/");
        marks.put(key(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                drawableRes);
        invalidate();
    }

    public void clearMarks() {
        marks.clear();
        invalidate();
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        clickListener = listener;
    }

    public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
        dateChangedListener = listener;
    }

    private static String key(int year, int month, int day) {
        // Zero-padded month and day keep keys from markDate and onDraw identical; Locale.US gives
        // ASCII digits.
        return String.format(Locale.US, "%d/%02d/%02d", year, month, day);
    }

    /** The day shown in a cell (0..41, row by row). */
    private Calendar cellDay(int cell) {
        Calendar day = Calendar.getInstance();
        // Clearing removes the time fields, so each day is at midnight, which the maxDay
        // comparisons rely on.
        day.clear();
        day.set(year, month - 1, 1);
        // Days between the week's first day and the 1st; e.g. weeks starting Sunday (1) and the
        // 1st on a Wednesday (4) give lead 3, so cell 3 is the 1st.
        int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        // Negative offsets roll into the previous month and offsets past its end into the next.
        day.add(Calendar.DATE, cell - lead);
        return day;
    }

    private float cellHeight() {
        // The height is split into 6.6 row units, 0.6 of them for the weekday row.
        return getHeight() / (ROWS + HEADER_ROWS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Day cells are 0.8 as high as wide; e.g. width 700 gives cells 100 wide and 80 high,
        // total 80 × 6.6 = 528. resolveSize lets the parent's spec override this.
        int height = (int) (width / 7f * 0.8f * (ROWS + HEADER_ROWS));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        float cellHeight = cellHeight();
        // Day rows begin below the weekday row.
        float top = cellHeight * HEADER_ROWS;

        paint.setTextSize(cellHeight * 0.3f);
        paint.setColor(Color.GRAY);
        // getShortWeekdays is indexed by Calendar's day constants 1..7; index 0 is unused.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = Calendar.getInstance().getFirstDayOfWeek();
        for (int col = 0; col < 7; col++) {
            // Rotates names from the first weekday, e.g. first = 2 (Monday) and col 6 give (1 + 6)
            // % 7 + 1 = 1, Sunday.
            canvas.drawText(names[(first - 1 + col) % 7 + 1], cellWidth * (col + 0.5f), top * 0.7f, paint);
        }

        Calendar today = Calendar.getInstance();
        paint.setTextSize(cellHeight * 0.4f);
        for (int cell = 0; cell < ROWS * 7; cell++) {
            Calendar day = cellDay(cell);
            int dayYear = day.get(Calendar.YEAR);
            int dayMonth = day.get(Calendar.MONTH) + 1;
            int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            float left = cellWidth * (cell % 7);
            float cellTop = top + cellHeight * (cell / 7);
            Integer mark = marks.get(key(dayYear, dayMonth, dayOfMonth));
            if (mark != null) {
                // Drawn before the number so the text lies over the mark.
                Drawable drawable = getContext().getDrawable(mark);
                int inset = (int) (cellHeight * 0.08f);
                drawable.setBounds((int) left + inset, (int) cellTop + inset,
                        (int) (left + cellWidth) - inset, (int) (cellTop + cellHeight) - inset);
                drawable.draw(canvas);
            }
            // Colour precedence: after maxDay, then other month, then today, then a normal day.
            if (maxDay != null && day.getTime().after(maxDay)) {
                paint.setColor(Color.LTGRAY);
            } else if (dayMonth != month) {
                paint.setColor(Color.GRAY);
            } else if (dayYear == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            } else {
                paint.setColor(Color.DKGRAY);
            }
            // Subtracting half of ascent + descent from the cell's middle centres the glyphs
            // vertically.
            canvas.drawText(String.valueOf(dayOfMonth), left + cellWidth / 2,
                    cellTop + cellHeight / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    private int cellAt(float x, float y) {
        // floor, not a cast, so taps in the weekday row (values between -0.6 and 0) give row -1
        // and are rejected instead of counting as row 0.
        int row = (int) Math.floor(y / cellHeight() - HEADER_ROWS);
        // A touch at or beyond the right edge gives column 7 and is rejected below.
        int col = (int) (x / (getWidth() / 7f));
        if (row < 0 || row >= ROWS || col < 0 || col >= 7) {
            return -1;
        }
        return row * 7 + col;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Remembered so a tap counts only when press and release land in the same cell.
                downCell = cellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                int cell = cellAt(event.getX(), event.getY());
                if (cell >= 0 && cell == downCell) {
                    // Reported even for a day after maxDay; only the listener call is withheld.
                    performClick();
                    Calendar day = cellDay(cell);
                    // The same rule that greys the day in onDraw.
                    boolean allowed = maxDay == null || !day.getTime().after(maxDay);
                    if (allowed && clickListener != null) {
                        int dayYear = day.get(Calendar.YEAR);
                        int dayMonth = day.get(Calendar.MONTH) + 1;
                        clickListener.onCalendarClick(dayYear, dayMonth,
                                key(dayYear, dayMonth, day.get(Calendar.DAY_OF_MONTH)));
                    }
                }
                downCell = -1;
                return true;
            // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to
            // this view.
            default:
                return true;
        }
    }
}
