/*
 * Shows the currently selected sky object and the user's eStars in one list. onCreate logs in
 * through a Sytosoft instance, reads the chart's selected object and attaches the adapter.
 * onResume refreshes the filtered star list, then tells the list to recount and redraw. The
 * adapter lays out fixed rows at positions 0–2 and then one row per entry of
 * sytosoft.filteredStars. Each star row looks up its catalog number in the sky database to get a
 * description.
 */
package com.lorratia.sytosoft;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorratia.skysafari.CustomTitleActivity;
import com.lorratia.skysafari.R;
import com.lorratia.skysafari.SkyChart;
import com.lorratia.skysafari.SkyDatabase;
import com.lorratia.skysafari.SkyObject;
import com.lorratia.skysafari.SkyObjectID;
import com.lorratia.skysafari.Utility;

public class EStarsActivity extends CustomTitleActivity implements AdapterView.OnItemClickListener {
	private Sytosoft sytosoft;
	private ListView mainList;
	private EStarsListAdapter listAdapter;
	private String selectedStarInfo;
	private String selectedStarName;

	/**
	 * Searches the sky database for a catalog number and returns a result only when exactly one
	 * match comes back (n == 1). Otherwise it logs a message and returns null.
	 */
	private SkyObjectID findStar(String catnum) {
		SkyObjectID[] ids = new SkyObjectID[1];

		// These calls change global database search settings before the search, and the settings
		// stay changed after this method returns.
		SkyDatabase.setFindDuplicates(true);
		SkyDatabase.clearAllFilters();

		int n = SkyDatabase.findSkyObjects(catnum, ids, 1);
		SkyChart.sortSearchResults(ids, n, 3);

		SkyObjectID result = null;
		if (n == 1)
			result = ids[0];
		else
			System.out.println(String.format("Unable to find skyObjectID for %s", catnum));

		return result;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.estars);
        
        // The adapter's getCount reads sytosoft.filteredStars, so sytosoft must exist before the
        // adapter is attached below; while filteredStars is null the list has zero rows.
        sytosoft = new Sytosoft();
        sytosoft.login(this);
        
        updateSelectedStarInfo();
        
        // Prepare the eStars list.
        mainList = (ListView)findViewById(R.id.eStars_mainList);
        mainList.setOnItemClickListener(this);
        listAdapter = new EStarsListAdapter();
        mainList.setAdapter(listAdapter);
       
        Utility.removeOverscrollFooter(mainList);
       
