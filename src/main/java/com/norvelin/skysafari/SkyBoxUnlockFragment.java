/*
 * Lists the telescope model names from SkyBox's native model table and stores the tapped name as a
 * string preference. The static getters read that preference back, and any non-null value counts
 * as unlocked. onCreateView copies the names once, in index order, so a list position equals a
 * model index. onItemClick then uses that position to pick the name, commits it and pops back.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * SkyBox is unlocked by choosing the telescope model it is used with, from the engine's list of
 * SkyBox models. The chosen model's name is kept in the default preferences; it selects the
 * objects offered and is sent to the scope on connecting.
 */
public class SkyBoxUnlockFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener
{
    /**
     * Reading and writing share this key, and a renamed key would leave any stored model unread,
     * so isUnlocked would return false.
     */
    static final String TELESCOPE_MODEL_KEY = "SkyBoxTelescopeModel";

    private ArrayList<String> modelNames;

    /** The chosen model's name, or null while none is chosen. */
    public static String getSkyBoxTelescopeModel()
    {
        // The application context lets this static method work without a fragment or activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return prefs.getString(TELESCOPE_MODEL_KEY, null);
    }

    public static boolean isUnlocked()
    {
        return getSkyBoxTelescopeModel() != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.help_list, container, false);
        installCustomTitle(getString(R.string.skyBoxUnlock_title));

        modelNames = new ArrayList<String>();
        // A count of 0 gives an empty list, leaving no model to choose.
        int count = SkyBox.getNumSkyBoxModels();
        for (int i = 0; i < count; i++)
        {
            SkyBoxModelInfo info = new SkyBoxModelInfo();
            SkyBox.getSkyBoxModelInfoAtIndex(i, info);
            modelNames.add(info.name);
        }

        ListView mainList = (ListView) mainView.findViewById(R.id.helpList_mainList);
        // Overriding getView colours every row as it is created or recycled, since the rows are
        // not in mainView when it is colourised.
        mainList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_row, R.id.simpleDisclosureRow_mainText, modelNames)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = super.getView(position, convertView, parent);
                Utility.colorize(row, true, false);
                return row;
            }
        });
        mainList.setOnItemClickListener(this);
        Utility.removeOverscroll(mainList);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
        // The adapter is backed by this same list, so position indexes it directly.
        editor.putString(TELESCOPE_MODEL_KEY, modelNames.get(position));
        // Because commit is synchronous, the menu's onResume, which runs after popFragment, reads
        // the new name.
        editor.commit();
        popFragment();
    }
}
