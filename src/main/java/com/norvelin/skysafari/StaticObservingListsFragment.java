/*
 * Shows every built-in object list except the history list in a plain ListView and turns a tapped
 * one into an observing list. onCreateView fills the titles field, which is also the adapter's
 * backing list, so a tapped position in onItemClick indexes the same entries the rows show. Rows
 * and the whole view are coloured for the current display mode.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the built-in object lists (not the history). A tap copies that list into a new observing
 * list of the user's and goes back; an alert reports when the new list is saved.
 */
public class StaticObservingListsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
{
    private ArrayList<String> titles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        helpFilename = "Observing Lists.html";
        mainView = inflater.inflate(R.layout.help_list, container, false);
        installCustomTitle(getString(R.string.staticLists_title));

        // Filtering happens here and nowhere else, so the adapter positions and titles always stay
        // aligned; the history list is the one title left out.
        titles = new ArrayList<String>();
        for (String title : ObjectListMgr.getTitlesOfLists())
            if (!title.equals(ObjectListMgr.kHistoryList))
                titles.add(title);

        ListView mainList = (ListView) mainView.findViewById(R.id.helpList_mainList);
        mainList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_row, R.id.simpleDisclosureRow_mainText, titles)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = super.getView(position, convertView, parent);
                // Recycled rows come back from super.getView with their old colouring, so each row
                // is coloured again every time it is bound.
                Utility.colorize(row, true, false);
                return row;
            }
        });
        mainList.setOnItemClickListener(this);
        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Relies on SkySafariActivity.currentInstance being set, since its settings are passed to
        // build the list.
        ObjectList objectList = ObjectListMgr.getList(titles.get(position), SkySafariActivity.currentInstance.settings);
        ObservingListsMgr.makeIntoObservingList(objectList);
        popFragment();
    }
}
