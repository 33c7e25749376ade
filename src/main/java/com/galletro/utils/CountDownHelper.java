/*
 * Runs a countdown that ignores ticks and, on finish, calls the listener given to
 * setOnFinishListener, which has to be set before the time runs out.
 */
package com.galletro.utils;

import android.os.CountDownTimer;

public class CountDownHelper extends CountDownTimer {

    OnFinishListener listener;

    public CountDownHelper(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        listener.onFinish();
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }
}
