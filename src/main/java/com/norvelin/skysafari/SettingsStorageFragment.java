/*
 * Provides the storage settings screen: a cloud backup checkbox, the cloud storage ID and a seek
 * bar for the DSS cache size. Backup clicks go to backupChanged, which asks for confirmation
 * before backup is switched off. Seek bar moves save the new size to the default SharedPreferences
 * at once and set needCacheFlush, so onPause flushes the cache. The static instance field points
 * at the live fragment from onCreateView until onDestroy.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SCParseUserMgr;

public class SettingsStorageFragment extends CustomTitleFragment implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private CheckBox backupCB;
    private TextView storageIDLabel;
    private SeekBar dssSeekBar;
    private TextView dssValueLabel;
    /**
     * Set by the first user move of the seek bar. No code here clears it, so every later onPause
     * of this fragment flushes again.
     */
    private boolean needCacheFlush;

    /**
     * The seek bar works in steps of this size. With a maximum of 2000, the bar has 200 steps.
     */
    static final int DSS_CACHE_SIZE_CHUNK = 10;
    static final int DSS_CACHE_SIZE_MAX = 2000;
    private static SettingsStorageFragment instance;

    /**
     * By the time this runs, the click has already toggled the box. Unchecking asks for
     * confirmation: the positive button records that the user is not backing up, and the negative
     * button re-checks the box and records backing up. Checking clears the flag and starts an
     * automatic login.
     */
    private void backupChanged() {
        if (backupCB.isChecked() == false) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        SCParse.inst().setUserNotBackingUp(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        backupCB.setChecked(true);
                        SCParse.inst().setUserNotBackingUp(false);
                        break;
                    }
                }
            };

            String message = getString(R.string.setstorage_backupOffMsg);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.setstorage_turnBackupOffAlertTitle);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.setstorage_turnBackupOff, dialogClickListener);
            builder.setNegativeButton(R.string.setstorage_keepBackupOn, dialogClickListener);
            AlertDialog alert = builder.create();
            alert.show();
            // Called after show() because an AlertDialog's buttons only exist once it is shown.
            Utility.colorizeDialog(alert);
        } else {
            SCParse.inst().setUserNotBackingUp(false);
            SCParseUserMgr.inst().autoLogin();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backupCB)
            backupChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        instance = this;

        helpFilename = "Storage.html";
        mainView = inflater.inflate(R.layout.settings_storage, container, false);
        installCustomTitle(getString(R.string.setstorage_title));

        backupCB = (CheckBox) mainView.findViewById(R.id.settingsStorage_backupCB);
        storageIDLabel = (TextView) mainView.findViewById(R.id.settingsStorage_storageIDLabel);

        backupCB.setOnClickListener(this);

        // The box shows the inverse of the stored not-backing-up flag.
        backupCB.setChecked(!SCParse.inst().getUserNotBackingUp());
        // The ID label is filled only when doesParse is true, and a null object ID is shown as an
        // empty string.
        if (SCParse.doesParse()) {
            String s = SCParseUser.currentUser().getObjectId();
            if (s == null)
                s = "";
            storageIDLabel.setText(String.format(getString(R.string.setstorage_cloudStorageIDLabel), s));
        }

        // The DSS cache section is visible only in Plus, Pro, StarSeek and Stella Access builds.
        // Its seek bar is still wired below even when it is hidden.
        if (!(CommonActivity.SKY_SAFARI_PLUS ||
             CommonActivity.SKY_SAFARI_PRO ||
             CommonActivity.STAR_SEEK ||
             CommonActivity.STELLA_ACCESS))
            mainView.findViewById(R.id.settingsStorage_dssSection)
                    .setVisibility(View.GONE);

        dssSeekBar = (SeekBar) mainView.findViewById(R.id.settingsStorage_dssSeekBar);
        dssValueLabel = (TextView) mainView.findViewById(R.id.settingsStorage_dssValueLabel);
        dssSeekBar.setOnSeekBarChangeListener(this);
        dssSeekBar.setMax(DSS_CACHE_SIZE_MAX / DSS_CACHE_SIZE_CHUNK);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        // The size defaults to 20 when nothing is stored, which gives progress 2. The integer
        // division drops remainders: a stored 25 also gives progress 2, while the label still
        // reads 25.
        int cacheSize = pref.getInt("DSSCacheSize", 20);
        updateDSSValueLabel(cacheSize);
        dssSeekBar.setProgress(cacheSize / DSS_CACHE_SIZE_CHUNK);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (needCacheFlush)
            Utility.flushDSSCache(true);
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress,
            boolean fromUser) {
        // The fromUser check keeps the setProgress call in onCreateView from writing the
        // preference back or marking a flush.
        if (fromUser) {
            // Converts the step back to a size, so progress 37 becomes 370.
            int newCacheSize = progress * DSS_CACHE_SIZE_CHUNK;
            updateDSSValueLabel(newCacheSize);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("DSSCacheSize", newCacheSize);
            // commit writes synchronously before the flush flag is set.
            editor.commit();
            needCacheFlush = true;
        }
    }

    private void updateDSSValueLabel(int cacheSize) {
        dssValueLabel.setText(String.format(getString(R.string.setstorage_cachesize), cacheSize));
    }

    /**
     * Both tracking callbacks are required by the listener interface and do nothing, because all
     * work happens in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }

}
