/*
 * Splash screen that checks the device before moving on to the main screen. On an emulator it
 * shows a warning whose button closes the app without continuing. On a rooted device it warns
 * first and continues once the user acknowledges. Otherwise it continues at once. Continuing waits
 * splashDelay ms through the handler, then starts MainActivity and finishes the splash.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.util.CommonUtils;
import com.miterio.idexpert_c.model.util.RootUtil;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;

public class SplashActivity extends BaseActivity {

    private int splashDelay = 1500; // 1.5 seconds delay

    /**
     * Created together with the activity on the main thread, so the delayed launch runs on that
     * thread.
     */
    private final Handler handler = new Handler();

    private void launchMainActivity() {
        // The delay is measured from this call, which on a rooted device happens only after the
        // warning is acknowledged.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent i = new Intent(SplashActivity.this, MainActivity.class);//從SplashActivity跳到MainActivity
                SplashActivity.this.startActivity(i);
                SplashActivity.this.finish();
            }
        }, splashDelay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        CommonUI commonUI = new CommonUI(this);

        if (CommonUtils.isRunningOnEmulator()) {
            //警告使用者不能在模擬器上執行
            commonUI.showAlertDialog(R.string.emulator_warning, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {

            boolean rooted = RootUtil.isDeviceRooted(this);

            if (rooted) {
                //警告使用者裝置有root
                commonUI.showAlertDialog(R.string.root_warning, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchMainActivity();
                    }
                });
            } else {
                launchMainActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending launch so MainActivity does not start after the splash has already
        // been closed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
