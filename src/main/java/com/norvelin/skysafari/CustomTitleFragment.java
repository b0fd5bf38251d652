/*
 * Fragment base class whose title bar's done, help and refresh buttons share one click listener.
 * Subclasses inflate a mainView that contains the bar and call installCustomTitle(); they also set
 * helpFilename or refresher before onActivityCreated so the matching button is shown. Done pops
 * the fragment stack, help opens the help page in a WebViewFragment, and refresh calls
 * refresher.refresh(true).
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class CustomTitleFragment extends CommonFragment
{
    ToggleButton editBtn;
    ImageButton doneBtn;
    ImageButton refreshBtn;
    ImageButton helpBtn;

    String helpFilename;

    boolean titled = true;

    Refresher refresher;

    void installCustomTitle(String title)
    {
        if (titled)
        {
            // getTextSize() returns pixels, so the new size is set in pixel units to scale it
            // exactly; for example, 30px becomes 36px.
            if (CommonActivity.FOR_CHROME)
            {
                TextView titleBar = (TextView)mainView.findViewById(R.id.doneTitleBar_title);
                float textSize = titleBar.getTextSize();
                titleBar.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.2f * textSize);
            }

            setTitle(title);

            editBtn = mainView.findViewById(R.id.doneTitleBar_editButton);
            helpBtn = mainView.findViewById(R.id.doneTitleBar_helpButton);
            refreshBtn = mainView.findViewById(R.id.doneTitleBar_refreshButton);

            doneBtn = mainView.findViewById(R.id.doneTitleBar_doneButton);
            Utility.colorize(doneBtn, true, false);

            View.OnClickListener doneBtnListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v == doneBtn)
                        CommonFragment.popToFragmentNamed(null);
                    else if (v == helpBtn && helpFilename != null)
                    {
                        String file = helpFilename;
                        String anchor = "";

                        // Split off an optional "#anchor" suffix from the help file name
                        int hashPos = helpFilename.lastIndexOf("#");
                        // lastIndexOf splits at the final '#'. For "guide.html#stars", hashPos is
                        // 10, anchor is "#stars" and file is "guide.html".
                        if (hashPos >= 0)
                        {
                            anchor = helpFilename.substring(hashPos);
                            file = helpFilename.substring(0, hashPos);
                        }

                        // The URL is the data prefix, then "Help/EN/", then the file, then the CSS
                        // string, and the anchor goes last so the fragment stays at the end of the
                        // URL.
                        String url = String.format(SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/%s%s",
                                                   file, Utility.getCSSFileString() + anchor);

                        WebViewFragment helpView = new WebViewFragment();
                        helpView.url = url;
                        // The title is built from the full helpFilename, so an anchor stays in it;
                        // for example, "guide.html#stars" becomes "guide#stars".
                        helpView.title = helpFilename.replace(".html", "");
                        CommonFragment.addFragment(helpView, R.id.mainContentView);
                    }
                    else if (v == refreshBtn && refresher != null)
                        refresher.refresh(true);
                }
            };
            doneBtn.setOnClickListener(doneBtnListener);
            helpBtn.setOnClickListener(doneBtnListener);
            refreshBtn.setOnClickListener(doneBtnListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // These calls dereference button fields that are assigned only in installCustomTitle, so
        // that method must already have run with titled true.
        if (popOutButton != null)
        {
            // If a pop out button is set up, no need for a done button.
            doneBtn.setVisibility(View.GONE);
        }

        // The help and refresh buttons are only made visible here, once; setting helpFilename or
        // refresher after this point does not reveal them.
        if (helpFilename != null)
            helpBtn.setVisibility(View.VISIBLE);

        if (refresher != null)
            refreshBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public void setTitle(String title)
    {
        // The null check lets layouts without the title view ignore setTitle.
        TextView titleBar = mainView.findViewById(R.id.doneTitleBar_title);
        if (titleBar != null)
            titleBar.setText(title);
    }

    public ToggleButton getEditButton()
    {
        return editBtn;
    }
}
