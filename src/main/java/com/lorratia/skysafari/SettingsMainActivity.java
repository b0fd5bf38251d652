package com.lorratia.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorratia.skysafari.scope.ScopeData;
import com.lorratia.skysafari.scope.ScopeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsMainActivity extends CustomTitleActivity implements Constants, AdapterView.OnItemClickListener {

    /**
     * Tags identify option rows in getSubtextForTag and onItemClick; each must be unique and
     * non-negative, since a negative tag marks a heading.
     */
    private static int kDateTimeSettings = 1;
    private static int kLocationSettings = 2;
    private static int kCoordinatesSettings = 3;
    private static int kPrecessionSettings = 4;
    private static int kFormatsSettings = 5;
    private static int kAppearanceSettings = 6;
    private static int kHorizonSkySettings = 7;
    private static int kSolarSystemSettings = 8;
    private static int kStarsSettings = 9;
    private static int kDeepSkySettings = 10;
    private static int kMilkyWaySettings = 11;
    private static int kConstellationSettings = 12;
    private static int kGridsAndReferenceSettings = 13;
    private static int kScopeSetupSettings = 14;
    private static int kScopeDisplaySettings = 15;
    private static int kScopeEquipmentSettings = 16;
    private static int kScopeCESetupAndControlSettings = 17;
    private static int kSavedSettingsSettings = 18;
    private static int kScopeCEVOCommunicationSettings = 19;
    
    private class SettingsInfo {
        String title;
        int tag;
        
        public SettingsInfo(String title, int tag) {
            this.title = title;
            this.tag = tag;
        }
        
        /**
         * A heading row: tag -1 marks it as a section title with no screen behind it.
         */
        public SettingsInfo(String title) {
            this.title = title;
            tag = -1;
        }
    }
    
    private ListView mainList;
    private SettingsListAdapter listAdapter;
    private ArrayList<SettingsInfo> settingsList;
    private Settings settings;
    
    private class SettingsListAdapter extends BaseAdapter {

        /**
         * Returning false makes the list ask isEnabled for each row, which keeps section headings
         * from being clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return settingsList.size();
        }

        /**
         * onItemClick reads settingsList by position instead of asking the adapter for an item.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list never hands back a recycled row;
         * getView inflates a fresh one each time, which lets heading and option rows share one
         * view type.
         */
        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View rowView;
            SettingsInfo si = settingsList.get(position);
            
            // Headings and options use different layouts; both are inflated fresh since rows are
            // never recycled.
            if (si.tag < 0) {
                rowView = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView mainTextView = (TextView) rowView.findViewById(R.id.listSection_mainText);
                mainTextView.setText(si.title);
            }
            else {
                rowView = inflater.inflate(R.layout.main_settings_row, null, true);
                TextView mainTextView = (TextView) rowView.findViewById(R.id.mainSettingsRow_mainText);
                TextView subTextView = (TextView) rowView.findViewById(R.id.mainSettingsRow_subText);

                mainTextView.setText(si.title);

                subTextView.setText(getSubtextForTag(si.tag));
            }
            
            // Colors are applied to each row because every row is a fresh inflation.
            Utility.colorize(rowView, true, false);
            
            return rowView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headings carry tag -1 and are disabled; every option tag is positive.
            SettingsInfo si = settingsList.get(position);
            
            return si.tag >= 0;
        }

        /**
         * Registration is ignored, so notifyDataSetChanged on this adapter reaches no observer;
         * onResume calls invalidateViews to make the list redraw its rows.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
        
    }

    /**
     * Returns the short status shown under an option row. In most branches an unknown code leaves
     * an empty string. Several branches read settings, so it must be non-null whenever rows are
     * drawn.
     */
    private String getSubtextForTag(int tag) {
        String str = null;
        
        if (tag ==  kDateTimeSettings) {
            if (!settings.isRealTime()) {
                double dd = SkyChart.getJulianDate();
                str = SkyChart.formatLocalDateTime(dd);
            }
            else {
                str = "Current Time";
            }
        }
        else if (tag == kLocationSettings) {
            str = settings.getLocationName();
        }
        else if (tag == kCoordinatesSettings) {
            // In Lite this shows the chart width in degrees: a width of 1.0472 rad converts to
            // 60.0 and formats as "60.0º".
            if (SKY_SAFARI_LITE) {
                double aov = SkyChart.getWidthAngle();
                aov = AstroLib.RAD_TO_DEG(aov);
                str = String.format("%4.1f\u00ba", aov);
            }
            else {
                str = "";
                
                // Coordinate codes: 1 equatorial, 2 horizon, 3 ecliptic, 4 galactic; any other
                // value leaves the subtext empty.
                int i = SkyChart.getCoordinates();
                if (i == 2) {
                    str = "Horizon";
                }
                else if (i == 1) {
                    str = "Equatorial";
                }
                else if (i == 3) {
                    str = "Ecliptic";
                }
                else if (i == 4) {
                    str = "Galactic";
                }
            }
        } 
        else if (tag == kPrecessionSettings) {
            if (SkyChart.getDoPrecession()) {
                str = "Current Epoch";
            }
            else {
                // A fixed epoch is shown as a year with one decimal, e.g. "2000.0".
                str = String.format("%.1f", AstroLib.AAJDToJulianYear(SkyChart.getPrecessionEpoch()));
            }
        }
        else if (tag == kFormatsSettings) {
            boolean b;
            
            // An AM/PM "%p" field in the local time format means 12-hour display; without it the
            // display is 24-hour.
            b = !SkyChart.getLocalTimeFormat().contains("%p");
            if (b) {
                str = "24 hour";
            }
            else {
                str = "12 hour (AM/PM)";
            }
        }
        else if (tag == kAppearanceSettings) {
            str = "";
            if (settings.getColorStyle() == 0) {
                str = "Color Chart";
            }
            else if (settings.getColorStyle() == 1) {
                str = "Monochrome Chart";
            }
            else if (settings.getColorStyle() == 2) {
                str = "Inverse Monochrome Chart";
            }
        }
        else if (tag == kHorizonSkySettings) {
            str = "";
            
            if (!SkyChart.getDrawHorizon()) {
                str = "Off";
            }
            else {
                // Horizon style codes 1 to 4 are named; any other value leaves the subtext empty.
                if (SkyChart.getHorizonStyle() == 1) {
                    str = "Transparent";
                }
                else if (SkyChart.getHorizonStyle() == 2) {
                    str = "Translucent";
                }
                else if (SkyChart.getHorizonStyle() == 3) {
                    str = "Opaque";
                }
                else if (SkyChart.getHorizonStyle() == 4) {
                    str = "Realistic";
                }
            }
        }
        else if (tag == kSolarSystemSettings) {
            boolean b = !SkyChart.getDrawPlanets();
            
            if (b) {
                str = "Off";
            }
            else {
                // Only the first enabled feature is named, in the order surfaces, grids, phases,
                // names; with none of them, the text is just "On".
                if (SkyChart.getDrawPlanetTextures()) {
                    str = "Surfaces";
                }
                else if (SkyChart.getDrawPlanetGrids()) {
                    str = "Grids";
                }
                else if (SkyChart.getPlanetShading() > 0) {
                    str = "Phases";
                }
                else if (SkyChart.getDrawPlanetLabels()) {
                    str = "Names";
                }
                else {
                    str = "On";
                }
            }
        }
        else if (tag == kStarsSettings) {
            boolean b = !SkyChart.getDrawStars();
            
            if (b) {
                str = "Off";
            }
            else {
                float f = SkyChart.getStarMagnitudeLimit();
                str = String.format("Mag %.1f", f);
            }
        }
        else if (tag == kDeepSkySettings) {
            boolean b = !SkyChart.getDrawDeepSkyObjects();
            
            if (b) {
                str = "Off";
            }
            else {
                float f = SkyChart.getDeepSkyMagnitudeLimit();;
                str = String.format("Mag %.1f", f);
            }
        }
        else if (tag == kMilkyWaySettings) {
            boolean b = !SkyChart.getDrawMilkyWay();
            
            if (b) {
                str = "Off";
            }
            else {
                str = "";
                
                // Style codes are not in label order: 6 is WISE and 7 is IRAS. Codes 1 to 12 are
                // named; others leave the subtext empty.
                if (SkyChart.getMilkyWayStyle() == 1) {
                    str = "Framed";
                }
                else if (SkyChart.getMilkyWayStyle() == 2) {
                    str = "Filled";
                }
                else if (SkyChart.getMilkyWayStyle() == 3) {
                    str = "Realistic";
                }
                else if (SkyChart.getMilkyWayStyle() == 4) {
                    str = "H-Alpha";
                }
                else if (SkyChart.getMilkyWayStyle() == 5) {
                    str = "2MASS IR";
                }
                else if (SkyChart.getMilkyWayStyle() == 7) {
                    str = "IRAS IR";
                }
                else if (SkyChart.getMilkyWayStyle() == 6) {
                    str = "WISE IR";
                }
                else if (SkyChart.getMilkyWayStyle() == 8) {
                    str = "Microwave";
                }
                else if (SkyChart.getMilkyWayStyle() == 9) {
                    str = "Haslam Radio";
                }
                else if (SkyChart.getMilkyWayStyle() == 10) {
                    str = "LAB Radio";
                }
                else if (SkyChart.getMilkyWayStyle() == 11) {
                    str = "X-Ray";
                }
                else if (SkyChart.getMilkyWayStyle() == 12) {
                    str = "Gamma Ray";
                }
            }
        }
        else if (tag == kConstellationSettings) {
            boolean b = !SkyChart.getDrawConstellations();
            
            if (b) {
                str = "Off";
            }
            else {
                // Enabled features are joined with "+", e.g. traditional lines plus boundaries
                // give "Traditional+Boundaries"; with drawing on but no feature enabled the text
                // is "None".
                str = "";
                
                if (SkyChart.getDrawConstellationTraditionalLines()) {
                    str += "Traditional";
                }
                
                if (SkyChart.getDrawConstellationModernLines()) {
                    if (str.length() != 0) {
                        str += "+";
                    }
                    str += "Modern";
                }
                
                if (SkyChart.getDrawConstellationImages()) {
                    if (str.length() != 0) {
                        str += "+";
                    }
                    str += "Mythical";
                }
                
                if (SkyChart.getDrawConstellationBoundaries()) {
                    if (str.length() != 0) {
                        str += "+";
                    }
                    str += "Boundaries";
                }
                
                if (str.length() == 0) {
                    str = "None";
                }
            }
        }
        else if (tag == kGridsAndReferenceSettings) {
            boolean b = !SkyChart.getDrawGrids();
            
            if (b) {
                str = "Off";
            }
            else {
                str = "";
                
                // Only the first enabled grid is named, horizon before equatorial, ecliptic and
                // galactic; with none, the subtext is empty.
                if (SkyChart.getDrawHorizonGrid()) {
                    str = "Horizon Grid";
                }
                else if (SkyChart.getDrawEquatorialGrid()) {
                    str = "Equatorial Grid";
                }
                else if (SkyChart.getDrawEclipticGrid()) {
                    str = "Ecliptic Grid";
                }
                else if (SkyChart.getDrawGalacticGrid()) {
                    str = "Galactic Grid";
                }
            }
        }
        else if (tag == kScopeSetupSettings) {
            str = ScopeData.getScopeName(settings.getScopeType());
            // A scope type with no name falls back to the no-telescope name.
            if (str == null) {
                str = ScopeData.getScopeName(ScopeType.NO_TELESCOPE);
            }
        }
        else if (tag == kScopeDisplaySettings) {
            boolean b = settings.isScopeDrawTelrad();
            
            str = "";
            
            // Telrad takes precedence over any field-of-view indicator; otherwise the first of
            // indicators 0 to 4 that is on supplies the text.
            if (b) {
                str = "Telrad";
            }
            else if (settings.getFOV(0).isFovOn()) {
                str = settings.getFOV(0).getDetailStr();
            }
            else if (settings.getFOV(1).isFovOn()) {
                str = settings.getFOV(1).getDetailStr();
            }
            else if (settings.getFOV(2).isFovOn()) {
                str = settings.getFOV(2).getDetailStr();
            }
            else if (settings.getFOV(3).isFovOn()) {
                str = settings.getFOV(3).getDetailStr();
            }
            else if (settings.getFOV(4).isFovOn()) {
                str = settings.getFOV(4).getDetailStr();
            }
            else {
                str = "Off";
            }
        }
        else if (tag == kScopeEquipmentSettings) {
            str = "Tap to Configure";
        }
        else if (tag == kScopeCESetupAndControlSettings) {
            str = "";
            
            // Tracking rate codes: 0 off, 1 sidereal, 2 solar, 3 lunar; any other value leaves the
            // subtext empty.
            if (settings.getScopeCETrackingRate() == 1) {
                str = "Sidereal";
            }
            else if (settings.getScopeCETrackingRate() == 2) {
                str = "Solar";
            }
            else if (settings.getScopeCETrackingRate() == 3) {
                str = "Lunar";
            }
            else if (settings.getScopeCETrackingRate() == 0) {
                str = "Tracking Off";
            }
        }
        else if (tag ==  kScopeCEVOCommunicationSettings) {
            str = settings.isScopeSkyQUseAccessPoint() ? "Access Point" : "Direct Connect";
        }
        else if (tag == kSavedSettingsSettings) {
            if (SkySafariActivity.STAR_SAFARI) {
                str = "";
            }
            else {
                // e.g. three saved entries give "3 Saved Settings".
                int i = SavedSettingsMgr.getSavedSettingsList().size();
                
                str = String.format("%d Saved Settings", i);
            }
        }
        else {
            str = "";
        }
        
        return str;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Scanned before the list is built because the saved-settings subtext reports the size of
        // this list.
        SavedSettingsMgr.scanForSavedSettings();
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_settings);
        
        settingsList = new ArrayList<SettingsInfo>();
        
        // Product flags are tested in this order and the first match picks the menu; each section
        // starts with a heading row followed by its options.
        if (SKY_SAFARI_LITE) {
            settingsList.add(new SettingsInfo("Time and Location"));
            
            settingsList.add(new SettingsInfo("Date and Time", kDateTimeSettings));
            settingsList.add(new SettingsInfo("Location", kLocationSettings));
            
            settingsList.add(new SettingsInfo("Display Options"));

            settingsList.add(new SettingsInfo("Appearance", kAppearanceSettings));
            settingsList.add(new SettingsInfo("Horizon and Sky", kHorizonSkySettings));
            settingsList.add(new SettingsInfo("Solar System", kSolarSystemSettings));
            settingsList.add(new SettingsInfo("Stars", kStarsSettings));
            settingsList.add(new SettingsInfo("Deep Sky", kDeepSkySettings));
            settingsList.add(new SettingsInfo("Milky Way", kMilkyWaySettings));
            settingsList.add(new SettingsInfo("Constellations", kConstellationSettings));
           
            settingsList.add(new SettingsInfo("Settings Files"));
            
            settingsList.add(new SettingsInfo("Save and Restore Settings", kSavedSettingsSettings));
        }
        else if (SKY_SAFARI_CE || SKY_PORTAL) {
            settingsList.add(new SettingsInfo("Time and Coordinates"));
            
            settingsList.add(new SettingsInfo("Date and Time", kDateTimeSettings));
            settingsList.add(new SettingsInfo("Location", kLocationSettings));           
            settingsList.add(new SettingsInfo("Field of View", kCoordinatesSettings));
            
            settingsList.add(new SettingsInfo("Display Options"));
            
            settingsList.add(new SettingsInfo("Appearance", kAppearanceSettings));
            settingsList.add(new SettingsInfo("Horizon and Sky", kHorizonSkySettings));
            settingsList.add(new SettingsInfo("Solar System", kSolarSystemSettings));
            settingsList.add(new SettingsInfo("Stars", kStarsSettings));
            settingsList.add(new SettingsInfo("Deep Sky", kDeepSkySettings));
            settingsList.add(new SettingsInfo("Milky Way", kMilkyWaySettings));
            settingsList.add(new SettingsInfo("Constellations", kConstellationSettings));

            settingsList.add(new SettingsInfo("Telescope"));
            
            settingsList.add(new SettingsInfo("Setup and Control", kScopeCESetupAndControlSettings));
            // Only SkyPortal adds the communication row, so that tag never appears in the CE menu.
            if (SKY_PORTAL) {
                settingsList.add(new SettingsInfo("Communication", kScopeCEVOCommunicationSettings));
            }
            
            settingsList.add(new SettingsInfo("Settings Files"));
            
            settingsList.add(new SettingsInfo("Save and Restore Settings", kSavedSettingsSettings));
        }
        else if (SkySafariActivity.STAR_SAFARI) {
            settingsList.add(new SettingsInfo("Display Options"));
            
            settingsList.add(new SettingsInfo("Solar System", kSolarSystemSettings));
            settingsList.add(new SettingsInfo("Stars", kStarsSettings));
            
            settingsList.add(new SettingsInfo("Settings"));
            
            // Star Safari keeps only current settings, so this row reverts to defaults instead of
            // opening the saved-settings screen.
            settingsList.add(new SettingsInfo("Restore Default Settings", kSavedSettingsSettings));
        }
        else {
            settingsList.add(new SettingsInfo("Time and Coordinates"));
            
            settingsList.add(new SettingsInfo("Date and Time", kDateTimeSettings));
            settingsList.add(new SettingsInfo("Location", kLocationSettings));
            settingsList.add(new SettingsInfo("Coordinates", kCoordinatesSettings));
            settingsList.add(new SettingsInfo("Precession", kPrecessionSettings));
            settingsList.add(new SettingsInfo("Formats", kFormatsSettings));
            
            settingsList.add(new SettingsInfo("Display Options"));
            
            settingsList.add(new SettingsInfo("Appearance", kAppearanceSettings));
            settingsList.add(new SettingsInfo("Horizon and Sky", kHorizonSkySettings));
            settingsList.add(new SettingsInfo("Solar System", kSolarSystemSettings));
            settingsList.add(new SettingsInfo("Stars", kStarsSettings));
            settingsList.add(new SettingsInfo("Deep Sky", kDeepSkySettings));
            settingsList.add(new SettingsInfo("Milky Way", kMilkyWaySettings));
            settingsList.add(new SettingsInfo("Constellations", kConstellationSettings));
            settingsList.add(new SettingsInfo("Grid and Reference", kGridsAndReferenceSettings));

            // These builds drop the whole telescope section, heading included.
            if (!STARRY_NIGHT_EDU) {
                settingsList.add(new SettingsInfo("Telescope"));
                
                settingsList.add(new SettingsInfo("Setup", kScopeSetupSettings));
                settingsList.add(new SettingsInfo("Display", kScopeDisplaySettings));
                settingsList.add(new SettingsInfo("Equipment", kScopeEquipmentSettings));
            }
            
            settingsList.add(new SettingsInfo("Settings Files"));
            
            settingsList.add(new SettingsInfo("Save and Restore Settings", kSavedSettingsSettings));
        }
        
        mainList = (ListView) findViewById(R.id.mainSettings_mainList);
        
        mainList.setDivider(null);
        mainList.setOnItemClickListener(this);
        
        listAdapter = new SettingsListAdapter();
        mainList.setAdapter(listAdapter);
        
        Utility.removeOverscrollFooter(mainList);
        
        Utility.colorize(mainList.getRootView(), true, false);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Heading rows are disabled, and their tag -1 matches no branch, so clicks on them do
        // nothing.
        SettingsInfo si = settingsList.get(position);
        int tag = si.tag;

        if (tag == kDateTimeSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsTimeDateActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kLocationSettings) {
            // Location cannot change in orbit mode, so the screen is refused with an alert.
            if (SkyChart.inOrbitMode()) {
                Utility.showAlert(this, "Location settings cannot be changed while in Orbit mode.", null);
            }
            else {
                Intent intent = new Intent(getBaseContext(), SettingsLocationActivity.class);
                
                startActivity(intent);
            }
        }
        else if (tag == kCoordinatesSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsCoordinatesActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kPrecessionSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsPrecessionActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kFormatsSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsFormatsActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kAppearanceSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsAppearanceActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kHorizonSkySettings) {
            // Horizon settings are likewise blocked in orbit mode.
            if (SkyChart.inOrbitMode()) {
                Utility.showAlert(this, "Horizon settings cannot be changed while in Orbit mode.", null);
            }
            else {
                Intent intent = new Intent(getBaseContext(), SettingsHorizonAndSkyActivity.class);
                
                startActivity(intent);
            }
        }
        else if (tag == kSolarSystemSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsSolarSystemActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kStarsSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsStarsActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kDeepSkySettings) {
            Intent intent = new Intent(getBaseContext(), SettingsDeepSkyActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kMilkyWaySettings) {
            Intent intent = new Intent(getBaseContext(), SettingsMilkyWayActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kConstellationSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsConstellationsActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kGridsAndReferenceSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsGridsAndRefActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kScopeSetupSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsScopeSetupActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kScopeDisplaySettings) {
            Intent intent = new Intent(getBaseContext(), SettingsScopeDisplayActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kScopeEquipmentSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsScopeEquipmentActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kScopeCESetupAndControlSettings) {
            // The CE setup screen needs an open connection to a Celestron AUX scope; any other
            // type or a closed link only shows an alert.
            if ((Telescope.getTelescopeType() != ScopeType.CELESTRON_AUX) || !Telescope.isTelescopeOpen()) {            
                Utility.showAlert(this, "You must be connected to your scope to view or change its settings.", null);
            }
            else {
                Intent intent = new Intent(getBaseContext(), SettingsCEScopeSetupAndControlActivity.class);
                
                startActivity(intent);
            }
        }
        else if (tag == kScopeCEVOCommunicationSettings) {
            Intent intent = new Intent(getBaseContext(), SettingsCEVOCommunicationActivity.class);
            
            startActivity(intent);
        }
        else if (tag == kSavedSettingsSettings) {
            if (SkySafariActivity.STAR_SAFARI) {
                // star safari doesn't have saved settings ... all it has is current settings
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons; Cancel falls through without
                        // touching anything.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            File dir = Utility.savedSettingsDir();
                            File file = new File(dir, "[CurrentSettings].skyset");
                            
                            try {
                                // If the delete throws, settings stay set and the activity stays
                                // open, so nothing is reverted.
                                Utility.deleteFile(file);
                                
                                // Clearing settings before finish() matters: finish() leads to
                                // onPause, which would otherwise call saveToDefaults and write the
                                // current settings file straight back after it was deleted.
                                settings = null;
                                
                                finish();
                            }
                            catch (IOException e) {
                            }
                        }
                    }
                };
                
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsMainActivity.this);
                builder.setTitle("Restore Default Settings");
                builder.setMessage("Revert settings to their initial defaults?");
                builder.setNegativeButton("Cancel", ocl);
                builder.setPositiveButton("Revert", ocl);
                
                AlertDialog alert = builder.create();
                alert.show();
                Utility.colorizeDialog(alert);
            }
            else {
                Intent intent = new Intent(getBaseContext(), SavedSettingsActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // settings is null after a restore or while a pop-to target is pending, and then nothing
        // is saved.
        if (settings != null) {
            settings.saveToDefaults();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        String targetActivity = SkySafariActivity.getPopToActivity();
        // Reset first so settings from an earlier resume are never saved on pause when this resume
        // returns early.
        settings = null;
        // With a pop-to target pending, settings stay null, so the list is not refreshed and
        // onPause saves nothing.
        if (targetActivity != null) return;
        
        // Recreated and reread on every resume so edits made in the child screens show up in the
        // subtexts.
        settings = new Settings(this, false);
        settings.readFromDefaults();
        listAdapter.notifyDataSetChanged();
        // Needed because the adapter keeps no observers; this makes getView run again so every
        // subtext reflects the settings just reread.
        mainList.invalidateViews();
    }
}
