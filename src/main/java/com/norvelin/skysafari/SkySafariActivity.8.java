package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SkySafariActivity extends CommonActivity implements Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener, ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback {
    Settings settings;
    ChartView chartView;
    RelativeLayout chartViewHolder;
    public static SkySafariActivity currentInstance;
    public static FocuserControlFragment focuserControlFragment;
    String pronounceFilePath;
    private boolean hasCurrentList;
    ProgressDialog progressDialog;
    int timeFlowSign;
    private ActivityCompat.OnRequestPermissionsResultCallback onRequestPermissionsResultCallback;
    private TimeFlowUnitsController timeFlowUnitsController;
    private DecimalFormat multiplierFormatter = new DecimalFormat("#.########");
    SensorFusion     sensorFusion;
    View scopeControlCEAlignView;
    TextView centerCoordsLabel;
    TextView fovLabel;
    TextView fpsLabel;
    boolean compassOn;
    ImageButton currentListBtn;
    boolean doingLiveAdjust;
    ImageView imageView;
    SkyBox skyBox;
    UnderlinedButton timeFlowMultiplierBtn;
    SelectableTimeLabel timeFlowTimeLabel;
    VideoView videoView;

    private void pronounceObject() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // Copied to a local so that the null check and the use see the same value. With no
            // path, nothing is played.
            String pronounceFilePath = this.pronounceFilePath;
            if (pronounceFilePath != null) {
                AssetFileDescriptor assetFile = Utility.getAssetFileDescriptor(pronounceFilePath);
                mediaPlayer.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        }
        catch (IOException e) {

        }


    }



    public void readExtensionDatabases()
    {

        boolean ucac5Purchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari6pro.ucac5_extension");
        boolean pgcPurchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari6pro.pgc_extension");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(currentInstance);
        // An extension marked inactive is not loaded even when purchased
        ucac5Purchased = settings.getBoolean("com.norvelin.skysafari6pro.ucac5_extension" + StoreFragment.INACTIVE_SUFFIX, false) == true ? false : ucac5Purchased;
        pgcPurchased = settings.getBoolean("com.norvelin.skysafari6pro.pgc_extension" + StoreFragment.INACTIVE_SUFFIX, false) == true ? false : pgcPurchased;

        SkyChart.readOptionalCatalogs(ucac5Purchased, pgcPurchased);
    }
    void refreshHighlightedList() {

        final String HighlightedListName = "HighlightedListName";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentListName = sharedPrefs.getString(HighlightedListName, "");
        int listCount = 0;
        SkyChart.setDrawHilitedObjectCircles(true);
        SkyChart.setDrawHilitedObjectLabels(true);
        SkyObjectID[] objectIDs = null;
        if (currentListName != null && currentListName.length() != 0) {

            if (currentListName.endsWith(".skylist")) {
                ObservingList observingList = ObservingListsMgr.getHighLightedList();
                if (observingList != null) {
                    ArrayList<SkyObjectHashMap> objectsInList = observingList.getSortedAndFilteredObjects();
                    // The array is sized to the list and listCount counts the filled slots. If no
                    // observing list is found, objectIDs stays null and listCount stays 0.
                    objectIDs = new SkyObjectID[objectsInList.size()];
                    for (SkyObjectHashMap map : objectsInList) {
                        objectIDs[listCount++] = map.getSkyObjectID();
                    }
                }
            } else {
                ObjectList currentList = ObjectListMgr.getList(currentListName, settings);
                objectIDs = currentList.skyObjectIDs;
                listCount = currentList.count;

            }
            // Names are written into the IDs before they are handed to the chart, so labels come
            // out resolved.
            for (int i = 0; i < listCount; i++) {
                SkyObjectID objectID = objectIDs[i];
                String name = SkyChart.getSkyObjectName(objectID, true);
                objectID.name = name;

            }
            SkyChart.setHilitedObjects(objectIDs, listCount);
            // This is set once a list name exists, even if the list itself could not be loaded.
            hasCurrentList = true;
        } else {
            SkyChart.setHilitedObjects(null, 0);
            hasCurrentList = false;

        }
        if (!PLUTO_SAFARI) {
            // The list button is hidden when there is no list and also in orbit mode.
            currentListBtn.setVisibility( (hasCurrentList == false || SkyChart.inOrbitMode()) ? View.GONE : View.VISIBLE);
        }
        // Button positions depend on whether the list button is showing, so this runs after its
        // visibility changes.
        positionChartButtons();
        this.chartView.setNeedsDisplay();

    }

    private void registerSensorListeners() {
        // Faster sensor updates while the compass or sky box tracking is active
        if (skyBox != null) {
            if (compassOn || skyBox.isTrackingActive())
                sensorFusion.registerListeners(SensorManager.SENSOR_DELAY_GAME);
            else
                sensorFusion.registerListeners(SensorManager.SENSOR_DELAY_NORMAL);
        }
        else {
            if (compassOn)
                sensorFusion.registerListeners(SensorManager.SENSOR_DELAY_GAME);
            else
                sensorFusion.registerListeners(SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void removeImageInChart(boolean animate) {
        // Clearing the field makes repeated calls no-ops.
        if (this.imageView != null) {
            chartViewHolder.removeView(imageView);
            imageView = null;
        }
    }

    public void removeMovieInChart(boolean animate) {
        if (this.videoView != null) {
            chartViewHolder.removeView(videoView);
            videoView = null;
        }
    }

    public void restartTimers() {
        // Nothing restarts during a live adjustment. showHUDIndicator makes the same check.
        if (!doingLiveAdjust) {
            showHUDIndicator(settings.isShowHUDAlways() || compassOn);
            if (settings.isRealTime())
                startUpdateTimer();
            // A zero sign means time flow is stopped, so only a nonzero sign restarts it.
            if (timeFlowSign != 0)
                timeFlowStart();
            // The scope timer runs only in these editions and only while a telescope connection is
            // open.
            if ((SKY_SAFARI_PLUS || SKY_SAFARI_PRO || SKY_PORTAL || STAR_SEEK || STELLA_ACCESS) && isTelescopeOpen())
                startScopeTimer();
            SkyObject selectedObject = SkyChart.getSelectedObject();
            // The meteor-shower timer runs only while the selected object is a meteor shower.
            if (selectedObject != null && selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_METEOR_SHOWER)
                startMeteorShowerTimer();
        }
    }

    public void setAutoDST(boolean onOff) {
        // The rule is derived from the current longitude and latitude, and 0 turns automatic
        // daylight time off. Later location changes do not update it here.
        if (onOff)
            SkyChart.setDaylightTimeRule(SkyChart.daylightTimeRuleForLocation(SkyChart.getLongitude(), SkyChart.getLatitude()));
        else
            SkyChart.setDaylightTimeRule(0);
        timeDateChanged();
    }

    public void setHudColor(int color) {
        centerCoordsLabel.setTextColor(color);
        fovLabel.setTextColor(color);
        fpsLabel.setTextColor(color);
    }

    public void setJulianDate(double julianDate) {
        // Chart and telescope receive the same date so that they stay in step. Computation is
        // flagged before timeDateChanged runs.
        SkyChart.setJulianDate(julianDate);
        SkyChart.setNeedsComputation(true);
        Telescope.setJulianDate(julianDate);
        timeDateChanged();
    }

    public void updateTimeFlowUnitsBtn() {

        String multiplierStr = "";
        // While the units view is showing, its own string is used. Otherwise the stored multiplier
        // is formatted with up to eight fraction digits, so 2.5 shows as "2.5" and 3.0 as "3".
        if(timeFlowUnitsController != null &&  timeFlowUnitsController.getTimeFlowUnitsView().getVisibility() == View.VISIBLE )
            multiplierStr = getTimeFlowMultiplierStr();
        else
            multiplierStr = multiplierFormatter.format(settings.getTimeFlowMultiplier());

        updateTimeFlowUnitsBtn(multiplierStr);
    }

    public void updateTimeFlowUnitsBtn(String multiplierStr) {
        int unitsIndex = settings.getTimeFlowIndex();

        boolean containsPeriod = false;
        // The decimal separator depends on locale, so a comma counts as well. Only whole-number
        // multipliers get a singular or plural unit word.
        if (multiplierStr.contains("."))
            containsPeriod = true;
        if (multiplierStr.contains(","))
            containsPeriod = true;
        // Index 100 is the real-time mode. It uses its own format string whether or not the
        // multiplier is fractional.
        if (unitsIndex == 100) {
            String realTimeMultiplier = String.format(getString(R.string.skysafari_realtimeformat), multiplierStr);
            this.timeFlowMultiplierBtn.setText(realTimeMultiplier);
        } else if (containsPeriod == false) {
            String timeFlowUnitsBtnString = "";
            NumberFormat numberFormatter = NumberFormat.getInstance();
            Number number = 0;
            // Parsing uses the default locale to match how the string was formatted. If parsing
            // fails, number stays 0, and 0 takes the plural form.
            try {
             number = numberFormatter.parse(multiplierStr);
            }
             catch (Exception e) {};

            if (unitsIndex == 0) {
                // Year
                String oneYear = getString(R.string.generic_year);
                String zeroOrMany = getString(R.string.generic_years);
                // Only a value of exactly 1 takes the singular. "1" gives the singular year word
                // and "0" or "3" the plural. The same rule applies to every unit below.
                String yearsString = ((number.intValue() == 1) ? oneYear : zeroOrMany);
                timeFlowUnitsBtnString = yearsString;
            } else if (unitsIndex == 1) {
                // Month
                String oneMonth = getString(R.string.generic_month);
                String zeroOrManyMonths = getString(R.string.generic_months);
                String monthsString = ((number.intValue() == 1) ? oneMonth : zeroOrManyMonths);
                timeFlowUnitsBtnString = monthsString;
            } else if (unitsIndex == 2) {
                // Day
                String oneDay = getString(R.string.generic_day);
                String zeroOrManyDays = getString(R.string.generic_days);
                String daysString = ((number.intValue() == 1) ? oneDay : zeroOrManyDays);
                timeFlowUnitsBtnString = daysString;
            } else if (unitsIndex == 3) {
                // Hour
                String oneHour = getString(R.string.generic_hour);
                String zeroOrManyHours = getString(R.string.generic_hours);
                String hoursString = ((number.intValue() == 1) ? oneHour : zeroOrManyHours);
                timeFlowUnitsBtnString = hoursString;
            } else if (unitsIndex == 4) {
                // Minute
                String oneMinute = getString(R.string.generic_minute);
                String zeroOrManyMinutes = getString(R.string.generic_minutes);
                String minutesString = ((number.intValue() == 1) ? oneMinute : zeroOrManyMinutes);
                timeFlowUnitsBtnString = minutesString;
            } else if (unitsIndex == 5) {
                // Second
                String oneSecond = getString(R.string.generic_second);
                String zeroOrManySeconds = getString(R.string.generic_seconds);
                String secondsString = ((number.intValue() == 1) ? oneSecond : zeroOrManySeconds);
                timeFlowUnitsBtnString = secondsString;
            } else if (unitsIndex == 6) {
                // Sidereal Day
                String oneSiderealDay = getString(R.string.generic_siderealday);
                String zeroOrManySiderealDays = getString(R.string.generic_siderealdays);
                String siderealDayString = ((number.intValue() == 1) ? oneSiderealDay : zeroOrManySiderealDays);
                timeFlowUnitsBtnString = siderealDayString;
            } else if (unitsIndex == 7) {
                // Sidereal Month
                String oneSiderealMonth = getString(R.string.generic_siderealmonth);
                String zeroOrManySiderealMonths = getString(R.string.generic_siderealmonths);
                String siderealMonthsString = ((number.intValue() == 1) ? oneSiderealMonth : zeroOrManySiderealMonths);
                timeFlowUnitsBtnString = siderealMonthsString;
            } else if (unitsIndex == 8) {
                // Synodic Month
                String oneSynodicMonth = getString(R.string.generic_synodicmonth);
                String zeroOrManySynodicMonths = getString(R.string.generic_synodicmonths);
                String synodicMonthsString = ((number.intValue() == 1) ? oneSynodicMonth : zeroOrManySynodicMonths);
                timeFlowUnitsBtnString = synodicMonthsString;
            } else if (unitsIndex == 9) {
                // Lunar Year
                String oneLunarYear = getString(R.string.generic_lunaryear);
                String zeroOrManyLunarYears = getString(R.string.generic_lunaryyears);
                String lunarYearsString = ((number.intValue() == 1) ? oneLunarYear : zeroOrManyLunarYears);
                timeFlowUnitsBtnString = lunarYearsString;
            } else if (unitsIndex == 10) {
                // Julian Year
                String oneJulianYear = getString(R.string.generic_julianyear);
                String zeroOrManyJulianYears = getString(R.string.generic_julianyears);
                String julianYearsString = ((number.intValue() == 1) ? oneJulianYear : zeroOrManyJulianYears);
                timeFlowUnitsBtnString = julianYearsString;
            } else if (unitsIndex == 11) {
                // Sidereal Year
                String oneSiderealYear = getString(R.string.generic_siderealyear);
                String zeroOrManySiderealYears = getString(R.string.generic_siderealyears);
                String siderealYearsString = ((number.intValue() == 1) ? oneSiderealYear : zeroOrManySiderealYears);
                timeFlowUnitsBtnString = siderealYearsString;
            } else if (unitsIndex == 12) {
                // Saros
                String oneSaros = getString(R.string.generic_saros);
                String zeroOrManySaroses = getString(R.string.generic_saroses);
                String sarosesString = ((number.intValue() == 1) ? oneSaros : zeroOrManySaroses);
                timeFlowUnitsBtnString = sarosesString;
            }

            // An index outside 0–12 leaves the unit string empty, so the text ends with a trailing
            // space.
            multiplierStr += " " + timeFlowUnitsBtnString;

            timeFlowMultiplierBtn.setText(multiplierStr);
        }
        else {
            String unitLabel = TimeFlowUnitsController.unitLabelForTimeFlowIndex(settings.getTimeFlowIndex());
            String unitsPerStepStr = "";
            Locale curLocale = Locale.getDefault();
            String curLanguage = Locale.getDefault().getLanguage();
            boolean isEnglishLocale = curLanguage.equals("en");
            // Only English places the unit label after the number. Other languages use the
            // localized format, with an empty string as the second argument.
            if (isEnglishLocale)
                unitsPerStepStr =  multiplierStr + " " + unitLabel;
            else
                unitsPerStepStr = String.format(getString(R.string.skysafari_unitsperstep), multiplierStr, "");

            timeFlowMultiplierBtn.setText(unitsPerStepStr);
        }

        if (timeFlowTimeLabel != null)
            timeFlowTimeLabel.setSelectedTimeUnit(unitsIndex);

    }

    private void selectNextObjectInHighlightedList() {

        String title = getString(R.string.skysafari_selectnextobject);
        SkyObjectID selectedObjectID = SkyChart.getSelectedObjectID();
        SkyObjectHashMap selectedObject = SkyObjectHashMap.createWithSkyObjectID(selectedObjectID);
        final String HighlightedListName = "HighlightedListName";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentListName = sharedPrefs.getString(HighlightedListName, "");
        int currentListIndex = -1;
        if(SCParse.doesParse() && currentListName != null && currentListName.endsWith(".skylist")) {
            ObservingList observingList = ObservingListsMgr.getHighLightedList();


            UserData userData = UserData.currentUserData();
            ArrayList<SkyObjectObservation> preloadedObservations = userData.getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(observingList);

            // This walks the sorted list without the filter that refreshHighlightedList applies,
            // so index positions here may differ from the highlighted set.
            ArrayList<SkyObjectHashMap> objectsInList = observingList.getSortedObjects();
            int count = objectsInList.size();

            for (int i=0;i<count;i++) {
                SkyObjectHashMap object = objectsInList.get(i);
                if(selectedObject.isEqualToSkyObject(object)) {
                    currentListIndex = i;
                    break;
                }
            }

            if (currentListIndex == -1) {
                String message = getString(R.string.skysafari_selectedObjectNotInList);
                Utility.showAlert(this, title, message, null);
                return;
            }
            else {
                int index = currentListIndex +1;
                if (index == count)
                    index = 0;

                // Walks the list circularly from the entry after the current one and stops on
                // returning to it. With count 5 and current index 3, it tries 4, 0, 1, 2. With a
                // single entry the loop never runs, so the alert below is shown.
                while (index != currentListIndex) {
                    SkyObjectHashMap object = observingList.getSortedObjects().get(index);

                    // Only objects without an observation are candidates
                    if (observingList.findObservationForSkyObjectInObservations(object, preloadedObservations) == null) {
                        SkyObjectID objectID = object.getSkyObjectID();
                        String[] name = new String[1];

                        // A candidate is accepted only when a description can be produced for it.
                        // The alert below treats every rejection as the object not being above the
                        // horizon.
                        if(SkyChart.getSkyObjectDescription(objectID, name)) {
                            SkyChart.setSelectedObject(objectID);
                            centerSelectedObject();
                            showStatusObjectInfo(false);
                            return;
                        }
                    }
                    index++;
                    if (index == count)
                        index = 0;

                }
                String message = getString(R.string.skysafari_noMoreObjectsAboveHorizon);
                Utility.showAlert(this, title, message, null);
                return;
            }


        }
        else {
            // Used whenever the parse flag is off or the name lacks the ".skylist" suffix,
            // including an empty name.
            ObjectList currentList = ObjectListMgr.getList(currentListName, settings);
            int listCount = currentList.count;
            SkyObjectID[] objectIDs = currentList.skyObjectIDs;

        int currentIndex = -1;

            for (int i = 0; i < listCount; i++) {
                SkyObjectID objectID = objectIDs[i];
                if(SkyObjectID.skyObjectIDsEqual(selectedObjectID, objectID)) {
                    currentIndex = i;
                    break;
                }
            }

            String[] name = new String[1];
            int count = listCount;

            if (currentIndex == -1) {
                String message = getString(R.string.skysafari_selectedObjectNotInList);
                Utility.showAlert(this, title, message, null);
                return;
            }
            else {
                int index = currentIndex +1;
                if (index == count)
                    index = 0;

                // Same circular walk as the observing-list branch, but without the observation
                // filter. Each entry is tested only for a description.
                while (index != currentIndex) {
                    SkyObjectID objectID = objectIDs[index];
                    if(SkyChart.getSkyObjectDescription(objectID, name)) {
                        SkyChart.setSelectedObject(objectID);
                        centerSelectedObject();
                        showStatusObjectInfo(false);
                        return;
                    }

                    index++;
                    if (index == count)
                        index = 0;

                }

                String message = getString(R.string.skysafari_noMoreObjectsAboveHorizon);

                Utility.showAlert(this, title, message, null);

                return;
            }
        }
    }

    public void setOnRequestPermissionsResultCallback(ActivityCompat.OnRequestPermissionsResultCallback listener) {
        // Only one listener is kept, and a new one replaces the previous one.
        this.onRequestPermissionsResultCallback = listener;
    }

    public void setTimeFlowMultiplier(float value) {

        // This is a no-op in these editions, so the stored multiplier is not changed either.
        if (SKY_SAFARI_LITE || SKY_PORTAL)
            return;
        settings.setTimeFlowMultiplier(value);
        // Holding the renderer's lock keeps the time-step change from interleaving with other code
        // synchronized on the same renderer.
        synchronized (this.chartView.renderer) {
            double timeStep = timeFlowAmt(settings.getTimeFlowIndex());
            SkyChart.setAnimationTimeStep(timeStep);

            this.chartView.setNeedsDisplay();

        }
    }

    private void setupSkyLanguage() {
        String currentLanguage = Locale.getDefault().getLanguage();
        String languages[] = { "en", "es", "fr", "de", "it", "pt", "ja", "ru"};
        // Language IDs pair with the codes above by position and are not in ascending order: "pt"
        // maps to 7, "ja" to 6 and "ru" to 5. Keep both arrays the same length and edit them
        // together.
        int languageIDs[] = { 0, 1, 2, 3, 4, 7, 6, 5};
        // The first matching code wins. A language not in the list leaves the sky language
        // unchanged.
        for (int i = 0; i < languages.length; i++)
            if (currentLanguage.equals(languages[i])) {
                SkyData.setSkyLanguage(languageIDs[i]);
                return;
            }

    }

    public void setupAllowRotation() {
        // These edition flags force a fixed orientation and ignore the rotation setting entirely.
        if (STARRY_NIGHT_EDU)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (SKY_BOX)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {
            boolean ceAlignInProgress = (settings.getScopeType() == ScopeType.CELESTRON_AUX && this.scopeControlCEAlignView != null && scopeControlCEAlignView.getVisibility() == View.VISIBLE);
            // Rotation is pinned to the current physical orientation either while a celestial
            // alignment view is visible or when the setting forbids rotation.
            if (ceAlignInProgress || !settings.isAllowRotation()) {
                // Lock the orientation the device currently has
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                int rotation = windowManager.getDefaultDisplay().getRotation();

                int requestedOrientation;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape, rotations 0 and 90 map to normal landscape and anything else
                    // maps to reverse landscape.
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    else
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    // In portrait, rotations 0 and 270 map to normal portrait and anything else
                    // maps to reverse portrait.
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    else
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }

                setRequestedOrientation(requestedOrientation);
            }
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void showActivity(boolean show) {
        if (show) {


            // The dialog has a transparent background and a bare progress bar as content, so only
            // a spinner shows.
            progressDialog = ProgressDialog.show(this, null , null);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(new ProgressBar(this));
        }
        else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showApolloMissions() {

        WebViewFragment fragment = new WebViewFragment();
        fragment.url = "https://missions.stellar-app.example/index.html";
        fragment.title = "Apollo Missions";
        fragment.showSettingsFiles = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);

        return;



    }

    private void showApolloMissionsStore() {
        ApolloMissionsStoreFragment fragment = new ApolloMissionsStoreFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }
    public void showCamera(boolean tryToConnect) {

        // Tracking is stopped before the camera view opens.
        if (skyBox != null && skyBox.isTrackingActive()) {
            skyBox.setTrackingActive(false);
        }
            // At most one camera fragment is added. If one is already present, the call only stops
            // tracking.
            if (SkyBoxCameraFragment.currentInstance == null) {
                SkyBoxCameraFragment fragment = new SkyBoxCameraFragment();
                fragment.setNeedsConnect(tryToConnect);
                CommonFragment.addFragment(fragment, R.id.mainContentView);

            }

    }

    public void showCEQuickHelp() {
        // The quick help waits until the downloaded assets exist, because the page is loaded from
        // them.
        if (SKY_PORTAL && (SkySafariData.getInstance().assetsDownloaded())) {
            final String QuickCECEHelpShown = "QuickCEHelpShown" ;
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isHelpShown = sharedPrefs.getBoolean(QuickCECEHelpShown, false);

            if (!isHelpShown) {
                String language = "EN";
                // The help path always uses the "EN" folder, whatever the device language.
                final String HELPPATH = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/" + language + "/Quick Start.html" + Utility.getCSSFileString();
                WebViewFragment fragment = new WebViewFragment();
                fragment.url =HELPPATH;
                CommonFragment.addFragment(fragment, R.id.mainContentView);
                SharedPreferences.Editor newSharedPrefs =  sharedPrefs.edit();
                newSharedPrefs.putBoolean(QuickCECEHelpShown, true);
                // commit writes the flag synchronously, so the help is shown only once even if the
                // app exits right after.
                newSharedPrefs.commit();



            }


        }
    }

    private void showCosmosCollection() {
        CosmosCollectionFragment fragment = new CosmosCollectionFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showCurrentList( ) {
        final String HighlightedListName = "HighlightedListName";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentListName = sharedPrefs.getString(HighlightedListName, "");

        if (currentListName != null && currentListName.length() > 0) {
            if(SCParse.doesParse() && currentListName.endsWith(".skylist")) {

                ArrayList<ObservingList> observingLists = UserData.currentUserData().getObservingLists();

                // The first list whose name matches exactly is opened. If none matches, nothing is
                // shown.
                for (int listNo=0; listNo < observingLists.size(); listNo++) {
                    ObservingList currentObservationList = observingLists.get(listNo);
                    if (currentObservationList.getListName().equals(currentListName)) {
                        ObservingListFragment fragment = new ObservingListFragment();
                        fragment.observingList = currentObservationList;
                        CommonFragment.addFragment(fragment, R.id.mainContentView);

                        break;
                    }
                }
            }
            else {
                String[] listTitles = ObjectListMgr.getTitlesOfLists();
                int currentListIndex = -1;

                // The list's position among the titles is passed as searchRow. An unknown name
                // opens nothing.
                for (int i = 0; i < listTitles.length; i++) {
                    if (listTitles[i].equals(currentListName)) {
                        currentListIndex = i;
                        break;
                    }
                }

                if (currentListIndex >= 0) {
                    ObjectList currentObjectList = ObjectListMgr.getList(currentListName, settings);
                    ObjectListFragment fragment = new ObjectListFragment();
                    fragment.objectList = currentObjectList;
                    fragment.showSettings = false;
                    fragment.searchRow = currentListIndex;
                    CommonFragment.addFragment(fragment, R.id.mainContentView);
                }
            }

        }
    }

    private void showEquipment() {

        ScopeEquipmentFragment fragment = new ScopeEquipmentFragment();

        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    public void showFocuserControl() {

        // An alert is shown unless a telescope is open and reports a focus motor.
        Boolean showAlert = (Telescope.isTelescopeOpen() && Telescope.doesFocusMotor()) == false;


        if (showAlert) {
            String message = (getString(R.string.skysafari_focusernotfound)) + "\n\n" + (getString(R.string.skysafari_celestronfocusernotfoundmessage));

            Utility.showAlert(this, message, null);
            return;
        }
        // If hideFragments reports true, the call ends without opening the control.
        if (hideFragments()) {
            return;
        }
        
        // The static field always holds the most recently opened focuser control.
        focuserControlFragment = new FocuserControlFragment();
        CommonFragment.addFragment(focuserControlFragment, R.id.mainContentView);

        return;
    }

    private void showGraph() {
        GraphFragment fragment = new GraphFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);

        return;
    }

    private void showHelp() {
        // A redraw is requested before the help fragment is added.
        this.chartView.setNeedsDisplay();
        HelpMainFragment fragment = new HelpMainFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    public void showHUDIndicator(boolean show) {
        if (!doingLiveAdjust) {
            TextView hudLabel = this.centerCoordsLabel;
            // In this edition the HUD labels are never toggled here.
            if (!SKY_BOX) {
                // The center label's visibility serves as the current state, so views change only
                // on a real transition.
                if (show && hudLabel.getVisibility() != View.VISIBLE) {
                    centerCoordsLabel.setVisibility(View.VISIBLE);
                    this.fovLabel.setVisibility(View.VISIBLE);
                    // The FPS label appears only when the settings enable it.
                    this.fpsLabel.setVisibility(settings.isShowFPS() ? View.VISIBLE : View.INVISIBLE);
                } else if (!show && hudLabel.getVisibility() == View.VISIBLE) {
                    // INVISIBLE rather than GONE keeps the labels' layout space.
                    centerCoordsLabel.setVisibility(View.INVISIBLE);
                    this.fovLabel.setVisibility(View.INVISIBLE);
                    this.fpsLabel.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


}
