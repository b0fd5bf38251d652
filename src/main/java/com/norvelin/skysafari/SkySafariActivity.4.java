package com.norvelin.skysafari;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Main sky-chart screen. It implements the listener interfaces for its own dialogs, menus,
 * animations and data callbacks, so most of them are wired to this instance.
 */
public class SkySafariActivity extends CommonActivity
        implements Constants,
                LoginManager.LoginListener,
                DialogInterface.OnDismissListener,
                MediaPlayer.OnCompletionListener,
                View.OnClickListener,
                View.OnLayoutChangeListener,
                PopupMenu.OnMenuItemClickListener,
                ActivityCompat.OnRequestPermissionsResultCallback,
                PopupWindow.OnDismissListener,
                ObservingListPickedListener,
                UserDataListener,
                ElementsDownloaderCallback {
    public static SkySafariActivity currentInstance;
    TextView locationLabel;
    ViewAnimator statusBar;
    RelativeLayout chartViewHolder;
    ChartView chartView;
    ImageButton zoomOutBtn, zoomInBtn;
    ImageButton currentListBtn;
    ImageButton flyOutBtn, flyInBtn;
    ImageButton homeBtn;
    ImageButton skyBoxScopeBtn;
    boolean viewSettingsMode;
    boolean skyWeekMode;
    Button skyGuideBtn;
    View timeFlowView;
    View blackView;
    Animation fadeInAnim;
    Animation fadeOutAnim;
    private boolean loadingSettingsWithFade;
    DisplayMetrics metrics;
    boolean hasSDCard;
    Settings settings;
    boolean validLocation;
    private TimeFlowUnitsController timeFlowUnitsController;
    private boolean hasCurrentList;
    String settingsFileFromIntent;

    /**
     * Width of one toolbar button before scaling by metrics.scaledDensity. For example, 6 buttons
     * × 54 × 2.0 gives 648 px, which is too wide for a 600 px screen.
     */
    private static int TOOLBAR_BTN_WIDTH = 54;

    public boolean isTelescopeOpen() {
        return Telescope.isTelescopeOpen();
    }

    public boolean isSecondaryViewer() {
        return viewSettingsMode || skyWeekMode;
    }

    public Settings getSettings() {
        return settings;
    }

    public View getStatusView() {
        return statusBar;
    }

    /**
     * False while the controller has not been created.
     */
    public boolean isTimeFlowUnitsViewVisible() {
        return timeFlowUnitsController != null
                && timeFlowUnitsController.getTimeFlowUnitsView().getVisibility() == View.VISIBLE;
    }

    /**
     * Acts only in orbit mode. It restores the zoom buttons and hides the fly and home buttons.
     * The list button is left alone in PLUTO_SAFARI.
     */
    private void goHomeToEarth() {
        if (SkyChart.inOrbitMode()) {
            chartView.startPanToSelectedObject(null, settings.isShowAnimation());
            zoomInBtn.setVisibility(View.VISIBLE);
            zoomOutBtn.setVisibility(View.VISIBLE);
            if (!PLUTO_SAFARI) currentListBtn.setVisibility(hasCurrentList ? View.VISIBLE : View.GONE);
            flyInBtn.setVisibility(View.GONE);
            flyOutBtn.setVisibility(View.GONE);
            homeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Limits depend on the edition flag. The first matching branch wins, so a build with both a
     * Plus-group flag and SKY_SAFARI_PRO gets 15.0, and builds with neither get 12.0.
     */
    public static float getMaxDeepSkyMagnitude() {
        if (SKY_SAFARI_PLUS || STAR_SEEK || STELLA_ACCESS) return 15.0f;
        else if (SKY_SAFARI_PRO) return 21.0f;

        return 12.0f;
    }

    /**
     * The same edition order applies here: 12.5, 17.5, or 9.5 by default.
     */
    public static float getMaxStarMagnitude() {
        if (SKY_SAFARI_PLUS || STAR_SEEK || STELLA_ACCESS) return 12.5f;
        else if (SKY_SAFARI_PRO) return 17.5f;

        return 9.5f;
    }

    @Override
    public void handleDataEvent(String eventType) {
        // Once user data has finished loading, refresh lists and import legacy settings
        if (eventType.equals(UserData.DATA_LOAD_FINISHED)) {
            updateOneSignalWithParseInfo();
            refreshHighlightedList();
            ObservingListsMgr.scanForObservingLists();
            SavedSettingsMgr.scanForSavedSettings();
            // The list refreshes always run, but the legacy imports run only once settings exists.
            if (settings != null) {
                settings.importLegacyEquipment();
                settings.importLegacyLocations();
            }
        }
    }

    /**
     * Both mode flags are re-read from every intent and default to false, so an intent without the
     * extras clears them. Only .skyset files from content or file schemes are imported. A .skylist
     * file produces no alert here, and any other type shows the unknown-file alert.
     */
    private void handleIntent(Intent intent) {
        String protocol = intent.getScheme();
        Uri uri = intent.getData();
        viewSettingsMode = intent.getBooleanExtra("ViewSettingsMode", false);
        skyWeekMode = intent.getBooleanExtra("SkyWeekMode", false);
        String filePath;
        String sName = getFileType(uri);
        if (sName.equals(".skyset")) {
            if (protocol.equals("content") || protocol.equals("file")) {
                try {
                    // The content is copied to a cache file first because readFromFile takes a
                    // File, while the uri may be a content uri.
                    filePath = getCacheDir() + "/importedSettings.skyset";
                    InputStream input = getContentResolver().openInputStream(uri);
                    OutputStream output = new FileOutputStream(filePath);
                    Utility.copy(input, output);
                    input.close();
                    output.close();
                    // Before assets are downloaded the copy is kept, not deleted, and its path is
                    // stored in settingsFileFromIntent so it can be read later.
                    if (SkySafariData.getInstance().assetsDownloaded()) {
                        File f = new File(filePath);
                        settings.readFromFile(f);
                        f.delete();
                    } else settingsFileFromIntent = filePath;
                } catch (IOException ex) {
                    // A failed copy falls back to the default settings.
                    Toast.makeText(
                                    this,
                                    R.string.skysafari_nofilefoundusedefaults,
                                    Toast.LENGTH_LONG)
                            .show();
                    settings.readFromDefaults();
                }
            }
        } else if (!sName.equals(".skylist"))
            Utility.showAlert(
                    this,
                    getString(R.string.skysafari_importdata),
                    getString(R.string.skysafari_unknownfiletype),
                    null);
    }

    /**
     * Compares against the name stored under "HighlightedListName" in the default preferences of
     * the current activity. A null name returns false.
     */
    public static boolean isListHighlighted(String listName) {
        if (listName != null) {
            Context ctx = CommonActivity.currentActivity;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String hilitedListName = prefs.getString("HighlightedListName", "");
            return listName.equals(hilitedListName);
        }
        return false;
    }

    private void handleListBtn() {
        Context ctx = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.getString("HighlightedListName", "");

        // The popup theme follows night-vision mode so the menu matches the chart colours.
        Context theme =
                new ContextThemeWrapper(
                        this,
                        SkySafariActivity.isNightVision()
                                ? R.style.NightVisionPopupTheme
                                : R.style.OnyxPopupTheme);

        // Item ids 0 to 4 identify the choice to this activity's menu-item click handler. Item 4
        // appears only in Pro or after either galaxy-view purchase.
        PopupMenu listMenu = new PopupMenu(theme, currentListBtn);
        listMenu.getMenu().add(0, 0, 0, R.string.skysafari_showlist);
        listMenu.getMenu().add(0, 1, 0, R.string.skysafari_unhilightlist);
        listMenu.getMenu().add(0, 2, 0, R.string.skysafari_selectnextobject);
        listMenu.getMenu().add(0, 3, 0, R.string.skysafari_surpriseobject);
        if (SKY_SAFARI_PRO
                || GPBLManager.isGPBLPurchased("com.norvelin.skysafari6plus.galaxyview")
                || GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.galaxyview")) {
            listMenu.getMenu().add(0, 4, 0, R.string.skysafari_showlistingalaxyview);
        }
        listMenu.setOnMenuItemClickListener(this);
        listMenu.show();
    }

    /**
     * The checks run in order. An app that is not unlocked shows the unlock screen, an open scope
     * is disconnected, and only when no SkyBox camera fragment exists is the alignment question
     * asked.
     */
    private void handleSkyBoxScopeBtn() {
        if (!SkyBoxUnlockFragment.isUnlocked()) {
            showSkyBoxUnlockIfNeeded();
        } else if (Telescope.isTelescopeOpen()) {
            disconnectScope();
        } else if (SkyBoxCameraFragment.currentInstance == null) {
            // if fragment is already open, do nothing
            skyBoxScopeBtn.setEnabled(false);
            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positive means still aligned, so the scope connects. Negative means
                            // alignment is needed, so the camera opens. Neutral only dismisses the
                            // dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                connectScope();
                            }
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                showCamera(true);
                            }
                        }
                    };
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle(appName());
            build.setMessage(getString(R.string.skyBox_needsAlignmentMsg));
            build.setPositiveButton(getString(R.string.skyBox_stillAlignedButton), listener);
            build.setNegativeButton(getString(R.string.skyBox_needsAlignmentButton), listener);
            build.setNeutralButton(getString(R.string.generic_app_cancel), listener);
            build.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            skyBoxScopeBtn.setEnabled(true);
                        }
                    });
            AlertDialog alert = build.create();
            alert.show();

            Utility.colorizeDialog(alert);
        }
    }

    /**
     * Returns whether external storage is mounted. The dialog is non-blocking, so the caller gets
     * false at once. Its only button ends the process with exit code -1.
     */
    public boolean hasSDCard(boolean showErrorDialog) {
        boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if ((!hasSDCard) && (showErrorDialog)) {
            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(-1);
                        }
                    };
            String msg = String.format(getString(R.string.skysafari_nosdcarderror));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.skysafari_dataproblem);
            builder.setMessage(msg);
            builder.setNeutralButton(R.string.generic_app_quit, listener);

            AlertDialog alert = builder.create();
            alert.show();
            Utility.colorizeDialog(alert);
        }
        return hasSDCard;
    }

    /**
     * Time flow is toggled only when it is visible, so a hidden panel is not shown by mistake.
     */
    private void hideButtonsAndTimeFlow() {
        zoomInBtn.setVisibility(View.GONE);
        zoomOutBtn.setVisibility(View.GONE);
        currentListBtn.setVisibility(View.GONE);
        flyInBtn.setVisibility(View.GONE);
        flyOutBtn.setVisibility(View.GONE);
        homeBtn.setVisibility(View.GONE);
        if (timeFlowView.getVisibility() == View.VISIBLE) {
            toggleTimeFlow(false);
        }
    }

    /**
     * Returns true only when the back stack had entries to pop.
     */
    private boolean hideFragments() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            CommonFragment.popToFragmentNamed(null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears highlights, then highlights the best objects (up to 1000) for the unlocked telescope
     * model's difficulty mask. It changes the selection only when asked, or when the current
     * selection is the Sun or below the horizon. If no candidate qualifies, the selection stays as
     * it was.
     */
    private void highlightSkyBoxObjectList(boolean bSelect) {
        SkyChart.setHilitedObjects(null, 0);
        SkyObjectID hiliteID = null;
        boolean foundObject = false;
        int nArraySize = 1000;
        SkyObjectID array[] = new SkyObjectID[nArraySize];

        int telescopeModel = SkyBoxUnlockFragment.getSkyBoxTelescopeModel();
        int maskFlags = SkyBox.getSkyBoxDifficultiesMaskForModel(telescopeModel);
        int count = SkyChart.findSkyBoxBestObjects(maskFlags, array, nArraySize);
        for (int i = 0; i < count; i++) {
            SkyObjectID object = array[i];
            object.name = SkyChart.getSkyObjectName(object, true);
            SkyChart.setHilitedObjects(array, count);
            SkyChart.setDrawHilitedObjectCircles(true);
            SkyChart.setDrawHilitedObjectLabels(true);
        }
        SkyObject selObject = SkyChart.getSelectedObject();
        // Select a new object if asked to, or if the current one is the Sun or below the horizon
        if ((selObject != null
                        && (SkyObjectID.isSunSkyObjectID(SkyChart.getSelectedObjectID())
                                || (SkyChart.getObjectAltitude(selObject.getcSkyObjectPtr())
                                        < AstroLib.DEG_TO_RAD(0))))
                || bSelect) {
            for (int i = 0; i < count; i++) {
                SkyObjectID object = array[i];
                // The Sun and the Moon are never chosen as the new selection. The first other
                // entry in the returned order wins.
                if (SkyObjectID.isSunSkyObjectID(object)
                        || SkyObjectID.isMoonSkyObjectID(object)) continue;
                hiliteID = object;
                foundObject = true;
                break;
            }

            if (foundObject) {
                SkyChart.setSelectedObject(hiliteID);
                updateSelectedObject();
            }
        }
    }

    public void installChartView(ChartView chartView) {
        this.chartView = chartView;
        ViewGroup.LayoutParams currentParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the chart beneath the holder's other children, such as the fade overlay
        // added later.
        chartViewHolder.addView(chartView, 0, currentParams);
        chartView.renderer.shadersID = 0;
    }

    /**
     * Counts only visible Button children. ImageButton is not a Button subclass, so image buttons
     * are not counted. The group wraps its content when the buttons would overflow the screen
     * width and fills the width otherwise.
     */
    private void layoutToolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        final ViewGroup button_group = (ViewGroup) findViewById(R.id.main_toolbar_buttons);
        if (button_group != null) {
            int childCount = button_group.getChildCount();
            int button_count = 0;
            for (int i = 0; i < childCount; i++) {
                View v = button_group.getChildAt(i);
                if ((v instanceof Button) && (v.getVisibility() == View.VISIBLE)) button_count++;
            }
            ViewGroup.LayoutParams params = button_group.getLayoutParams();
            if (((button_count * TOOLBAR_BTN_WIDTH) * metrics.scaledDensity) > width)
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            else params.width = width;
            button_group.setLayoutParams(params);
        }
    }

    /**
     * Fades the chart to black, loads the settings file while the screen is hidden, then fades
     * back. If a fade is still running, the call retries every 1000 ms instead of overlapping,
     * because both fades share fadeInAnim, fadeOutAnim and blackView.
     */
    public void loadSettingsWithFade(final String settingsPath, final Runnable onFinished) {
        final SkySafariActivity me = this;
        if (loadingSettingsWithFade) {
            System.out.println(" !!!!!! Delayed loading of settings !!!!!!!");
            Utility.runAfterDelay(
                    new Runnable() {
                        @Override
                        public void run() {
                            me.loadSettingsWithFade(settingsPath, onFinished);
                        }
                    },
                    1000);
            return;
        }
        loadingSettingsWithFade = true;
        skyGuideBtn.setEnabled(false);
        chartViewHolder.addView(blackView);
        blackView.setAlpha(1.0f);
        Animation.AnimationListener listenerIn =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Screen is black now: load the settings, then fade back in
                        blackView.setAlpha(1.0f);
                        chartView.setVisibility(View.VISIBLE);
                        settings.readFromFile(new File(settingsPath));
                        blackView.startAnimation(fadeOutAnim);
                        removeImageInChart(false);
                        removeMovieInChart(false);
                    }
                };

        Animation.AnimationListener listenerOut =
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        blackView.setAlpha(0.0f);
                        chartViewHolder.removeView(blackView);
                        skyGuideBtn.setEnabled(true);
                        if (onFinished != null) onFinished.run();
                        // The flag is cleared only after onFinished runs, so a load started from
                        // onFinished is deferred by a second.
                        loadingSettingsWithFade = false;
                    }
                };

        // The listeners are set again on every call because the animation objects are shared
        // across calls.
        fadeInAnim.setAnimationListener(listenerIn);
        fadeOutAnim.setAnimationListener(listenerOut);

        blackView.startAnimation(fadeInAnim);
    }

    /**
     * The label is filled only when settings are loaded, outside orbit mode and not in SKY_BOX.
     * The rest of the method runs in every case, including marking the location valid.
     */
    public void locationChanged() {
        if ((settings != null) && (settings.isSettingsLoaded()) && !SkyChart.inOrbitMode() && !SKY_BOX) {
            String locName = settings.getLocationName();
            SkyObject homeObject = SkyChart.getHomeObject();
            if (homeObject != null) {
                Planet planetObject = SkyObject.GetPlanetPtr(homeObject.getcSkyObjectPtr());
                if (planetObject != null) {
                    long number = planetObject.getNumber(planetObject.getcSkyObjectPtr());
                    // For a home planet whose number is not 3, the planet's name replaces the
                    // location name.
                    if (number != 3) {
                        String s = planetObject.getName(planetObject.getcSkyObjectPtr());
                        locName = s;
                    }
                }
            }
            double longitude = SkyChart.getLongitude();
            double latitude = SkyChart.getLatitude();
            if (SkyChart.doAutoDaylightTime()) {
                int lastTransition = 0;
                lastTransition = SkyChart.daylightTimeRuleForLocation(longitude, latitude);
                SkyChart.setDaylightTimeRule(lastTransition);
            }
            // The telescope's coordinates are not changed while it is connected.
            if (!Telescope.isTelescopeOpen()) {
                Telescope.setLonLatZone(longitude, latitude, SkyChart.getCurrentTimeZone());
            }
            if (!SKY_SAFARI_LITE) {
                // Coordinates appear in the label only on tablets or in STARRY_NIGHT_EDU, and
                // never in SKY_SAFARI_LITE.
                if (isRunningOnTablet(this) || STARRY_NIGHT_EDU) {
                    int lfmt = SkyChart.getLongitudeFormat() & ~1;
                    int bfmt = SkyChart.getLatitudeFormat() & ~1;
                    String s1 = SkyChart.formatLongitude(longitude, lfmt);
                    String s2 = SkyChart.formatLatitude(latitude, bfmt);
                    locationLabel.setText(String.format("%s  %s %s", locName, s2, s1));
                } else {
                    locationLabel.setText(locName);
                }
            } else {
                locationLabel.setText(locName);
            }
        } else {
            if (locationLabel != null) {
                locationLabel.setText("");
            }
        }
        timeDateChanged();
        chartView.setNeedsDisplay();
        validLocation = true;
        if (SKY_BOX) highlightSkyBoxObjectList(false);
    }

    @Override
    public void loginChanged() {
        // While logged out, only naked-eye objects are drawn.
        SkyChart.setDrawNakedEyeObjectsOnly(!LoginManager.isLoggedIn());
    }

    /**
     * The legacy folder name replaces every '6' in the storage name with '5', so "App6" becomes
     * "App5".
     */
    final void migrateFiles() {
        String externalStorageName = appExternalStorageName();
        final String legacyApp = externalStorageName.replace("6", "5");
        File externalDir = Utility.getExternalFilesDirFromActivity(this);
        File oldDir = new File(externalDir, legacyApp);
        migrateFilesFrom(oldDir);
    }

    /**
     * Each folder is migrated only when the old folder exists and the new one does not. That makes
     * it a one-time move that never merges into an existing folder. Each entry is copied and then
     * its source is deleted. A failed delete is logged and the loop continues.
     */
    private void migrateFilesFrom(File migrateFromDir) {
        try {

            File destDir = Utility.savedSettingsDir();
            File srcDir = new File(migrateFromDir, "Saved Settings");
            if ((srcDir.exists()) && (!destDir.exists())) {
                destDir.mkdir();
                int i;
                String[] oldFolders = srcDir.list();
                for (i = 0; i < oldFolders.length; i++) {
                    File src = new File(srcDir, oldFolders[i]);
                    File dest = new File(destDir, oldFolders[i]);
                    Utility.copyFile(src, dest);
                    try {
                        Utility.deleteFile(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            destDir = Utility.panoramasDir();
            srcDir = new File(migrateFromDir, "Horizon Panoramas");

            if ((srcDir.exists()) && (!destDir.exists())) {
                destDir.mkdir();
                int i;
                String[] oldFolders = srcDir.list();
                for (i = 0; i < oldFolders.length; i++) {
                    File src = new File(srcDir, oldFolders[i]);
                    File dest = new File(destDir, oldFolders[i]);
                    Utility.copyFile(src, dest);
                    try {
                        Utility.deleteFile(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            destDir = new File(Utility.localSkyImagesDirectory());
            srcDir = new File(migrateFromDir, "SkyImages");

            if ((srcDir.exists()) && (!destDir.exists())) {
                destDir.mkdir();
                int i;
                String[] oldFolders = srcDir.list();
                for (i = 0; i < oldFolders.length; i++) {
                    File src = new File(srcDir, oldFolders[i]);
                    File dest = new File(destDir, oldFolders[i]);
                    Utility.copyFile(src, dest);
                    try {
                        Utility.deleteFile(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The two loose files are copied whenever their source exists, with no check on the
            // destination.
            destDir = Utility.getExternalStorageDirForSkySafari();
            String[] destNames = new String[] {"Celestron.dat", "History.txt"};
            for (int i = 0; i < destNames.length; i++) {
                File src = new File(migrateFromDir, destNames[i]);
                File dest = new File(destDir, destNames[i]);
                if (src.exists()) {
                    Utility.copyFile(src, dest);
                    try {
                        Utility.deleteFile(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            SavedSettingsMgr.scanForSavedSettings();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the session with the latest start not after the chart's Julian date, not the wall
     * clock. It returns null when parsing is off or no session qualifies. On equal starts the
     * earlier one in the list is kept.
     */
    public ObservingSession mostRecentSession() {
        if (!SCParse.doesParse()) return null;
        double now = SkyChart.getJulianDate();
        ObservingSession ret = null;
        for (ObservingSession s : UserData.currentUserData().getObservingSessions()) {
            double jd = s.getStartJD();
            if ((jd <= now) && ((ret == null) || (jd > ret.getStartJD()))) {
                ret = s;
            }
        }
        return ret;
    }

    /**
     * Adds the selected object only if the list lacks it. A highlighted list is refreshed so the
     * chart shows the addition. The success alert closes itself after 3000 ms.
     */
    @Override
    public void observingListPicked(ObservingList olist) {
        SkyObjectID selID = SkyChart.getSelectedObjectID();
        SkyObjectHashMap currObj = SkyObjectHashMap.createWithSkyObjectID(selID);
        String objName = SkyChart.getSkyObjectName(selID, true);
        if (!olist.contains(currObj)) {
            olist.addSkyObject(currObj, true);
            if (isListHighlighted(olist.getListName())) {
                refreshHighlightedList();
            }
            String msg = String.format(getString(R.string.skysafari_addToListMsgSuccess), objName, olist.getTitle());
            Utility.showAlertWithoutButtons(this, null, msg, 3000);
        } else {
            String title = getString(R.string.skysafari_addToListTitleFail);
            String msg = String.format(getString(R.string.skysafari_addToListMsgFail), objName, olist.getTitle());
            Utility.showAlert(this, title, msg, null);
        }
    }

    protected void notImplemented() {
        Toast.makeText(this, R.string.skysafari_notImplemented, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancel, counts as the alarm permission
        // being denied. Other request codes are ignored.
        if (requestCode == 2002) {
            if (resultCode == RESULT_OK) {
                NotificationMgr.setUpLocalNotifications();
            } else {
                NotificationMgr.handleAlarmPermissionDenied();
            }
        }
    }
}
