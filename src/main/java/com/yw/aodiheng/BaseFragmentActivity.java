/*
 * Same lifecycle bookkeeping and keyboard-hiding touch handling as BaseActivity, for screens that
 * need FragmentActivity. It registers with App on create, sets the foreground flag on resume and
 * pause, and unregisters on destroy.
 */
package com.yw.aodiheng;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setForeground(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().removeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().setForeground(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The focus check runs only when a finger goes down. For other actions the event goes to
        // the window first, then to onTouchEvent if the window does not consume it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            // 如果不是落在EditText区域，则需要关闭输入法
            if (isOutsideEditText(v, event)) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }

        return getWindow().superDispatchTouchEvent(event)
                || onTouchEvent(event);
    }

    /**
     * Returns false for a null or non-EditText view, so the keyboard stays open. Otherwise it
     * returns true when the touch lies outside the view's window box, and the edges count as
     * outside.
     */
    public boolean isOutsideEditText(View v, MotionEvent event) {
        if (v == null || !(v instanceof EditText)) {
            return false;
        } else {
            // 获得视图在窗口中的位置
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // Strict comparisons mean a touch exactly on the border is treated as outside and
            // closes the keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 在EditText的范围内，false
                return false;
            } else {
                // 超出范围，则可以关闭输入法
                return true;
            }
        }
    }

    /**
     * Calls the framework finish directly and then sets the enter and exit animations for this
     * close.
     */
    public void finishWithTransition(int enterAnim, int exitAnim) {
        super.finish();
        overridePendingTransition(enterAnim, exitAnim);
    }
}
