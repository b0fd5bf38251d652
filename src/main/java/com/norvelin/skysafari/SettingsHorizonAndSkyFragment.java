/*
 * Shows the horizon and sky settings page, with check boxes and style radio buttons that write
 * straight to SkyChart, a button that opens a live adjuster for horizon altitude, and a radio
 * group listing panorama images. refreshHorizonList fills the panorama group with PNG assets from
 * SkyImages/Horizons/ first and then with valid files from the panoramas folder, and onClick
 * relies on that order to tell the two kinds apart. Pressing the altitude button switches the
 * chart to horizon coordinates and sets doingHorizonElevation. restoreHorizon, called from
 * onResume when this page shows again, undoes that switch.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.util.ArrayList;

public class SettingsHorizonAndSkyFragment extends CustomTitleFragment implements Constants, View.OnClickListener
   {
   private Settings settings;
   private CheckBox showHorizonAndSkyCB;
   private RadioButton asTransparentLineRB;
   private RadioButton asTranslucentAreaRB;
   private RadioButton asOpaqueAreRB;
   private RadioButton asPanoramicImageRB;
   private CheckBox showCardinalPointsCB;
   private CheckBox showDaylightCB;
   private CheckBox showHorizonGlowCB;
   private Button setHorizonAltitudeBtn;
   private RadioGroup panoramaRadioGroup;
   /**
    * Asset file names, each ending in .png, in listing order, and the array's length marks where
    * custom panorama buttons begin in panoramaRadioGroup.
    */
   private String[] stdPanoramas;
   /**
    * Raw listing of the panoramas folder, which is null if listing fails and may hold files that
    * fail isValidHorizonTexture and so get no button.
    */
   private String[] customPanoramas;
   /**
    * Set when the live adjuster opens so that restoreHorizon does its undo once, on the next
    * onResume.
    */
   private boolean doingHorizonElevation;
   /**
    * Coordinate system to restore after the altitude is adjusted, or -1 when the chart was already
    * in horizon coordinates.
    */
   private int oldDisplayCoordSystem;

   
   /**
    * Greys out the style buttons, the three toggles and the altitude button while the show box is
    * unchecked, and leaves the panorama buttons untouched.
    */
   private void enableButtons()
      {
      boolean on = showHorizonAndSkyCB.isChecked();
      asTransparentLineRB.setEnabled(on);
      asTranslucentAreaRB.setEnabled(on);
      asOpaqueAreRB.setEnabled(on);
      asPanoramicImageRB.setEnabled(on);
      showCardinalPointsCB.setEnabled(on);
      showDaylightCB.setEnabled(on);
      showHorizonGlowCB.setEnabled(on);
      setHorizonAltitudeBtn.setEnabled(on);
      }

   @Override public void onClick(View v)
      {
      if (v == showHorizonAndSkyCB)
         {
         SkyChart.setDrawHorizon(showHorizonAndSkyCB.isChecked());
         enableButtons();
         SettingsMainFragment.updateIfNeeded();
         }
      else if (v == asTransparentLineRB)
         {
         SkyChart.setHorizonStyle(kHorizonTransparent);
         SettingsMainFragment.updateIfNeeded();
         }
      else if (v == asTranslucentAreaRB)
         {
         SkyChart.setHorizonStyle(kHorizonTranslucent);
         SettingsMainFragment.updateIfNeeded();
         }
      else if (v == asOpaqueAreRB)
         {
         SkyChart.setHorizonStyle(kHorizonOpaque);
         SettingsMainFragment.updateIfNeeded();
         }
      else if (v == asPanoramicImageRB)
         {
         SkyChart.setHorizonStyle(kHorizonTextured);
         SettingsMainFragment.updateIfNeeded();
         }
      else if (v == showCardinalPointsCB)
         {
         // These three toggles write to SkyChart without calling
         // SettingsMainFragment.updateIfNeeded, unlike the show box and the style buttons.
         SkyChart.setHorizonCardinalPoints(showCardinalPointsCB.isChecked());
         }
      else if (v == showDaylightCB)
         {
         SkyChart.setDrawDaylight(showDaylightCB.isChecked());
         }
      else if (v == showHorizonGlowCB)
         {
         SkyChart.setHorizonGlow(showHorizonGlowCB.isChecked());
         }
      else if (v == setHorizonAltitudeBtn)
         {
         // switch to horizon coordinates while adjusting, restored in restoreHorizon()
         oldDisplayCoordSystem = -1;
         // A change of system is recorded only when one is made, and if the chart is already in
         // horizon coordinates the -1 tells restoreHorizon to leave it alone.
         if (SkyChart.getCoordinates() != kHorizon)
            {
            oldDisplayCoordSystem = SkyChart.getCoordinates();
            SkyChart.setCoordinates(kHorizon);
            }
         // With a panoramic image the horizon line is turned on for the adjustment, and
         // restoreHorizon turns it off again if the style is still textured.
         if (SkyChart.getHorizonStyle() == kHorizonTextured)
            SkyChart.setDrawHorizonLine(true);

         doingHorizonElevation = true;
         // The adjuster is tied to the property name horizonAltitude in this fragment's container,
         // and returning here fires onResume, which refreshes the button label and calls
         // restoreHorizon.
         LiveAdjustFragment newFragment = new LiveAdjustFragment();
         newFragment.propertyName = "horizonAltitude";
         newFragment.title = getString(R.string.sethorizon_horizonaltitude);
         CommonFragment.addFragment(newFragment, containerResourceID);
         }
      else
         {
         // take action for all the other buttons
         int count = panoramaRadioGroup.getChildCount();
         // The index of the clicked child decides its kind, and any index at or beyond
         // stdPanoramas.length counts as a custom file. With 3 assets, child 1 labelled Desert
         // sets Desert.png and child 4 labelled Beach sets ${Documents}/Beach.png.
         for (int a = 0; a < count; a++)
            {
            if (panoramaRadioGroup.getChildAt(a) == v)
               {
               String s = ((RadioButton) v).getText() + ".png";
               boolean documents = a >= stdPanoramas.length;
               if (documents)
                  s = "${Documents}/" + s;
               SkyChart.setHorizonTexture(s);
               break;
               }
            }
         }
      }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState)
      {
      helpFilename = "Horizon & Sky.html";
      mainView = inflater.inflate(R.layout.settings_horizonandsky, parent, false);
      installCustomTitle(getString(R.string.sethorizon_horizonsky));

      showHorizonAndSkyCB = (CheckBox) mainView.findViewById(R.id.settingsHorizonAndSky_showHorizonAndSky);
      asTransparentLineRB = (RadioButton) mainView.findViewById(R.id.settingsHorizonAndSky_asTransparentLine);
      asTranslucentAreaRB = (RadioButton) mainView.findViewById(R.id.settingsHorizonAndSky_asTranslucentArea);
      asOpaqueAreRB = (RadioButton) mainView.findViewById(R.id.settingsHorizonAndSky_asOpaqueArea);
      asPanoramicImageRB = (RadioButton) mainView.findViewById(R.id.settingsHorizonAndSky_asPanoramicImage);
      showCardinalPointsCB = (CheckBox) mainView.findViewById(R.id.settingsHorizonAndSky_showCardinalPoints);
      showDaylightCB = (CheckBox) mainView.findViewById(R.id.settingsHorizonAndSky_showDaylight);
      showHorizonGlowCB = (CheckBox) mainView.findViewById(R.id.settingsHorizonAndSky_showHorizonGlow);
      setHorizonAltitudeBtn = (Button) mainView.findViewById(R.id.settingsHorizonAndSky_horizonAltitude);
      panoramaRadioGroup = (RadioGroup) mainView.findViewById(R.id.settingsHorizonAndSky_panoramaGroup);

      showHorizonAndSkyCB.setOnClickListener(this);
      showHorizonAndSkyCB.setOnClickListener(this);
      asTransparentLineRB.setOnClickListener(this);
      asTranslucentAreaRB.setOnClickListener(this);
      asOpaqueAreRB.setOnClickListener(this);
      asPanoramicImageRB.setOnClickListener(this);
      showCardinalPointsCB.setOnClickListener(this);
      showDaylightCB.setOnClickListener(this);
      showHorizonGlowCB.setOnClickListener(this);
      setHorizonAltitudeBtn.setOnClickListener(this);

      // Hidden in the lite and portal builds, so the altitude adjuster can't be reached there.
      if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
         setHorizonAltitudeBtn.setVisibility(View.GONE);

      refreshHorizonList();
      Utility.colorize(mainView, true, false);
      return mainView;
      }

   @Override public void onPause()
      {
      super.onPause();
      }

   @Override public void onResume()
      {
      super.onResume();
      settings = SkySafariActivity.currentInstance.settings;

      showHorizonAndSkyCB.setChecked(SkyChart.getDrawHorizon());
      showCardinalPointsCB.setChecked(SkyChart.getHorizonCardinalPoints());
      showDaylightCB.setChecked(SkyChart.getDrawDaylight());
      showHorizonGlowCB.setChecked(SkyChart.getHorizonGlow());
      asTransparentLineRB.setChecked(SkyChart.getHorizonStyle() == kHorizonTransparent);
      asTranslucentAreaRB.setChecked(SkyChart.getHorizonStyle() == kHorizonTranslucent);
      asOpaqueAreRB.setChecked(SkyChart.getHorizonStyle() == kHorizonOpaque);
      asPanoramicImageRB.setChecked(SkyChart.getHorizonStyle() == kHorizonTextured);
      enableButtons();

      refreshHorizonList();
      // The group is colored again because refreshHorizonList may have just added buttons.
      Utility.colorize(panoramaRadioGroup, true, false);
      // SkyChart keeps the altitude in radians, and it is converted to degrees for the button
      // label.
      String elevationText = String.format(getString(R.string.sethorizon_horizonaltitudeformat),
         AstroLib.RAD_TO_DEG(SkyChart.getHorizonAltitude()));
      setHorizonAltitudeBtn.setText(elevationText);

      // Runs last, so the coordinate system and horizon line are put back only after the altitude
      // adjuster closes.
      restoreHorizon();
      }

   private void refreshHorizonList()
      {
      // standard horizons
      String[] list = SkySafariData.getInstance().listAssetsForDir("SkyImages/Horizons/");
      // A null asset listing leaves stdPanoramas empty, and onClick then counts every group child
      // as custom.
      if (list != null)
         {
         ArrayList<String> array = new ArrayList<String>();
         for (int a = 0; a < list.length; a++)
            {
            String s = list[a];
            // Strips any directory part and keeps only visible .png names, so
            // SkyImages/Horizons/Desert.png becomes Desert.png while .hidden.png is skipped.
            int m = s.lastIndexOf("/");
            if (m >= 0)
               s = s.substring(m + 1);
            if (!s.startsWith(".") && s.endsWith(".png"))
               array.add(s);
            }
         stdPanoramas = array.toArray(new String[0]);
         }
      else
         stdPanoramas = new String[0];

      // The folder is created if missing, and dir.list() returns null if the listing fails, which
      // the check below allows for.
      File dir = Utility.panoramasDir();
      if (!dir.exists())
         dir.mkdirs();

      customPanoramas = dir.list();

      // Buttons already in the group are reused rather than added again, so repeated calls from
      // onCreateView and onResume only add new names and update which one is checked.
      for (int a = 0; a < stdPanoramas.length; a++)
         refreshButton("", stdPanoramas[a]);

      if (customPanoramas != null)
         for (int a = 0; a < customPanoramas.length; a++)
            {
            String path = customPanoramas[a];
            // Only files SkyChart accepts as horizon textures get a button, and their texture key
            // uses the ${Documents}/ prefix rather than the full path.
            if (SkyChart.isValidHorizonTexture(Utility.panoramasDir() + File.separator + path))
               refreshButton("${Documents}/", path);
            }
      }

   /**
    * Finds or creates the radio button labelled with the name minus its extension, then checks it
    * only if SkyChart's current texture equals prefix plus name, for example
    * ${Documents}/Beach.png.
    */
   private void refreshButton(String prefix, String name)
      {
      String s;
      if (name.length() > 0)
         s = Utility.removeExtention(name);
      else
         s = getString(R.string.SettingsAmbientSoundNoneMenuItem);
      ArrayList<View> list = new ArrayList<View>();
      // findViewsWithText matches case-insensitively and by containment, so the loop drops every
      // button whose text is not exactly s, since Desert would otherwise also find Desert Night.
      panoramaRadioGroup.findViewsWithText(list, s, RadioGroup.FIND_VIEWS_WITH_TEXT);
      for (int i = list.size() - 1; i >= 0; i--)
         if (!((RadioButton) list.get(i)).getText().toString().equals(s))
            list.remove(i);
      RadioButton button;
      if (list.size() == 0)
         {
         // New buttons are appended to the end of the group, which on the first fill keeps the
         // standard-then-custom order that onClick depends on.
         button = new SSRadioButton(getActivity());
         panoramaRadioGroup.addView(button);
         button.setText(s);
         button.setOnClickListener(this);
         }
      else
         button = (RadioButton) list.get(0);

      button.setChecked(SkyChart.getHorizonTexture().equals(prefix + name));
      }

   private void restoreHorizon()
      {
      // Acts only once after the altitude adjuster: it clears the flag, returns to the saved
      // coordinate system if one was changed, and hides the horizon line again for the textured
      // style.
      if (doingHorizonElevation)
         {
         doingHorizonElevation = false;
         if (oldDisplayCoordSystem >= 0)
            SkyChart.setCoordinates(oldDisplayCoordSystem);
         if (SkyChart.getHorizonStyle() == kHorizonTextured)
            SkyChart.setDrawHorizonLine(false);
         }
      }
   }
