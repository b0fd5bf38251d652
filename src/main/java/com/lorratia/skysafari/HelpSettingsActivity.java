/*
 * Shows the settings help sub-menu opened from HelpMainActivity's Settings row, as a fixed array
 * of ListEntry rows chosen by build flag. Lite builds get 12 rows, CE and Portal builds 14, and
 * other builds 20, with single-space section entries as unclickable separators. Every tappable row
 * is a plain page, so onItemClick opens it in WebViewActivity. HelpListAdapter renders the same
 * array by position.
 */
package com.lorratia.skysafari;

import android.content.Intent;
import android.database.DataSetObserver;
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

public class HelpSettingsActivity extends CustomTitleActivity implements AdapterView.OnItemClickListener {

    ListView mainList;
    /**
     * Rows in display order, assigned once in onCreate before the adapter is created. The adapter
     * and onItemClick both index it by ListView position.
     */
    ListEntry[] entriesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.help_list);

        // The flags are tested in order, so a build with both SKY_SAFARI_LITE and SKY_SAFARI_CE
        // set gets the Lite list.
        if (SKY_SAFARI_LITE) {
            ListEntry entries[] = {
                    new ListEntry("Date & Time Help", ListEntry.ITEM_ENTRY, "Date & Time.html"),
                    new ListEntry("Location Help", ListEntry.ITEM_ENTRY, "Location.html"),
                    new ListEntry(" ", ListEntry.SECTION_ENTRY, ""),
                    new ListEntry("Appearance Help", ListEntry.ITEM_ENTRY, "Appearance.html"),
                    new ListEntry("Horizon & Sky Help", ListEntry.ITEM_ENTRY, "Horizon & Sky.html"),
                    new ListEntry("Solar System Help", ListEntry.ITEM_ENTRY, "Solar System.html"),
                    new ListEntry("Stars Help", ListEntry.ITEM_ENTRY, "Stars.html"),
                    new ListEntry("Deep Sky Help", ListEntry.ITEM_ENTRY, "Deep Sky.html"),
                    new ListEntry("Milky Way Help", ListEntry.ITEM_ENTRY, "Milky Way.html"),
                    new ListEntry("Constellations Help", ListEntry.ITEM_ENTRY, "Constellations.html"),
                    new ListEntry(" ", ListEntry.SECTION_ENTRY, ""),
                    new ListEntry("Settings Files Help", ListEntry.ITEM_ENTRY, "Settings Files.html"),
            };
            entriesList = entries;
        } else if (SKY_SAFARI_CE || SKY_PORTAL) {
            // This is the Lite list plus a Scope Setup page in its own section before Settings
            // Files.
            ListEntry entries[] = {
                    new ListEntry("Date & Time Help", ListEntry.ITEM_ENTRY, "Date & Time.html"),
                    new ListEntry("Location Help", ListEntry.ITEM_ENTRY, "Location.html"),
                    new ListEntry(" ", ListEntry.SECTION_ENTRY, ""),
                    new ListEntry("Appearance Help", ListEntry.ITEM_ENTRY, "Appearance.html"),
                    new ListEntry("Horizon & Sky Help", ListEntry.ITEM_ENTRY, "Horizon & Sky.html"),
                    new ListEntry("Solar System Help", ListEntry.ITEM_ENTRY, "Solar System.html"),
                    new ListEntry("Stars Help", ListEntry.ITEM_ENTRY, "Stars.html"),
                    new ListEntry("Deep Sky Help", ListEntry.ITEM_ENTRY, "Deep Sky.html"),
                    new ListEntry("Milky Way Help", ListEntry.ITEM_ENTRY, "Milky Way.html"),
                    new ListEntry("Constellations Help", ListEntry.ITEM_ENTRY, "Constellations.html"),
                    new ListEntry(" ", ListEntry.SECTION_ENTRY, ""),
                    new ListEntry("Scope Setup Help", ListEntry.ITEM_ENTRY, "Scope Setup.html"),
                    new ListEntry(" ", ListEntry.SECTION_ENTRY, ""),
                    new ListEntry("Settings Files Help", ListEntry.ITEM_ENTRY, "Settings Files.html"),
            };
            entriesList = entries;
        } else {
            // The full list adds Coordinates, Precession, Formats, Grids & Reference and the Scope
            // Display and Equipment pages, and blank headings split it into four groups.
            ListEntry entries[] = {
                    new ListEntry("Date & Time Help", ListEntry.ITEM_ENTRY, "Date & Time.html"),
                    new ListEntry("Location Help", ListEntry.ITEM_ENTRY, "Location.html"),
                    new ListEntry("Coordinates Help", ListEntry.ITEM_ENTRY, "Coordinates.html"),
                    new ListEntry("Precession Help", ListEntry.ITEM_ENTRY, "Precession.html"),
                    new ListEntry("Formats Help", ListEntry.ITEM_ENTRY, "Formats.html"),

                    new ListEntry(" ", ListEntry.SECTION_ENTRY, ""),

                    new ListEntry("Appearance Help", ListEntry.ITEM_ENTRY, "Appearance.html"),
                    new ListEntry("Horizon & Sky Help", ListEntry.ITEM_ENTRY, "Horizon & Sky.html"),
                    new ListEntry("Solar System Help", ListEntry.ITEM_ENTRY, "Solar System.html"),
                    new ListEntry("Stars Help", ListEntry.ITEM_ENTRY, "Stars.html"),
                    new ListEntry("Deep Sky Help", ListEntry.ITEM_ENTRY, "Deep Sky.html"),
                    new ListEntry("Milky Way Help", ListEntry.ITEM_ENTRY, "Milky Way.html"),
                    new ListEntry("Constellations Help", ListEntry.ITEM_ENTRY, "Constellations.html"),
                    new ListEntry("Grids & Reference Help", ListEntry.ITEM_ENTRY, "Grids & Reference.html"),

                    new ListEntry(" ", ListEntry.SECTION_ENTRY, ""),

                    new ListEntry("Scope Setup Help", ListEntry.ITEM_ENTRY, "Scope Setup.html"),
                    new ListEntry("Scope Display Help", ListEntry.ITEM_ENTRY, "Scope Display.html"),
                    new ListEntry("Scope Equipment Help", ListEntry.ITEM_ENTRY, "Scope Equipment.html"),

                    new ListEntry(" ", ListEntry.SECTION_ENTRY, ""),

                    new ListEntry("Settings Files Help", ListEntry.ITEM_ENTRY, "Settings Files.html"),
            };
            entriesList = entries;
        }

        // The same help_list layout and list id as the main help menu, so both screens share one
        // view setup.
        mainList = (ListView) findViewById(R.id.helpList_mainList);
        mainList.setOnItemClickListener(this);

        ListAdapter adapter = new HelpListAdapter();
        mainList.setAdapter( adapter );
        Utility.removeOverscrollFooter(mainList);
        mainList.setDivider(null);
        Utility.colorize(mainList.getRootView(), true, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // There is no type check: every row here is ITEM_ENTRY or SECTION_ENTRY, and section rows
        // are disabled, so each click that arrives is for a page. Any other row type added to
        // these arrays would still be opened as a web page from its urlStr.
        ListEntry entry = entriesList[position];

        String path = entry.urlStr;
        String urlStr = String.format("file:///zip_asset/Help/%s%s", path, Utility.getCSSFileString() );
        Intent intent = new Intent( getBaseContext(), WebViewActivity.class );
        intent.putExtra( WebViewActivity.URL_EXTRA, urlStr );
        intent.putExtra( WebViewActivity.TITLE_EXTRA, entry.title);
        startActivity(intent);
    }

    /**
     * A copy of the main menu's adapter, reading the entriesList array instead of a list.
     */
    private class HelpListAdapter implements android.widget.ListAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        @Override
        public boolean isEnabled(int pos) {
            // Section rows report disabled, which is what keeps taps on separators from reaching
            // onItemClick.
            return (entriesList[pos].type != ListEntry.SECTION_ENTRY);
        }
        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }
        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }
        @Override
        public int getCount() {
            return entriesList.length;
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
            // Inflates a new row on each call and ignores the recycled view. Unlike the main menu,
            // heading text keeps the heading layout's own style.
            ListEntry entry = entriesList[pos];
            View ret;
            LayoutInflater inflater = getLayoutInflater();
            if (entry.type == ListEntry.SECTION_ENTRY) {
                ret = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView mainTextView = (TextView) ret.findViewById(R.id.listSection_mainText);
                mainTextView.setText(entriesList[pos].title);
            } else {
                ret = inflater.inflate(R.layout.simple_disclosure_row, null, true);
                TextView mainTextView = (TextView) ret.findViewById(R.id.simpleDisclosureRow_mainText);
                mainTextView.setText(entriesList[pos].title);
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
            // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows are never recycled and heading and
            // item layouts can't be swapped.
            return -1;
        }
        @Override
        public boolean isEmpty() {
            // Each of the three arrays has entries, so the list is never empty.
            return false;
        }
    }
}
