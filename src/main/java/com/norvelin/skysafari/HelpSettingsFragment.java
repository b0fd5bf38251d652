/*
 * Builds the help index shown from the settings screens and opens the page the user picks.
 * onCreateView fills entriesList with one of four fixed layouts, chosen by the build flags in
 * CommonActivity, and then hands the array to the inner HelpListAdapter, which draws section
 * headings and tappable rows from it. A tap on an enabled row reaches onItemClick, which turns
 * that entry's file name into a help URL and pushes a WebViewFragment that shows it. Both the
 * adapter and the click handler index entriesList by list position, so onCreateView must run first
 * and the array must hold no null slots.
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

public class HelpSettingsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {

    /**
     * Rows in display order. Each entry's type decides whether it is a heading or an item, and its
     * urlStr names the help file. The array is assigned only in onCreateView, so the adapter and
     * onItemClick treat it as fixed.
     */
    ListEntry[] entriesList;
    /**
     * The list that the adapter and this fragment's click listener are attached to.
     */
    ListView    mainList;

   
    /**
     * Implements ListAdapter directly instead of extending a base class. It keeps no data of its
     * own and reads entriesList on every call.
     */
    private class HelpListAdapter implements ListAdapter {

        /**
         * Returning false makes the list ask isEnabled for each row, which is how headings are
         * made untappable.
         */
        public boolean areAllItemsEnabled() { return false; }

        public boolean isEnabled(int position) {
            // Section headings are disabled, so they neither highlight nor reach onItemClick. Only
            // ITEM_ENTRY rows open a page.
            return entriesList[position].type != ListEntry.SECTION_ENTRY;
        }

        /**
         * No observers are kept because entriesList never changes once the adapter is set, so
         * there is never a change to announce.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        public int getCount() {
            return entriesList.length;
        }

        public Object getItem(int position) {
            // No item object is exposed; onItemClick looks the entry up by position instead.
            return null;
        }

        public long getItemId(int position) {
            // The position doubles as the id, and hasStableIds reports these ids as not stable.
            return position;
        }

        public boolean hasStableIds() { return false; }

        /**
         * A fresh row is inflated on every call and convertView is ignored, which matches
         * getItemViewType opting out of recycling. Headings and items use different layouts and
         * different text view ids.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View                rowView;
            ListEntry           entry;
            LayoutInflater      inflater;
            TextView            label;
            
            entry = entriesList[position];
            inflater = getActivity().getLayoutInflater();
                
            if (entry.type == ListEntry.SECTION_ENTRY) {
                // No parent is passed, so the inflated row is not attached here; the ListView adds
                // the returned view itself.
                rowView = inflater.inflate(R.layout.list_section_heading, null, true);
                label = (TextView)rowView.findViewById(R.id.listSection_mainText);
                label.setText(entriesList[position].title);
                // On the FOR_CHROME build the text is enlarged by 30%. getTextSize returns pixels,
                // so setting the result in COMPLEX_UNIT_PX keeps the scale exact: for example, 20
                // px becomes 26 px.
                if (CommonActivity.FOR_CHROME)
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.3f * label.getTextSize());

            } else {
                rowView = inflater.inflate(R.layout.simple_row, null, true);
                label = (TextView)rowView.findViewById(R.id.simpleDisclosureRow_mainText);
                label.setText(entriesList[position].title);
                // Applies the same 30% enlargement as for headings, this time to item rows.
                if (CommonActivity.FOR_CHROME)
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.3f* label.getTextSize());
            }

            // Colouring is applied to each row after its text is set, because rows are created
            // here rather than along with the rest of mainView.
            Utility.colorize(rowView, true, false);
            return rowView;
        }

        public int getItemViewType(int position) {
            // The list framework treats -1 as "ignore the view type", so rows are never handed
            // back as convertView for reuse.
            return -1;
        }

        public int getViewTypeCount() { return 1; }

        /**
         * The list is never reported as empty, because every branch of onCreateView fills at least
         * 15 entries.
         */
        public boolean isEmpty() { return false; }
    }

    /**
     * Inflates help_list into the inherited mainView and sets the title. It then builds
     * entriesList for the current build and wires the list to the adapter, with this fragment as
     * the click listener.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        HelpListAdapter adapter;
        
        mainView = inflater.inflate(R.layout.help_list, container, false);

        installCustomTitle(getString(R.string.help_settingshelp));

        // Exactly one branch runs, tested in this order: Lite, Portal, Starry Night Edu, then the
        // full list. Each branch sizes the array to its own entry count, so adding or removing a
        // row means changing that length too. Otherwise an index goes out of range, or a null slot
        // crashes getView.
        if (CommonActivity.SKY_SAFARI_LITE) {
            entriesList = new ListEntry[16];
            // Each entry is built from a title, a type and a help file name. Headings carry an
            // empty file name because they can never be tapped.
            entriesList[0] = new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, "");
            entriesList[1] = new ListEntry(getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date & Time.html");
            entriesList[2] = new ListEntry(getString(R.string.help_location), ListEntry.ITEM_ENTRY, "Location.html");
            entriesList[3] = new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, "");
            entriesList[4] = new ListEntry(getString(R.string.help_appearance), ListEntry.ITEM_ENTRY, "Appearance.html");
            entriesList[5] = new ListEntry(getString(R.string.help_horizonsky), ListEntry.ITEM_ENTRY, "Horizon & Sky.html");
            entriesList[6] = new ListEntry(getString(R.string.help_solar), ListEntry.ITEM_ENTRY, "Solar System.html");
            entriesList[7] = new ListEntry(getString(R.string.help_stars), ListEntry.ITEM_ENTRY, "Stars.html");
            entriesList[8] = new ListEntry(getString(R.string.help_deepsky), ListEntry.ITEM_ENTRY, "Deep Sky.html");
            entriesList[9] = new ListEntry(getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "Milky Way.html");
            entriesList[10] = new ListEntry(getString(R.string.help_constellations), ListEntry.ITEM_ENTRY, "Constellations.html");
            entriesList[11] = new ListEntry(getString(R.string.help_userdata), ListEntry.SECTION_ENTRY, "");
            entriesList[12] = new ListEntry(getString(R.string.help_savedsettings), ListEntry.ITEM_ENTRY, "Settings Files.html");
            entriesList[13] = new ListEntry(getString(R.string.help_storage), ListEntry.ITEM_ENTRY, "Storage.html");
            entriesList[14] = new ListEntry(getString(R.string.help_account), ListEntry.SECTION_ENTRY, "");
            entriesList[15] = new ListEntry(getString(R.string.help_livesky), ListEntry.ITEM_ENTRY, "Account Help.html");
        }

        else if (CommonActivity.SKY_PORTAL) {
            entriesList = new ListEntry[17];
            entriesList[0] = new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, "");
            entriesList[1] = new ListEntry(getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date & Time.html");
            entriesList[2] = new ListEntry(getString(R.string.help_location), ListEntry.ITEM_ENTRY, "Location.html");
            entriesList[3] = new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, "");
            entriesList[4] = new ListEntry(getString(R.string.help_appearance), ListEntry.ITEM_ENTRY, "Appearance.html");
            entriesList[5] = new ListEntry(getString(R.string.help_horizonsky), ListEntry.ITEM_ENTRY, "Horizon & Sky.html");
            entriesList[6] = new ListEntry(getString(R.string.help_solar), ListEntry.ITEM_ENTRY, "Solar System.html");
            entriesList[7] = new ListEntry(getString(R.string.help_stars), ListEntry.ITEM_ENTRY, "Stars.html");
            entriesList[8] = new ListEntry(getString(R.string.help_deepsky), ListEntry.ITEM_ENTRY, "Deep Sky.html");
            entriesList[9] = new ListEntry(getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "Milky Way.html");
            entriesList[10] = new ListEntry(getString(R.string.help_constellations), ListEntry.ITEM_ENTRY, "Constellations.html");
            entriesList[11] = new ListEntry(getString(R.string.help_telescopecontrol), ListEntry.SECTION_ENTRY, "");
            entriesList[12] = new ListEntry(getString(R.string.help_scopesetup), ListEntry.ITEM_ENTRY, "Scope Setup.html");
            entriesList[13] = new ListEntry(getString(R.string.help_userdata), ListEntry.SECTION_ENTRY, "");
            entriesList[14] = new ListEntry(getString(R.string.help_savedsettings), ListEntry.ITEM_ENTRY, "Settings Files.html");
            entriesList[15] = new ListEntry(getString(R.string.help_account), ListEntry.SECTION_ENTRY, "");
            entriesList[16] = new ListEntry(getString(R.string.help_livesky), ListEntry.ITEM_ENTRY, "Account Help.html");
        } else if (CommonActivity.STARRY_NIGHT_EDU) {
            entriesList = new ListEntry[15];
            entriesList[0] = new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, "");
            entriesList[1] = new ListEntry(getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date & Time.html");
            entriesList[2] = new ListEntry(getString(R.string.help_location), ListEntry.ITEM_ENTRY, "Location.html");
            entriesList[3] = new ListEntry(getString(R.string.help_coordinates), ListEntry.ITEM_ENTRY, "Coordinates.html");
            entriesList[4] = new ListEntry(getString(R.string.help_procession), ListEntry.ITEM_ENTRY, "Precession.html");
            entriesList[5] = new ListEntry(getString(R.string.help_formats), ListEntry.ITEM_ENTRY, "Formats.html");
            entriesList[6] = new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, "");
            entriesList[7] = new ListEntry(getString(R.string.help_appearancebehaviour), ListEntry.ITEM_ENTRY, "Appearance.html");
            entriesList[8] = new ListEntry(getString(R.string.help_horizonsky), ListEntry.ITEM_ENTRY, "Horizon & Sky.html");
            entriesList[9] = new ListEntry(getString(R.string.help_solar), ListEntry.ITEM_ENTRY, "Solar System.html");
            entriesList[10] = new ListEntry(getString(R.string.help_stars), ListEntry.ITEM_ENTRY, "Stars.html");
            entriesList[11] = new ListEntry(getString(R.string.help_deepsky), ListEntry.ITEM_ENTRY, "Deep Sky.html");
            entriesList[12] = new ListEntry(getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "Milky Way.html");
            entriesList[13] = new ListEntry(getString(R.string.help_constellations), ListEntry.ITEM_ENTRY, "Constellations.html");
            entriesList[14] = new ListEntry(getString(R.string.help_gridsreference), ListEntry.ITEM_ENTRY, "Grids & Reference.html");
        } else {
            // The default layout is the largest. It adds HR Diagram, Celestron Wi-Fi and Storage
            // alongside the sections the other branches use.
            entriesList = new ListEntry[24];
            entriesList[0] = new ListEntry(getString(R.string.help_timecoordinates), ListEntry.SECTION_ENTRY, "");
            entriesList[1] = new ListEntry(getString(R.string.help_datetime), ListEntry.ITEM_ENTRY, "Date & Time.html");
            entriesList[2] = new ListEntry(getString(R.string.help_location), ListEntry.ITEM_ENTRY, "Location.html");
            entriesList[3] = new ListEntry(getString(R.string.help_coordinates), ListEntry.ITEM_ENTRY, "Coordinates.html");
            entriesList[4] = new ListEntry(getString(R.string.help_procession), ListEntry.ITEM_ENTRY, "Precession.html");
            entriesList[5] = new ListEntry(getString(R.string.help_formats), ListEntry.ITEM_ENTRY, "Formats.html");
            entriesList[6] = new ListEntry(getString(R.string.settings_opt_displayopt), ListEntry.SECTION_ENTRY, "");
            entriesList[7] = new ListEntry(getString(R.string.help_appearance), ListEntry.ITEM_ENTRY, "Appearance.html");
            entriesList[8] = new ListEntry(getString(R.string.help_horizonsky), ListEntry.ITEM_ENTRY, "Horizon & Sky.html");
            entriesList[9] = new ListEntry(getString(R.string.help_solar), ListEntry.ITEM_ENTRY, "Solar System.html");
            entriesList[10] = new ListEntry(getString(R.string.help_stars), ListEntry.ITEM_ENTRY, "Stars.html");
            entriesList[11] = new ListEntry(getString(R.string.help_deepsky), ListEntry.ITEM_ENTRY, "Deep Sky.html");
            entriesList[12] = new ListEntry(getString(R.string.help_milkyway), ListEntry.ITEM_ENTRY, "Milky Way.html");
            entriesList[13] = new ListEntry(getString(R.string.help_constellations), ListEntry.ITEM_ENTRY, "Constellations.html");
            entriesList[14] = new ListEntry(getString(R.string.help_gridsreference), ListEntry.ITEM_ENTRY, "Grids & Reference.html");
            entriesList[15] = new ListEntry(getString(R.string.help_hrdiagram), ListEntry.ITEM_ENTRY, "HR Diagram.html");
            entriesList[16] = new ListEntry(getString(R.string.help_telescopecontrol), ListEntry.SECTION_ENTRY, "");
            entriesList[17] = new ListEntry(getString(R.string.help_scopesetup), ListEntry.ITEM_ENTRY, "Scope Setup.html");
            entriesList[18] = new ListEntry(getString(R.string.help_celestronwifi), ListEntry.ITEM_ENTRY, "Celestron Wi-Fi.html");
            entriesList[19] = new ListEntry(getString(R.string.help_userdata), ListEntry.SECTION_ENTRY, "");
            entriesList[20] = new ListEntry(getString(R.string.help_savedsettings), ListEntry.ITEM_ENTRY, "Settings Files.html");
            entriesList[21] = new ListEntry(getString(R.string.help_storage), ListEntry.ITEM_ENTRY, "Storage.html");
            entriesList[22] = new ListEntry(getString(R.string.help_account), ListEntry.SECTION_ENTRY, "");
            entriesList[23] = new ListEntry(getString(R.string.help_livesky), ListEntry.ITEM_ENTRY, "Account Help.html");
        }
            
        // The adapter is set only after entriesList is complete, because ListView.setAdapter asks
        // the adapter for its count straight away.
        mainList = (ListView)mainView.findViewById(R.id.helpList_mainList);
        mainList.setOnItemClickListener(this);
        adapter = new HelpListAdapter();
        mainList.setAdapter(adapter);
        Utility.removeOverscroll(mainList);
        // Dividers are removed so rows and headings sit flush. colorize then runs over the whole
        // view last.
        mainList.setDivider(null);
        Utility.colorize(mainView, true, false);
        
        return mainView;
    }

    /**
     * Opens the help page for a tapped row. Headings never arrive here because isEnabled rejects
     * them.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListEntry                           entry;
        String                              urlStr;
        WebViewFragment                     childFragment;

        // No header views are added to the list, so position indexes entriesList directly.
        entry = entriesList[position];
        // The URL joins the data prefix, the English help folder, the entry's file name and the
        // CSS suffix from Utility. For example, position 17 in the full list yields the prefix +
        // "Help/EN/Scope Setup.html" followed by that suffix. File names go in unencoded, spaces
        // included.
        urlStr = String.format(SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/%s%s", entry.urlStr, Utility.getCSSFileString());

        // The child page takes the title of the tapped row and is pushed into mainContentView
        // above this fragment.
        childFragment = new WebViewFragment();
        childFragment.url = urlStr;
        childFragment.title = entry.title;
        CommonFragment.addFragment(childFragment, R.id.mainContentView);
    }
}
