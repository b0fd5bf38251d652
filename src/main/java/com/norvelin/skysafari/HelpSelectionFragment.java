/*
 * Shows the Selection help submenu, a list of article rows chosen by build flags in
 * CommonActivity, and opens the tapped row's HTML page in a WebViewFragment. onCreateView builds
 * entries once and attaches a private ListAdapter that reads it by index. onItemClick maps the
 * tapped position back to the same list. For example, with only SKY_SAFARI_LITE set the rows are
 * Object Info, Center, Orbit, GalaxyView, Pronounce and Audio Tour.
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

import java.util.ArrayList;

public class HelpSelectionFragment extends CustomTitleFragment
	implements AdapterView.OnItemClickListener
{
	private ArrayList<ListEntry> entries;
	private ListView mainList;
	
    @Override
    public View onCreateView (LayoutInflater li, ViewGroup container, Bundle savedState)
    {
    	mainView = li.inflate(R.layout.help_list, container, false);
    	
    	installCustomTitle (getString(R.string.help_settingshelp));
        
        entries = new ArrayList<ListEntry>();
        
        // Object Info and Center are added in every build and always come first.
        entries.add (new ListEntry (getString(R.string.help_objectinfo), ListEntry.ITEM_ENTRY, "Object Info.html"));
        entries.add (new ListEntry (getString(R.string.help_center), ListEntry.ITEM_ENTRY, "Center.html"));
        // Graph and Measure share this four-flag condition; HelpMainFragment uses the same flags
        // to decide whether to offer its Observe submenu.
        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || 
        	CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
	        entries.add (new ListEntry (getString(R.string.help_graph), ListEntry.ITEM_ENTRY, "Graph.html"));
        // Orbit is left out only when SKY_PORTAL is set.
        if (! CommonActivity.SKY_PORTAL)
        	entries.add (new ListEntry (getString(R.string.help_orbit), ListEntry.ITEM_ENTRY, "Orbit.html"));
        // These three pages appear only when SKY_SAFARI_LITE is set, and they sit between Orbit
        // and Measure.
        if (CommonActivity.SKY_SAFARI_LITE)
        {
	        entries.add (new ListEntry (getString(R.string.help_galaxyview), ListEntry.ITEM_ENTRY, "GalaxyView.html"));
	        entries.add (new ListEntry (getString(R.string.help_pronounce), ListEntry.ITEM_ENTRY, "Pronounce.html"));
	        entries.add (new ListEntry (getString(R.string.help_audiotour), ListEntry.ITEM_ENTRY, "Audio.html"));
        }
        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || 
            CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
	        entries.add (new ListEntry (getString(R.string.help_measure), ListEntry.ITEM_ENTRY, "Measure.html"));
        
    	mainList = (ListView) mainView.findViewById (R.id.helpList_mainList);
    	mainList.setOnItemClickListener(this);

    	// The adapter is attached only once entries is final, since it has no way to learn of
    	// later changes.
    	HelpListAdapter adapter = new HelpListAdapter();
    	mainList.setAdapter(adapter);
    	Utility.removeOverscroll(mainList);
    	mainList.setDivider(null);
    	
    	Utility.colorize(mainView, true, false);
    	
    	return mainView;
    }

    private class HelpListAdapter implements ListAdapter
    {
		public HelpListAdapter()
		{
		}
		
		@Override
		public int getCount() 
		{
			return entries.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public int getItemViewType(int position) 
		{
			// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE: rows are never recycled, and convertView is
			// ignored in favour of a fresh inflate each time.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ListEntry entry = entries.get(position);
			View rowView;
			LayoutInflater li = HelpSelectionFragment.this.getActivity().getLayoutInflater();
			if (entry.type == ListEntry.SECTION_ENTRY)
			{
				rowView = li.inflate(R.layout.list_section_heading, null, true);
				TextView mainText = (TextView) rowView.findViewById (R.id.listSection_mainText);
				mainText.setText (entries.get(position).title);
				if (CommonActivity.FOR_CHROME)
				{
					float textSize = mainText.getTextSize();
					textSize *= 1.3f;
					mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
			}
			else
			{
				rowView = li.inflate (R.layout.simple_row, null, true);
				TextView mainText = (TextView) rowView.findViewById (R.id.simpleDisclosureRow_mainText);
				mainText.setText (entries.get(position).title);
				if (CommonActivity.FOR_CHROME)
				{
					float textSize = mainText.getTextSize();
					textSize *= 1.3f;
					mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
			}

			// Each row is colorized separately because it is created after the colorize call on
			// mainView has run.
			Utility.colorize(rowView, true, false);
			return rowView;
		}

		@Override
		public int getViewTypeCount() 
		{
			return 1;
		}

		@Override
		public boolean hasStableIds() 
		{
			return false;
		}

		@Override
		public boolean isEmpty() 
		{
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) 	{}

		/**
		 * With observers ignored, a change to entries would not be shown; the list is fixed once
		 * setAdapter runs.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)	{}

		@Override
		public boolean areAllItemsEnabled() 
		{
			// This agrees with isEnabled because every flag combination above adds only ITEM_ENTRY
			// rows.
			return true;
		}

		@Override
		public boolean isEnabled(int position) 
		{
			return (entries.get(position).type == ListEntry.SECTION_ENTRY)? false : true;
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// position indexes the entries built in onCreateView, and every row there is an ITEM_ENTRY
		// page, so no type check is made.
		ListEntry entry = entries.get (position);
    	// The %s%s pattern appends urlStr and then the CSS suffix; for example, "Center.html"
    	// becomes SKYSAFARIDATA_PREFIX + "Help/EN/Center.html" plus that suffix.
    	String url = String.format (SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/%s%s", entry.urlStr, Utility.getCSSFileString());
        WebViewFragment df = new WebViewFragment();
        df.url = url;
        df.title = entry.title;
        CommonFragment.addFragment (df, R.id.mainContentView);
	}
}
