/*
 * Lists the locations of one group and applies the one the user taps, or hands it to a listener.
 * The caller sets locationGroup, and optionally title, locations, numLocations, listeners and
 * standAlone, before the view is created. Group 0 lists the user's observing sites from UserData;
 * a group above 0 loads its entries from LocationData; -1 shows the array the caller passed in.
 * For group 0 the fragment listens for site updates while resumed, reloads and sorts the sites on
 * each event, and offers pull-to-refresh. In standAlone mode it can also create sites and open
 * them for editing. A tap goes first to observingSitePickedListener, then to
 * locationPickedListener, and otherwise is applied to settings and the sky chart.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsLocationsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, android.view.View.OnClickListener, UserDataListener {

    private ListView mainList;
    private ListAdapter listAdapter;
    private Settings settings;
    private Button createNewBtn;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Rows for every group except 0. Only the first numLocations entries are shown, because a
     * search may pass a larger array.
     */
    UserLocation locations[];
    String locationNames[];
    /**
     * Row count for the adapter; for group 0 it is the observing-site count set by
     * refreshObservingSites.
     */
    int numLocations;
    /**
     * 0 means observing sites, above 0 means a LocationData group, and -1 means caller-supplied
     * locations.
     */
    int locationGroup = -1;
    private ArrayList<ObservingSite>observingSites;
    LocationPickedListener locationPickedListener;
    ObservingSitePickedListener observingSitePickedListener;
    String title;
    /**
     * When true, the create button is shown, and tapping a site opens it for editing instead of
     * applying it.
     */
    boolean standAlone;

    /**
     * Takes row text from observingSites for group 0 and from locations otherwise; isEmpty follows
     * numLocations.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int arg0) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public int getCount() {
            return numLocations;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = getActivity().getLayoutInflater().inflate(R.layout.location_list_item,null,true);
            TextView txtview = (TextView)row.findViewById(R.id.locationListItem_mainText);
            if (locationGroup == 0) {
                txtview.setText(observingSites.get(position).getName());
            } else {
                txtview.setText(locations[position].locationName);
            }
            Utility.colorize(row, true, false);

            return row;
        }

        @Override
        public int getItemViewType(int index) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return numLocations==0;
        }
    }

    // Sort observing sites by name
    private class SortByName implements Comparator<ObservingSite> {
        /**
         * The comparison ignores case, so "alpha" sorts before "Beta".
         */
        public int compare(ObservingSite left, ObservingSite right) {
            return left.getName().compareToIgnoreCase(right.getName());
        }
    }
    
    @Override
    public void handleDataEvent(String key) {
        // Only the observing-site key is handled, and this listener is registered only for group
        // 0, in onResume.
        if (key.equals(ObservingSite.getDataUpdateKey())) {
            // Something changed in the observing sites data
            // so reload and update the UI
            refreshObservingSites();
            Utility.reloadListView(mainList, listAdapter);
        }
    }

    @Override
    public void onClick(View button) {
        // The button is wired only in standAlone mode. It creates a site at latitude and longitude
        // 0 with the untitled name, then saves it.
        if (button == createNewBtn) {
            final String name  = getString(R.string.setloc_untitledSite);
            final ObservingSite observingSite = ObservingSite.create();
            observingSite.setName(name);
            observingSite.setLocation(new ParseGeoPoint(0,0));
            // The activity indicator stays on until the save callback turns it off on both success
            // and failure.
            SkySafariActivity.currentInstance.showActivity(true);
            UserData.currentUserData().addObject(observingSite, new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    SkySafariActivity.currentInstance.showActivity(false);
                    if (e == null) {
                        // Only a site that saved successfully is opened for editing.
                        SettingsLocationFragment locationFragment = new SettingsLocationFragment();
                        locationFragment.observingSite = observingSite;
                        CommonFragment.addFragment(locationFragment, containerResourceID);
                    } else {
                        // The alert names the untitled site and adds the error text after a blank
                        // line.
                        String message = String.format(getString(R.string.setloc_saveLocationFailMessage),name) + 
                                "\n\n" + e.getLocalizedMessage();
                        Utility.showAlert(SettingsLocationsFragment.this.getActivity(), 
                                getString(R.string.setloc_saveLocationTitle), message, null);
                    }
                }
            });
            }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The help page is set only for the observing-sites list.
        if (locationGroup == 0) helpFilename = "Observing Sites.html";
        mainView = inflater.inflate(R.layout.locations_fragment, container,
                false);
        
        if (locationGroup == 0) {
            // swipeLayout is assigned only for group 0, and refresh(false) uses it, so other
            // groups must not refresh without the indicator.
            swipeLayout = (SwipeRefreshLayout)mainView.findViewById(R.id.swipeRefresh);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                           @Override
                        public void onRefresh() {
                            refresh(false);
                        }
            });
        } 
        
        if (title != null) installCustomTitle(title);
        else installCustomTitle(getString(R.string.setloc_grouplocationstitle));

        
        // For -1 nothing is loaded here; locations and numLocations must already hold the caller's
        // data.
        if (locationGroup>=0) {
            if (locationGroup == 0) {
                refreshObservingSites();
            } else {
                numLocations = LocationData.getLocationGroupCount(locationGroup);
                locations = new UserLocation[numLocations];
                locationNames = new String[numLocations];

                // Example: a group that starts at 40 and holds 3 entries reads locations 40, 41
                // and 42.
                int groupStart = LocationData.getLocationGroupStart(locationGroup);
                for (int i=0;i<numLocations;i++) {
                    locations[i] = LocationData.getLocation(i + groupStart);
                    locationNames[i] = locations[i].locationName;
                }
            }
        }
        mainList = (ListView)mainView.findViewById(R.id.locationGroupDetailsList_mainList);
        createNewBtn = (Button)mainView.findViewById(R.id.locationGroupDetailsList_createNewBtn);
        if (standAlone) {
            createNewBtn.setOnClickListener(this);
        } else {
            createNewBtn.setVisibility(View.GONE);
        }
        listAdapter = new ListAdapter();
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);

        // When a site is being picked for a listener, the done button is hidden so that leaving
        // goes through a pick.
        if (observingSitePickedListener!=null) {
            doneBtn.setVisibility(View.GONE);
        }
        mainList.setTextFilterEnabled(true);
        mainList.setOnItemClickListener(this);
        if (numLocations > 100) {
            mainList.setFastScrollEnabled(true);
        }
        Utility.colorize(mainView, true, false);

        return mainView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Order of precedence: site listener, then location listener, then standAlone editing,
        // then applying the location directly.
        if (locationGroup == 0) {
            ObservingSite observingSite = observingSites.get(position);
            if (observingSitePickedListener != null) {
                observingSitePickedListener.observingSitePicked(observingSite);
                // The listener's class name is used as the name of the fragment to pop back to.
                CommonFragment.popToFragmentNamed(observingSitePickedListener.getClass().getName());
            }  else if (locationPickedListener!=null) {
                // A location listener receives the site converted to a UserLocation, not the site
                // itself.
                locationPickedListener.locationPicked(observingSite.convertToUserLocation());
                CommonFragment.popToFragmentNamed(locationPickedListener.getClass().getName());
            } else if (standAlone) {
                SettingsLocationFragment locationFragment = new SettingsLocationFragment();
                locationFragment.observingSite = observingSites.get(position);
                // Opening a site from this list allows it to be deleted.
                locationFragment.canDelete = true;
                CommonFragment.addFragment(locationFragment, containerResourceID);
            } else {
                setLocation(observingSite.convertToUserLocation());
                // After the location is applied, the stack returns to the SettingsLocationFragment
                // screen.
                CommonFragment.popToFragmentNamed(SettingsLocationFragment.class.getName());
            }
        } else {
            if (locationPickedListener!=null) {
                locationPickedListener.locationPicked(locations[position]);
                CommonFragment.popToFragmentNamed(locationPickedListener.getClass().getName());
            } else {
                setLocation(locations[position]);
                CommonFragment.popToFragmentNamed(SettingsLocationFragment.class.getName());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration made in onResume, so no data events reach the fragment while
        // it is paused.
        if (locationGroup == 0) { 
            UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingSite.getDataUpdateKey());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the list reflects changes made while the fragment was paused.
        if (locationGroup == 0) refreshObservingSites();
        Utility.reloadListView(mainList, listAdapter);
        settings = SkySafariActivity.currentInstance.settings;
        if (locationGroup == 0) {
            UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingSite.getDataUpdateKey());
        }
    }

    /**
     * showActivity chooses between the global activity indicator and the pull-to-refresh spinner.
     */
    public void refresh(boolean showActivity) {
        if (showActivity) SkySafariActivity.currentInstance.showActivity(true);
        // The callback ignores its count, stops the indicator and shows a load error in an alert;
        // list changes arrive through handleDataEvent().
        UserData.loadCurrentUserData(false, new CountCallback() {

            @Override
            public void done(int arg0, ParseException e) {
                if (showActivity) SkySafariActivity.currentInstance.showActivity(false);
                else swipeLayout.setRefreshing(false);
                // isAdded keeps the alert from being shown once the fragment has left its
                // activity.
                if (e != null && isAdded()) Utility.showAlert(getActivity(), e.getLocalizedMessage(), null);
            }
            
        });
    }
    /**
     * Replaces the list from UserData, updates the row count, sorts by name and puts the count in
     * the title.
     */
    private void refreshObservingSites() {
        observingSites = UserData.currentUserData().getObservingSites();
        numLocations = observingSites.size();
        sortObservingSites();
        setTitle(String.format(getString(R.string.setloc_observingSitesTitle), numLocations));
    }
    private void setLocation(UserLocation loc) {
        // Does nothing while observingSitePickedListener is set, so picking a site for a listener
        // never changes the current location.
        if (observingSitePickedListener == null) {
            settings.setLocationName(loc.locationName);
            SkyChart.setLocation(AstroLib.DEG_TO_RAD(loc.longitude),AstroLib.DEG_TO_RAD(loc.latitude),loc.altitude);
            // Like longitude and latitude, the time zone is converted before being passed on: it
            // is divided by 24, e.g. 3 becomes 0.125.
            SkyChart.setTimeZone(loc.timeZone/24.0);
        }
    }
    private void sortObservingSites() {
        Collections.sort(observingSites, new SortByName());
    }
}
