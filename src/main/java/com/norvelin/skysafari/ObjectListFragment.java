package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Shows an ObjectList. When showSettings is true, row 0 is a settings row and every object row is
 * shifted down by one.
 */
public class ObjectListFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener, Constants
    {
    private ListView mainList;
    private ObjectListAdapter listAdapter;
    private int numObjects;
    private SkyObjectID[] objectIDs;
    private double[] objectTimes;
    private Button makeObservingListBtn;
    private String title;
    private boolean indexed;
    private boolean showCommonName;
    private View settingsRowView;
    private int originalSortType;

    ObjectList objectList;
    boolean showSettings;

    // The row of the subsearch this list belongs to. It is used to save and
    // restore the position of this list after drilling down and popping back.
    int searchRow;

    // Keep track of whether the list is a result of a text search.
    boolean searchResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        mainView = inflater.inflate(R.layout.object_list, container, false);

        // With no list supplied, a placeholder list stands in so the field reads below have an
        // object to read.
        if (objectList == null)
            {
            objectList = new ObjectList();
            objectList.title = "Null ObjectList";
            }

        numObjects = objectList.count;
        objectIDs = objectList.skyObjectIDs;
        objectTimes = objectList.objectTimes;
        title = objectList.title;
        indexed = objectList.indexed;
        showCommonName = objectList.showCommonName;
        originalSortType = objectList.sortType;

        // Text search results are titled with their count, e.g. 12 matches are formatted into
        // objectlist_numFound.
        if (searchResults)
            installCustomTitle(String.format(getString(R.string.objectlist_numFound), numObjects));
        else
            installCustomTitle(objectList.title);
        
        // Only SkySafari Plus, Pro, Star Seek and Stella Access get the ability to view
        // and edit their sort orders. Also never show the option for history.
        if (!CommonActivity.SKY_SAFARI_PLUS && !CommonActivity.SKY_SAFARI_PRO && !CommonActivity.STAR_SEEK && !CommonActivity.STELLA_ACCESS)
            showSettings = false;

        if (objectList.isHistory)
            showSettings = false;

        makeObservingListBtn = (Button) mainView.findViewById(R.id.objectList_makeObservingListBtn);

        mainList = (ListView) mainView.findViewById(R.id.objectList_mainList);

        // Fast scroll is only worth it for long lists, here more than 100 rows.
        if (numObjects > 100)
            mainList.setFastScrollEnabled(true);

        mainList.setOnItemClickListener(this);

        listAdapter = new ObjectListAdapter();
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);

        makeObservingListBtn.setOnClickListener(this);

        // Only show the button to set as observing list for searches,
        // and not for SkyBox, SkySafari Lite or SkyPortal
        if (!searchResults || CommonActivity.SKY_BOX || CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
            makeObservingListBtn.setVisibility(View.GONE);

        // The settings row is inflated once and returned for row 0 on every getView call, so its
        // text must be updated in place.
        settingsRowView = inflater.inflate(R.layout.object_list_row_settings, null, true);
        adjustSettingsRowView();

        Utility.colorize(settingsRowView, true, false);
        Utility.colorize(mainList.getRootView(), true, false);

        // Restore the list position recorded for this subsearch row during pause
        mainList.setSelectionFromTop(SkySafariActivity.getLastSubSearchVisiblePos(searchRow, 0), SkySafariActivity.getLastSubSearchTop(searchRow, 0));

        return mainView;
        }

    @Override
    public void onClick(View view)
        {
        if (view == makeObservingListBtn)
            ObservingListsMgr.makeIntoObservingList(objectList);
        }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
        {
        // Undo the settings row offset. With settings shown, tapped row 1 is objectIDs[0], and row
        // 0 becomes -1, which opens the settings.
        if (showSettings)
            pos--;

        if (pos < 0)
            {
            // Record the sort type before launching the settings so that
            // a change can be detected on resume
            originalSortType = objectList.sortType;

            // Launch the list settings fragment
            ListSettingsFragment listSettingsFragment = new ListSettingsFragment();
            listSettingsFragment.objectList = objectList;
            listSettingsFragment.listTitle = title;

            CommonFragment.addFragment(listSettingsFragment, containerResourceID);
            }
        else
            {
            // The selection is stored in the chart, the activity and the defaults before the info
            // fragment is added.
            SkyChart.setSelectedObject(objectIDs[pos]);

            SkySafariActivity.currentInstance.updateSelectedObject();
            Settings.updateSelectedObjectInDefaults();

            // Launch the object info fragment.
            ObjectInfoFragment infoFrag = new ObjectInfoFragment();
            CommonFragment.addFragment(infoFrag, R.id.mainContentView);
            }
        }

    @Override
    public void onPause()
        {
        super.onPause();

        // Save the first visible row and its pixel offset under searchRow, so onCreateView can
        // restore the same scroll.
        SkySafariActivity.setLastSubSearchVisiblePos(searchRow, mainList.getFirstVisiblePosition(), 0);

        View v = mainList.getChildAt(0);
        // An empty list has no child views, so the offset falls back to 0.
        int top = (v == null) ? 0 : v.getTop();

        SkySafariActivity.setLastSubSearchTop(searchRow, top, 0);
        }

    @Override
    public void onResume()
        {
        super.onResume();

        // Have we changed the sort order? If so, we need to resort while
        // accounting for the special "Tonight's best" sort requiring rise/set time
        if (objectList.sortType != originalSortType)
            {
            // Sorting may replace objectList when the sort type is 0, so the adapter and settings
            // row are refreshed only after it.
            sortObjectList();
            
            listAdapter.notifyDataSetChanged();
            mainList.invalidateViews();
            adjustSettingsRowView();
            }
        // The history list may have changed, so refresh it
        else if(objectList.isHistory)
            {
            listAdapter.notifyDataSetChanged();
            mainList.invalidateViews();
            }
        }
    
    /**
     * Rewrites the settings row subtitle as "sorted by" plus the name of the current sort type.
     */
    private void adjustSettingsRowView()
        {
        TextView mainText = (TextView) settingsRowView.findViewById(R.id.objectList_settingsRow_mainText);
        TextView subText = (TextView) settingsRowView.findViewById(R.id.objectList_settingsRow_subText);

        mainText.setText(R.string.objectlist_listsettings);
        subText.setText(getString(R.string.generic_app_sortedby) + ListSettingsFragment.stringForSortType(objectList.sortType));
        }
    
    /**
     * A fresh row view is inflated on every getView call; reuseView is not used.
     */
    private class ObjectListAdapter extends BaseAdapter
        {
        @Override
        public boolean areAllItemsEnabled()
            {
            return true;
            }

        @Override
        public boolean isEnabled(int index)
            {
            return true;
            }

        @Override
        public boolean isEmpty()
            {
            return (numObjects == 0);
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
            int count;

            // In Lite, SkyPortal and Starry Night Edu builds the count never includes the settings
            // row, even when showSettings is true.
            if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL || CommonActivity.STARRY_NIGHT_EDU)
                count = numObjects;
            else
                count = showSettings ? (numObjects + 1) : numObjects;

            return count;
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

            // Same offset as onItemClick. Index -1 returns the shared settings row.
            if (showSettings)
                index--;

            if (index < 0)
                {
                view = settingsRowView;

                return view;
                }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.object_list_row, null, true);

            ImageView thumbView = (ImageView) view.findViewById(R.id.objectListRow_image);
            TextView mainTextView = (TextView) view.findViewById(R.id.objectListRow_mainText);
            TextView subText1View = (TextView) view.findViewById(R.id.objectListRow_subText1);
            TextView subText2View = (TextView) view.findViewById(R.id.objectListRow_subText2);

            // Chrome builds enlarge text by 10%, e.g. 20 px becomes 22 px. Both subtexts take the
            // size scaled from subText1.
            if (CommonActivity.FOR_CHROME)
                {
                float textSize = mainTextView.getTextSize();
                mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.1f);

                textSize = subText1View.getTextSize();
                textSize *= 1.1f;
                subText1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                subText2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

            thumbView.setImageBitmap(Utility.findIconFor(objectIDs[index]));

            String[] description = new String[1]; 

            String name = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), objectIDs[index], 
            		(showCommonName ? SkyObject.kObjectNameStyleCommonThenCatalog : SkyObject.kObjectNameStyleCatalogThenCommon));

            // When this returns false the row is shown greyed out, but the description text is
            // still used below.
            if (!SkyChart.getSkyObjectDescription(objectIDs[index], description, true, false, true))
                {
                mainTextView.setEnabled(false);
                subText1View.setTextColor(getResources().getColor(R.color.disabled_subtext));
                subText2View.setTextColor(getResources().getColor(R.color.disabled_subtext));
                }

            // The first description line goes to subText1 and the second to subText2. Any further
            // lines are not shown.
            String[] ss = description[0].split("\n");

            mainTextView.setText(name);

            // If we're displaying a list of "Visible at..." times, show the
            // time that the list was created for
            if (objectTimes == null)
                subText1View.setText(ss[0]);
            else
                subText1View.setText(SkyChart.formatLocalDateTime(getString(R.string.objectlist_visibleat), objectTimes[index]));

            subText2View.setText(ss.length > 1 ? ss[1] : "");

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
    
    /**
     * The sun RA global is set only for the "Tonight's best" sort and is reset to 0.0 once the
     * sort is done, so no other sort sees it.
     */
    private void sortObjectList()
        {
        // Check if we're using the special "Tonights best" sort. If so, we need to
        // compute the rise/set time of the sun so that calcs are relative to it
        if (objectList.sortType == 6 && 
        	objectList.settingsSortTypeMethodName.equals("setTonightsBestSort"))
            {
            Planet sun = SkyDatabase.getPlanet(0, SkyChart.getCSkyChartPtr());

            // Compute the rise/set time of the Sun and use it for reference for the
            // "Tonight's best" sort. Use astronomical twilight (-18 deg)
            SkyChart.computeObjectRiseSetTime(sun.cSkyObjectPtr, (short) -1, AstroLib.DEG_TO_RAD(-18.0));
            SkyChart.computeObjectRiseSetTime(sun.cSkyObjectPtr, (short) 1, AstroLib.DEG_TO_RAD(-18.0));

            // Set the RA of the sun as a reference for the sort
            MutableDouble alpha = new MutableDouble();
            MutableDouble delta = new MutableDouble();
            // If the sun's coordinates can't be read, the sun RA is not set for this sort.
            if (SkyChart.getObjectCoordinates(sun.cSkyObjectPtr, 0, alpha, delta))
            	{
	            SkyChart.setGSunRA(alpha.value);
            	}
            }
        else
            SkyChart.setGSunRA(0.0);

        // A sort type of zero means the default was used, in which case we
        // re-create the list in order to retrieve and apply its default sort type.
        if (objectList.sortType == 0)
            {
            Settings settings = SkySafariActivity.currentInstance.settings;
            // This replaces the objectList field with a freshly loaded list of the same title
            // before its default sort is applied.
            objectList = ObjectListMgr.getList(objectList.title, settings);
            objectList.sortType = ObjectListMgr.defaultSortTypeForList(objectList.title);
            SkyChart.sortSearchResults(objectList.skyObjectIDs, objectList.count, objectList.sortType);
            numObjects = objectList.count;
            objectIDs = objectList.skyObjectIDs;
            objectTimes = objectList.objectTimes;
            }
        else
            {
            SkyChart.sortSearchResults(objectList.skyObjectIDs, objectList.count, objectList.sortType);
            }

        // Clear the special sun RA member used for "Tonight's best" sorts
        SkyChart.setGSunRA(0.0);

        // We've re-applied the sort order. Save the new setting to the Settings data
        Settings settings = SkySafariActivity.currentInstance.settings;

        try
            {
            // Lookup the settings setter method we need to invoke
            Method settingsSortTypeMethod = settings.getClass().getMethod(objectList.settingsSortTypeMethodName, int.class);

            // Invoke it, applying the parameter (sort type value)
            settingsSortTypeMethod.invoke(settings, objectList.sortType);
            }
        catch (NoSuchMethodException ex)
            {
            System.out.println( "Could not look up Settings method: " + objectList.settingsSortTypeMethodName);
            }
        catch (IllegalArgumentException ex)
            {
            System.out.println( "IllegalArgumentException invoking settingsSortTypeMethod");
            }
        catch (IllegalAccessException ex)
            {
            System.out.println( "IllegalAccessException invoking settingsSortTypeMethod");
            }
        catch (InvocationTargetException ex)
            {
            System.out.println( "InvocationTargetException invoking settingsSortTypeMethod");
            }
        }
    }
