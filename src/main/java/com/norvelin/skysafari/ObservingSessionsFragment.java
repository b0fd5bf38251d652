/*
 * Lists observing sessions in one of three modes set before the view is created. The default mode
 * shows all of the user's sessions, and tapping one opens its editor. pickerMode hands the tapped
 * session to a delegate and closes. showObservationGroups lists only sessions that observations
 * refer to and opens their observations. refreshSessions rebuilds the list and per-session
 * observation counts from UserData, newest first. handleDataEvent runs on resume and, while
 * resumed, for each session data update, because onResume registers the listener and onPause
 * removes it.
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
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ObservingSessionsFragment extends CustomTitleFragment
		implements
			AdapterView.OnItemClickListener,
			View.OnClickListener, UserDataListener {

	/**
	 * Replaced with a new list on every refreshSessions call.
	 */
	private ArrayList<ObservingSession> observingSessions;
	/**
	 * Observation counts keyed by session unique id; a session without observations has no entry
	 * and shows 0.
	 */
	private HashMap<String, MutableInt> observingSessionsCount;
	private ListView mainList;
	private Button createNewSessionBtn;
	private Button allObservationsBtn;
	private Button withoutSessionBtn;
	private Button showLastObservationBtn;
	/**
	 * pickerMode is checked before showObservationGroups in both onItemClick and refreshTitle, so
	 * it wins when both are set.
	 */
	boolean pickerMode;
	boolean showObservationGroups;
	SessionPickerDelegate sessionPickerDelegate;
	private ListAdapter listAdapter;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * First visible row and its pixel offset, saved in onPause and restored when the view is
	 * recreated.
	 */
	private int lastVisiblePos;
	private int lastTop;
	
	/**
	 * Reads the fragment's fields directly. getItem returns null, so onItemClick indexes
	 * observingSessions itself.
	 */
	private class ListAdapter extends BaseAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return observingSessions.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int arg0) {
			// Returning -1 tells the list to ignore this item's view type for recycling, and
			// getView inflates a fresh row each time anyway.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ObservingSession session = observingSessions.get(position);
			
			View view = inflater.inflate(R.layout.session_list_row,
					null, true);
			
			if(SkySafariActivity.isNightVision())
				view.setBackgroundResource(R.drawable.selected_bkg_night);
			
			TextView mainText = (TextView) view
						.findViewById(R.id.sessionListRow_mainText);
			TextView subText = (TextView) view
						.findViewById(R.id.sessionListRow_subText);
			TextView countText = (TextView) view
					.findViewById(R.id.sessionListRow_countText);
			
			// A session whose data has not arrived shows a fetching placeholder. A session with a
			// start JD of 0 keeps the layout's default subtitle.
			if (session != null && session.isDataAvailable()) {
				mainText.setText(session.getName());				
				if (session.getStartJD() != 0.0)
					subText.setText(Utility.formatLocalDateTime(session.getStartJD(), session.getSite()));
				MutableInt mint = observingSessionsCount.get(session.getUniqueId());
				int count = 0;
				if (mint != null)
					count = mint.value;
				countText.setText(String.format(getString(R.string.sessionsFrag_observationCount), count));
			} else {
				mainText.setText("");
				subText.setText(R.string.generic_app_fetching);
			}
			
			Utility.colorize(view, true, false);						
			
			return view;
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
			return false;
		}

		@Override
		public boolean isEnabled(int arg0) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {
			super.registerDataSetObserver(arg0);
		}

		/**
		 * handleDataEvent notifies the observers and also redraws with invalidateViews.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver arg0) {
			super.unregisterDataSetObserver(arg0);
		}
	}


	/**
	 * Orders sessions by descending start JD, so 2460100 comes before 2460000. Equal dates compare
	 * as 0, and because Collections.sort is stable they keep their input order.
	 */
	private class SortByJD implements Comparator<ObservingSession> {
		@Override
		public int compare(ObservingSession lhs, ObservingSession rhs) {
			double lhJD = lhs.getStartJD();
			double rhJD = rhs.getStartJD();
			if (lhJD > rhJD)
				return -1;
			if (lhJD < rhJD)
				return 1;
			return 0;
		}
	}
	
	/**
	 * Creates an untitled session and saves it to the current user's data behind the activity
	 * indicator. On success it calls handleDataEvent directly so the new row appears; on failure
	 * it shows an alert.
	 */
	private void createNewSession() {
		
		String sessionName = getString(R.string.generic_untitledSessionName);
		final ObservingSession session = ObservingSession.createObservingSessionNamed(sessionName);
		SkySafariActivity.currentInstance.showActivity(true);
		session.addToUserData(SCParseUser.currentUser(), new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				SkySafariActivity.currentInstance.showActivity(false);
				if (e == null) {
					handleDataEvent(ObservingSession.getDataUpdateKey());
				} else {
					String title = ObservingSessionsFragment.this.getString(R.string.sessionsFrag_createNewSession);
					String message = ObservingSessionsFragment.this.getString(R.string.sessionsFrag_createSessionFailed) +
										"\n\n" + e.getLocalizedMessage();
					Utility.showAlert(getActivity(), title, message, null);
				}
			}
		});
		
	}
	
	@Override
	public void handleDataEvent(String event) {
		
		// Other event keys are ignored. The list and counts are rebuilt first, then the title,
		// which uses the new size, and then the rows are redrawn.
		if (event.equals(ObservingSession.getDataUpdateKey())) {
			refreshSessions();
			refreshTitle();
			listAdapter.notifyDataSetChanged();
			mainList.invalidateViews();
		}
	}
	
	
	@Override
	public void onClick(View clickedBtn) {

		// These three buttons are visible only in observation-groups mode.
		if (clickedBtn == allObservationsBtn) {
			ObservationsFragment fragment = new ObservationsFragment();
			fragment.showAll = true;
			addFragment(fragment, containerResourceID);
		} else if (clickedBtn == withoutSessionBtn) {
			ObservationsFragment fragment = new ObservationsFragment();
			addFragment(fragment, containerResourceID);
		} else if (clickedBtn == showLastObservationBtn) {
			ObservationFragment fragment = new ObservationFragment();
			// Reads the static last observation shared with ObservationFragment.
			fragment.currentObservation = ObservationFragment.lastObservation;
			addFragment(fragment, containerResourceID);
		} else if (clickedBtn == createNewSessionBtn) {
			createNewSession();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (!pickerMode && !showObservationGroups)
			helpFilename = "Sessions.html";

		mainView = inflater.inflate(R.layout.sessions, container, false);
		// The sessions are loaded before refreshTitle because the default title shows their count.
		refreshSessions();
		refreshTitle();
		mainList = (ListView) mainView.findViewById(R.id.sessions_mainList);
		swipeLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefresh);
		  swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		      ObservingSessionsFragment.this.refresh(false);
		    }
		  });
		createNewSessionBtn = (Button) mainView.findViewById(R.id.sessions_createNewBtn);
		allObservationsBtn = (Button) mainView.findViewById(R.id.sessions_allObservationsBtn);
		withoutSessionBtn = (Button) mainView.findViewById(R.id.sessions_withoutSessionBtn);
		showLastObservationBtn = (Button) mainView.findViewById(R.id.sessions_lastObservationBtn);
		createNewSessionBtn.setOnClickListener(this);
		allObservationsBtn.setOnClickListener(this);
		withoutSessionBtn.setOnClickListener(this);
		showLastObservationBtn.setOnClickListener(this);
		// Editing and creation are hidden when picking or grouping, and the group buttons and
		// header are hidden outside group mode.
		if (pickerMode || showObservationGroups) {
			editBtn.setVisibility(View.GONE);
			createNewSessionBtn.setVisibility(View.GONE);
		} 
		if (!showObservationGroups) {
			allObservationsBtn.setVisibility(View.GONE);
			withoutSessionBtn.setVisibility(View.GONE);
			showLastObservationBtn.setVisibility(View.GONE);
			mainView.findViewById(R.id.sessions_sessionHeader).setVisibility(View.GONE);
		}
		mainList.setOnItemClickListener(this);
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);	
		Utility.colorize(mainList.getRootView(), true, false);
		// Restores this list's scroll position saved in onPause.
		mainList.setSelectionFromTop(lastVisiblePos, lastTop);

		return mainView;
	}

	@Override
	public void onPause() {
		super.onPause();
		lastVisiblePos = mainList.getFirstVisiblePosition();
		View firstRow = mainList.getChildAt(0);
		// An empty list has no first child, so the offset falls back to 0.
		lastTop = (firstRow == null) ? 0 : firstRow.getTop();
		// Stops data callbacks while paused; onResume registers them again.
		UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingSession.getDataUpdateKey());
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Enabled only when a last observation exists and has not been deleted.
		showLastObservationBtn.setEnabled(ObservationFragment.lastObservation != null && !ObservationFragment.lastObservation.getDeleted());
		// Rebuilds at once to catch changes made while paused, and only then starts listening.
		handleDataEvent(ObservingSession.getDataUpdateKey());
		UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingSession.getDataUpdateKey());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		ObservingSession session = observingSessions.get(position);
		// In picker mode with no delegate, a tap does nothing.
		if (pickerMode) {
			if (sessionPickerDelegate != null) {
				sessionPickerDelegate.sessionPicked(session);
				popFragment();
			}
		} else if (showObservationGroups) {
			ObservationsFragment fragment = new ObservationsFragment();
			fragment.observingSession = session;
			CommonFragment.addFragment(fragment, containerResourceID);			
		} else {
			ObservingSessionFragment fragment = new ObservingSessionFragment();
			fragment.observingSession = session;
			CommonFragment.addFragment(fragment, containerResourceID);
		}
	}

	
	/**
	 * Reloads the current user's data. withActivity chooses between the global activity indicator
	 * and stopping the swipe spinner when the load finishes. An error alert appears only if the
	 * fragment is still attached.
	 */
	public void refresh(boolean withActivity) {
		final boolean fWithActivity = withActivity;
		if (fWithActivity)
			SkySafariActivity.currentInstance.showActivity(true);
		UserData.loadCurrentUserData(false, new CountCallback() {
			
			@Override
			public void done(int count, ParseException e) {
				if (fWithActivity)
					SkySafariActivity.currentInstance.showActivity(false);
				else
					swipeLayout.setRefreshing(false);
				if (e != null && isAdded())
					Utility.showAlert(getActivity(), e.getLocalizedMessage(), null);
			}
		});
	}

	/**
	 * Walks every observation and counts those per session id. For example, two observations in
	 * session A and one in B give A=2, B=1, and observations without a session are skipped. In
	 * group mode each distinct session is also collected, checked with contains.
	 */
	private void refreshSessions() {
		
		observingSessions = new ArrayList<ObservingSession>();
		observingSessionsCount = new HashMap<String, MutableInt>();
		ArrayList<SkyObjectObservation> skyObjectObservations = UserData.currentUserData().getSkyObjectObservations();
		
		for (SkyObjectObservation skyObjectObservation : skyObjectObservations) {
			
			ObservingSession session = skyObjectObservation.getSession();
			if (session != null) {
				if (showObservationGroups) {
					if (!observingSessions.contains(session))
						observingSessions.add(session);
				}
				String uniqueId = session.getUniqueId();
				MutableInt mint = observingSessionsCount.get(uniqueId);
				if (mint == null) {
					mint = new MutableInt();
					mint.value = 1;
					observingSessionsCount.put(uniqueId, mint);
				} else {
					mint.value++;
				}
			}
		}
		// In the default mode the list becomes all of the user's sessions, but the counts built
		// above are still used.
		if (!showObservationGroups)
			observingSessions = UserData.currentUserData().getObservingSessions();
		sortObservingSessions();
	}

	
	private void refreshTitle() {
		if (pickerMode)
			installCustomTitle(getString(R.string.sessionsFrag_pickerTitle));
		else if (showObservationGroups)
			installCustomTitle(getString(R.string.sessionsFrag_observationGroupsTitle));
		else
			installCustomTitle(String.format(getString(R.string.sessionsFrag_title), observingSessions.size()));
	}

	private void sortObservingSessions() {
		// sort so most recent sessions are more accessible.
		Collections.sort(observingSessions, new SortByJD());
	}
}
