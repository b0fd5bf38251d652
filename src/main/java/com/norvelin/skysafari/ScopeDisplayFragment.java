/*
 * Settings screen for the telescope display overlay. Its checkboxes and radio buttons write
 * straight into the shared Settings object, and a list of field-of-view indicators from the
 * current user's data can be added, deleted, reordered, toggled on or off, and opened in an
 * equipment picker. onResume fetches settings, copies them into the controls and registers for FOV
 * data updates; onPause unregisters, and the click handlers depend on settings having been fetched
 * in onResume first. Adds and deletes show an activity indicator until their async callback, then
 * either resize and reload the list or show an alert with the error. The adapter reads indicators
 * live from UserData, and a WeakHashMap links each row view to its indicator so row checkbox
 * clicks can find it.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.FOVIndicatorArrayMgr;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.WeakHashMap;

/**
 * Serves as its own click, item-click, editable-list and user-data listener, so every control on
 * the screen is routed through the handlers below.
 */
public class ScopeDisplayFragment extends CustomTitleFragment implements Constants, View.OnClickListener,
    AdapterView.OnItemClickListener, EditableListListener, UserDataListener
    {
	private EditableListView		editableList;
	private Button					addFOVBtn;
	private CheckBox				drawLabelsOnCB;
	private CheckBox				crosshairsOnCB;
	private CheckBox				cardinalDirectionsOnCB;
	private CheckBox				telradOnCB;
	private CheckBox				showWhenNotConnectedCB;
	private Button					setFieldRotationBtn;
	private RadioButton				horizonCoordsRB;
	private RadioButton				equatorialCoordsRB;
    private SwipeRefreshLayout      swipeLayout;

	private Settings				settings;
	private ListView				fovListView;
	private ListAdapter				listAdapter;
	/**
	 * Weak keys let discarded row views drop out of the map. A recycled row view simply gets its
	 * entry overwritten in getView.
	 */
	private WeakHashMap<View, FOVIndicator>	rowViewToFOVMap = new WeakHashMap<View, FOVIndicator>();

	//-----------------------------------------------------------------------------------------------------------------

	private void createNewFOV()
	{
		// add a new FOV to the user's data
		final FOVIndicator		fovIndicator = FOVIndicator.create();
		// A new indicator starts with a custom field of 1.0 and is switched off, so it is not
		// drawn until the user enables its row checkbox.
		fovIndicator.setCustomFOV(1.0f);
		fovIndicator.setUseCustomFOV(true);
		fovIndicator.setFOVOn(false);
		// The indicator shown here is hidden in the callback on both success and failure.
		SkySafariActivity.currentInstance.showActivity(true);
		UserData.currentUserData().addObject(fovIndicator, new SaveCallback()
			{
			public void done(ParseException e)
				{
				SkySafariActivity.currentInstance.showActivity(false);
				if (e == null)
					{
					// The list height is recomputed before the reload so the extra row fits inside
					// the swipe layout.
					Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
					Utility.reloadListView(fovListView, listAdapter);
					// On success the picker opens at once on the new indicator, so the user can
					// choose its equipment.
					FOVEquipmentPickerFragment		fragment = new FOVEquipmentPickerFragment();
					fragment.fovIndicator = fovIndicator;
					addFragment(fragment, containerResourceID);
					}
				else
					{
					String title = getString(R.string.setscopedisplay_addFOVFailureTitle);
					String msg = getString(R.string.setscopedisplay_addFOVFailureMsg) + "\n\n" + e.getLocalizedMessage();
					Utility.showAlert(getActivity(), title, msg, null);
					}
				}
			});
		}

	//-----------------------------------------------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.norvelin.skysafari.EditableListListener#deleteItem(int)
	 */
	public boolean deleteItem(int position)
		{
		FOVIndicatorArrayMgr		arrayMgr = FOVIndicatorArrayMgr.getArrayMgrForUser(null);
		FOVIndicator				fovIndicator = arrayMgr.getLoadedObjects().get(position);
		// An item already flagged as deleted is skipped, so a repeated delete request for the same
		// row sends nothing.
		if (fovIndicator != null && ! fovIndicator.getDeleted())
			{
			SkySafariActivity.currentInstance.showActivity(true);
			arrayMgr.removeLoadedObject(fovIndicator, new DeleteCallback()
				{
				public void done(ParseException e)
					{
					SkySafariActivity.currentInstance.showActivity(false);
					if (e == null)
						{
						Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
						Utility.reloadListView(fovListView, listAdapter);
						}
					else
						{
						String title = getString(R.string.setscopedisplay_deleteFOVFailureTitle);
						String msg = getString(R.string.setscopedisplay_deleteFOVFailureMsg) + "\n\n" + e.getLocalizedMessage();
						Utility.showAlert(getActivity(), title, msg, null);
						}
					}
				});
			}

		// Returns true whether or not a delete was started; a failed delete is reported later by
		// the alert in the callback.
		return true;
		}

	//-----------------------------------------------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.norvelin.skysafari.EditableListListener#getListAdapter()
	 */
	public BaseAdapter getListAdapter()
		{
		return listAdapter;
		}

	/* (non-Javadoc)
	 * @see com.norvelin.skysafari.scparse.UserDataListener#handleDataEvent(java.lang.String)
	 */
	public void handleDataEvent(String dataKey)
		{
		// Only FOV update events refresh the list; events for any other data key are ignored.
		if (dataKey.equals(FOVIndicator.getDataUpdateKey()))
			{
			Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
			Utility.reloadListView(fovListView, listAdapter);
			}
		}

	/* (non-Javadoc)
	 * @see com.norvelin.skysafari.EditableListListener#listItemMoveDown(int)
	 */
	public boolean listItemMoveDown(int position)
		{
		// The last row cannot move down. With 3 rows, position 2 fails 2 < 2, so false tells the
		// caller nothing moved.
		if (position < listAdapter.getCount() - 1)
			{
			FOVIndicatorArrayMgr			arrayMgr = FOVIndicatorArrayMgr.getArrayMgrForUser(null);
			arrayMgr.moveLoadedObject(position, position + 1);
			}
		else
			return false;
		return true;
		}

	/* (non-Javadoc)
	 * @see com.norvelin.skysafari.EditableListListener#listItemMoveUp(int)
	 */
	public boolean listItemMoveUp(int position)
		{
		// Row 0 cannot move up, so false is returned for it.
		if (position >= 1)
			{
			FOVIndicatorArrayMgr			arrayMgr = FOVIndicatorArrayMgr.getArrayMgrForUser(null);
			arrayMgr.moveLoadedObject(position, position - 1);
			}
		else
			return false;
		return true;
		}

	//-----------------------------------------------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v)
		{
		// Edit mode hides the add button, and invalidateViews redraws the existing rows in their
		// editing state.
		if (v == editBtn)
			{
			boolean			isEditing = editBtn.isChecked();
			editableList.setEditing(isEditing);
			addFOVBtn.setVisibility(isEditing? View.GONE : View.VISIBLE);
			fovListView.invalidateViews();
			}
		else if (v == addFOVBtn)
			createNewFOV();
		else if (v == drawLabelsOnCB)
			{
			settings.setScopeLabelFOVs(drawLabelsOnCB.isChecked());
			}
		else if (v == crosshairsOnCB)
			{
			settings.setScopeDrawCrosshairs(crosshairsOnCB.isChecked());
			}
		else if (v == cardinalDirectionsOnCB)
			{
			settings.setScopeDrawCardinalDirections(cardinalDirectionsOnCB.isChecked());
			}
		else if (v == telradOnCB)
			{
			settings.setScopeDrawTelrad(telradOnCB.isChecked());
			}
		else if (v == showWhenNotConnectedCB)
			{
			settings.setScopeDrawWhenDisconnected(showWhenNotConnectedCB.isChecked());
			// The field rotation button's enabled state depends on this setting, so it is
			// re-evaluated right away.
			updateFieldRotationBtn();
			}
		else if (v == setFieldRotationBtn)
			{
			LiveAdjustFragment			frag = new LiveAdjustFragment();
			frag.propertyName = "scopeFieldRotation";
			frag.title = getString(R.string.setscopedisplay_fieldrotation);
			addFragment(frag, containerResourceID);
			}
		else if (v == horizonCoordsRB)
			{
			// horizon coordinate system
			settings.setScopeCoordSystem (2);
			}
		else if (v == equatorialCoordsRB)
			{
			// equatorial coordinate system
			settings.setScopeCoordSystem (1);
			}
		else if (v instanceof CheckBox)
			{
			// all that's left is the CheckBox from each fov row
			CheckBox				cb = (CheckBox) v;
			// Row checkboxes are expected to be direct children of the row view that getView
			// stored in rowViewToFOVMap.
			View					rowView = (View) cb.getParent();
			FOVIndicator				fov = rowViewToFOVMap.get(rowView);
			fov.setFOVOn(cb.isChecked());
			// The change is persisted, then applyFOVs pushes the new on/off state into the
			// settings in use.
			fov.persistForUserData(null);
			settings.applyFOVs();
			}

		// Runs after every click, whichever control was hit.
		SettingsMainFragment.updateIfNeeded();
		}

	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		helpFilename = "Scope Display.html";
		mainView = inflater.inflate(R.layout.scope_display, container, false);
		installCustomTitle(getString(R.string.setscopedisplay_title));

		editableList = (EditableListView) mainView.findViewById(R.id.settingsScopeDisplay_editableList);
		fovListView = (ListView) editableList.findViewById(R.id.editableList_mainList);

        swipeLayout = (SwipeRefreshLayout) editableList.findViewById(R.id.swipeRefresh);

        // A pull-to-refresh calls refresh(false), so only the swipe spinner shows, not the
        // activity indicator.
        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh(false);
                    }
                }
        );


		editableList.setEditableListListener(this);
		// editBtn is supplied by the base fragment; here it is made visible and routed to onClick.
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setOnClickListener(this);

		listAdapter = new ListAdapter();
		fovListView.setAdapter(listAdapter);
		fovListView.setOnItemClickListener(this);
		
		addFOVBtn = (Button) mainView.findViewById(R.id.settingsScopeDisplay_addFOVBtn);
		drawLabelsOnCB = (CheckBox) mainView.findViewById(R.id.settingsScopeDisplay_drawLabelsOn);
		crosshairsOnCB = (CheckBox) mainView.findViewById(R.id.settingsScopeDisplay_crosshairsOn);
		cardinalDirectionsOnCB = (CheckBox) mainView.findViewById(R.id.settingsScopeDisplay_cardinalDirectionsOn);
		telradOnCB = (CheckBox) mainView.findViewById(R.id.settingsScopeDisplay_telradOn);
		showWhenNotConnectedCB = (CheckBox) mainView.findViewById(R.id.settingsScopeDisplay_showWhenNotConnectedOn);
		setFieldRotationBtn = (Button) mainView.findViewById(R.id.settingsScopeDisplay_fieldRotation);
		horizonCoordsRB = (RadioButton) mainView.findViewById(R.id.settingsScopeDisplay_horizonCoords);
		equatorialCoordsRB = (RadioButton) mainView.findViewById(R.id.settingsScopeDisplay_equatorialCoords);
		
		addFOVBtn.setOnClickListener(this);
		crosshairsOnCB.setOnClickListener(this);
		drawLabelsOnCB.setOnClickListener(this);
		cardinalDirectionsOnCB.setOnClickListener(this);
		telradOnCB.setOnClickListener(this);
		showWhenNotConnectedCB.setOnClickListener(this);
		setFieldRotationBtn.setOnClickListener(this);
		horizonCoordsRB.setOnClickListener(this);
		equatorialCoordsRB.setOnClickListener(this);

        // The list height is sized to its rows now, and again on each reload, because it sits
        // inside the swipe layout.
        Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
        Utility.colorize(mainView, true, false);
		return mainView;
		}

	//-----------------------------------------------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		FOVEquipmentPickerFragment		frag = new FOVEquipmentPickerFragment();
		// Uses the same UserData list that the adapter's getView reads, so the position matches
		// the tapped row.
		frag.fovIndicator = UserData.currentUserData().getFOVIndicators().get(position);
		addFragment(frag, containerResourceID);
		}

	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public void onPause()
		{
		super.onPause();
		// Pairs with the registration in onResume. The chart is then flagged for redraw so the
		// display changes show when leaving this screen.
		UserData.currentUserData().removeFetchedDataListenerForKey(this, FOVIndicator.getDataUpdateKey());
		SkySafariActivity.currentInstance.chartView.setNeedsDisplay();
		}

	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public void onResume()
		{
		super.onResume();

		// settings is assigned only here, and every onClick branch that writes a setting depends
		// on it.
		settings = SkySafariActivity.currentInstance.settings;

		drawLabelsOnCB.setChecked(settings.isScopeLabelFOVs());
		crosshairsOnCB.setChecked(settings.isScopeDrawCrosshairs());
		cardinalDirectionsOnCB.setChecked(settings.isScopeDrawCardinalDirections());
		telradOnCB.setChecked(settings.isScopeDrawTelrad());
		showWhenNotConnectedCB.setChecked(settings.isScopeDrawWhenDisconnected());
		// Coordinate system 2 selects horizon and 1 selects equatorial, matching the values
		// written in onClick.
		horizonCoordsRB.setChecked(settings.getScopeCoordSystem() == 2);
		equatorialCoordsRB.setChecked(settings.getScopeCoordSystem() == 1);
		setFieldRotationBtn.setText(String.format(getString(R.string.setscopedisplay_rotationangle), settings.getScopeFieldRotation()));
		// Must follow the assignment of settings above, because it reads
		// isScopeDrawWhenDisconnected.
		updateFieldRotationBtn();
        Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
		Utility.reloadListView(fovListView, listAdapter);
		mainView.requestLayout();
		
		SettingsMainFragment.updateIfNeeded();

		// Registered last, after the controls and list already reflect the current data.
		UserData.currentUserData().addFetchedDataListenerForKey(this, FOVIndicator.getDataUpdateKey());
		}

    public void refresh(boolean showActivity)
        {
        if (showActivity)
            SkySafariActivity.currentInstance.showActivity(true);
        UserData.loadCurrentUserData(false, new CountCallback()
            {
            @Override
            public void done(int i, ParseException e)
                {
                // Stops whichever indicator was started: the activity indicator when showActivity
                // is true, the swipe spinner otherwise. A load error is reported in an alert.
                if (showActivity)
                    SkySafariActivity.currentInstance.showActivity(false);
                else
                    swipeLayout.setRefreshing(false);
                // isAdded guards getString and getActivity, since the load may finish after the
                // fragment is detached.
                if (e != null && isAdded())
                    Utility.showAlert(getActivity(), getString(R.string.setscopedisplay_title), e.getLocalizedMessage(), null);
                }
            });
        }

	//-----------------------------------------------------------------------------------------------------------------

	private void updateFieldRotationBtn()
		{
		// Enabled when the overlay is drawn while disconnected or when a telescope connection is
		// open.
		setFieldRotationBtn.setEnabled(settings.isScopeDrawWhenDisconnected() || Telescope.isTelescopeOpen());
		}

	//-----------------------------------------------------------------------------------------------------------------

	private class ListAdapter extends BaseAdapter
		{
		public boolean areAllItemsEnabled()
			{
			return true;
			}

		public int getCount()
			{
			// The count is read live from UserData on every call, so it follows adds and deletes
			// without any cached copy.
			return UserData.currentUserData().getFOVIndicators().size();
			}

		public Object getItem(int position)
			{
			// Returns no item, so callers work from the position and look the indicator up in
			// UserData themselves.
			return null;
			}

		public long getItemId(int position)
			{
			// The row id is just the position; hasStableIds reports false because ids shift when
			// rows move.
			return position;
			}

		public int getItemViewType(int position)
			{
			return 0;
			}

		public View getView(int position, View convertView, ViewGroup parent)
			{
			FOVIndicator			fovIndicator = UserData.currentUserData().getFOVIndicators().get(position);

			LayoutInflater		inflater = getActivity().getLayoutInflater();
			// convertView is reused when given, so only the first display of each row slot
			// inflates a layout.
			View				view = (convertView != null) ? convertView : inflater.inflate(R.layout.fov_settings_row, null, true);

			// setup the row
			TextView			mainText = (TextView) view.findViewById(R.id.fovRow_mainText);
			TextView			subText = (TextView) view.findViewById(R.id.fovRow_subText);
			CheckBox			cb = (CheckBox) view.findViewById(R.id.fovRow_checkBox);
			mainText.setText(fovIndicator.getDescriptionText());
			subText.setText(fovIndicator.getDetailText());
			cb.setChecked(fovIndicator.getFOVOn());
			// Row checkbox clicks reach onClick and fall through to its final CheckBox branch.
			cb.setOnClickListener(ScopeDisplayFragment.this);
			Utility.colorize(view, true, false);
			
			// make a map from each row/view to the fov it represents
			rowViewToFOVMap.put(view, fovIndicator);

			return view;
			}

		public int getViewTypeCount()
			{
			return 1;
			}

		public boolean hasStableIds()
			{
			return false;
			}

		public boolean isEmpty()
			{
			return false;
			}

		public boolean isEnabled(int position)
			{
			return true;
			}

		/**
		 * Observers are not stored, so notifyDataSetChanged reaches no list view; the fragment
		 * instead refreshes the list through Utility.reloadListView.
		 */
		public void registerDataSetObserver(DataSetObserver observer)
			{
			}

		public void unregisterDataSetObserver(DataSetObserver observer)
			{
			}
		}

	//-----------------------------------------------------------------------------------------------------------------
    }
