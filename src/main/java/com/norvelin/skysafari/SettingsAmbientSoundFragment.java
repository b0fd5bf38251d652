/*
 * Shows a radio list of ambient sounds and saves the tapped choice to the shared Settings object.
 * refreshSoundList builds two name lists: the bundled sounds from the asset directory, led by an
 * empty "no sound" entry, and the .mp3 files in the documents directory. It then makes one button
 * per entry, in list order. onClick maps a button's child index back into those lists, so the
 * lists and the group's children must stay in step; a refresh rebuilds both together.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.util.ArrayList;

public class SettingsAmbientSoundFragment extends CustomTitleFragment
        implements View.OnClickListener {
    private RadioGroup radioGroup;
    /**
     * Entry i belongs to child i of radioGroup and is stored as the setting without a prefix.
     */
    private ArrayList<String> stdSounds;
    /**
     * Holds bare file names; entry i belongs to child stdSounds.size() + i, and "${Documents}/" is
     * added to it only when it is stored.
     */
    private ArrayList<String> customSounds;
    private Settings settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = SkySafariActivity.currentInstance.settings;

        mainView = inflater.inflate(R.layout.settings_ambientsound, container, false);

        installCustomTitle(getString(R.string.SettingsAmbientSoundFragmentTitle));

        radioGroup = (RadioGroup)mainView.findViewById(R.id.settingsAmbientSound_soundGroup);
        refreshSoundList();

        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here picks up .mp3 files added while the screen was away. The new buttons are
        // fresh views, so they need colorizing again.
        refreshSoundList();
        Utility.colorize(radioGroup, true, false);
    }

    void refreshSoundList() {
        String[] sounds = SkySafariData.getInstance().listAssetsForDir(AmbientSoundMgr.AMBIENT_SOUNDS_DIR);

        // First entry stands for "no ambient sound"
        stdSounds = new ArrayList<>();
        stdSounds.add("");
        if (sounds != null) {
            for (String s : sounds)
                if (s.length() > 0 && !s.startsWith("."))
                    stdSounds.add(s);
        }

        customSounds = new ArrayList<>();
        File dir = new File(Utility.getDocsDir());
        // File.list returns null when the path is not a readable directory; in that case the
        // custom list stays empty.
        String[] fileNames = dir.list();
        if (fileNames != null) {
            for (String s : fileNames)
                if (s.endsWith(".mp3"))
                    customSounds.add(s);
        }

        radioGroup.removeAllViews();
        for (int i = 0; i < stdSounds.size(); i++)
            refreshButton("", stdSounds.get(i));
        for (int i = 0; i < customSounds.size(); i++)
            refreshButton("${Documents}/", customSounds.get(i));
    }

    private void refreshButton(String prefix, String name) {
        // refreshSoundList empties the group first, so each sound gets its own button and child
        // indices follow the lists.
        RadioButton btn = new SSRadioButton(getActivity());
        radioGroup.addView(btn);
        btn.setText(name.length() > 0 ? Utility.removeExtention(name) : getString(R.string.SettingsAmbientSoundNoneMenuItem));
        btn.setOnClickListener(this);

        // A custom "rain.mp3" matches a stored "${Documents}/rain.mp3", and the None button
        // matches a stored empty string.
        if (settings.getAmbientSound().equals(prefix + name))
            btn.setChecked(true);
    }

    @Override
    public void onClick(View view) {
        int childCount = radioGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (radioGroup.getChildAt(i) == view) {
                // Worked example: with three standard entries, tapping child 4 fails 4 < 3, so i
                // becomes 1 and customSounds.get(1) is saved with the prefix.
                if (i < stdSounds.size())
                    settings.setAmbientSound(stdSounds.get(i));
                else {
                    i -= stdSounds.size();
                    if (i < customSounds.size())
                        settings.setAmbientSound("${Documents}/" + customSounds.get(i));
                }
                // Stops at the first matching child. A view that is not in the group changes
                // nothing.
                return;
            }
        }
    }
}
