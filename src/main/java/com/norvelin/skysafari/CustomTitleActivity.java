/*
 * Activity base class that adds a custom title bar with a title and done and edit buttons.
 * onCreate asks for the custom-title window feature and records whether it was granted. Every
 * setContentView override then calls installCustomTitle(), which fills the bar only when that
 * feature is present, so subclasses get the bar simply by setting their content.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class CustomTitleActivity extends CommonActivity
{
    ToggleButton editBtn;
    ImageButton doneBtn;
    boolean titled;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android requires the feature request to come before any content is set. When it is not
        // granted, titled is false and the buttons stay null.
        titled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    void installCustomTitle()
    {
        if (titled)
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.done_titlebar);

            TextView title = findViewById(R.id.doneTitleBar_title);
            title.setText(getTitle());
            // An ARGB value: fully opaque light gray.
            title.setTextColor(0xFFBBBBBB);

            doneBtn = findViewById(R.id.doneTitleBar_doneButton);
            editBtn = findViewById(R.id.doneTitleBar_editButton);

            Utility.colorize(doneBtn, false, true);

            ViewGroup root = (ViewGroup)title.getParent();
            // Night-vision mode uses a dark red bar, and otherwise the bar is dark gray.
            if (SkySafariActivity.isNightVision())
                root.setBackgroundColor(0xFF441111);
            else
                root.setBackgroundColor(0xFF303030);


            // The done button performs no action in this activity.
            View.OnClickListener doneBtnListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ImageButton b = doneBtn;
                }
            };
            doneBtn.setOnClickListener(doneBtnListener);
        }
    }

    @Override
    public void setContentView(View v)
    {
        super.setContentView(v);
        installCustomTitle();
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        installCustomTitle();
    }

    /**
     * Returns null unless installCustomTitle has run with titled true.
     */
    public ToggleButton getEditButton()
    {
        return editBtn;
    }
}
