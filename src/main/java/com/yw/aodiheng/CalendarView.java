/*
 * Date picker screen built on KCalendar that returns the chosen day to its caller. An optional
 * limit extra moves the last selectable day that many days from today. Taps on days from the next
 * or previous month page the calendar. A tap on a day in the shown month sends that date back with
 * RESULT_OK as the Date extra and closes the screen. The month label follows every page change
 * through the date-changed listener.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.yw.calendar.KCalendar;
import com.yw.model.DeviceStatus;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.HttpRequest.ResponseListener;
import com.yw.views.ToastUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarView extends BaseActivity
        implements View.OnClickListener, ResponseListener {
    private Activity activity;
    private DeviceStatus locationInfo;
    private KCalendar calendar;
    /**
     * A limit equal to this default means no latest selectable day is set.
     */
    private final int defaultLimit = 0;
    String selectedDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        App.getInstance().addActivity(this);
        activity = this;
        findViewById(R.id.btn_left).setOnClickListener(
                this);
        findViewById(R.id.btn_right).setOnClickListener(
                this);
        // The limit is a day offset from today. For example, 7 makes the date one week ahead the
        // latest selectable day.
        int limit = getIntent().getIntExtra("limit", defaultLimit);
        Calendar calendar1 = Calendar.getInstance();
        calendar1.add(Calendar.DATE, limit);
        Date date = calendar1.getTime();
        calendar = (KCalendar) findViewById(R.id.calendar);
        if (limit != defaultLimit) {
            calendar.setMaxDay(date);
        }
        final TextView monthText = (TextView) findViewById(R.id.tv_calendar_month);
        // Label format is year/month, the same format the date-changed listener uses.
        monthText.setText(calendar.getCalendarYear() + "/"
                + calendar.getCalendarMonth()
        );

        if (selectedDate != null) {
            int year = Integer.parseInt(selectedDate.split("/")[0]);
            int month = Integer.parseInt(selectedDate.split("/")[1]);
            monthText.setText(year + "/" + month);
            //设置日历日期
            calendar.showCalendar(year, month);
            //设置标记日期（带有背景的）
            calendar.markDate(selectedDate, R.drawable.calendar_date_focused);
        }

        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {
            @Override
            public void onCalendarClick(int year, int month, String date) {
                // The clicked date string has its month as the second "/"-separated part.
                int clickMonth = Integer.parseInt(date.split("/")[1]);
                // A difference of -11 handles the year boundary. For example, with January (1)
                // shown, a December (12) day gives 1 - 12 = -11, so the calendar moves back one
                // month.
                if (calendar.getCalendarMonth() - clickMonth == 1
                        || calendar.getCalendarMonth() - clickMonth == -11) {  //上一月
                    calendar.previousMonth();
                } else if (clickMonth - calendar.getCalendarMonth() == 1
                        || clickMonth - calendar.getCalendarMonth() == -11) {    //下一月
                    calendar.nextMonth();
                } else {                                                    //当前月
                    // Only one date stays marked, so earlier marks are cleared first.
                    calendar.clearMarks();
                    calendar.markDate(date, R.drawable.calendar_date_focused);

                    selectedDate = date;
                    Intent intent = new Intent();
                    intent.putExtra("Date", selectedDate);
                    // The caller reads the chosen day from the Date extra in its result.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
            @Override
            public void onCalendarDateChanged(int year, int month) {
                monthText.setText(year + "/" + month);
            }
        });

        ImageButton upCalendarBtn = (ImageButton) findViewById(R.id.btn_last_month);
        upCalendarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.previousMonth();
            }
        });

        ImageButton forCalendarBtn = (ImageButton) this.findViewById(R.id.btn_next_month);
        forCalendarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.nextMonth();
            }
        });

        TextView calendarNow = (TextView) findViewById(R.id.tv_calendar_now);
        calendarNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.showToday();
            }
        });

        applyTheme();
    }

    private void applyTheme() {
        View titleView = findViewById(R.id.rl_title);
        // The title bar and top line take their backgrounds from the app-wide style, so this
        // screen follows the current theme.
        titleView.setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance()
                .getStyle().getTopLineBackground());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onResponse(String requestUrl, int requestType, String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            // Type 0 replies carry the device's current status. On Code 1 they fill a DeviceStatus
            // for the device saved as SelectDeviceID.
            if (requestType == 0) {                        //查询车辆当前状态
                int code = jsonObj.getInt("Code");
                if (code == 1) {
                    locationInfo = new DeviceStatus();
                    locationInfo.setDeviceId(PrefsManager.getInstance().getInt("SelectDeviceID"));
                    locationInfo.setDeviceName(jsonObj.getString("DeviceName"));
                    locationInfo.setDeviceUtcDate(jsonObj.getString("DeviceUtcDate"));
                    locationInfo.setLatitude(jsonObj.getDouble("Latitude"));
                    locationInfo.setLongitude(jsonObj.getDouble("Longitude"));
                    locationInfo.setCourse(jsonObj.getString("Course"));
                    locationInfo.setSpeed(jsonObj.getString("Speed"));
                    locationInfo.setStatus(jsonObj.getString("CarNowStatus"));
                    locationInfo.setStopTime(jsonObj.getString("CarStopTime"));
                } else {
                    // Code 4 fails without a message. Any other failure code shows the server's
                    // Message text.
                    if (code != 4) {
                        ToastUtil.makeText(jsonObj.getString("Message")).show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen without setting a result, the same as the left button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
