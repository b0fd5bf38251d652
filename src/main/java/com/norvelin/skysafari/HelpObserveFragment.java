/*
 * Shows the Observe help submenu, a fixed list of six article rows, and opens the tapped row's
 * HTML page in a WebViewFragment. onCreateView fills entries and attaches a private ListAdapter
 * that indexes into it. onItemClick reads the same list by the tapped position. No build flags or
 * headings are involved, so every row can be tapped.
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

public class HelpObserveFragment extends CustomTitleFragment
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
        
        // Each third argument is a file name under Help/EN/ and must match a bundled page,
        // including its spaces.
        entries.add (new ListEntry (getString(R.string.help_planner), ListEntry.ITEM_ENTRY, "Planner Help.html"));
        entries.add (new ListEntry (getString(R.string.help_observinglists), ListEntry.ITEM_ENTRY, "Observing Lists.html"));
        entries.add (new ListEntry (getString(R.string.help_sessions), ListEntry.ITEM_ENTRY, "Sessions.html"));
        entries.add (new ListEntry (getString(R.string.help_observingsites), ListEntry.ITEM_ENTRY, "Observing Sites.html"));
        entries.add (new ListEntry (getString(R.string.help_scopedisplay), ListEntry.ITEM_ENTRY, "Scope Display.html"));
        entries.add (new ListEntry (getString(R.string.help_scopeequipment), ListEntry.ITEM_ENTRY, "Scope Equipment.html"));
        
    	mainList = (ListView) mainView.findViewById (R.id.helpList_mainList);
    	mainList.setOnItemClickListener(this);

    	// The adapter is attached after all six rows are added, because it ignores change
    	// notifications.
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
			// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle these rows and
			// getView inflates a new one on every call.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ListEntry entry = entries.get(position);
			View rowView;
			LayoutInflater li = HelpObserveFragment.this.getActivity().getLayoutInflater();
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

			// The row is inflated after onCreateView colorized mainView, so it needs its own
			// colorize call.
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
		 * Observers are ignored, so entries must stay as built in onCreateView.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)	{}

		@Override
		public boolean areAllItemsEnabled() 
		{
			// Returning true agrees with isEnabled only while entries holds no SECTION_ENTRY row,
			// which is the case for the six rows added above.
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
		// The row type is not checked here, so every row is treated as a page. For example,
		// "Sessions.html" becomes SKYSAFARIDATA_PREFIX + "Help/EN/Sessions.html" followed by the
		// CSS suffix from Utility.getCSSFileString().
		ListEntry entry = entries.get (position);
    	String url = String.format (SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/%s%s", entry.urlStr, Utility.getCSSFileString());
        WebViewFragment df = new WebViewFragment();
        df.url = url;
        df.title = entry.title;
        CommonFragment.addFragment (df, R.id.mainContentView);
	}

}
