/*
 * Builds the top-level help menu as a flat list of rows, then routes each tap by the row's type.
 * Which rows appear depends on the build flags in CommonActivity and on whether the chart's
 * current position is nearest a United States location. onCreateView fills the entries list once,
 * in display order, and hands it to a private ListAdapter that reads it by index. onItemClick
 * reads the same list by the tapped position, so both depend on entries staying unchanged after
 * the adapter is set. Article rows open a bundled HTML page in a WebViewFragment, submenu rows
 * push another help fragment into R.id.mainContentView, and the other rows start actions such as
 * emailing the log, rating the app or opening a web page.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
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

public class HelpMainFragment extends CustomTitleFragment
		implements AdapterView.OnItemClickListener {
	
	public static final String CELESTRON_PRIVACY_POLICY_URL = "https://www.brand-partner.example/pages/legal-and-privacy-notices";
	public static final String SKYSAFARI_PRIVACY_POLICY_URL = "https://www.app-vendor.example/privacy.html";
	
	
	private final static int PLUS_ONE_REQUEST_CODE = 345678;
	/**
	 * Rows in display order; a row's index in this list is its position in both getView and
	 * onItemClick.
	 */
	ArrayList<ListEntry> entries;
	ListView mainList;
	
    @Override
    public View onCreateView (LayoutInflater li, ViewGroup container, Bundle savedState)
    {
    	mainView = li.inflate(R.layout.help_list, container, false);
    	
    	installCustomTitle(getString(R.string.help_title));
    	
    	Settings theSettings = SkySafariActivity.currentInstance.settings;
    	
        entries = new ArrayList<ListEntry>();
        
        // Local astronomy events are only offered for locations in the United States.
        UserLocation nearestLoc[] = new UserLocation[1];
        LocationData.findNearestLocation(SkyChart.getLongitude(), 
        		SkyChart.getLatitude(), 
        		nearestLoc, true);
        // The comparison is exact and case-sensitive, and calling equals on the literal gives
        // false rather than throwing when group is null.
        boolean isInUS = "United States".equals (nearestLoc[0].group);
        
    	// A SECTION_ENTRY is a heading row with an empty urlStr; headings are disabled by the
    	// adapter, so they never reach onItemClick.
    	entries.add (new ListEntry (
    			getString (R.string.help_general), 
    			ListEntry.SECTION_ENTRY, ""));
    	// For ITEM_ENTRY rows the third argument is a file name that onItemClick places under
    	// Help/EN/, so it must match a bundled page exactly, spaces and extension included.
    	if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
	        entries.add (new ListEntry (
	        		getString(R.string.help_dataMigration), 
	        		ListEntry.ITEM_ENTRY, "Data Migration Android.html"));
        entries.add (new ListEntry (
        		getString(R.string.help_introduction), 
        		ListEntry.ITEM_ENTRY, "Introduction.html"));
        // Exactly one of these two rows is added: SKY_PORTAL builds get the quick-start page and
        // every other build gets the Basic Concepts submenu.
        if (CommonActivity.SKY_PORTAL)
	    	entries.add (new ListEntry (
	    			getString(R.string.help_quickstart), 
	    			ListEntry.ITEM_ENTRY, "Quick Start.html"));
        else
        entries.add (new ListEntry (
    			getString(R.string.help_basicconcepts),
    			ListEntry.BASIC_CONCEPTS_ENTRY, ""));
        if (isInUS)
        	entries.add (new ListEntry (
        			getString(R.string.help_localastroevents),
        			ListEntry.NIGHT_SKY_NETWORK_ENTRY, ""));
        entries.add (new ListEntry (
    			getString(R.string.help_links),
    			ListEntry.LINKS_ENTRY, ""));
        
    	entries.add (new ListEntry (
    			getString (R.string.help_appspecific), 
    			ListEntry.SECTION_ENTRY, ""));
    	entries.add (new ListEntry (
    			getString(R.string.help_skychart), 
    			ListEntry.ITEM_ENTRY, "Sky Chart.html"));
    	if (CommonActivity.STARRY_NIGHT_EDU)
	        entries.add (new ListEntry (
	        		getString(R.string.help_lessons), 
	        		ListEntry.ITEM_ENTRY, "Lessons.html"));
        entries.add (new ListEntry (
        		getString(R.string.help_search), 
        		ListEntry.ITEM_ENTRY, "Search.html"));
    	
    	entries.add (new ListEntry (
    			getString(R.string.help_selection),
    			ListEntry.SELECTION_ENTRY, ""));
        
        entries.add (new ListEntry (
        		getString(R.string.help_settings), 
        		ListEntry.SETTINGS_ENTRY, ""));
        
    	// This flag set is the same one that decides whether HelpSelectionFragment lists its Graph
    	// and Measure pages.
    	if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || 
    		CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
	        entries.add (new ListEntry (
	        		getString(R.string.help_observe),
	        		ListEntry.OBSERVE_ENTRY, ""));
    	entries.add (new ListEntry (
    			getString(R.string.help_timeflow), 
    			ListEntry.ITEM_ENTRY, "Time Flow.html"));
    	if (! (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL || CommonActivity.STARRY_NIGHT_EDU))
	    	entries.add (new ListEntry (
	    			getString(R.string.help_scopecontrol), 
	    			ListEntry.ITEM_ENTRY, "Scope Control.html"));
    	if (! CommonActivity.STARRY_NIGHT_EDU)
	        entries.add (new ListEntry (
	        		getString(R.string.help_tonightataglance), 
	        		ListEntry.ITEM_ENTRY, "Tonight at a Glance.html"));
    	if (! CommonActivity.FOR_CHROME)
	    	entries.add (new ListEntry (
	    			getString(R.string.help_compass), 
	    			ListEntry.ITEM_ENTRY, "Compass & AR.html"));
    	entries.add (new ListEntry (
    			getString(R.string.help_nightvision), 
    			ListEntry.ITEM_ENTRY, "Night Vision.html"));
    	entries.add (new ListEntry (
        		getString(R.string.help_skyweek),
        		ListEntry.ITEM_ENTRY, "SkyWeek.html"));
        
    	// If the package lookup throws NameNotFoundException, the version heading is silently
    	// skipped and the rows below are still added, so they then sit under the preceding
    	// heading.
    	try
    	{
	    	Activity ac = this.getActivity();
	    	PackageInfo pInfo = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
	    	// The heading text is built from appName() and the package's versionName rather than a
	    	// string resource; as a SECTION_ENTRY it cannot be tapped.
	    	entries.add (new ListEntry (SkySafariActivity.appName() + ", ver " + pInfo.versionName, ListEntry.SECTION_ENTRY, ""));
    	}
    	catch (PackageManager.NameNotFoundException e)
    	{	}
    	
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
        	entries.add (new ListEntry (
        			getString(R.string.help_rateongoogleplay), 
        			ListEntry.RATE_ON_GOOGLE_PLAY_ENTRY, ""));
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
        	entries.add (new ListEntry (
        			getString(R.string.help_communityforums), 
        			ListEntry.COMMUNITY_FORUMS_ENTRY, ""));
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.SKY_BOX || CommonActivity.SKY_PORTAL)
        	entries.add (new ListEntry (
        			getString(R.string.help_privacypolicy), 
        			ListEntry.PRIVACY_POLICY_ENTRY, ""));
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO)
	        entries.add (new ListEntry (
	    			getString(R.string.help_joinemaillist), 
	    			ListEntry.JOIN_EMAIL_LIST_ENTRY, ""));
        // Both builds get an EMAIL_LOG_FILE_ENTRY; only the label differs, and onItemClick handles
        // both with Utility.emailLogFile.
        if (CommonActivity.FOR_CHROME)
        	entries.add (new ListEntry (
        			getString(R.string.help_savelogfile), 
        			ListEntry.EMAIL_LOG_FILE_ENTRY, ""));
        else
	        entries.add (new ListEntry (
	        		getString(R.string.help_emaillogfile), 
	        		ListEntry.EMAIL_LOG_FILE_ENTRY, ""));
        
    	mainList = (ListView) mainView.findViewById (R.id.helpList_mainList);
    	mainList.setOnItemClickListener(this);

    	// The adapter reads entries directly and ignores observers, so it is attached only after
    	// the list is complete.
    	HelpListAdapter adapter = new HelpListAdapter();
    	mainList.setAdapter(adapter);
    	Utility.removeOverscroll(mainList);
    	mainList.setDivider(null);
    	
    	Utility.colorize(mainView, true, false);
    	
    	return mainView;
    }

    /**
     * Minimal ListAdapter over entries: it builds row views but has no support for data-change
     * notification.
     */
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
			// getItem gives null, so code needing the row looks it up in entries by position, as
			// onItemClick does.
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
			// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, which tells ListView not to recycle these
			// rows; getView correspondingly ignores convertView and inflates a new row on every
			// call.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ListEntry entry = entries.get (position);
			LayoutInflater li = HelpMainFragment.this.getActivity().getLayoutInflater();

			View rowView;
			// Headings and all other rows use different layouts and text view ids; every
			// non-heading type, whatever its action, shares simple_row.
			if (entry.type == ListEntry.SECTION_ENTRY)
			{
				rowView = li.inflate(R.layout.list_section_heading, null, true);
				TextView mainText = (TextView) rowView.findViewById (R.id.listSection_mainText);
				// With a null typeface and NORMAL style, TextView resets the heading to the
				// default typeface without bold or italic.
				mainText.setTypeface(null, Typeface.NORMAL);
				mainText.setText (entry.title);
				if (CommonActivity.FOR_CHROME)
				{
					// getTextSize returns pixels, so the enlarged value is set back in
					// COMPLEX_UNIT_PX; for example, 40 px becomes 52 px. Using the default sp unit
					// would scale it by the font density a second time.
					float textSize = mainText.getTextSize();
					textSize *= 1.3f;
					mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
			}
			else
			{
				rowView = li.inflate (R.layout.simple_row, null, true);
				TextView mainText = (TextView) rowView.findViewById (R.id.simpleDisclosureRow_mainText);
				mainText.setText (entry.title);
				if (CommonActivity.FOR_CHROME)
				{
					float textSize = mainText.getTextSize();
					textSize *= 1.3f;
					mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
			}

			// Rows are inflated after onCreateView colorized mainView, so each new row has to be
			// colorized on its own.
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

		/**
		 * Observers are dropped, so change notifications can never reach the ListView; entries
		 * must not change after setAdapter.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) 	{}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)	{}

		@Override
		public boolean areAllItemsEnabled() 
		{
			// This is false because heading rows are disabled, which makes ListView ask isEnabled
			// for each row before handling a click on it.
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return (entries.get(position).type == ListEntry.SECTION_ENTRY)? false : true;
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListEntry entry = entries.get (position);
		// Only enabled rows arrive here, so SECTION_ENTRY has no branch; a type with no matching
		// branch does nothing.
		if (entry.type == ListEntry.ITEM_ENTRY)
        {
        	// For example, "Sky Chart.html" becomes SKYSAFARIDATA_PREFIX + "Help/EN/Sky
        	// Chart.html" followed by whatever Utility.getCSSFileString() returns.
        	String url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/" + entry.urlStr + Utility.getCSSFileString();
            WebViewFragment df = new WebViewFragment();
            df.title = entry.title;
            df.url = url;
            // Each branch that opens a page or submenu adds a new fragment into mainContentView on
            // top of this menu.
            CommonFragment.addFragment (df, R.id.mainContentView);
        }
        else if (entry.type == ListEntry.BASIC_CONCEPTS_ENTRY)
        {
        	CommonFragment.addFragment(new HelpBasicConceptsFragment(), R.id.mainContentView);
        }
        else if (entry.type == ListEntry.LINKS_ENTRY)
        {
        	CommonFragment.addFragment(new LinksListFragment(), R.id.mainContentView);
        }
        else if (entry.type == ListEntry.SETTINGS_ENTRY)
        {
        	CommonFragment.addFragment(new HelpSettingsFragment(), R.id.mainContentView);
        }
        else if (entry.type == ListEntry.SELECTION_ENTRY)
        {
        	CommonFragment.addFragment(new HelpSelectionFragment(), R.id.mainContentView);
        }
        else if (entry.type == ListEntry.OBSERVE_ENTRY)
        {
        	CommonFragment.addFragment(new HelpObserveFragment(), R.id.mainContentView);
        }
        else if (entry.type == ListEntry.NIGHT_SKY_NETWORK_ENTRY)
        {
        	CommonFragment.addFragment(new NightSkyNetworkFragment(), R.id.mainContentView);
        }
        else if (entry.type == ListEntry.EMAIL_LOG_FILE_ENTRY)
        {
        	Utility.emailLogFile(this.getActivity());
        }
        else if (entry.type == ListEntry.RATE_ON_GOOGLE_PLAY_ENTRY)
        {
        	Utility.rateApp (this.getActivity());
        }
        else if (entry.type == ListEntry.COMMUNITY_FORUMS_ENTRY)
        {
            // This opens the page in an outside activity through ACTION_VIEW; startActivity throws
            // ActivityNotFoundException if no installed app handles the intent.
            Intent changePage;
        	String url = "https://support.app-maker.example/hc/en-us/community/topics";
        	changePage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(changePage);
        }
        else if (entry.type == ListEntry.PRIVACY_POLICY_ENTRY)
        {
        	String url;
        	// SKY_BOX and SKY_PORTAL builds get the first policy constant and all other builds the
        	// second. Unlike the help pages, no title is set on the WebViewFragment here.
        	if (CommonActivity.SKY_BOX|| CommonActivity.SKY_PORTAL)
        	{
        		url = CELESTRON_PRIVACY_POLICY_URL;
        	}
        	else
        	{
        		url = SKYSAFARI_PRIVACY_POLICY_URL;
        	}
        	
            WebViewFragment df = new WebViewFragment();
            df.url = url;
            CommonFragment.addFragment (df, R.id.mainContentView);
        }
        else if (entry.type == ListEntry.JOIN_EMAIL_LIST_ENTRY)
        {
        	// url stays null in builds other than these three, and then the tap does nothing; the
        	// row itself is only added in those three builds.
        	String url = null;
        	if (CommonActivity.SKY_SAFARI_LITE)
        		url = "https://www.app-product.example/mailinglist/android/basic";
        	else if (CommonActivity.SKY_SAFARI_PLUS)
        		url = "https://www.app-product.example/mailinglist/android/plus";
        	else if (CommonActivity.SKY_SAFARI_PRO)
        		url = "https://www.app-product.example/mailinglist/android/pro";
        	if (null != url)
        	{
	            WebViewFragment df = new WebViewFragment();
	            df.url = url;
	            CommonFragment.addFragment (df, R.id.mainContentView);
        	}
        }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
}
