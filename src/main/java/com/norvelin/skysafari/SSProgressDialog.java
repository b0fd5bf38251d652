/*
 * A progress dialog that sends the back key either to its own handling or to the owning activity,
 * depending on handleBack, and ignores search requests.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class SSProgressDialog extends ProgressDialog
{
    Activity activity;
    boolean handleBack;

    public SSProgressDialog(Activity _activity)
    {
        super(_activity);
        activity = _activity;
    }

    public SSProgressDialog(Context context, int theme)
    {
        super(context, theme);
    }

    /**
     * With handleBack false, which is the default, back is passed to the activity given to the
     * one-argument constructor.
     */
    public void onBackPressed()
    {
        if (handleBack)
            super.onBackPressed();
        else
            activity.onBackPressed();
    }

    @Override
    public boolean onSearchRequested()
    {
        return false;
    }
}
