/*
 * Runs a Runnable through a Handler: start posts it at once, repeat reposts it after a delay in
 * milliseconds, stop cancels pending runs, and close also drops the Runnable. repeat needs a prior
 * start, since it uses the Handler that start creates on the calling thread's Looper.
 */
package com.miterio.idexpert_c.model.util;

import android.os.Handler;

public class TimerControl {
    private Handler mTimer;
    private Runnable mTimerRun;

    public TimerControl(Runnable mTimerRun) {
        this.mTimerRun = mTimerRun;
    }

    public void start() {
        mTimer = new Handler();
        mTimer.post(mTimerRun);
    }

    public void repeat(long time) {
        mTimer.postDelayed(mTimerRun, time);
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.removeCallbacks(mTimerRun);
            mTimer = null;
        }
    }

    public void close() {
        if (mTimer != null) {
            mTimer.removeCallbacks(mTimerRun);
            mTimer = null;
            mTimerRun = null;
        }
    }
}
