/*
 * Shows the search screen: a text field and button that run a name search, above a list whose
 * first row is a section heading and whose other rows are the object-list titles from
 * ObjectListMgr, each with an icon loaded from assets. onCreateView fetches the titles and
 * registers this fragment as the listener for the field, the button and the list, and the adapter
 * reads the titles array on every call. A typed search goes through doSearch, which opens the
 * object info screen for a single hit or an ObjectListFragment for several, while tapping a title
 * opens that stored list. The list's scroll position is kept in static SkySafariActivity fields
 * across pause and re-creation.
 */
package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class SearchFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener {

	public static final String SEARCH_ROW = "SearchRow";

	ListView mainList;
	SearchListAdapter listAdapter;
	EditText searchTF;
	Button searchBtn;

	String[] titlesOfLists;
    
    boolean justCreated;

	/**
	 * Adapter with one layout per row: row 0 is the "common objects" heading and row n (n ≥ 1)
	 * shows titlesOfLists[n-1], so with three titles getCount gives four rows.
	 */
	private class SearchListAdapter extends BaseAdapter {

		public int getCount() { return titlesOfLists.length + 1; } // extra space for leading section header
		public Object getItem(int position) { return null; }
 	    public long getItemId(int position) { return position; }
	    public boolean hasStableIds() { return false; }
	    public int getViewTypeCount() { return 1; }
	    public int getItemViewType(int position) { return -1; }
	    public boolean isEmpty() { return false; }
	    /**
	     * Observers are ignored, so notifyDataSetChanged reaches no list; onResume therefore also
	     * calls invalidateViews to make the rows redraw.
	     */
	    public void registerDataSetObserver(DataSetObserver observer) { /* do nothing */ }
	    public void unregisterDataSetObserver(DataSetObserver observer) { /* do nothing */ }

		public boolean areAllItemsEnabled() { return false; }
		/**
		 * Row 0, the heading, is disabled; every title row is enabled and can be clicked.
		 */
		public boolean isEnabled(int position) { 
			if (position == 0 || position == titlesOfLists.length+1) return false;
			else return true; 
		}
		
    	/**
    	 * Inflates a new row on each call without reusing convertView, then tints it through
    	 * Utility.colorize.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {

    		View resultView = null;
    		LayoutInflater inflater = getActivity().getLayoutInflater();
    		
    		if (position < 0) { // advanced
	    		resultView = inflater.inflate(R.layout.simple_row, null, true);
	    		
	        	TextView mainText = (TextView) resultView.findViewById(R.id.simpleDisclosureRow_mainText);
	        	mainText.setText(R.string.searchfrag_searchadvanced);
    		}
    		
    		// Simple list of rows
    		else if (position == 0) { // common objects
    			resultView = inflater.inflate(R.layout.list_section_heading, null, true);

	        	TextView mainText = (TextView) resultView.findViewById(R.id.listSection_mainText);
	        	mainText.setText(R.string.searchfrag_commonobj);
    		}
    		else if (position > 0 && position < titlesOfLists.length + 1) { // given a list title
    			resultView = inflater.inflate(R.layout.simple_row_with_icon, null, true);
    			View thisView = resultView;
    			
	        	TextView mainText = (TextView) thisView.findViewById(R.id.simpleDisclosureRowWithIcon_mainText);
	        	ImageView iconView = (ImageView) thisView.findViewById(R.id.simpleDisclosureRowWithIcon_iconView);
	        	
	        	String myString = titlesOfLists[position - 1];
	        	// The FOR_CHROME build enlarges the title font by 20% of its current pixel size,
	        	// e.g. 20px becomes 24px; because each row is newly inflated, the scaling never
	        	// compounds.
	        	if (CommonActivity.FOR_CHROME) {
	        		mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainText.getTextSize() * 1.2f);
	        	}
        		mainText.setText(myString);
        		iconView.setImageBitmap(findSearchIconImageForList(myString));
    		}
    		
    		Utility.colorize(resultView, true, false);
    		return resultView;
    	}
	}
	@Override
	public void onPause() {
		super.onPause();
		
		// Hides the search field and button while paused; onResume shows them again.
		searchBtn.setVisibility(View.INVISIBLE);
		searchTF.setVisibility(View.INVISIBLE);
        justCreated = false;
		
		// Saves the first visible row and its pixel offset so onCreateView can restore the scroll
		// position; with no child row the offset falls back to 0.
		SkySafariActivity.lastSearchVisiblePos = mainList.getFirstVisiblePosition();
		View v = mainList.getChildAt(0);
        SkySafariActivity.lastSearchTop = (v == null) ? 0 : v.getTop(); 
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		searchBtn.setVisibility(View.VISIBLE);
		searchTF.setVisibility(View.VISIBLE);

		// refresh the list rows
		listAdapter.notifyDataSetChanged();
		mainList.invalidateViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		helpFilename = "Search.html";
		
		mainView = inflater.inflate(R.layout.search, container, false);

		// install the custom title
		
		installCustomTitle(getString(R.string.searchfrag_search));

		// The titles must be loaded before the adapter is created, because getCount and getView
		// read this array directly.
		titlesOfLists = ObjectListMgr.getTitlesOfLists();

		mainList = (ListView) mainView.findViewById(R.id.search_mainList);
		searchTF = (EditText) mainView.findViewById(R.id.search_searchTF);
		
		searchBtn = (Button) mainView.findViewById(R.id.search_searchBtn);
		searchBtn.setOnClickListener(this);
		
		searchTF.setOnEditorActionListener(this);
		mainList.setOnItemClickListener(this);
		
		listAdapter = new SearchListAdapter();
		mainList.setAdapter(listAdapter);
		
        Utility.removeOverscroll(mainList);

        // In night vision mode the hint text is cleared.
        if (SkySafariActivity.isNightVision()) {
        	searchTF.setHint("");
        }
        Utility.colorize(mainList.getRootView(), true, false);
        // Restores the scroll position saved by onPause.
        mainList.setSelectionFromTop(SkySafariActivity.lastSearchVisiblePos, SkySafariActivity.lastSearchTop);
        justCreated = true;

		return mainView;
	}

	/**
	 * Maps a list title to a generic icon asset, with several titles sharing one image (the three
	 * star lists; named deep-sky, NGC and IC), then decodes it into a Bitmap. Returns null when no
	 * asset descriptor is found or decoding fails. The stream and the descriptor are closed in the
	 * finally block whether or not reading succeeds.
	 */
	private Bitmap findSearchIconImageForList(String title) {
		ObjectListMgr.loadIndividualListTitles();
		
		String fileName = null;
		
		if (title.equals(ObjectListMgr.kHistoryList))
			
			fileName = "Icons/Generic/generic_history.png";
		
		else if (title.equals(ObjectListMgr.kTonightsBestList))
		
			fileName = "Icons/Generic/generic_tonightsBest.png";
		
		else if (title.equals(ObjectListMgr.kPlanetList))
			
			fileName = "Icons/Generic/generic_planet.png";
		
		else if (title.equals(ObjectListMgr.kMoonList))
			
			fileName = "Icons/Generic/generic_moon.png";
		
		else if (title.equals(ObjectListMgr.kAsteroidList))
			
			fileName = "Icons/Generic/generic_minorplanet.png";
		
		else if (title.equals(ObjectListMgr.kCometList))
			
			fileName = "Icons/Generic/generic_comet.png";
		
		else if (title.equals(ObjectListMgr.kSatelliteList))
			
			fileName = "Icons/Generic/generic_satellite.png";
		
		else if ((title.equals(ObjectListMgr.kNamedStarList)) ||
				 (title.equals(ObjectListMgr.kBrightStarList)) ||
				 (title.equals(ObjectListMgr.kNearbyStarList)))
			
			fileName = "Icons/Generic/generic_star.png";
		
		else if (title.equals(ObjectListMgr.kDoubleStarList))
			
			fileName = "Icons/Generic/generic_doublestar.png";
		
		else if (title.equals(ObjectListMgr.kVariableStarList))
			
			fileName = "Icons/Generic/generic_variablestar.png";
		
		else if ((title.equals(ObjectListMgr.kNamedDeepSkyList)) ||
				 (title.equals(ObjectListMgr.kNGCList)) ||
				 (title.equals(ObjectListMgr.kICList)))
			
			fileName = "Icons/Generic/generic_galaxy.png";
		
		else if (title.equals(ObjectListMgr.kMessierList))
			
			fileName = "Icons/Generic/generic_messier.png";
		
		else if (title.equals(ObjectListMgr.kCaldwellList))
			
			fileName = "Icons/Generic/generic_caldwell.png";
		
		else if (title.equals(ObjectListMgr.kConstellationList))
			
			fileName = "Icons/Generic/generic_constellation.png";
		
		else if (title.equals(ObjectListMgr.kAsterismList))
			
			fileName = "Icons/Generic/generic_asterism.png";
		
		else if (title.equals(ObjectListMgr.kMeteorShowerList))
			
			fileName = "Icons/Generic/generic_meteorshower.png";		


		// create bitmap from this file
		AssetFileDescriptor assetFileDescriptor = Utility.getAssetFileDescriptor(fileName);
		Bitmap image = null;
		
		if (assetFileDescriptor != null) {
			InputStream stream = null;
			try {
				stream = assetFileDescriptor.createInputStream();
				image = BitmapFactory.decodeStream(stream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (stream != null) stream.close();
					assetFileDescriptor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return image;
	}		

	/**
	 * Row 0 is the heading, so the list index is position-1. A list with no objects shows a short
	 * toast instead of opening an empty ObjectListFragment.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (position-1 < titlesOfLists.length) { // user clicked on a list


			ObjectList thisList = ObjectListMgr.getList(titlesOfLists[position-1], SkySafariActivity.currentInstance.settings);

		    if (thisList.count != 0) {
				ObjectListFragment objListFragment = new ObjectListFragment();
				objListFragment.objectList = thisList;
				objListFragment.showSettings = true;
				CommonFragment.addFragment(objListFragment, R.id.search_mainContentView);
			} else {
				Toast.makeText(SkySafariActivity.currentActivity,
					R.string.searchfrag_noobjectstodisplay,
					Toast.LENGTH_SHORT
				).show();		
		    }
		}
	}


	/**
	 * Makes the object the chart's selection and saves it to defaults. It then opens the info
	 * screen in the activity's main content container, not in this fragment's container.
	 */
	private void showObjectInfo(SkyObjectID object) {
		
		SkyChart.setSelectedObject(object);
		Settings.updateSelectedObjectInDefaults();

		ObjectInfoFragment objectInfoFragment = new ObjectInfoFragment();
		CommonFragment.addFragment(objectInfoFragment, R.id.mainContentView);
	}

	/**
	 * Empty input only shows an alert. Otherwise the database is searched with duplicates allowed
	 * and all filters cleared, writing at most 10000 matches into the ID array from ObjectListMgr.
	 * The returned count tells how many leading entries are valid. Results are sorted before
	 * branching: no hits show an alert, one hit goes straight to the object info screen, and more
	 * hits open a result list. The keyboard is hidden only after a non-empty search.
	 */
	private void doSearch(String searchTerms) {
	
		
		if (searchTerms.length() == 0) {
			
			Utility.showAlert(
				getActivity(),
				getString(R.string.searchfrag_searchnotfound),
				getString(R.string.searchfrag_searchenterobjectname),
				null
			);
			
		} else {
			
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.clearAllFilters();

			SkyObjectID[] foundObjects = ObjectListMgr.getSkyObjectIDs();

			int countOfFoundObjects = SkyDatabase.findSkyObjects(searchTerms, foundObjects, 10000);
	
			int kSearchResultsSortType = 3;
			SkyChart.sortSearchResults(foundObjects, countOfFoundObjects, kSearchResultsSortType);
			
			if (countOfFoundObjects == 0) {

				Utility.showAlert(
					getActivity(),
					getString(R.string.searchfrag_searchnotfound),
					getString(R.string.searchfrag_noresultsfound),
					null
				);
				
			} else if (countOfFoundObjects == 1) {
	
				showObjectInfo(foundObjects[0]);
				
			} else {
				// The list holds the whole array, but its count limits it to the found entries; it
				// is unindexed and shows common names.
				ObjectList searchList = new ObjectList();
				searchList.skyObjectIDs = foundObjects;
				searchList.count = countOfFoundObjects;
				searchList.title = getString(R.string.searchfrag_searchresultstitle);
				searchList.indexed = false;
				searchList.showCommonName = true;
		
			    ObjectListFragment objectListFragment = new ObjectListFragment();
			    objectListFragment.objectList = searchList;
			    // searchResults marks this as a result list and settings are hidden, unlike lists
			    // opened from onItemClick.
			    objectListFragment.searchResults = true;
			    objectListFragment.showSettings = false;
			    
			    CommonFragment.addFragment(objectListFragment, R.id.search_mainContentView);
			}
			Utility.hideKeyboard(this);
			
		}
		
	}
	
	public void onClick(View view) {
		
		if (view == searchBtn) {
			String searchTerms = searchTF.getText().toString();
			doSearch(searchTerms);
		}
	}

	/**
	 * Runs the search only on the key-down of Enter, so one press searches once. Editor actions
	 * that arrive without a KeyEvent return false and are left to default handling.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		boolean returnCode = false;
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			doSearch(searchTF.getText().toString());
			returnCode = true;
		}
		return returnCode;
	}
}
