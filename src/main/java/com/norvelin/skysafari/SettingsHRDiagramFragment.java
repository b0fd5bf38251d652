/*
 * Shows the HR diagram settings page and keeps its check boxes and radio buttons in step with the
 * HR diagram state held in SkyChart. onCreateView inflates the layout, looks up each control and
 * sends every click to onClick, and onResume reads the current SkyChart values back into the
 * controls. onClick writes each change straight to SkyChart, and the check box branches also ask
 * SettingsMainFragment to refresh. While the main show box is unchecked, every other control is
 * disabled, either by enableButtons or by the matching block in onClick.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class SettingsHRDiagramFragment extends CustomTitleFragment implements Constants, View.OnClickListener
   {
   /**
    * Fetched from the activity in onResume and not read anywhere else in this class.
    */
   private Settings settings;
   private CheckBox showHRDiagramCB;
   private CheckBox showRegionLabelsCB;
   private CheckBox showMainSequenceCB;
   private CheckBox showGridLinesCB;
   
   private RadioButton colorRB;
   private RadioButton temperatureRB;
   private RadioButton spectrumRB;
   private RadioButton absoluteMagnitudeRB;
   private RadioButton visualMagnitudeRB;
   private RadioButton luminosityRB;

   /**
    * Enables the nine dependent controls only while the show box is checked, and onResume calls it
    * last so the controls match the state just loaded.
    */
   private void enableButtons()
      {
      boolean active = showHRDiagramCB.isChecked();
      showRegionLabelsCB.setEnabled(active);
      showMainSequenceCB.setEnabled(active);
      showGridLinesCB.setEnabled(active);
      colorRB.setEnabled(active);
      temperatureRB.setEnabled(active);
      spectrumRB.setEnabled(active);
      absoluteMagnitudeRB.setEnabled(active);
      visualMagnitudeRB.setEnabled(active);
      luminosityRB.setEnabled(active);
      }

   /**
    * Controls are told apart by reference, and any view that is not one of the four check boxes
    * falls to the last branch, which treats it as one of the six radio buttons.
    */
   @Override public void onClick(View v)
      {
      if (v == showHRDiagramCB)
         {
         boolean visible = showHRDiagramCB.isChecked();
         SkyChart.setHRDiagramVisible(visible);
         showRegionLabelsCB.setEnabled(visible);
         showMainSequenceCB.setEnabled(visible);
         showGridLinesCB.setEnabled(visible);
         colorRB.setEnabled(visible);
         temperatureRB.setEnabled(visible);
         spectrumRB.setEnabled(visible);
         absoluteMagnitudeRB.setEnabled(visible);
         visualMagnitudeRB.setEnabled(visible);
         luminosityRB.setEnabled(visible);

         // If SkyChart reports the diagram hidden after the toggle, it resets the luminosity class
         // to 8, the rectangle set with a false first flag to .5, 0, .5, .5, the star scale to 1
         // and grid lines to off, so the next showing starts from these values.
         if (!SkyChart.isHRDiagramVisible())
            {
            SkyChart.setHRDiagramLuminosityClass(8);
            SkyChart.setHRDiagramRect(false, .5f, 0, .5f, .5f);
            SkyChart.setHRDiagramStarScale(1);
            SkyChart.setHRDiagramGridlines(false);
            }

         if (visible)
            {
            // if the diagram is mostly off-screen, reset position and size
            MutableFloat x = new MutableFloat();
            MutableFloat y = new MutableFloat();
            MutableFloat w = new MutableFloat();
            MutableFloat h = new MutableFloat();
            // The rectangle read with a true flag is compared against the chart view's pixel width
            // and height.
            SkyChart.getHRDiagramRect(true, x, y, w, h);
            int fw = SkySafariActivity.currentInstance.chartView.getWidth();
            int fh = SkySafariActivity.currentInstance.chartView.getHeight();
            boolean changePosOrSize = false;
            // Each test fires when less than a quarter of the diagram's width or height is left
            // inside the view, for example w=400, x=-350 gives x+w=50 < 100, and fw=1000, x=950
            // gives fw-x=50 < 100, and any hit moves the diagram to the top-left corner at half
            // the view's width and height.
            if (x.value + w.value < w.value / 4) changePosOrSize = true;
            if (fw - x.value < w.value / 4) changePosOrSize = true;
            if (y.value + h.value < h.value / 4) changePosOrSize = true;
            if (fh - y.value < h.value / 4) changePosOrSize = true;
            if (changePosOrSize)
               SkyChart.setHRDiagramRect(true, 0, 0, fw / 2, fh / 2);
            }

         SettingsMainFragment.updateIfNeeded();
         }
      else if (v == showRegionLabelsCB)
         {
         SkyChart.setHRDiagramRegionLabels(showRegionLabelsCB.isChecked());
         SettingsMainFragment.updateIfNeeded();
         }
      else if (v == showMainSequenceCB)
         {
         // Checked stores LUMINOSITY_CLASS_V and unchecked stores 0, while onResume checks the box
         // only when the stored class equals LUMINOSITY_CLASS_V, so the 8 set on hide shows as
         // unchecked.
         SkyChart.setHRDiagramLuminosityClass(showMainSequenceCB.isChecked() ? LUMINOSITY_CLASS_V : 0);
         SettingsMainFragment.updateIfNeeded();
         }
      else if (v == showGridLinesCB)
         {
         SkyChart.setHRDiagramGridlines(showGridLinesCB.isChecked());
         SettingsMainFragment.updateIfNeeded();
         }
      else
         {
         // Both properties are rebuilt from the whole radio state rather than from v, falling back
         // to color and absolute magnitude when no other button is checked, so spectrum plus
         // luminosity gives kHRPropertySpectrum and kHRPropertyLuminosity, and this branch makes
         // no updateIfNeeded call.
         int cp;
         if (temperatureRB.isChecked())
            cp = kHRPropertyTemperature;
         else if (spectrumRB.isChecked())
            cp = kHRPropertySpectrum;
         else
            cp = kHRPropertyColor;
         int mp;
         if (visualMagnitudeRB.isChecked())
            mp = kHRPropertyVisualMag;
         else if (luminosityRB.isChecked())
            mp = kHRPropertyLuminosity;
         else
            mp = kHRPropertyAbsoluteMag;
         SkyChart.setHRDiagramProperties(cp, mp);
         }
      }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState)
      {
      helpFilename = "HR Diagram.html";
      mainView = inflater.inflate(R.layout.hr_diagram, parent, false);
      installCustomTitle(getString(R.string.setHRDiagram_title));

      showHRDiagramCB = (CheckBox) mainView.findViewById(R.id.setHRDiagram_showHRDiagramCB);
      showRegionLabelsCB = (CheckBox) mainView.findViewById(R.id.setHRDiagram_showRegionLabelsCB);
      showMainSequenceCB = (CheckBox) mainView.findViewById(R.id.setHRDiagram_showMainSequenceCB);
      showGridLinesCB = (CheckBox) mainView.findViewById(R.id.setHRDiagram_showGridLinesCB);
      colorRB = (RadioButton) mainView.findViewById(R.id.setHRDiagram_colorRB);
      temperatureRB = (RadioButton) mainView.findViewById(R.id.setHRDiagram_temperatureRB);
      spectrumRB = (RadioButton) mainView.findViewById(R.id.setHRDiagram_spectrumRB);
      absoluteMagnitudeRB = (RadioButton) mainView.findViewById(R.id.setHRDiagram_absoluteMagnitudeRB);
      visualMagnitudeRB = (RadioButton) mainView.findViewById(R.id.setHRDiagram_visualMagnitudeRB);
      luminosityRB = (RadioButton) mainView.findViewById(R.id.setHRDiagram_luminosityRB);

      showHRDiagramCB.setOnClickListener(this);
      showRegionLabelsCB.setOnClickListener(this);
      showMainSequenceCB.setOnClickListener(this);
      showGridLinesCB.setOnClickListener(this);

      colorRB.setOnClickListener(this);
      temperatureRB.setOnClickListener(this);
      spectrumRB.setOnClickListener(this);
      absoluteMagnitudeRB.setOnClickListener(this);
      visualMagnitudeRB.setOnClickListener(this);
      luminosityRB.setOnClickListener(this);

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

      // SkyChart fills the two MutableInt holders with the current color and magnitude property
      // codes.
      MutableInt colorProp = new MutableInt();
      MutableInt magnitudeProp = new MutableInt();
      SkyChart.getHRDiagramProperties(colorProp, magnitudeProp);

      showHRDiagramCB.setChecked(SkyChart.getHRDiagramVisible());
      showRegionLabelsCB.setChecked(SkyChart.getHRDiagramRegionLabels());
      showMainSequenceCB.setChecked(SkyChart.getHRDiagramLuminosityClass()==LUMINOSITY_CLASS_V);
      showGridLinesCB.setChecked(SkyChart.getHRDiagramGridlines());

      // Each radio button is checked only when its code matches, so a code outside these three
      // leaves the whole group unchecked.
      colorRB.setChecked(colorProp.value==kHRPropertyColor);
      temperatureRB.setChecked(colorProp.value==kHRPropertyTemperature);
      spectrumRB.setChecked(colorProp.value==kHRPropertySpectrum);
      absoluteMagnitudeRB.setChecked(magnitudeProp.value==kHRPropertyAbsoluteMag);
      visualMagnitudeRB.setChecked(magnitudeProp.value==kHRPropertyVisualMag);
      luminosityRB.setChecked(magnitudeProp.value==kHRPropertyLuminosity);

      // Passing the grid-lines box to onClick writes its just-loaded state back to SkyChart and
      // triggers SettingsMainFragment.updateIfNeeded, and enableButtons then applies the show
      // box's state to the rest.
      onClick(showGridLinesCB);
      enableButtons();
      }
   }
