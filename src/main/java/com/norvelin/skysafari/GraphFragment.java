package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

public class GraphFragment extends CustomTitleFragment implements View.OnClickListener {

    private CheckBox selectedObjectCB;
    private CheckBox sunCB;
    private CheckBox moonCB;
    private FrameLayout chartViewHolder;

    private ChartView chartView;
    private boolean selectedObjectWasLocked;
    /**
     * Every graph slot below this count is rewritten on each update, so a slot left over from an
     * earlier selection is always cleared.
     */
    private static int MAX_GRAPH_OBJECTS = 10;

    private static String GRAPH_SELECTED_OBJECT_KEY = "GraphSelectedObject";
    private static String GRAPH_SUN_KEY = "GraphSun";
    private static String GRAPH_MOON_KEY = "GraphMoon";

    private double initialTime;

    private float oldChartWidth;
    private float oldChartHeight;

    /**
     * All three checkbox states are saved on any click, whichever box was tapped. commit() writes
     * them before the graph is rebuilt.
     */
    @Override
    public void onClick(View arg0) {
        //Save the state of the checkboxes
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        sp.putBoolean(GRAPH_SELECTED_OBJECT_KEY, selectedObjectCB.isChecked());
        sp.putBoolean(GRAPH_SUN_KEY, sunCB.isChecked());
        sp.putBoolean(GRAPH_MOON_KEY, moonCB.isChecked());
        sp.commit();

        updateGraphedObjects();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.graph_view, container, false);
        installCustomTitle(getString(R.string.graph_tool_title));
        chartViewHolder = (FrameLayout)mainView.findViewById(R.id.graphView_chartViewHolder);

        selectedObjectCB = (CheckBox)mainView.findViewById(R.id.graphView_selectedObjectCB);
        sunCB = (CheckBox)mainView.findViewById(R.id.graphView_sunCB);
        moonCB = (CheckBox)mainView.findViewById(R.id.graphView_moonCB);
        selectedObjectCB.setOnClickListener(this);
        sunCB.setOnClickListener(this);
        moonCB.setOnClickListener(this);

        //Restore checkbox states using preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Each box defaults to checked, so the first time the tool opens it graphs the selected
        // object, the Sun and the Moon.
        selectedObjectCB.setChecked(sp.getBoolean(GRAPH_SELECTED_OBJECT_KEY, true));
        sunCB.setChecked(sp.getBoolean(GRAPH_SUN_KEY, true));
        moonCB.setChecked(sp.getBoolean(GRAPH_MOON_KEY, true));

        //Get the name of the current object
        SkyObjectID selectedObjectID = SkyChart.getSelectedObjectID();
        String selectedObjectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), selectedObjectID, SkyObject.kObjectNameStyleCatalogThenCommon);

        //Set the name of the currently selected object, this could change from a previous instance of this tool
        selectedObjectCB.setText(selectedObjectName);

        Utility.colorize(chartViewHolder.getRootView(),  true,  false);

        return mainView;
    }

    /**
     * Borrows the shared chart view from the main activity and turns it into a graph. The size is
     * captured first so restoreChartView can give the sky chart its old bounds back.
     */
    private void installChartView() {
        //Remember if the object was locked, so it can be restored when the tool goes away
        selectedObjectWasLocked = SkyChart.getSelectedObjectLocked();

        //Pull the chart view from the main activity
        chartView = SkySafariActivity.currentInstance.uninstallChartView();
        oldChartWidth = chartView.getWidth();
        oldChartHeight = chartView.getHeight();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //Resize the chart
        SkyChart.setChartBounds(0, 0, 0, 0);
        SkyChart.setGraphRect(0, 0, chartView.getWidth(), chartView.getHeight());

        chartViewHolder.addView(chartView, params);
        updateGraphedObjects();
    }

    /**
     * The lock is only ever set back on, never cleared, and only if it was on when the tool
     * opened.
     */
    private void restoreChartView() {
        //Put the old chart size back after we are done doing a graph
        if(chartView.getParent() == chartViewHolder) { //Only if the chart is still held by this tool
            if(selectedObjectWasLocked) {
                SkyChart.setSelectedObjectLocked(true);
            }
            SkyChart.setGraphRect(0, 0, 0, 0);
            SkyChart.setChartBounds(0, 0, oldChartWidth, oldChartHeight);
            chartViewHolder.removeView(chartView);
            SkySafariActivity.currentInstance.installChartView(chartView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(chartView.getParent() == chartViewHolder) { //Only if the chart is still held by this tool
            // Live adjust is turned off before the view goes back to the main activity.
            chartView.setDoingLiveAdjust(false);
            restoreChartView();

            //If the time was changed while the graph was open, notify the main activity
            if(SkyChart.getJulianDate() != initialTime) {
                SkySafariActivity.currentInstance.timeDateChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The time is captured before the chart is installed, so onPause can tell whether the time
        // changed while the graph was showing.
        initialTime = SkyChart.getJulianDate();
        installChartView();
        chartView.setDoingLiveAdjust(true);
    }

    /**
     * Checked objects fill the slots in order, with no gaps: selected object, then Sun, then Moon.
     * For example, with only Sun and Moon checked, the Sun goes in slot 0, the Moon in slot 1, and
     * slots 2 to 9 get the empty ID.
     */
    private void updateGraphedObjects() {
        //Put the selected objects in the SkyChart
        SkyObjectID objectID;
        int index = 0;
        if(selectedObjectCB.isChecked()){
            objectID = SkyChart.getSelectedObjectID();
            SkyChart.setGraphObjectID(index, objectID);
            index++;
        }

        if(sunCB.isChecked()){
            objectID = new SkyObjectID();
            SkyObjectID.setSunSkyObjectID(objectID);
            SkyChart.setGraphObjectID(index, objectID);
            index++;
        }

        if(moonCB.isChecked()){
            objectID = new SkyObjectID();
            SkyObjectID.setMoonSkyObjectID(objectID);
            SkyChart.setGraphObjectID(index, objectID);
            index++;
        }

        // A single empty ID object is shared by all the remaining slots.
        objectID = new SkyObjectID(); //Make an ID which will look like an empty (bad) ID
        while(index < GraphFragment.MAX_GRAPH_OBJECTS){
            SkyChart.setGraphObjectID(index, objectID);
            index++;
        }

        //Tell the graph to redraw
        chartView.setNeedsDisplay();
    }
}
