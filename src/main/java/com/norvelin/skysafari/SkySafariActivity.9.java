package com.norvelin.skysafari;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.io.IOException;

/**
 * Main chart activity that opens the menus, fragments, image transitions and SkyBox status and
 * alerts over the chart.
 */
public class SkySafariActivity extends CommonActivity implements Constants, LoginManager.LoginListener,
        DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, View.OnClickListener,
        View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener, ObservingListPickedListener,
        UserDataListener, ElementsDownloaderCallback {

    /**
     * Most recent instance; delayed and cross-thread callbacks reach the activity through this
     * field.
     */
    public static    SkySafariActivity          currentInstance;
    private static   long                       lastShowNotificationTime      = 0;
    ChartView                  chartView;
    RelativeLayout             chartViewHolder;
    ImageView                  imageView;
    View                       blackView;
    Animation                  fadeInAnim;
    Animation                  fadeOutAnim;
    Button skyGuideBtn, observeBtn, searchBtn, selectionBtn;
    Button tonightBtn;

    /**
     * Pending notification extras; showNotification sets this to null once it has been handled.
     */
    public static Bundle onResumeBundle;
    String audioTourFilePath;
    String pronounceFilePath;
    boolean                    compassOn;
    // SkyBox
    SkyBox                     skyBox;
    TextView                   statusInfoLabel, skyBoxStatusLabel;
    ViewAnimator statusBar;
    Settings settings;

    public void showImageInChart(final String urlString, final Runnable finishedAction) {
        // Disabled for the whole fade-in/fade-out cycle and re-enabled only in the fade-out
        // listener, so a new sky guide action cannot start halfway through a transition.
        skyGuideBtn.setEnabled(false);
        chartViewHolder.addView(blackView);
        blackView.setAlpha(1.f);

        // Runs once the overlay is fully opaque: the old image or movie is removed and the new
        // image inserted while the chart is hidden, so the change never shows on screen.
        Animation.AnimationListener blackViewFadeInAnimListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                blackView.setAlpha(1.f);
                removeImageInChart(false);
                removeMovieInChart(false);

                imageView = new ImageView(SkySafariActivity.this);
                imageView.setBackgroundColor(Color.BLACK);
                if (urlString.contains(SkySafariData.SKYSAFARIDATA_PREFIX)) {
                    AssetFileDescriptor afd = Utility.getAssetFileDescriptor(Utility.stripZip_Asset(urlString));
                    // If decoding fails the stack trace is logged and the ImageView stays empty
                    // over its black background; the transition still finishes.
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(afd.createInputStream());
                        imageView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Uri uri = Uri.fromFile(new File(urlString));
                    imageView.setImageURI(uri);
                }
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                int nChildren = chartViewHolder.getChildCount();
                // blackView was added last, so inserting at childCount - 1 puts the image just
                // below it; the overlay stays on top and hides the swap until fadeOutAnim runs.
                chartViewHolder.addView(imageView, nChildren - 1, layoutParams); // insert before blackView
                chartViewHolder.requestLayout();
                chartView.setVisibility(View.GONE);

                Utility.colorize(imageView, true, false);

                blackView.startAnimation(fadeOutAnim);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        };

        Animation.AnimationListener blackViewFadeOutAnimListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                blackView.setAlpha(0.f);
                chartViewHolder.removeView(blackView);
                skyGuideBtn.setEnabled(true);
                if (finishedAction != null)
                    finishedAction.run();

                hideButtonsAndTimeFlow();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };

        // fadeInAnim and fadeOutAnim are shared fields, so each call replaces the listeners of any
        // earlier call; only the latest urlString and finishedAction are used.
        fadeInAnim.setAnimationListener(blackViewFadeInAnimListener);
        fadeOutAnim.setAnimationListener(blackViewFadeOutAnimListener);
        blackView.startAnimation(fadeInAnim);
    }

    private void showLiveSky() {
        SCParse.inst().goToWebPortal();
    }

    private void showInGalaxyView() {
        // Galaxy view is not offered in orbit mode; the user gets an alert instead.
        if (SkyChart.inOrbitMode())
            Utility.showAlert(this, getString(R.string.galaxyview_title), getString(R.string.generic_noGalaxyViewInOrbitMode), null);
        else
            CommonFragment.addFragment(new GalaxyViewFragment(), R.id.mainContentView);
    }

    public void showNotification(final Bundle extras) {
        long currentTime = System.currentTimeMillis();
        // The throttle timestamp is static, so it holds across activity instances; a second
        // notification within 1000 ms is dropped, not queued.
        if (currentTime - lastShowNotificationTime > 1000) { // don't do this more than once every second
            lastShowNotificationTime = currentTime;
            // The work runs 1000 ms later through currentInstance, not this, so it acts on
            // whichever activity is current when the delay ends.
            Utility.runAfterDelay(
                    new Runnable() {
                        public void run() {
                            SkyObjectID object = new SkyObjectID();
                            object.file = extras.getLong("com.norvelin.skysafari.NotificationFile");
                            object.region = extras.getLong("com.norvelin.skysafari.NotificationRegion");
                            object.index = extras.getLong("com.norvelin.skysafari.NotificationIndex");
                            object.catnum = extras.getLong("com.norvelin.skysafari.NotificationCatNum");
                            object.name = extras.getString("com.norvelin.skysafari.NotificationName");

                            currentInstance.settings.setRealTime(true);
                            SkyChart.setSelectedObject(object);
                            // Converts a 90 degree field of view to radians.
                            SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(90.0f));

                            currentInstance.fovChanged();
                            currentInstance.updateSelectedObject();
                            currentInstance.centerSelectedObject();
                        }
                    },
                    1000
            );
        }

        // Cleared whether or not the notification was throttled, so the same bundle is never
        // handled twice.
        onResumeBundle = null;
    }

    public void showObjectInfo() {
        chartView.setNeedsDisplay();
        CommonFragment.addFragment(new ObjectInfoFragment(), R.id.mainContentView);
    }

    private void showObservationsForSelectedObject() {
        ObservationsFragment observationFrag = new ObservationsFragment();
        observationFrag.skyObjectHashMap = SkyObjectHashMap.createWithSkyObjectID(SkyChart.getSelectedObjectID());
        CommonFragment.addFragment(observationFrag, R.id.mainContentView);
    }

    private void showObserveMenu() {
        // If a fragment was open, this tap only closes it and no menu opens.
        if (hideFragments())
            return;
        int popupTheme = SkySafariActivity.isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme;
        Context context = new ContextThemeWrapper(this, popupTheme);
        final PopupWindow observeMenu = new PopupWindow(context);
        observeMenu.setOnDismissListener(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.observe_menu, null);
        final Button plannerBtn = layout.findViewById(R.id.observeMenu_plannerBtn);
        final Button observingListsBtn = layout.findViewById(R.id.observeMenu_observingListBtn);
        final Button observationsBth = layout.findViewById(R.id.observeMenu_observationsBtn);
        final Button sessionsBtn = layout.findViewById(R.id.observeMenu_sessionsBtn);
        final Button sitesBtn = layout.findViewById(R.id.observeMenu_sitesBtn);
        final Button scopeDisplayBtn = layout.findViewById(R.id.observeMenu_scopeDisplayBtn);
        final Button equipmentBtn = layout.findViewById(R.id.observeMenu_equipmentBtn);
        View.OnClickListener buttonListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == plannerBtn)
                    showPlanner();
                else if (v == observingListsBtn)
                    showObservingLists();
                else if (v == observationsBth)
                    showObservingGroups();
                else if (v == sessionsBtn)
                    showSessions();
                else if (v == sitesBtn)
                    showObservingSites();
                else if (v == scopeDisplayBtn)
                    showScopeDisplay();
                else if (v == equipmentBtn)
                    showEquipment();
                // Every button, including any that matched none of the cases, closes the menu
                // after its action.
                observeMenu.dismiss();
            }
        };
        plannerBtn.setOnClickListener(buttonListener);
        observingListsBtn.setOnClickListener(buttonListener);
        observationsBth.setOnClickListener(buttonListener);
        sessionsBtn.setOnClickListener(buttonListener);
        sitesBtn.setOnClickListener(buttonListener);
        scopeDisplayBtn.setOnClickListener(buttonListener);
        equipmentBtn.setOnClickListener(buttonListener);
        Utility.colorize(layout, true, true);
        observeMenu.setContentView(layout);
        observeMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        observeMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        observeMenu.setFocusable(true);
        // Measuring with 0,0 (unspecified specs) gives the menu's natural size before it is shown.
        layout.measure(0, 0);
        final int menuHeight = layout.getMeasuredHeight() + observeBtn.getMeasuredHeight();
        adjustViewVisibilityForMenu(0);
        // Lifts the drop-down above the button by the menu height plus the button height. For a
        // 400 px menu and a 60 px button the y offset is -460.
        observeMenu.showAsDropDown(observeBtn, 0, -menuHeight, Gravity.TOP);
    }

    private void showObservingGroups() {
        ObservingSessionsFragment fragment = new ObservingSessionsFragment();
        // The same sessions fragment lists observation groups when this flag is set.
        fragment.showObservationGroups = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showObservingLists() {
        ObservingListsFragment fragment = new ObservingListsFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showObservingSites() {
        SettingsLocationsFragment fragment = new SettingsLocationsFragment();
        // Opens the sites list for location group 0 on its own, not inside settings.
        fragment.locationGroup = 0;
        fragment.standAlone = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showPlanner() {
        CommonFragment.addFragment(new PlannerFragment(), R.id.mainContentView);
    }

    private void showScopeDisplay() {
        CommonFragment.addFragment(new ScopeDisplayFragment(), R.id.mainContentView);
    }

    private void showSearch() {
        if (hideFragments())
            return;
        chartView.setNeedsDisplay();
        SearchFragment fragment = new SearchFragment();
        // On tablets the search panel pops out from the search button; on phones popOutButton
        // stays unset.
        if (isRunningOnTablet(this))
            fragment.popOutButton = searchBtn;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showSelectionMenu() {
        if (hideFragments())
            return;
        int popupTheme = SkySafariActivity.isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme;
        Context context = new ContextThemeWrapper(this, popupTheme);
        final PopupWindow selectionMenu = new PopupWindow(context);
        selectionMenu.setOnDismissListener(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.selection_menu, null);
        final Button infoBtn = layout.findViewById(R.id.selectionMenu_infoBtn);
        final Button centerBtn = layout.findViewById(R.id.selectionMenu_centerBtn);
        final Button graphBtn = layout.findViewById(R.id.selectionMenu_graphBtn);
        final Button orbitBtn = layout.findViewById(R.id.selectionMenu_orbitBtn);
        final Button galaxyViewBtn = layout.findViewById(R.id.selectionMenu_galaxyViewBtn);
        final Button pronounceBtn = layout.findViewById(R.id.selectionMenu_pronounceBtn);
        final Button audioTourBtn = layout.findViewById(R.id.selectionMenu_audioTourBtn);
        final Button measureFromBtn = layout.findViewById(R.id.selectionMenu_measureFromBtn);
        final View separator = layout.findViewById(R.id.selectionMenu_separator);
        final Button addToObservingListBtn = layout.findViewById(R.id.selectionMenu_addToObservingListBtn);
        final Button createNewObservationBtn = layout.findViewById(R.id.selectionMenu_createNewObservationBtn);
        final Button showObservationsBtn = layout.findViewById(R.id.selectionMenu_showObservationsBtn);
        centerBtn.setText(getString(compassOn ? R.string.skysafari_locateObject : R.string.skysafari_centerObject));
        // The orbit button shows in these builds or when the orbit mode purchase is present.
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS || STAR_SEEK ||
                GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.orbit_mode"))
            orbitBtn.setVisibility(View.VISIBLE);
        else
            orbitBtn.setVisibility(View.GONE);
        // Galaxy view, pronunciation and audio tour all depend on the cosmos bundle purchase.
        if (!GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            galaxyViewBtn.setVisibility(View.GONE);
            pronounceBtn.setVisibility(View.GONE);
            audioTourBtn.setVisibility(View.GONE);
        }
        if (SKY_SAFARI_LITE || SKY_PORTAL) {
            graphBtn.setVisibility(View.GONE);
            measureFromBtn.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            addToObservingListBtn.setVisibility(View.GONE);
            createNewObservationBtn.setVisibility(View.GONE);
            showObservationsBtn.setVisibility(View.GONE);
        }
        if (SkyChart.measureFromSelectedObject())
            measureFromBtn.setText(getString(R.string.skysafari_cancelMeasureFrom));
        else
            measureFromBtn.setText(getString(R.string.skysafari_measureFrom));
        View.OnClickListener buttonListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == infoBtn)
                    showObjectInfo();
                else if (v == centerBtn)
                    centerSelectedObject();
                else if (v == graphBtn)
                    showGraph();
                else if (v == orbitBtn)
                    orbitModeTapped();
                else if (v == measureFromBtn)
                    toggleMeasureFrom();
                else if (v == galaxyViewBtn)
                    showInGalaxyView();
                else if (v == pronounceBtn)
                    pronounceObject();
                else if (v == audioTourBtn)
                    playAudioTour();
                else if (v == addToObservingListBtn)
                    addToObservingList();
                else if (v == createNewObservationBtn)
                    createNewObservation();
                else if (v == showObservationsBtn)
                    showObservationsForSelectedObject();
                else
                    notImplemented();
                selectionMenu.dismiss();
            }
        };
        infoBtn.setOnClickListener(buttonListener);
        centerBtn.setOnClickListener(buttonListener);
        graphBtn.setOnClickListener(buttonListener);
        orbitBtn.setOnClickListener(buttonListener);
        galaxyViewBtn.setOnClickListener(buttonListener);
        pronounceBtn.setOnClickListener(buttonListener);
        audioTourBtn.setOnClickListener(buttonListener);
        measureFromBtn.setOnClickListener(buttonListener);
        addToObservingListBtn.setOnClickListener(buttonListener);
        createNewObservationBtn.setOnClickListener(buttonListener);
        showObservationsBtn.setOnClickListener(buttonListener);

        // In the Lite build with the cosmos bundle, the sound buttons are enabled only when
        // getSoundFilesForSelectedObject set a file path.
        if (SKY_SAFARI_LITE && GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            getSoundFilesForSelectedObject();
            audioTourBtn.setEnabled(audioTourFilePath != null);
            pronounceBtn.setEnabled(pronounceFilePath != null);
        }

        Utility.colorize(layout, true, true);
        selectionMenu.setContentView(layout);
        selectionMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        selectionMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        selectionMenu.setFocusable(true);
        layout.measure(0, 0);
        final int menuHeight = layout.getMeasuredHeight() + selectionBtn.getMeasuredHeight();
        adjustViewVisibilityForMenu(0);
        selectionMenu.showAsDropDown(selectionBtn, 0, -menuHeight, Gravity.TOP);
    }

    private void showSessions() {
        ObservingSessionsFragment fragment = new ObservingSessionsFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showSettings() {
        if (hideFragments())
            return;
        chartView.setNeedsDisplay();
        CommonFragment.addFragment(new SettingsMainFragment(), R.id.mainContentView);
    }

    private void showSkyBoxMenu() {
        SkyBoxMenuFragment menuFrag = new SkyBoxMenuFragment();
        // Without a SkyBox the menu fragment opens with no box set.
        if (skyBox != null)
            menuFrag.setSkyBox(skyBox);
        CommonFragment.addFragment(menuFrag, R.id.mainContentView);
    }

    public void setSkyBoxStatusVisible(boolean showing) {
        // Only SkyBox builds have a status label, and it may not exist yet.
        if (SKY_BOX && skyBoxStatusLabel != null)
            skyBoxStatusLabel.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    public void showSkyBoxStatus(final String statusMsg) {
        // Runs on the UI thread, so status may be posted from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
                // Status messages are shown unless the user turned them off; the default is on.
                boolean showStatusMessages = prefs.getBoolean("SkyBoxShowStatusMessagesKey", true);
                if (!showStatusMessages) {
                    skyBoxStatusLabel.setText("");
                    skyBoxStatusLabel.setVisibility(View.GONE);
                } else {
                    skyBoxStatusLabel.setText(statusMsg);
                    // An empty message hides the label instead of leaving an empty strip.
                    skyBoxStatusLabel.setVisibility(statusMsg.length() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    public void stopSkyBoxTracking(final String alertMsg, final String helpURLString) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The scope is disconnected before any alert appears, whether or not the user
                // follows the help link.
                disconnectScope();

                // With no help URL a plain alert is shown; otherwise the positive button opens the
                // URL.
                if (helpURLString == null) {
                    Utility.showAlert(currentInstance, alertMsg, null);
                } else {
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Uri uri = Uri.parse(helpURLString);
                                // Any failure to start the viewer, such as no app handling the
                                // URI, is logged and the alert just closes.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    currentInstance.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    Utility.showAlertOKCancel(currentInstance, null, alertMsg, getString(R.string.menu_help), getString(R.string.generic_app_cancel), buttonListener);
                }
            }
        });
    }

    public void showSkyBoxUnlockIfNeeded() {
        if (SKY_BOX && !SkyBoxUnlockFragment.isUnlocked())
            CommonFragment.addFragment(new SkyBoxUnlockFragment(), R.id.mainContentView);
    }

    private void showCalendar() {
        // Current settings are saved to defaults before the web view opens.
        settings.saveToDefaults();

        WebViewFragment fragment = new WebViewFragment();
        fragment.showSettingsFiles = true;
        fragment.title = getString(R.string.titleCalendar);
        if (isNightVision())
            fragment.url = "https://data.example/calendar/prod/calendar.html?theme=nightvision";
        else
            fragment.url = "https://data.example/calendar/prod/calendar.html?theme=onyx";
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    public void showStatusObjectInfo(boolean withMagnitude) {
        // SkyBox builds never show object info in the status bar.
        if (SKY_BOX)
            return;
        // One-element array that getSkyObjectDescription fills in as an out parameter.
        String[] objStr = new String[1];
        SkyObjectID obj = SkyChart.getSelectedObjectID();
        if (obj != null) {
            // Phones get the short description, tablets the full one.
            SkyChart.getSkyObjectDescription(obj, objStr, true, !isRunningOnTablet(this), false);
            String name = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), obj, SkyObject.kObjectNameStyleCommonThenCatalog);
            statusInfoLabel.setText(String.format("%s - %s", name, objStr[0]));
        } else {
            statusInfoLabel.setText(R.string.skysafari_noobjectselected);
        }
        // Switches to the info label only if it is not already showing, then advances past it
        // after 4000 ms if it is still current. A repeat call within that window updates the text
        // without scheduling a second flip.
        if (statusBar.getCurrentView() != statusInfoLabel) {
            statusBar.showNext();
            Utility.runAfterDelay(new Runnable() {
                public void run() {
                    if (statusBar.getCurrentView() == statusInfoLabel)
                        statusBar.showNext();
                }
            }, 4000);
        }
    }

    public void showTonightAtAGlance() {
        if (hideFragments())
            return;
        TonightAtAGlanceFragment fragment = new TonightAtAGlanceFragment();
        // On tablets the panel pops out from the tonight button.
        if (isRunningOnTablet(this))
            fragment.popOutButton = tonightBtn;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

}