        Utility.colorize(mainList.getRootView(), true, false);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 	}
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        
    	// The star list is refreshed before notifyDataSetChanged so that getCount sees the new
    	// size.
    	sytosoft.updateFilteredStars(this);
    	updateSelectedStarInfo();
    	listAdapter.notifyDataSetChanged();
    	// notifyDataSetChanged tells the list that the row count may have changed.
    	// invalidateViews also makes the rows redraw.
    	mainList.invalidateViews();
    }
    
    private void updateSelectedStarInfo() {
    	selectedStarName = "";
    	selectedStarInfo = "Not an eStar.";
    	
    	// val is a one-element out-parameter that getSkyObjectDescription fills, replacing the
    	// "Not an eStar." default set above.
    	SkyObjectID selectedObjectID = SkyChart.getSelectedObjectID();
    	String[] val = new String[1];
        SkyChart.getSkyObjectDescription(selectedObjectID, val);
        selectedStarInfo = val[0];
        selectedStarName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), selectedObjectID, true);
    }
    
    private class EStarsListAdapter extends BaseAdapter {
		@Override public boolean areAllItemsEnabled() { return false; }

		// Three header rows, then one row per star (or a single placeholder row when empty).
		@Override
		public int getCount() {
			if (sytosoft.filteredStars == null) return 0;

			if (sytosoft.filteredStars.size() == 0) return 4;
			else return 3 + sytosoft.filteredStars.size();
		}

		@Override public Object getItem(int position) { return null; }
		@Override public long getItemId(int position) { return position; }
		/**
		 * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not recycle these views;
		 * getView never reads convertView either.
		 */
		@Override public int getItemViewType(int position) { return -1; }
		@Override public int getViewTypeCount() { return 1; }
		@Override public boolean hasStableIds() { return false; }
		@Override public boolean isEmpty() { return false; }

		/**
		 * Positions 0 and 2 are section headings and cannot be clicked. Because areAllItemsEnabled
		 * returns false, the ListView checks each position here.
		 */
		@Override 
		public boolean isEnabled(int pos) { 
			return pos != 0 && pos != 2; 
		}
		
		@Override public void registerDataSetObserver(DataSetObserver observer) { super.registerDataSetObserver(observer); }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { super.unregisterDataSetObserver(observer); }

		/**
		 * Inflates a new view on every call; the branches below are chosen by position alone.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
            LayoutInflater inflater = getLayoutInflater();
            if (position == 0) {
	      		v = inflater.inflate(R.layout.list_section_heading, null, true);
	      		TextView mainText = (TextView)v.findViewById(R.id.listSection_mainText);
	      		mainText.setTextSize(20.0f);
	      		mainText.setPadding(mainText.getPaddingLeft(), 6, mainText.getPaddingRight(), 6);
	      		mainText.setText("Currently Selected Object");
	     	}
	     	else if (position == 1) {
	      		v = inflater.inflate(R.layout.main_settings_row, null, true);
	      		TextView mainText = (TextView)v.findViewById(R.id.objectListRow_mainText);
	      		TextView subText = (TextView)v.findViewById(R.id.objectListRow_subText);
	      		mainText.setText("Bieber's Star");
	      		subText.setText("Oh no");
	     	}
	     	else if (position == 2) {
	      		v = inflater.inflate(R.layout.list_section_heading_customizable, null, true);
	      		TextView mainText = (TextView)v.findViewById(R.id.listSectionCustomizable_mainText);
	      		mainText.setText("My eStars");
	     	}
	     	else {
	     		String mainTextStr = "";
	      		// Position 3 is the placeholder when no stars pass the filter. Its text is "No
	      		// eStars Found" if any of the three filter preferences is set, and "You Haven't
	      		// Claimed Any eStars" otherwise.
	      		if (sytosoft.filteredStars.size() == 0) {
	      			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EStarsActivity.this); 
					String userName = prefs.getString("FilterUserName", null);
					String occasion = prefs.getString("FilterOccasion", null);
					String dateClaimed = prefs.getString("FilterDateClaimed", null);
		      		
					if (userName != null || occasion != null || dateClaimed != null)
		  				mainTextStr = "No eStars Found";
					else
						mainTextStr = "You Haven't Claimed Any eStars";
	      			
		      		TextView textView = (TextView)inflater.inflate(R.layout.list_item, null, true);
		      		v = textView;
		      		textView.setText(mainTextStr);
		      		// Returning early here means the placeholder row skips the colorize call at
		      		// the end.
		      		return v;
	      		} else {

					// Star rows start after the three fixed rows, so position 3 maps to star 0 and
					// position 7 to star 4.
					SytosoftStarData metaData = sytosoft.filteredStars.get(position-3);
		      		String[] val = new String[1];

					// A database search runs each time a star row is drawn. If no single match is
					// found, the sub-text falls back to the raw catalog number.
					SkyObjectID id = findStar(metaData.catnum);
					if (id != null)
						SkyChart.getSkyObjectDescription(id, val);
	      			else
	      				val[0] = metaData.catnum;
	      			
	      			v = inflater.inflate(R.layout.main_settings_row, null, true);
		      		TextView mainText = (TextView)v.findViewById(R.id.objectListRow_mainText);
		      		TextView subText = (TextView)v.findViewById(R.id.objectListRow_subText);
		      		mainText.setText(metaData.customName);
		      		subText.setText(val[0]);
	      		}
	     	}

			// Applies coloring to every row except the empty-list placeholder.
			Utility.colorize(v, true, false);

			return v;
		}
	}
}
