/*
 * Shows a list of basic astronomy help topics, grouped by blank section rows, and opens the tapped
 * topic's page in a new web view fragment in the main content area. onCreateView must run before
 * any list callback, since it fills entriesList, which both the adapter and the click handler
 * index directly by list position. The inner adapter builds each row straight from that array and
 * takes no part in view recycling.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class HelpBasicConceptsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {

    ListView mainList;

    /**
     * Entries in display order; the array index is the list position, so reordering entries
     * changes which page a tap opens. Section entries have an empty file name and a single-space
     * title.
     */
    ListEntry entriesList [];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.help_list, container, false);

        //Title
        installCustomTitle(getString(R.string.help_basicconcepts));

        //Construct the list of strings
        entriesList = new ListEntry[] {
                new ListEntry(getString(R.string.help_astrocoordinates),          ListEntry.ITEM_ENTRY,    "Astronomical Coordinates.html"),
                new ListEntry(getString(R.string.help_precessionequinoxes),       ListEntry.ITEM_ENTRY,    "Precession of the Equinoxes.html"),
                new ListEntry(getString(R.string.help_datetime),                  ListEntry.ITEM_ENTRY,    "Date and Time.html"),
                new ListEntry(getString(R.string.help_seasons),                   ListEntry.ITEM_ENTRY,    "The Seasons.html"),
                new ListEntry(getString(R.string.help_phasestidesmoon),           ListEntry.ITEM_ENTRY,    "Phases and Tides of the Moon.html"),
                new ListEntry(getString(R.string.help_solarlunareclipse),         ListEntry.ITEM_ENTRY,    "Solar and Lunar Eclipses.html"),
                new ListEntry(getString(R.string.help_motionplanets),             ListEntry.ITEM_ENTRY,    "Motion of the Planets.html"),
                new ListEntry(getString(R.string.help_orbitalmechanics),          ListEntry.ITEM_ENTRY,    "Orbital Mechanics.html"),

                new ListEntry(" ",                                ListEntry.SECTION_ENTRY, ""),

                new ListEntry(getString(R.string.help_starnamescatalogs),      ListEntry.ITEM_ENTRY, "Star Names and Catalogs.html"),
                new ListEntry(getString(R.string.help_propertiesstars),        ListEntry.ITEM_ENTRY, "Properties of the Stars.html"),
                new ListEntry(getString(R.string.help_starformationevolution), ListEntry.ITEM_ENTRY, "Star Formation and Evolution.html"),
                new ListEntry(getString(R.string.help_howstarsdie),            ListEntry.ITEM_ENTRY, "How Stars Die.html"),
                new ListEntry(" ",                             ListEntry.SECTION_ENTRY, ""),
                new ListEntry(getString(R.string.help_doublebinarystars),      ListEntry.ITEM_ENTRY, "Double, Multiple, and Binary Stars.html"),
                new ListEntry(getString(R.string.help_variablestars),          ListEntry.ITEM_ENTRY, "Variable Stars, Novae, and Supernovae.html"),
                new ListEntry(getString(R.string.help_deepskyobjects),         ListEntry.ITEM_ENTRY, "Deep Sky Objects.html"),
                new ListEntry(getString(R.string.help_starclusters),           ListEntry.ITEM_ENTRY, "Star Clusters.html"),
                new ListEntry(getString(R.string.help_nebulae),                ListEntry.ITEM_ENTRY, "Nebulae.html"),
                new ListEntry(getString(R.string.help_milkyway),               ListEntry.ITEM_ENTRY, "The Milky Way.html"),
                new ListEntry(getString(R.string.help_galaxies),               ListEntry.ITEM_ENTRY, "Galaxies.html"),
        };

        mainList = (ListView) mainView.findViewById(R.id.helpList_mainList);
        // The fragment itself handles taps, and the adapter below reads the same entriesList, so
        // rows and click targets always line up.
        mainList.setOnItemClickListener(this);
        mainList.setAdapter(new HelpListAdapter());
        Utility.removeOverscroll(mainList);

        // Removing the divider means no separator lines are drawn between rows.
        mainList.setDivider(null);

        // This only colors views present now; rows are colored one by one in getView as they are
        // created.
        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only item rows reach here, because isEnabled marks section rows as disabled and the list
        // does not send clicks for disabled rows; their empty urlStr is never used.
        ListEntry currentEntry = entriesList[position];

        // For example, the "Galaxies.html" entry gives the prefix +
        // "SkyInfo/EN/BasicConcepts/Galaxies.html" followed by the CSS string. The folder is fixed
        // to EN whatever language the titles are shown in.
        String url = SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/EN/BasicConcepts/" + currentEntry.urlStr + Utility.getCSSFileString();
        WebViewFragment fragment = new WebViewFragment();
        fragment.url = url;
        fragment.title = currentEntry.title;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private class HelpListAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row, which is how section rows
            // are kept from being tapped.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            ListEntry e = entriesList[position];
            if(e.type == ListEntry.SECTION_ENTRY){
                return false;
            }
            return true;
        }

        /**
         * Observers are ignored because entriesList is only assigned in onCreateView and is not
         * changed afterwards.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            return entriesList.length;
        }

        @Override
        public Object getItem(int position) {
            // Nothing uses items from the adapter; callers look up entriesList by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // A view type of -1 tells the list to skip recycling, so a fresh view is built for
            // every row even though there are two layouts.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListEntry currentEntry = entriesList[position];
            View retView = null;
            // convertView is ignored, and a new row is inflated on every call.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if(currentEntry.type == ListEntry.SECTION_ENTRY){
                retView = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView tv = (TextView) (retView.findViewById(R.id.listSection_mainText));
                tv.setText(entriesList[position].title);
                if(CommonActivity.FOR_CHROME){
                    // On Chrome builds the current pixel size is scaled by 1.3, so for example
                    // 20px becomes 26px. Because each view is new, the scaling is applied only
                    // once.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,  tv.getTextSize() * 1.3f);
                }
            } else {
                retView = inflater.inflate(R.layout.simple_row, null, true);
                TextView tv = (TextView) (retView.findViewById(R.id.simpleDisclosureRow_mainText));
                tv.setText(entriesList[position].title);
                if(CommonActivity.FOR_CHROME){
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,  tv.getTextSize() * 1.3f);
                }
            }

            // Each row is colored here because it is created after the whole view was colored in
            // onCreateView.
            Utility.colorize(retView,  true,  false);
            return retView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // The list always has 21 fixed entries, so it is never empty.
            return false;
        }

    }
}
