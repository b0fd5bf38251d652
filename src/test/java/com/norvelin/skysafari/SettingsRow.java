/*
 * Taps a row of the settings list on top of the given activity, matching by title: it builds each
 * row view from the list's adapter, compares the row's text, clicks the matching row and runs the
 * main looper so that the opened screen is in place when the method returns.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

/** Test support: taps a row of the open settings menu by its title, as a user does. */
final class SettingsRow {

    private SettingsRow() {
    }

    static void open(Activity chart, String title) {
        // The top screen must hold the settings list. If it does not, findViewById gives null and
        // the getAdapter call below throws NullPointerException.
        ListView list = (ListView) JobScreens.top(chart).getView().findViewById(R.id.mainSettings_mainList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is built for each index, with no recycled view. It is used to read
            // the title and is then passed to the click.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.mainSettingsRow_mainText);
            // contentEquals accepts any CharSequence the TextView holds, styled text included.
            // Rows without that text view are skipped.
            if (text != null && title.contentEquals(text.getText())) {
                // The position is also passed as the item id.
                list.performItemClick(row, i, i);
                // Runs the posted work, such as fragment transactions, before the caller looks at
                // the top screen.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row matched, so the test fails and names the missing title.
        throw new AssertionError("no row " + title);
    }
}
