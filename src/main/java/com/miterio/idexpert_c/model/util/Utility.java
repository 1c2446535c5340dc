/*
 * Static activity helpers: hiding the soft keyboard, dropping rapid repeat clicks through one
 * timestamp shared by all callers, and installing a Toolbar as the action bar.
 */
package com.miterio.idexpert_c.model.util;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Utility {
    private static long lastClickTime=0;

    public static void hideKeyboard(Activity Context)
    {
        InputMethodManager inputMethodManager = (InputMethodManager)  Context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view=Context.getCurrentFocus();;
        if(view!=null)
        {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns true within 500 ms of the last accepted click, and only accepted calls store a time.
     * Example: after a click accepted at 1000, a call at 1300 returns true and keeps 1000; a call
     * at 1600 returns false and stores 1600. A zero or negative gap counts as accepted.
     */
    public static boolean isFastDoubleClick() {
        long curClickTime = System.currentTimeMillis();
        long mLastClickTime = curClickTime;
        if (0 < (mLastClickTime - lastClickTime) && (mLastClickTime - lastClickTime) < 500) {
            return true;
        }
        lastClickTime = curClickTime;
        return false;
    }

    public static void setToolbar(AppCompatActivity context , Toolbar toolbar, String ActionBarTitle, boolean showHomeAsUp) {
        context.setSupportActionBar(toolbar);
        if (context.getSupportActionBar() != null) {

            context.getSupportActionBar().setTitle(ActionBarTitle);
            context.getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }
}
