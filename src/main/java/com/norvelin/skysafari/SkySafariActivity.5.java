package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scparse.UserDataListener;

public class SkySafariActivity
    extends CommonActivity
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
        ElementsDownloaderCallback
{


    public static SkySafariActivity currentInstance;

    DisplayMetrics metrics;
    boolean viewSettingsMode;
    boolean skyWeekMode;

    ChartView chartView;
    RelativeLayout chartViewHolder;
    Settings settings;

    VideoView videoView;
    SkyGuideController skyGuideController;

    Button searchBtn;
    ImageButton homeBtn;
    Button infoBtn;
    Button selectionBtn;
    ImageButton currentListBtn;
    Button nightVisionBtn;
    TextView centerCoordsLabel;
    Button centerBtn;
    TextView fovLabel;
    Button scopeBtn;
    Button focuserBtn;
    Button compassBtn;
    Button helpBtn;
    Button timeFlowBtn;
    Button settingsBtn;
    Button skyGuideBtn;
    Button cosmosCollectionBtn;
    Button apolloMissionsBtn;
    Button tonightBtn;
    Button calendarBtn;
    Button liveSkyBtn;
    Button observeBtn;
    Button shareBtn;
    ImageButton onScreenInfoBtn;
    ImageButton toggleToolbarBtn;
    ImageButton recordBtn;

    ImageButton skyBoxSearchBtn;
    ImageButton skyBoxScopeBtn;
    ImageButton skyBoxMenuBtn;
    ImageButton skyBoxTonightBtn;
    Button skyBoxInfoBtn;

    SplitSlewPad scopeLeftSlewPad;
    SplitSlewPad scopeRightSlewPad;

    // While set, the back button does not pop fragments
    boolean ignoreBackButton;

    boolean haveDrawnChart;
    boolean compassOn;
    boolean compassOnFromButton;

    @Override
    public void onBackPressed()
        {
        // Check for any open popups -- if present, just close those
        FragmentManager fragmentManager = getFragmentManager();
        final int popupStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (popupStackEntryCount == 0) {

            // No popup present; allow user to exit app
            if (SKY_WEEK || PLUTO_SAFARI || viewSettingsMode || skyWeekMode || !haveDrawnChart)     // Don't ask in these modes or before the chart has been drawn
                finish();
            else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // Only the positive button acts; cancel just closes the dialog and the app
                        // keeps running.
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            // Disconnect or close the telescope before exiting
                            if (SKY_BOX)
                                disconnectScope();
                            else if (Telescope.isTelescopeOpen())
                                Telescope.closeTelescope();
                            finish();
                        }
                    }
                };
                AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(this);
                exitDialogBuilder.setTitle(R.string.skysafari_exitapp);
                exitDialogBuilder.setMessage(String.format (getString(R.string.skysafari_exitappdoublecheck), appName()));
                exitDialogBuilder.setNegativeButton(getString(R.string.generic_app_cancel), listener);
                exitDialogBuilder.setPositiveButton(R.string.generic_app_exit, listener);
                AlertDialog dialog = exitDialogBuilder.create();
                dialog.show();
                // This runs after show(), since an AlertDialog creates its views and buttons only
                // when it is shown.
                Utility.colorizeDialog(dialog);
            }
        }
        else {
            // While ignoreBackButton is set and a popup is open, the back button does nothing at
            // all.
            if (ignoreBackButton == false) {
                // Remove current popup from screen
                CommonFragment.popFragment();
                // If we've now revealed a SettingsMainFragment in master-child layout,
                // pop that fragment as well
                FragmentManager fragManager = currentInstance.getFragmentManager();
                int backStackCount = fragManager.getBackStackEntryCount();
                if (backStackCount > 0) {
                    // The back stack entry name is used as the fragment tag, so this only works
                    // for fragments pushed with a name equal to their tag. Entries with no name
                    // are skipped.
                    FragmentManager.BackStackEntry entry = fragManager.getBackStackEntryAt(backStackCount - 1);
                    String tag = entry.getName();
                    if (tag != null) {
                        Fragment fragment = fragManager.findFragmentByTag(tag);
                        if (fragment != null) {
                            if (fragment instanceof  SettingsMainFragment) {
                                SettingsMainFragment frag = ((SettingsMainFragment) fragment);
                                // A SettingsMainFragment in master-child layout is popped along
                                // with the child above it, so a single back press closes both.
                                if (frag.isMasterChildLayout())
                                    CommonFragment.popFragment();
                                }
                            }
                        }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == skyGuideBtn) {
            // The Sky Guide button does nothing until a skyGuideController exists.
            if (skyGuideController != null)
                toggleSkyGuide();
        }
        else if (v == cosmosCollectionBtn) {
            showCosmosCollection();
        }
        else if (v == apolloMissionsBtn) {
            showApolloMissionsStore();
        }
        else if (v == searchBtn)
            showSearch();
        else if (v == skyBoxSearchBtn)
            showSearch();
        else if (v == infoBtn)
            showObjectInfo();
        else if (v == selectionBtn)
            showSelectionMenu();
        else if (v == observeBtn)
            showObserveMenu();
        else if (v == settingsBtn)
            showSettings();
        else if (v == timeFlowBtn)
            toggleTimeFlow(true);
        else if (v == scopeBtn)
            toggleScopeControl(true);
        else if (v == focuserBtn)
            showFocuserControl();
        else if (v == centerBtn)
            centerSelectedObject();
        else if (v == nightVisionBtn)
            toggleNightVision();
        else if (v == compassBtn) {
            // compassOnFromButton is only ever set here, and only when the compass is turning on;
            // this code never clears it.
            if (!compassOn)     // Remember that the compass was turned on from the button
                compassOnFromButton = true;
            toggleCompass(true);
        }
        else if (v == tonightBtn)
            showTonightAtAGlance();
        else if (v == helpBtn)
            showHelp();
        else if (v == calendarBtn)
            showCalendar();
        else if (v == tonightBtn)
            showTonightAtAGlance();
        else if (v == skyBoxTonightBtn)
            showTonightAtAGlance();
        else if (v == homeBtn)
            goHomeToEarth();
        else if (v == currentListBtn) {
            // View serves both as List btn and Time Flow button
            // Clicking acts like Time Flow button for Pluto Safari
            if (PLUTO_SAFARI)
                toggleTimeFlow(true);
            else
                handleListBtn();
        }
        else if (v == toggleToolbarBtn)
            toggleToolbar();
        else if (v == recordBtn)
            ;       // Record button has no click action
        // Open left popup dialog if left text field present
        else if (v == centerCoordsLabel) {
            if (PLUTO_SAFARI) {
                // Open the website in a browser
                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.planetarium-app.example"));
                startActivity(openLink);
            } else {
                // No left popup while a secondary viewer is shown or Live Sky is being adjusted,
                // and only in the listed editions.
                if (isSecondaryViewer() || chartView.isDoingLiveAdjust())
                    ;       // Don't show popup if adjusting Live Sky parameters or if showing secondary viewer
                else if (com.norvelin.skysafari.Constants.SKY_SAFARI_PLUS || com.norvelin.skysafari.Constants.SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                    LeftPopupController popupController = new LeftPopupController(this);
                    popupController.showLeftPopupPanel();
                }
            }
        }
        // Open right popup dialog if right text field present
        else if (v == fovLabel) {
            // The right popup follows the same rules as the left one: none in a secondary viewer
            // or during Live Sky adjustment, and only in the listed editions.
            if (isSecondaryViewer() || chartView.isDoingLiveAdjust())
                ;       // Don't show popup if adjusting Live Sky parameters or if showing secondary viewer
            else if (com.norvelin.skysafari.Constants.SKY_SAFARI_PLUS || com.norvelin.skysafari.Constants.SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                RightPopupController popupController = new RightPopupController(this);
                popupController.showRightPopupPanel();
                }
            }

        // Open dialog to share screenshot
        else if (v == shareBtn) {
            // Show progress dialog until screenshot is ready for sharing
            final ProgressDialog sharingProgress = ProgressDialog.show(this, null,
                    getString(R.string.skysafari_screenshotpreparemsg));
            // The progress dialog is dismissed in the callback on both success and failure, so it
            // never stays on screen after the bitmap build finishes.
            chartView.buildBitmapCache(new ChartView.BitmapBuiltListener() {
                @Override
                public void onBitmapBuilt(String pathName, boolean success) {
                    // Remove progress dialog from view
                    sharingProgress.dismiss();
                    // If image successfully built from chartView, share it
                    if (success && pathName != null) {
                        Uri uri = Uri.parse(pathName);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // Listed flags, as the files' comments do, and the share intent is started
                        // as a new task.
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("image/png");
                        startActivity(share);
                    } else {
                        // Tell user that an error occurred
                        AlertDialog.Builder builder = new AlertDialog.Builder(SkySafariActivity.this);
                        builder.setTitle(getString(R.string.skysafari_screenshoterrortitle));
                        builder.setMessage(getString(R.string.skysafari_screenshoterrormsg));
                        builder.setPositiveButton(getString(R.string.skysafari_screenshoterrorclosebutton), null);
                        builder.show();
                        }
                    }
                });
            }
        else if (v == liveSkyBtn)
            showLiveSky();
        else if (v == onScreenInfoBtn)
            showObjectInfo();
        else if (v == skyBoxInfoBtn)
            showObjectInfo();
        else if (v == skyBoxScopeBtn)
            handleSkyBoxScopeBtn();
        else if (v == skyBoxMenuBtn)
            showSkyBoxMenu();
    }
    @Override
    public void onCompletion(MediaPlayer player) {
        // Done showing movie; show chart view again
        chartViewHolder.removeView(videoView);
        chartView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The toolbar is laid out before the chart buttons are positioned, on each configuration
        // change.
        layoutToolbar();
        // Reposition chart buttons for the new configuration
        positionChartButtons();

        // Resize Slew Pads for the new orientation on phones
        // If Tilt2Slew enabled, SkyBox or tablet, don't resize Slew Pads
        if (!isRunningOnTablet(this) && !settings.isScopeTiltToSlew() && !SKY_BOX) {
            // Slew pad heights are in dips and scaled by scaledDensity, which also carries the
            // user's font scale. With a scaledDensity of 2.0 a landscape pad is 140 * 2 = 280 px
            // and a portrait pad is 260 * 2 = 520 px; the int cast truncates any fraction.
            final int PORTRAIT_SLEWPAD_HEIGHT_DIPS = 260;
            final int LANDSCAPE_SLEWPAD_HEIGHT_DIPS = 140;
            // metrics is the stored field and is not refreshed here.
            float scale = metrics.scaledDensity;
            int slewPadHeightPixels = (int) ((config.orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_SLEWPAD_HEIGHT_DIPS : PORTRAIT_SLEWPAD_HEIGHT_DIPS) * scale);
            ViewGroup.LayoutParams left = scopeLeftSlewPad.getLayoutParams();
            left.height = slewPadHeightPixels;
            scopeLeftSlewPad.setLayoutParams(left);
            ViewGroup.LayoutParams right = scopeRightSlewPad.getLayoutParams();
            right.height = slewPadHeightPixels;
            scopeRightSlewPad.setLayoutParams(right);
        }

        // Let each popup fragment on the back stack reposition itself for the new configuration
        // Do this after a short delay to give the screen time to update its dimensions
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            Runnable adjustRunnable = new Runnable() {
                public void run() {
                    // Now that onConfigurationChanged processing has completed, adjust all popup fragments
                    FragmentManager fragManager = currentInstance.getFragmentManager();
                    int backStackCount = fragManager.getBackStackEntryCount();
                    // The back stack is walked from the topmost entry (count - 1) down to index 0.
                    // Only entries whose name is a tag of a CommonFragment are adjusted.
                    for (int index = backStackCount; index > 0; index--) {
                        FragmentManager.BackStackEntry entry = fragManager.getBackStackEntryAt(index - 1);
                        String tag = entry.getName();
                        if (tag != null) {
                            Fragment fragment = fragManager.findFragmentByTag(tag);
                            if (fragment != null) {
                                if (fragment instanceof CommonFragment) {
                                    CommonFragment fragmentSelected = ((CommonFragment) fragment);
                                    fragmentSelected.adjustFragmentPositionOnScreen();
                                }
                            }
                        }
                    }
                }
            };
            // A Handler created on this thread posts the adjustment back to it.
            Handler adjustHandler = new Handler();
            adjustHandler.postDelayed(adjustRunnable, 100);
        }
    }

}
