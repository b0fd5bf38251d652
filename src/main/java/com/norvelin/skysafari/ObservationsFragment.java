/*
 * Lists the user's sky object observations, newest first, for the detail views that open from
 * them. The list is built by getObservations from either a preset list or the current user data,
 * filtered by one object, one session, everything, or only observations without a session.
 * onResume rebuilds the list and subscribes to observation download events, onPause unsubscribes,
 * and handleDataEvent rebuilds the list when new data arrives. Pull-to-refresh reloads user data
 * from the server, and tapping a row opens the observation only if its sky object resolves.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ObservationsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, UserDataListener
    {
    private ListAdapter listAdapter;
    private ListView mainList;
    /**
     * Count reported by getCount; only getObservations sets it, together with observations, so the
     * two must change together or getView will index past the list.
     */
    private int numObservations;
    private ArrayList<SkyObjectObservation> observations;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Filters checked by getObservations in this order: a non-null skyObjectHashMap takes
     * precedence over observingSession, which takes precedence over showAll; with none set, only
     * observations with no session are listed.
     */
    SkyObjectHashMap skyObjectHashMap;
    ObservingSession observingSession;
    boolean showAll;

    // A preset observations to use instead of getting the current list
    ArrayList<SkyObjectObservation> presetObservations;

    /**
     * Receives events through the listener registered in onResume; any key other than the
     * observation update key is ignored.
     */
    @Override
    public void handleDataEvent(String key)
        {
        if (key.equals(SkyObjectObservation.getDataUpdateKey()))
            {
            // Observations have been downloaded, refresh the list
            getObservations();
            Utility.reloadListView(mainList, listAdapter);
            }
        }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.observations_list, container, false);
		
		// The title starts empty; getObservations sets a count-based title when onResume builds
		// the list.
		installCustomTitle("");
		
		mainList = (ListView) mainView.findViewById(R.id.observationsList_mainList);
		mainList.setOnItemClickListener(this);
		
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);

        // Handle pull-to-refresh
        swipeLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener
                (
                new SwipeRefreshLayout.OnRefreshListener()
                    {
                    @Override public void onRefresh()
                        {
                        // Passing false keeps the swipe spinner instead of the activity overlay,
                        // and the load callback then stops that spinner.
                        refresh(false);
                        }
                    }
                );

        Utility.colorize(mainView, true, false);

		return mainView;
		}
	  
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		// Position maps straight into observations because the list has no header rows.
		SkyObjectObservation observation = observations.get(position);

		// An observation whose object does not resolve can't open the detail view, so an alert
		// naming the app is shown instead.
		if (observation.getSkyObjectIsValid())	
			{
			ObservationFragment infoFrag = new ObservationFragment();
			infoFrag.currentObservation = observation;
			
			CommonFragment.addFragment(infoFrag, containerResourceID);
			}
		else
			{
			String message = String.format(getString(R.string.generic_invalidObject), CommonActivity.appName);

			Utility.showAlert(getActivity(), message, null);
			}
		}
	  
	private class ListAdapter extends BaseAdapter
		{
		@Override
		public boolean areAllItemsEnabled()
			{
			return false;
			}

		@Override
		public boolean isEnabled(int index)
			{
			return true;
			}

		@Override
		public boolean isEmpty()
			{
			return false;
			}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)
			{
			}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
			{
			}

		@Override
		public int getCount()
			{
			return numObservations;
			}

		@Override
		public Object getItem(int index)
			{
			return null;
			}

		@Override
		public long getItemId(int index)
			{
			return index;
			}

		@Override
		public boolean hasStableIds()
			{
			return false;
			}

		@Override
		public View getView(int index, View reuseView, ViewGroup parent)
			{
			View view;
			
			LayoutInflater inflater = getActivity().getLayoutInflater();			
			SkyObjectObservation observation = observations.get(index);
			
			// A fresh row is inflated on every call, so colors set for an earlier invalid-object
			// row never carry over to another row.
			view = inflater.inflate(R.layout.observation_list_row, null, true);

            if (SkySafariActivity.isNightVision())
                view.setBackgroundResource(R.drawable.selected_bkg_night);

            TextView mainTextView = (TextView) view.findViewById(R.id.observationListRow_mainText);
			TextView subTextView = (TextView) view.findViewById(R.id.observationListRow_subText);

			// A null or not yet fetched observation gets a "fetching" placeholder until a later
			// data event reloads the list.
			if (observation != null && observation.isDataAvailable())
				{
				observation.getSkyObjectHashMap();
				
				if (observation.getSkyObjectIsValid())
					{
					SkyObjectID objectID = observation.getSkyObjectHashMap().getSkyObjectID();
					String name = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), objectID, SkyObject.kObjectNameStyleCatalogThenCommon);
					
					mainTextView.setText(name);
					}
				else
					{
					mainTextView.setText(observation.getSkyObjectHashMap().getNameForInvalidObject());
					// Orange text marks rows whose object did not resolve; the name stored in the
					// hash map is shown instead.
					mainTextView.setTextColor(0xFFFF8000);
					}
				
				// A begin JD of zero or less counts as unset and leaves the subtitle blank;
				// otherwise the session's site, or null if there is no session, is passed to the
				// formatter.
				if (observation.getBeginJD() > 0.0)
					{
					ObservingSite site = null;
					ObservingSession session = observation.getSession();
					
					if (session != null)
						site = session.getSite();
					
					String dateTime = Utility.formatLocalDateTime(observation.getBeginJD(), site);
					subTextView.setText(dateTime);
					}
				else
					{
					subTextView.setText("");
					}
				}
			else
				{
				mainTextView.setText("");
				subTextView.setText(getString(R.string.generic_app_fetching));
				}
			
			Utility.colorize(view, true, false);

			return view;
			}

		@Override
		public int getItemViewType(int pos)
			{
			return -1;
			}

		@Override
		public int getViewTypeCount()
			{
			return 1;
			}
		}

	@Override
	public void onPause()
		{
		super.onPause();

        // Removed on pause so download events don't rebuild the list while it is not shown;
        // onResume adds it back.
        UserData.currentUserData().removeFetchedDataListenerForKey(this, SkyObjectObservation.getDataUpdateKey());
		}

	@Override
	public void onResume()
	    {
	    super.onResume();

        // The rebuild must come before the reload so the adapter sees the new numObservations.
        getObservations();
        Utility.reloadListView(mainList, listAdapter);

        // Get notified when the observations are updated
        UserData.currentUserData().addFetchedDataListenerForKey(this, SkyObjectObservation.getDataUpdateKey());
	    }

	private void getObservations()
		{
		// If we have preset observations, copy them into the working
		// ArrayList to be shown
		if (presetObservations != null)
			{
			// A copy is used so that sorting does not reorder the caller's preset list.
			observations = new ArrayList<SkyObjectObservation>(presetObservations);
			}
		else
			{
            // Get a list of observations to display, either for a particular
            // object, a particular observing session, or all of them.
			observations = new ArrayList<SkyObjectObservation>();

			for (SkyObjectObservation observation : UserData.currentUserData().getSkyObjectObservations())
				{
				if (skyObjectHashMap != null)
					{
					SkyObjectHashMap hashMap = observation.getSkyObjectHashMap();
					
					SkyObjectID objectID_1 = skyObjectHashMap.getSkyObjectID();
					SkyObjectID objectID_2 = hashMap.getSkyObjectID();
					
					if (objectID_1.getCatnum() == 4395513236314004298L || objectID_1.getCatnum() == 5620492334958379010L)
						objectID_2.getCatnum();

					if (skyObjectHashMap.isEqualToSkyObject(hashMap))
						observations.add(observation);
					}
				else if (observingSession != null)
					{
					// Sessions are compared by reference, so only the same session object matches.
					if (observation.getSession() == observingSession)
						observations.add(observation);
					}
				else if (showAll == true)
					observations.add(observation);
				else if (skyObjectHashMap == null && observingSession == null && observation.getSession() == null)
					observations.add(observation);
				}
			}
		
		sortObservations();

		numObservations = observations.size();
		
		setTitle(String.format(getString(R.string.allobsfrag_title), observations.size()));

        // Fast scroll is enabled once the list has more than 100 rows.
        if (numObservations > 100)
            mainList.setFastScrollEnabled(true);
		}
	
	private void sortObservations()
		{
		Collections.sort(observations, new SortByJD());
		}
	  
	  private class SortByJD implements Comparator<SkyObjectObservation>
		{
		/**
		 * Sorts by begin JD in descending order: for 2460000.5 against 2459999.5 it returns -1, so
		 * the later observation comes first, and observations with a JD of 0 go to the end.
		 */
		public int compare(SkyObjectObservation a, SkyObjectObservation b)
			{
			double jd_a = a.getBeginJD();
			double jd_b = b.getBeginJD();
			
			if (jd_a > jd_b)
				return -1;
			else if (jd_a < jd_b)
				return 1;
			else
				return 0;
			}
		}

    // Load contents from server
    public void refresh(final boolean showActivity)
        {
        // With showActivity true the app-wide activity overlay is shown instead of the swipe
        // spinner.
        if (showActivity)
            SkySafariActivity.currentInstance.showActivity(true);

        UserData.loadCurrentUserData(false, new CountCallback()
            {
            // Stops whichever indicator refresh started. The error alert is shown only while the
            // fragment is still added, because getActivity is needed to show it.
            @Override public void done(int count, ParseException e)
                {
                if (showActivity)
                    SkySafariActivity.currentInstance.showActivity(false);
                else
                    swipeLayout.setRefreshing(false);
                if (e != null && isAdded())
                    Utility.showAlert(getActivity(), e.getLocalizedMessage(), null);
                }
            });
        }
	}
