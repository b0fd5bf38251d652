/*
 * Builds the top-level help menu as a list of ListEntry rows, chosen by the app-variant flags
 * (IS_SAT_APP, SKY_SAFARI_CE, SKY_PORTAL and others). For the full app it also depends on whether
 * the nearest known location is grouped under "United States". onCreate fills the entries list
 * once, HelpListAdapter renders it, and onItemClick maps a tapped position back to the same list
 * by index. An entry's type decides what a tap does: plain items open a bundled HTML page in
 * WebViewActivity, some types open their own sub-menu activities, one emails the log file, and
 * section entries are headings that cannot be tapped.
 */
package com.lorratia.skysafari;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class HelpMainActivity extends CustomTitleActivity implements AdapterView.OnItemClickListener {

    ListView mainList;
    /**
     * Menu rows in display order. The ListView position equals the index here, so the adapter and
     * onItemClick both read it directly, and its order must not change once the adapter is set.
     */
    ArrayList<ListEntry> entries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.help_list);

        Settings settings = new Settings(this, false);
        settings.readFromDefaults();

        entries = new ArrayList<>();

        if (! IS_SAT_APP) {

            boolean needNightSkyNetwork = false;

            // One-element array used as an out parameter: findNearestLocation writes its result
            // into nearestLoc[0], which the next line reads.
            UserLocation[] nearestLoc = new UserLocation[1];
            LocationData.findNearestLocation(SkyChart.getLongitude(), SkyChart.getLatitude(), nearestLoc, true);
            // Only a nearest location in the "United States" group adds the Local Astronomy Events
            // row; a location in any other group leaves it out.
            if ("United States".equals(nearestLoc[0].group))
                needNightSkyNetwork = true;

            entries.add(new ListEntry("Introduction", ListEntry.ITEM_ENTRY, "Introduction.html"));
            // CE and Portal builds get a single Quick Start page, while other builds get the Basic
            // Concepts row, which onItemClick opens as its own activity instead of a web page.
            if (SKY_SAFARI_CE || SKY_PORTAL) {
                entries.add(new ListEntry("Quick Start", ListEntry.ITEM_ENTRY, "Quick Start.html"));
            } else {
                entries.add(new ListEntry("Basic Concepts", ListEntry.BASIC_CONCEPTS_ENTRY, ""));
            }
            if (needNightSkyNetwork) {
                entries.add(new ListEntry("Local Astronomy Events",  ListEntry.NIGHT_SKY_NETWORK_ENTRY, ""));
            }
            entries.add( new ListEntry( "Links", ListEntry.LINKS_ENTRY, ""));
            // A title of a single space makes a blank section heading, which the adapter disables,
            // so it acts only as a visual gap between groups.
            entries.add(new ListEntry(" ", ListEntry.SECTION_ENTRY, ""));
            entries.add(new ListEntry("Sky Chart Help", ListEntry.ITEM_ENTRY, "Sky Chart.html"));
            if (STARRY_NIGHT_EDU) {
                entries.add(new ListEntry("Lessons Help", ListEntry.ITEM_ENTRY, "Lessons.html"));
            }
            entries.add(new ListEntry("Search Help", ListEntry.ITEM_ENTRY, "Search.html"));
            // Observing Lists and Scope Control are left out of the Lite, CE, Portal and Starry
            // Night Edu builds, but the Orbit page below is still shown in Starry Night Edu.
            if (! SKY_SAFARI_LITE && ! SKY_SAFARI_CE && ! SKY_PORTAL && ! STARRY_NIGHT_EDU)
                entries.add(new ListEntry("Observing Lists Help", ListEntry.ITEM_ENTRY, "Observing Lists.html"));
            entries.add(new ListEntry("Object Info Help", ListEntry.ITEM_ENTRY, "Object Info.html"));
            entries.add(new ListEntry("Center Help", ListEntry.ITEM_ENTRY, "Center.html"));
            // SETTINGS_ENTRY makes a tap open HelpSettingsActivity's sub-list, so onItemClick
            // never reads this row's urlStr.
            entries.add(new ListEntry("Settings Help", ListEntry.SETTINGS_ENTRY, "Settings.html"));
            entries.add(new ListEntry("Time Flow Help", ListEntry.ITEM_ENTRY, "Time Flow.html"));
            entries.add(new ListEntry("Night Vision Help", ListEntry.ITEM_ENTRY, "Night Vision.html"));
            if (!SKY_SAFARI_LITE && !SKY_SAFARI_CE && !SKY_PORTAL)
                entries.add(new ListEntry("Orbit Help", ListEntry.ITEM_ENTRY, "Orbit.html"));
            if (! SKY_SAFARI_LITE && ! SKY_SAFARI_CE && ! SKY_PORTAL && ! STARRY_NIGHT_EDU)
                entries.add(new ListEntry("Scope Control Help", ListEntry.ITEM_ENTRY, "Scope Control.html"));
            entries.add(new ListEntry("Compass Help", ListEntry.ITEM_ENTRY, "Compass & Gyro.html"));
            entries.add(new ListEntry(" ", ListEntry.SECTION_ENTRY, ""));
            entries.add(new ListEntry("Email log file", ListEntry.EMAIL_LOG_FILE, ""));
            // The name and version line is added as a section heading, so it shows as text but
            // can't be tapped, e.g. "<app name>, ver <versionName>". If the package lookup throws
            // NameNotFoundException, the line is simply omitted.
            try {
                String versionName = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;
                String appName = SkySafariActivity.appName();
                entries.add(new ListEntry(appName + ", ver " + versionName, ListEntry.SECTION_ENTRY, ""));
            } catch (PackageManager.NameNotFoundException ignored) {}

        } else {  // IS_SAT_APP
            //use separate help doc set for the satellite app
            entries.add(new ListEntry("Introduction", ListEntry.ITEM_ENTRY, "Introduction.html"));
            entries.add(new ListEntry(" ", ListEntry.SECTION_ENTRY, ""));
            entries.add(new ListEntry("Sky View Help", ListEntry.ITEM_ENTRY, "Sky View.html"));
            entries.add(new ListEntry("Orbit View Help", ListEntry.ITEM_ENTRY, "Orbit View.html"));
            entries.add(new ListEntry("Satellite View Help", ListEntry.ITEM_ENTRY, "Satellite View.html"));
            entries.add(new ListEntry("Ground View Help", ListEntry.ITEM_ENTRY, "Ground View.html"));
            entries.add(new ListEntry(" ", ListEntry.SECTION_ENTRY, ""));
            entries.add(new ListEntry("Search Help", ListEntry.ITEM_ENTRY, "Search.html"));
            entries.add(new ListEntry("Info Help", ListEntry.ITEM_ENTRY, "Info.html"));
            entries.add(new ListEntry("Center Help", ListEntry.ITEM_ENTRY, "Center.html"));
            // In the satellite list Settings is a plain ITEM_ENTRY, so it opens Settings.html
            // directly rather than the HelpSettingsActivity sub-list.
            entries.add(new ListEntry("Settings Help", ListEntry.ITEM_ENTRY, "Settings.html"));
            entries.add(new ListEntry("Time Flow Help", ListEntry.ITEM_ENTRY, "Time Flow.html"));
            entries.add(new ListEntry("Night Vision Help", ListEntry.ITEM_ENTRY, "Night Vision.html"));
        }

        mainList = (ListView) findViewById(R.id.helpList_mainList);
        mainList.setOnItemClickListener(this);

        // The adapter reads entries live and never notifies observers, so entries must be complete
        // before this point.
        ListAdapter adapter = new HelpListAdapter();
        mainList.setAdapter(adapter);
        Utility.removeOverscrollFooter(mainList);
        mainList.setDivider(null);
        Utility.colorize(mainList.getRootView(), true, false);
    }

    /**
     * Dispatches on the tapped row's type. SECTION_ENTRY has no branch, and section rows don't
     * reach here anyway because the adapter reports them disabled.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        ListEntry entry = entries.get(position);

        if (entry.type == ListEntry.ITEM_ENTRY) {
            String path = entry.urlStr;
            String urlStr = "file:///zip_asset/Help/" + path + Utility.getCSSFileString();
            Intent intent = new Intent( getBaseContext(), WebViewActivity.class );
            intent.putExtra( WebViewActivity.URL_EXTRA, urlStr );
            intent.putExtra( WebViewActivity.TITLE_EXTRA, entry.title);
            startActivity(intent);
        } else if (entry.type == ListEntry.BASIC_CONCEPTS_ENTRY) {
            Intent intent = new Intent( getBaseContext(), HelpBasicConceptsActivity.class );
            startActivity(intent);
        } else if (entry.type == ListEntry.LINKS_ENTRY) {
            Intent intent = new Intent( getBaseContext(), LinksListActivity.class );
            startActivity(intent);
        } else if (entry.type == ListEntry.SETTINGS_ENTRY) {
            Intent intent = new Intent( getBaseContext(), HelpSettingsActivity.class );
            startActivity(intent);
        } else if (entry.type == ListEntry.NIGHT_SKY_NETWORK_ENTRY) {
            Intent intent = new Intent( getBaseContext(), NightSkyNetworkActivity.class );
            startActivity(intent);
        } else if (entry.type == ListEntry.EMAIL_LOG_FILE) {
            Utility.emailLogFile(this);
        }
    }

    /**
     * Adapter over the entries list with one layout per row kind. getItem returns null, so code
     * that needs a row's data indexes entries by position instead.
     */
    private class HelpListAdapter implements android.widget.ListAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        @Override
        public boolean isEnabled(int pos) {
            // Disabling section rows is what keeps the ListView from passing taps on headings to
            // onItemClick. areAllItemsEnabled must stay false for this per-row check to be
            // consulted.
            return (entries.get(pos).type != ListEntry.SECTION_ENTRY);
        }
        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }
        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }
        @Override
        public int getCount() {
            return entries.size();
        }
        @Override
        public Object getItem(int pos) {
            return null;
        }
        @Override
        public long getItemId(int pos) {
            return pos;
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }
        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            ListEntry entry = entries.get(pos);
            View ret;
            LayoutInflater inflater = getLayoutInflater();
            if (entry.type == ListEntry.SECTION_ENTRY) {
                ret = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView mainTextView = (TextView) ret.findViewById(R.id.listSection_mainText);
                // Sets the heading text to normal style in place of whatever style the heading
                // layout gives it.
                mainTextView.setTypeface(null, Typeface.NORMAL);
                mainTextView.setText(entry.title);
            } else {
                ret = inflater.inflate(R.layout.simple_disclosure_row, null, true);
                TextView mainTextView = (TextView) ret.findViewById(R.id.simpleDisclosureRow_mainText);
                mainTextView.setText(entry.title);
            }
            Utility.colorize(ret, true, false);
            return ret;
        }
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        @Override
        public int getItemViewType(int pos) {
            // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, telling the ListView not to recycle
            // these rows, so a heading view is never reused for an item row or the reverse.
            return -1;
        }
        @Override
        public boolean isEmpty() {
            // Introduction is added in both branches of onCreate, so the list is never empty.
            return false;
        }
    }
}
