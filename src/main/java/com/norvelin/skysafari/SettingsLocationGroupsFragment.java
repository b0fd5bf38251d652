/*
 * Shows the location groups from LocationData as a list, with a search field above it. Tapping a
 * group pushes a SettingsLocationsFragment for that group. A search has three outcomes: no match
 * shows an alert, a single match is used at once, and several matches are sorted and pushed as a
 * result list in a SettingsLocationsFragment. When locationPickedListener is set, a chosen
 * location goes to it; otherwise it is written to settings and the sky chart. In lite and portal
 * builds the first group is hidden, so list positions are shifted by startOffset when they are
 * mapped back to group indices.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

public class SettingsLocationGroupsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, android.view.View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Capacity of foundLocations, and also the most matches that findLocations is asked to return.
     */
    private static final int MAX_FOUND_LOCATIONS = 100;
    private Settings settings;
    private ListView mainList;
    private EditText searchTF;
    private Button searchBtn;
    private String groupList[];
    /**
     * Allocated once in onCreateView and reused for every search, so only the first
     * numLocationsFound entries belong to the latest search. The same array reference is handed to
     * the results fragment.
     */
    private UserLocation foundLocations[];
    private int numLocationsFound;
    private MyArrayAdapter listAdapter;
    private boolean drillingDown;
    /**
     * 1 when group 0 is hidden, else 0; adding it to a list position gives the LocationData group
     * index.
     */
    private int startOffset;
    LocationPickedListener locationPickedListener;

    /**
     * One row per groupList entry. getItem returns null, so click handling relies on the position
     * alone.
     */
    private class MyArrayAdapter extends BaseAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            return groupList.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = getActivity().getLayoutInflater().inflate(R.layout.simple_row,null,true);
            TextView txtview = (TextView)row.findViewById(R.id.simpleDisclosureRow_mainText);
            txtview.setText(groupList[position]);
            Utility.colorize(row, true, false);

            return row;
        }

        @Override
        public int getItemViewType(int position) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

    }
    /**
     * Searches LocationData and picks a screen from the number of matches; hides the keyboard
     * first.
     */
    private void doSearch(String searchString) {
        Utility.hideKeyboard(this);

        // A null string counts as zero matches and ends in the not-found alert.
        if (searchString != null) {
            numLocationsFound = LocationData.findLocations(searchString, foundLocations, MAX_FOUND_LOCATIONS);
        } else numLocationsFound = 0;

        if (numLocationsFound == 0) {
            Utility.showAlert(this.getActivity(), getString(R.string.setloc_notfound), getString(R.string.setloc_nolocthatmatchfound), null);

        } else if (numLocationsFound == 1) {
            if (locationPickedListener != null) {
                locationPickedListener.locationPicked(foundLocations[0]);
            } else {
                setLocation(foundLocations[0]);
            }
            CommonFragment.popFragment();

        } else {
            drillingDown = true;
            // Sorts only the filled prefix, by UserLocation's natural ordering; later slots may
            // still hold entries from an earlier search.
            Arrays.sort(foundLocations,0,numLocationsFound);
            SettingsLocationsFragment locationsFragment = new SettingsLocationsFragment();
            // Group -1 tells SettingsLocationsFragment not to load a group and to show the
            // locations and numLocations set here.
            locationsFragment.locationGroup = -1;
            locationsFragment.title = getString(R.string.setloc_searchresults);
            locationsFragment.numLocations = numLocationsFound;
            locationsFragment.locations = foundLocations;
            locationsFragment.locationPickedListener = locationPickedListener;
            CommonFragment.addFragment(locationsFragment, containerResourceID);
        }
    }


    @Override
    public void onClick(View view) {
        // The button and the Enter key (onEditorAction) both pass the field text to doSearch.
        if (view == searchBtn) {
            doSearch(searchTF.getText().toString());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.location_groups, container,
                false);
        installCustomTitle(getString(R.string.setloc_locationgrouptitle));

        foundLocations = new UserLocation[MAX_FOUND_LOCATIONS];

        mainList = (ListView)mainView.findViewById(R.id.locationGroups_mainList);
        searchTF = (EditText)mainView.findViewById(R.id.locationGroups_searchTF);
        searchBtn = (Button)mainView.findViewById(R.id.locationGroups_searchBtn);

        int locationGroupCount = LocationData.countLocationGroups();
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
            startOffset = 1;
        } else {
            startOffset = 0;
        }
        // Example: with 5 groups and startOffset 1, the array has 4 slots holding groups 1 to 4 at
        // positions 0 to 3.
        groupList = new String[locationGroupCount - startOffset];

        for (int i=startOffset;i<locationGroupCount;i++) {
            groupList[i-startOffset] = LocationData.getLocationGroupName(i);
        }

        mainList.setOnItemClickListener(this);
        searchBtn.setOnClickListener(this);

        searchTF.setOnEditorActionListener(this);

        mainList.setAdapter(listAdapter = new MyArrayAdapter());
        Utility.removeOverscroll(mainList);

        if (SkySafariActivity.isNightVision()) {
            searchTF.setHint("");
        }
        // Fast scroll is enabled only for lists of more than 100 rows.
        if (groupList.length > 100) {
            mainList.setFastScrollEnabled(true);
        }
        Utility.colorize(mainView, true, false);

        return mainView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        drillingDown = true;
        SettingsLocationsFragment locationsFragment = new SettingsLocationsFragment();
        // Converts the list position back to a group index, e.g. position 0 becomes group 1 when
        // startOffset is 1.
        locationsFragment.locationGroup = position + startOffset;
        locationsFragment.title = groupList[position];
        locationsFragment.locationPickedListener = locationPickedListener;
        CommonFragment.addFragment(locationsFragment,containerResourceID);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        // setLocation reads this field, so a location can only be applied after onResume has run.
        settings = SkySafariActivity.currentInstance.settings;
    }

    /**
     * Stores the name, passes longitude and latitude converted from degrees to radians, and passes
     * the time zone divided by 24, e.g. -6 becomes -0.25.
     */
    private void setLocation(UserLocation loc) {
        settings.setLocationName(loc.locationName);
        SkyChart.setLocation(AstroLib.DEG_TO_RAD(loc.longitude),AstroLib.DEG_TO_RAD(loc.latitude),loc.altitude);
        SkyChart.setTimeZone(loc.timeZone/24.0);
    }



    @Override
    public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
        // Only an Enter key-down starts a search. Editor actions that arrive without a KeyEvent
        // return false and are left to default handling.
        if (event!=null && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            doSearch(searchTF.getText().toString());
            return true;
        }
        return false;
    }

}
