/*
 * Shows a list of tonight's sky objects, each row with its name, icon, type or constellation,
 * distance, rise and set times, plus extra lines for the Sun, the Moon, IRIDIUM objects and SkyBox
 * viewability. reloadData fills fixed arrays and their counts from SkyChart once, when the view is
 * created. In SkyBox mode the list is a heading, the section 0 items, a second heading, then the
 * section 1 items; otherwise it is section 0 alone. The adapter and onItemClick map list positions
 * to array indices by that same layout, so a change to one must be matched in the other. A click
 * selects the object in the chart and opens an ObjectInfoFragment.
 */
package com.norvelin.skysafari;

import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class TonightAtAGlanceFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
{
    /**
     * Capacity of each info array and the limit handed to SkyChart with it: 100 in SkyBox mode, 16
     * otherwise. It is fixed when the class loads, from SKY_BOX.
     */
    private static int MAX_BASIC_INFOS = CommonActivity.SKY_BOX ? 100 : 16;
    
    /**
     * SkyBox group 1, or the planet list outside SkyBox mode; only the first
     * basicInfoSection0Count entries are read.
     */
    private BasicObjectInfo basicInfoSection0[] = new BasicObjectInfo[MAX_BASIC_INFOS];
    private int basicInfoSection0Count;
    /**
     * Filled and read only in SkyBox mode, from SkyBox group 2.
     */
    private BasicObjectInfo basicInfoSection1[] = new BasicObjectInfo[MAX_BASIC_INFOS];
    private int basicInfoSection1Count;

    private ListView mainList;
    private TonightListAdapter listAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        helpFilename = "Tonight at a Glance.html";
        mainView = inflater.inflate(R.layout.tonight, container, false);
        
        String title = getString(CommonActivity.SKY_BOX ? R.string.tonight_title : R.string.tonight_at_a_glance_title);
        installCustomTitle(title);
        
        mainList = (ListView)mainView.findViewById(R.id.tonightList_mainList);
        mainList.setOnItemClickListener(this);
        listAdapter = new TonightListAdapter();
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);
        
        Utility.colorize(mainList.getRootView(), true, false);
        
        // Arrays and counts are filled only here; nothing else in this class calls reloadData.
        reloadData();
        
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SkyObjectID objectID;
        
        // In SkyBox mode the list holds a heading row before each of the two sections.
        if (!CommonActivity.SKY_BOX)
        {
            // Without headings, a list position is the array index itself.
            objectID = basicInfoSection0[position].objectID;
        }
        else if (position < basicInfoSection0Count + 1 && position > 0)
        {
            // Positions 1 to basicInfoSection0Count are section 0 items; with a count of 3,
            // position 2 gives index 1.
            objectID = basicInfoSection0[position - 1].objectID;
        }
        else if (position < basicInfoSection0Count + 1 + 1)
        {
            // Left here are position 0 and position basicInfoSection0Count + 1, the two heading
            // rows, which open nothing.
            return;
        }
        else
        {
            // Skip both headings and section 0: with a section 0 count of 3, position 5 gives
            // section 1 index 0.
            objectID = basicInfoSection1[position - (basicInfoSection0Count + 1 + 1)].objectID;
        }
        
        // updateSelectedObject and updateSelectedObjectInDefaults take no argument, so the chart
        // selection has to be set before they run and before the info fragment opens.
        SkyChart.setSelectedObject(objectID);
        SkySafariActivity.currentInstance.updateSelectedObject();
        Settings.updateSelectedObjectInDefaults();
        
        CommonFragment.addFragment(new ObjectInfoFragment(), R.id.mainContentView);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    /**
     * SkyBox mode loads two object groups, 1 and 2, into the two sections; otherwise only planet
     * info goes into section 0, and section 1 stays unused.
     */
    private void reloadData()
    {
        if (CommonActivity.SKY_BOX)
        {
            basicInfoSection0Count = SkyChart.getSkyBoxBasicObjectInfo(1, basicInfoSection0, MAX_BASIC_INFOS);
            basicInfoSection1Count = SkyChart.getSkyBoxBasicObjectInfo(2, basicInfoSection1, MAX_BASIC_INFOS);
        }
        else
        {
            basicInfoSection0Count = SkyChart.getBasicPlanetInfo(basicInfoSection0, MAX_BASIC_INFOS);
        }
    }

    private class TonightListAdapter extends BaseAdapter
    {
        /**
         * Every row is clickable, headings included; onItemClick ignores heading clicks.
         */
        @Override public boolean isEnabled(int position) {return true;}
        @Override public boolean areAllItemsEnabled() {return true;}
        
        /**
         * Only section 0 is checked; heading rows and section 1 are not counted.
         */
        @Override public boolean isEmpty() {return basicInfoSection0Count == 0;}
        
        @Override public int getViewTypeCount() {return 1;}
        /**
         * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle rows; getView
         * ignores convertView and inflates a fresh row for every call.
         */
        @Override public int getItemViewType(int position) {return -1;}
        
        @Override public boolean hasStableIds() {return false;}
        @Override public long getItemId(int position) {return position;}
        /**
         * No item objects are handed out; clicks and rows look up the arrays by position directly.
         */
        @Override public Object getItem(int position) {return null;}
        
        /**
         * Observers are not kept, so the list is never told of data changes.
         */
        @Override public void registerDataSetObserver(DataSetObserver observer) {}
        @Override public void unregisterDataSetObserver(DataSetObserver observer) {}
        
        @Override
        public int getCount()
        {
            if (CommonActivity.SKY_BOX)
            {
                // Two heading rows are added to the two sections: counts of 3 and 2 give 7 rows.
                return basicInfoSection0Count + 1 + 1 + basicInfoSection1Count;
            }
            else
            {
                return basicInfoSection0Count;
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (CommonActivity.SKY_BOX)
            {
                // Headings sit at position 0 and just after section 0; with a section 0 count of
                // 3, at 0 and 4.
                if (position == 0 || position == basicInfoSection0Count + 1)
                {
                    View headingView;
                    TextView headingText;
                    
                    headingView = getActivity().getLayoutInflater().inflate(R.layout.list_section_heading, null, true);
                    headingText = (TextView)headingView.findViewById(R.id.listSection_mainText);
                    // Position 0 takes the section 1 title; the other heading takes the section 2
                    // title.
                    String sectionTitle = getString(position == 0 ? R.string.tonight_section1_title : R.string.tonight_section2_title);
                    headingText.setText(sectionTitle);
                    
                    return headingView;
                }
            }
            
            BasicObjectInfo basicObjectInfo;
            
            TextView mainText, minorText0, minorText1, minorText2, minorText3;
            TextView minorText_41, minorText_42, minorText_51, minorText_52;
            
            boolean enabled;
            int disabledSubtextColor;
            String objectStr, typeStr, riseStr, setStr;
            String distStr, distLabelStr;
            String lastString;
            
            View rowView;
            ImageView img;
            
            if (CommonActivity.SKY_BOX)
            {
                if (position < basicInfoSection0Count + 1)
                {
                    // Positions 0 and basicInfoSection0Count + 1 returned above as headings, so
                    // here position - 1 is never negative.
                    basicObjectInfo = basicInfoSection0[position - 1];
                }
                else
                {
                    basicObjectInfo = basicInfoSection1[
                            position - (basicInfoSection0Count + 1 + 1)];
                }
            }
            else
            {
                basicObjectInfo = basicInfoSection0[position];
            }
            
            // An alt string starting with a minus sign greys the row out further down.
            enabled = !basicObjectInfo.alt.startsWith("-");
            disabledSubtextColor = getResources().getColor(R.color.disabled_subtext);
            
            rowView = getActivity().getLayoutInflater().inflate(R.layout.tonight_list_row, null, true);
            
            img = (ImageView)rowView.findViewById(R.id.tonightListRow_image);
            
            // Name in sky language 0, used below to recognize special objects.
            int origSkyLanguage = SkyData.getSkyLanguage();
            // The name is fetched in sky language 0 for the Sun, Moon and IRIDIUM checks below.
            // The original language is restored straight after, so the displayed name and later
            // lookups use the user's language.
            SkyData.setSkyLanguage(0);
            objectStr = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), basicObjectInfo.objectID, SkyObject.kObjectNameStyleCommonThenCatalog);
            SkyData.setSkyLanguage(origSkyLanguage);
            
            // This name, in the current sky language, is the one shown to the user.
            String localizedObjStr = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), basicObjectInfo.objectID, SkyObject.kObjectNameStyleCommonThenCatalog);
            
            Bitmap image = Utility.findIconFor(basicObjectInfo.objectID);
            // With no icon found, the image view keeps whatever its layout gives it.
            if (image != null)
            {
                img.setImageBitmap(image);
            }
            
            mainText = (TextView)rowView.findViewById(R.id.tonightListRow_name);
            mainText.setText(localizedObjStr);
            
            minorText0 = (TextView)rowView.findViewById(R.id.tonightListRow_location);
            
            if (CommonActivity.SKY_BOX)
            {
                typeStr = basicObjectInfo.type;
                minorText0.setText(typeStr);
            }
            else
            {
                // Outside SkyBox mode the first subtext is a prefix string joined to the
                // constellation; SkyBox shows the object's type instead.
                lastString = getString(R.string.generic_app_in_lowercase);
                typeStr = basicObjectInfo.constellation;
                minorText0.setText(lastString + typeStr);
            }
            
            minorText1 = (TextView)rowView.findViewById(R.id.tonightListRow_distance);
            
            distLabelStr = getString(R.string.geenric_app_dist);
            distStr = basicObjectInfo.dist;
            minorText1.setText(distLabelStr + distStr);
            
            minorText2 = (TextView)rowView.findViewById(R.id.tonightListRow_rise);
            
            riseStr = basicObjectInfo.rise;
            // An empty rise string shows a fixed text in place of a time; the set string below is
            // treated the same way.
            if (riseStr.length() == 0)
            {
                lastString = getString(R.string.tonight_doesnotrise);
                minorText2.setText(lastString);
            }
            else
            {
                lastString = getString(R.string.tonight_rises);
                minorText2.setText(lastString + riseStr);
            }
            
            minorText3 = (TextView)rowView.findViewById(R.id.tonightListRow_set);
            
            setStr = basicObjectInfo.set;
            if (setStr.length() == 0)
            {
                lastString = getString(R.string.tonight_doesnotset);
                minorText3.setText(lastString);
            }
            else
            {
                lastString = getString(R.string.tonight_sets);
                minorText3.setText(lastString + setStr);
            }
            
            // A greyed row disables the name view and gives each subtext the disabled colour; the
            // extra lines in each branch below get the same colour.
            if (!enabled)
            {
                mainText.setEnabled(false);
                minorText0.setTextColor(disabledSubtextColor);
                minorText1.setTextColor(disabledSubtextColor);
                minorText2.setTextColor(disabledSubtextColor);
                minorText3.setTextColor(disabledSubtextColor);
            }
            
            // Compared against the language 0 name, so the check holds whatever sky language the
            // user picked.
            if (objectStr.equals("Sun"))
            {
                minorText_41 = (TextView)rowView.findViewById(R.id.tonightListRow_41);
                String dawnStr = basicObjectInfo.dawn;
                lastString = getString(R.string.tonight_dawn);
                minorText_41.setText(lastString + dawnStr);
                
                minorText_42 = (TextView)rowView.findViewById(R.id.tonightListRow_42);
                String duskStr = basicObjectInfo.dusk;
                lastString = getString(R.string.tonight_dusk);
                minorText_42.setText(lastString + duskStr);
                
                minorText_51 = (TextView)rowView.findViewById(R.id.tonightListRow_51);
                // Only two extra lines are used for the Sun, dawn and dusk, so the third and
                // fourth are hidden; the Moon branch does the same with new and full.
                minorText_51.setVisibility(View.GONE);
                
                minorText_52 = (TextView)rowView.findViewById(R.id.tonightListRow_52);
                minorText_52.setVisibility(View.GONE);
                
                if (!enabled)
                {
                    minorText_41.setTextColor(disabledSubtextColor);
                    minorText_42.setTextColor(disabledSubtextColor);
                }
            }
            else if (objectStr.equals("Moon"))
            {
                minorText_41 = (TextView)rowView.findViewById(R.id.tonightListRow_41);
                String newStr = basicObjectInfo.newmoon;
                lastString = getString(R.string.tonight_new);
                minorText_41.setText(lastString + newStr);
                
                minorText_42 = (TextView)rowView.findViewById(R.id.tonightListRow_42);
                String fullStr = basicObjectInfo.fullmoon;
                lastString = getString(R.string.tonight_full);
                minorText_42.setText(lastString + fullStr);
                
                minorText_51 = (TextView)rowView.findViewById(R.id.tonightListRow_51);
                minorText_51.setVisibility(View.GONE);
                
                minorText_52 = (TextView)rowView.findViewById(R.id.tonightListRow_52);
                minorText_52.setVisibility(View.GONE);
                
                if (!enabled)
                {
                    minorText_41.setTextColor(disabledSubtextColor);
                    minorText_42.setTextColor(disabledSubtextColor);
                }
            }
            else if (objectStr.startsWith("IRIDIUM"))
            {
                minorText_41 = (TextView)rowView.findViewById(R.id.tonightListRow_41);
                String flaresStr = basicObjectInfo.flare;
                lastString = getString(R.string.tonight_flares);
                minorText_41.setText(lastString + flaresStr);
                
                minorText_42 = (TextView)rowView.findViewById(R.id.tonightListRow_42);
                String flareMagStr = basicObjectInfo.flaremag;
                lastString = getString(R.string.tonight_mag);
                minorText_42.setText(lastString + flareMagStr);
                
                minorText_51 = (TextView)rowView.findViewById(R.id.tonightListRow_51);
                String flareAltStr = basicObjectInfo.flarealt;
                lastString = getString(R.string.tonight_alt);
                minorText_51.setText(lastString + flareAltStr);
                
                minorText_52 = (TextView)rowView.findViewById(R.id.tonightListRow_52);
                String flareAzmStr = basicObjectInfo.flareazm;
                lastString = getString(R.string.tonight_azm);
                minorText_52.setText(lastString + flareAzmStr);
                
                if (!enabled)
                {
                    minorText_41.setTextColor(disabledSubtextColor);
                    minorText_42.setTextColor(disabledSubtextColor);
                    minorText_51.setTextColor(disabledSubtextColor);
                    minorText_52.setTextColor(disabledSubtextColor);
                }
            }
            else
            {
                // For any other object, only SkyBox mode can show one extra line, a viewability
                // note at 11 sp; every other extra line is hidden.
                if (CommonActivity.SKY_BOX)
                {
                    minorText_41 = (TextView)rowView.findViewById(R.id.tonightListRow_41);
                    minorText_41.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    
                    // Viewability: 1 = from the city, 2 = from a dark sky.
                    if (basicObjectInfo.viewability == 1)
                    {
                        lastString = getString(R.string.tonight_cityviewable);
                        minorText_41.setText(lastString);
                        
                        // The blue colour is skipped in night vision mode.
                        if (!SkySafariActivity.isNightVision())
                        {
                            minorText_41.setTextColor(ColorStateList.valueOf(0xFF9BC2EF));
                        }
                    }
                    else if (basicObjectInfo.viewability == 2)
                    {
                        lastString = getString(R.string.tonight_darkskyviewable);
                        minorText_41.setText(lastString);
                        
                        if (!SkySafariActivity.isNightVision())
                        {
                            minorText_41.setTextColor(ColorStateList.valueOf(0xFF6496EF));
                        }
                    }
                    else
                    {
                        // Any viewability other than 1 or 2 hides the note.
                        minorText_41.setVisibility(View.GONE);
                    }
                }
                else
                {
                    minorText_41 = (TextView)rowView.findViewById(R.id.tonightListRow_41);
                    // Outside SkyBox mode ordinary objects show no extra lines.
                    minorText_41.setVisibility(View.GONE);
                }
                
                minorText_42 = (TextView)rowView.findViewById(R.id.tonightListRow_42);
                minorText_42.setVisibility(View.GONE);
                
                minorText_51 = (TextView)rowView.findViewById(R.id.tonightListRow_51);
                minorText_51.setVisibility(View.GONE);
                
                minorText_52 = (TextView)rowView.findViewById(R.id.tonightListRow_52);
                minorText_52.setVisibility(View.GONE);
            }
            
            Utility.colorize(rowView, true, false);
            
            return rowView;
        }
    }
}
