package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher icon's activity, also the target of notification and alarm taps. It shows nothing:
 * when the chart already runs, the tap's extras are handed to it through
 * SkySafariActivity.onResumeBundle (read in its onResume) and it is brought to the front;
 * otherwise the edition's first screen is started with the extras. Either way it then finishes.
 */
public class SkySafariLauncher extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        SkySafariActivity chart = SkySafariActivity.currentInstance;

        if (chart != null && !chart.isFinishing())
        {
            // The extras are not put on the intent too, or onNewIntent would show the same
            // notification a second time.
            SkySafariActivity.onResumeBundle = extras;
            Intent intent = new Intent(this, SkySafariActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        else
        {
            // Sky Week and Pluto Safari open the chart only as a secondary viewer from their own
            // first screen.
            Class<? extends Activity> first = SkySafariActivity.class;
            if (CommonActivity.SKY_WEEK)
                first = SkyWeekActivity.class;
            else if (CommonActivity.PLUTO_SAFARI)
                first = PlutoBrowserActivity.class;

            Intent intent = new Intent(this, first);
            if (extras != null)
                intent.putExtras(extras);
            startActivity(intent);
        }

        finish();
    }
}
