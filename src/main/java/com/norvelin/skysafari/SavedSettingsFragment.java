/*
 * Lists the saved settings by name below a fixed first row and, on a tap, either writes the
 * current settings to a new file or reads one back. onCreateView scans the folder and caches the
 * names in savedNames. The adapter and onItemClick both index that list with position minus one,
 * since row 0 is the save action. After a save the folder is rescanned and the list redrawn so the
 * new entry appears, and the settings root menu refreshes its saved-settings count.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Save and Restore Settings, opened from the settings menu. The first row saves the current
 * settings as a new named file in Utility.savedSettingsDir(), under a name no saved settings use
 * yet and with a generated description; each saved settings file below it, tapped, is read back
 * onto the chart, and the settings screens close.
 */
public class SavedSettingsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {

    private ListView mainList;
    /**
     * Names from the last scan; whenever the folder changes this must be replaced and the list
     * redrawn together, or rows show stale entries.
     */
    private List<String> savedNames;
    private Settings settings;

    private class SavedSettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra row for the save action at position 0, so even with no saved files the
            // list still has that row.
            return savedNames.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = getActivity().getLayoutInflater().inflate(R.layout.main_settings_row, null, true);
            TextView mainText = (TextView) rowView.findViewById(R.id.mainSettingsRow_mainText);
            TextView subText = (TextView) rowView.findViewById(R.id.mainSettingsRow_subText);
            if (position == 0) {
                mainText.setText("Save Current Settings");
                // Previews the name a save would use now, from the same generator onItemClick
                // calls.
                subText.setText(settings.generateDefaultName());
            } else {
                String name = savedNames.get(position - 1);
                mainText.setText(name);
                // The description comes from the saved file, looked up by name each time the row
                // is drawn.
                subText.setText(Settings.readDescriptionFromFile(savedFile(name)));
            }
            Utility.colorize(rowView, true, false);
            return rowView;
        }
    }

    private static File savedFile(String name) {
        // Names from the scan are file names with the extension removed, so adding it back gives
        // the file's path.
        return new File(Utility.savedSettingsDir(), name + SavedSettingsMgr.SAVED_SETTINGS_EXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = SkySafariActivity.currentInstance.settings;

        mainView = inflater.inflate(R.layout.main_settings, container, false);
        installCustomTitle(getString(R.string.help_savedsettings));
        helpFilename = "Settings Files.html";

        // Scanning before reading the list makes files added or removed since the last visit show
        // up.
        SavedSettingsMgr.scanForSavedSettings();
        savedNames = SavedSettingsMgr.getSavedSettingsList();

        mainList = (ListView) mainView.findViewById(R.id.mainSettings_mainList);
        mainList.setOnItemClickListener(this);
        mainList.setAdapter(new SavedSettingsAdapter());
        Utility.removeOverscroll(mainList);
        Utility.colorize(mainList.getRootView(), true, false);

        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // The settings keep this name, but the file uses its file-system-safe form, so the
            // next scan may list a name that differs from it.
            String name = settings.generateDefaultName();
            settings.setSavedSettingsName(name);
            settings.setSavedSettingsDescription(settings.generateDefaultDescription());
            settings.saveToFile(savedFile(Utility.makeNameFileSystemSafe(name)));
            // Rescan and redraw so the new file appears; invalidateViews is enough because
            // getCount and getView read savedNames directly.
            SavedSettingsMgr.scanForSavedSettings();
            savedNames = SavedSettingsMgr.getSavedSettingsList();
            mainList.invalidateViews();
            SettingsMainFragment.updateIfNeeded();
        } else {
            // position - 1 skips the save row.
            settings.readFromFile(savedFile(savedNames.get(position - 1)));
            // The settings menu saves the restored settings as the current ones when it closes.
            CommonFragment.popToFragmentNamed(null);
        }
    }
}
