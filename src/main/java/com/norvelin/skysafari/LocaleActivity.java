/*
 * Activity base that attaches the context returned by LocaleHelper.onAttach instead of the one
 * Android supplies.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;

public class LocaleActivity extends Activity {
    private final static String TAG = "LocaleActivity";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
