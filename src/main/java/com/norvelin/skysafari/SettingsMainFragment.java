/*
 * Builds the settings root menu as a ListView whose rows are either section headings or option
 * rows keyed by an integer tag. onCreateView chooses the rows from the edition flags, two HR
 * diagram purchases and whether Parse is in use. The adapter asks getSubtextForTag for each option
 * row's status, which is read live from SkyChart, the shared Settings object and SavedSettingsMgr.
 * onItemClick maps the same tag to the screen it pushes into containerResourceID. currentInstance
 * is set while the view exists so that updateIfNeeded can redraw the statuses, and onPause writes
 * the settings back to their defaults.
 */
package com.norvelin.skysafari;

import static com.norvelin.skysafari.CommonActivity.SKY_PORTAL;
import static com.norvelin.skysafari.CommonActivity.SKY_SAFARI_LITE;
import static com.norvelin.skysafari.CommonActivity.STARRY_NIGHT_EDU;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scope.ScopeData;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;

import java.util.ArrayList;

/**
 * The settings root menu: section headings and option rows, each row opening its settings screen
 * over this one, with a short status under it. The edition decides the rows. Settings screens call
 * updateIfNeeded after a change so that the statuses follow.
 */
public class SettingsMainFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {

    /**
     * Row tags. Each value links a row to its status text in getSubtextForTag and to its screen in
     * onItemClick, so a new row needs a distinct non-negative tag that both methods handle.
     * Negative tags are reserved for headings.
     */
    private static int kLocationSettings = 2;
    /**
     * Labelled "Field of View" in SkyPortal and "Coordinates" in the full editions. Lite has no
     * such row.
     */
    private static int kCoordinatesSettings = 3;
    /**
     * Only the full editions (neither Lite nor SkyPortal) add this row.
     */
    private static int kPrecessionSettings = 4;
    private static int kAppearanceSettings = 6;
    private static int kHorizonSkySettings = 7;
    private static int kSolarSystemSettings = 8;
    private static int kStarsSettings = 9;
    private static int kDeepSkySettings = 10;
    private static int kMilkyWaySettings = 11;
    private static int kConstellationSettings = 12;
    private static int kScopeSetupSettings = 14;
    private static int kScopeDisplaySettings = 15;
    private static int kScopeEquipmentSettings = 16;
    private static int kSavedSettingsSettings = 18;
    /**
     * Added only when one of the two HR diagram products is purchased. getSubtextForTag has no
     * branch for it, so its status is empty.
     */
    private static int kHRDiagramSettings = 20;
    private static int kStorageSettings = 21;
    /**
     * Added only when SCParse.doesParse() is true.
     */
    private static int kLiveSkyAccountSettings = 22;
    /**
     * Added only for Lite, Plus and Pro.
     */
    private static int kStoreSettings = 23;

    /** The menu while its view exists, for updateIfNeeded. */
    static SettingsMainFragment currentInstance;

    /**
     * One menu row. tag -1 marks a section heading, and any other value is one of the k...Settings
     * tags above.
     */
    private class SettingsInfo {
        String title;
        int tag;
        
        /**
         * Option row. The tag must be non-negative for the row to be clickable and to get a status
         * line.
         */
        public SettingsInfo(String title, int tag) {
            this.title = title;
            this.tag = tag;
        }
        
        /**
         * Heading row. Its tag of -1 makes isEnabled return false and makes getView use the
         * heading layout.
         */
        public SettingsInfo(String title) {
            this.title = title;
            tag = -1;
        }
    }
    
    /**
     * Redrawn by updateIfNeeded and onResume.
     */
    private ListView mainList;
    private SettingsListAdapter listAdapter;
    /**
     * Rebuilt on every onCreateView. List order is display order, and onItemClick indexes it by
     * the clicked position.
     */
    private ArrayList<SettingsInfo> settingsList;
    /**
     * The activity's Settings object, fetched again on resume and saved on pause.
     */
    private Settings settings;
    
    /**
     * Serves settingsList directly to the ListView.
     */
    private class SettingsListAdapter extends BaseAdapter {

        /**
         * Returning false makes the ListView ask isEnabled for each row, so headings are not
         * clickable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return settingsList.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is needed, because onItemClick reads settingsList by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        /**
         * Inflates a new row on each call instead of reusing convertView, and picks the layout by
         * the sign of the tag. Example: the "Display Options" heading (tag -1) gets
         * list_section_heading, while "Stars" (tag 9) gets main_settings_row with a status such as
         * "Mag 6.5".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View rowView;
            SettingsInfo si = settingsList.get(position);
            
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

                // The status is computed each time the row is bound, so invalidating the list is
                // enough to refresh every status.
                subTextView.setText(getSubtextForTag(si.tag));
            }
            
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
            SettingsInfo si = settingsList.get(position);
            
            // A heading (tag -1) gives false, so taps on headings never reach onItemClick.
            return si.tag >= 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
        
    }

    /**
     * Builds a row's one-line status from the current chart and settings state on each call, so
     * nothing is cached. Tags without a branch (storage, LiveSky, store, HR diagram) fall to the
     * final else and get "". Within a branch, a style value that matches none of the listed
     * constants leaves the "" set at the start of that branch.
     */
    private String getSubtextForTag(int tag) {
        String str = null;
        
        if (tag == kLocationSettings) {
            str = settings.getLocationName();
        }
        else if (tag == kCoordinatesSettings) {
            // In Lite and SkyPortal this shows the chart width in degrees: a width of 1.0472 rad
            // converts to 60.0 and formats as "60.0º".
            if (SKY_SAFARI_LITE || SKY_PORTAL) {
                double aov = SkyChart.getWidthAngle();
                aov = AstroLib.RAD_TO_DEG(aov);
                str = String.format("%4.1f\u00ba", aov);
            }
            else {
                str = "";
                
                // The coordinate system is an integer code: 1 equatorial, 2 horizon, 3 ecliptic, 4
                // galactic. Any other code keeps "".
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
            // When precession is off, the fixed epoch is converted to a Julian year and shown with
            // one decimal. For example, the Julian date 2451545.0 converts to 2000.0 and shows as
            // "2000.0".
            if (SkyChart.getDoPrecession()) {
                str = "Current Epoch";
            }
            else {
                str = String.format("%.1f", AstroLib.AAJDToJulianYear(SkyChart.getPrecessionEpoch()));
            }
        }
        else if (tag == kAppearanceSettings) {
            str = "";
            // Only these three colour styles have a label. Any other style keeps "".
            if (settings.getColorStyle() == Constants.kColorTrueColor) {
                str = "Color Chart";
            }
            else if (settings.getColorStyle() == Constants.kColorMonochrome) {
                str = "Monochrome Chart";
            }
            else if (settings.getColorStyle() == Constants.kColorInverseMonochrome) {
                str = "Inverse Monochrome Chart";
            }
        }
        else if (tag == kHorizonSkySettings) {
            str = "";
            
            // With the horizon off, "Off" is shown whatever the horizon style is.
            if (!SkyChart.getDrawHorizon()) {
                str = "Off";
            }
            else {
                if (SkyChart.getHorizonStyle() == Constants.kHorizonTransparent) {
                    str = "Transparent";
                }
                else if (SkyChart.getHorizonStyle() == Constants.kHorizonTranslucent) {
                    str = "Translucent";
                }
                else if (SkyChart.getHorizonStyle() == Constants.kHorizonOpaque) {
                    str = "Opaque";
                }
                else if (SkyChart.getHorizonStyle() == Constants.kHorizonTextured) {
                    str = "Realistic";
                }
            }
        }
        else if (tag == kSolarSystemSettings) {
            // The flag is inverted, so b is true when planets are not drawn.
            boolean b = !SkyChart.getDrawPlanets();
            
            if (b) {
                str = "Off";
            }
            else {
                // The checks run in order of precedence: surfaces, then grids, then phases
                // (shading above 0), then names, then plain "On". With both textures and grids on,
                // the status is "Surfaces".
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
                // Shows the star limit with one decimal, so 6.5 becomes "Mag 6.5".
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
                // Formatted the same way as the star limit, for example "Mag 14.0".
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
                
                // Each Milky Way style constant maps to a short label. A style not listed keeps
                // "".
                if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayFramed) {
                    str = "Framed";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayFilled) {
                    str = "Filled";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayRealistic) {
                    str = "Realistic";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayHAlphaFinkbeiner) {
                    str = "H-Alpha";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayInfrared2MASS) {
                    str = "2MASS IR";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayInfraredIRAS) {
                    str = "IRAS IR";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayInfraredWISE) {
                    str = "WISE IR";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayMicrowaveCMBPlanck) {
                    str = "Microwave";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayRadioHaslam) {
                    str = "Haslam Radio";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayRadioLAB) {
                    str = "LAB Radio";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayXRayROSAT) {
                    str = "X-Ray";
                }
                else if (SkyChart.getMilkyWayStyle() == Constants.kMilkyWayGammaRayFermi) {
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
                // Joins the active parts with "+" in a fixed order: Traditional, Modern, Mythical,
                // Boundaries. With traditional lines and boundaries on, the status is
                // "Traditional+Boundaries". If constellations are drawn but none of the four parts
                // is on, the status is "None".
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
        else if (tag == kScopeSetupSettings) {
            // Uses the name of the selected scope type, or the name of NO_TELESCOPE when there is
            // no name for that type.
            str = ScopeData.getScopeName(settings.getScopeType());
            if (str == null) {
                str = ScopeData.getScopeName(ScopeType.NO_TELESCOPE);
            }
        }
        else if (tag == kScopeDisplaySettings) {
            boolean b = settings.isScopeDrawTelrad();
            
            str = "";
            
            // Telrad takes precedence over any field-of-view indicator; otherwise the first
            // indicator that is on supplies the text.
            if (b) {
                str = "Telrad";
            }
            else {
                str = "Off";
                // Field-of-view indicators come from the Parse user data, so without Parse the
                // status stays "Off".
                if (SCParse.doesParse()) {
                    for (FOVIndicator fov : UserData.currentUserData().getFOVIndicators()) {
                        if (fov.getFOVOn()) {
                            str = fov.getDetailText();
                            break;
                        }
                    }
                }
            }
        }
        else if (tag == kScopeEquipmentSettings) {
            str = "Tap to Configure";
        }
        else if (tag == kSavedSettingsSettings) {
            // Counts the names found by the last scan, which onCreateView runs before building the
            // list. Three saved files give "3 Saved Settings".
            str = String.format("%d Saved Settings", SavedSettingsMgr.getSavedSettingsList().size());
        }
        else {
            str = "";
        }
        
        return str;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before anything else so that updateIfNeeded can reach this menu as soon as its list
        // exists.
        currentInstance = this;
        // The activity's own Settings object is used, not a copy, so changes made by the child
        // screens show in the statuses.
        settings = SkySafariActivity.currentInstance.settings;

        mainView = inflater.inflate(R.layout.main_settings, container, false);
        installCustomTitle(getString(R.string.help_settings));
        
        // Scanned before the list is built because the saved-settings subtext reports its size.
        SavedSettingsMgr.scanForSavedSettings();

        settingsList = new ArrayList<SettingsInfo>();
        
        // Three row layouts exist. Lite gets a reduced set, SkyPortal adds field of view and scope
        // setup, and every other edition gets the full menu.
        if (SKY_SAFARI_LITE) {
            settingsList.add(new SettingsInfo("Time and Location"));
            
            settingsList.add(new SettingsInfo("Location", kLocationSettings));
            
            settingsList.add(new SettingsInfo("Display Options"));

            settingsList.add(new SettingsInfo("Appearance", kAppearanceSettings));
            settingsList.add(new SettingsInfo("Horizon and Sky", kHorizonSkySettings));
            settingsList.add(new SettingsInfo("Solar System", kSolarSystemSettings));
            settingsList.add(new SettingsInfo("Stars", kStarsSettings));
            settingsList.add(new SettingsInfo("Deep Sky", kDeepSkySettings));
            settingsList.add(new SettingsInfo("Milky Way", kMilkyWaySettings));
            settingsList.add(new SettingsInfo("Constellations", kConstellationSettings));
           
            // A heading only: the rows beneath it are the storage and saved-settings rows.
            settingsList.add(new SettingsInfo(getString(R.string.help_userdata)));
            
            settingsList.add(new SettingsInfo(getString(R.string.help_storage), kStorageSettings));
            settingsList.add(new SettingsInfo("Save and Restore Settings", kSavedSettingsSettings));
        }
        else if (SKY_PORTAL) {
            settingsList.add(new SettingsInfo("Time and Coordinates"));
            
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
            
            // The setup screen holds the SkyPortal setup-and-control and communication screens.
            settingsList.add(new SettingsInfo("Setup", kScopeSetupSettings));
        }
        else {
            settingsList.add(new SettingsInfo("Time and Coordinates"));
            
            settingsList.add(new SettingsInfo("Location", kLocationSettings));
            settingsList.add(new SettingsInfo("Coordinates", kCoordinatesSettings));
            settingsList.add(new SettingsInfo("Precession", kPrecessionSettings));
            
            settingsList.add(new SettingsInfo("Display Options"));
            
            settingsList.add(new SettingsInfo("Appearance", kAppearanceSettings));
            settingsList.add(new SettingsInfo("Horizon and Sky", kHorizonSkySettings));
            settingsList.add(new SettingsInfo("Solar System", kSolarSystemSettings));
            settingsList.add(new SettingsInfo("Stars", kStarsSettings));
            settingsList.add(new SettingsInfo("Deep Sky", kDeepSkySettings));
            settingsList.add(new SettingsInfo("Milky Way", kMilkyWaySettings));
            settingsList.add(new SettingsInfo("Constellations", kConstellationSettings));
            // The HR diagram is a purchase in Plus and Pro.
            if (GPBLManager.isGPBLPurchased(kHRDiagramProProductID) || GPBLManager.isGPBLPurchased(kHRDiagramPlusProductID)) {
                settingsList.add(new SettingsInfo(getString(R.string.help_hrdiagram), kHRDiagramSettings));
            }

            // The Starry Night education edition has no Telescope section.
            if (!STARRY_NIGHT_EDU) {
                settingsList.add(new SettingsInfo("Telescope"));
                
                settingsList.add(new SettingsInfo("Setup", kScopeSetupSettings));
                settingsList.add(new SettingsInfo("Display", kScopeDisplaySettings));
                settingsList.add(new SettingsInfo("Equipment", kScopeEquipmentSettings));
            }
            
            settingsList.add(new SettingsInfo(getString(R.string.help_userdata)));
            
            settingsList.add(new SettingsInfo(getString(R.string.help_storage), kStorageSettings));
            settingsList.add(new SettingsInfo("Save and Restore Settings", kSavedSettingsSettings));
        }

        // The store (StoreFragment) sells these editions' add-ons through Google Play.
        if (SKY_SAFARI_LITE || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO) {
            settingsList.add(new SettingsInfo(getString(R.string.store_title), kStoreSettings));
        }

        // The account rows need the Parse user data.
        if (SCParse.doesParse()) {
            settingsList.add(new SettingsInfo(getString(R.string.help_account)));

            settingsList.add(new SettingsInfo(getString(R.string.help_livesky), kLiveSkyAccountSettings));
        }
        
        mainList = (ListView) mainView.findViewById(R.id.mainSettings_mainList);
        
        // Without dividers, headings and rows are separated only by their layouts.
        mainList.setDivider(null);
        mainList.setOnItemClickListener(this);
        
        listAdapter = new SettingsListAdapter();
        mainList.setAdapter(listAdapter);
        
        Utility.removeOverscroll(mainList);
        
        Utility.colorize(mainList.getRootView(), true, false);

        return mainView;
    }
    
    /**
     * Dispatches on the row's tag. Heading rows are disabled and never arrive here, and a tag with
     * no branch does nothing. Each screen is added over this menu in containerResourceID.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsInfo si = settingsList.get(position);
        int tag = si.tag;

        if (tag == kLocationSettings) {
            // Location and horizon cannot change in Orbit mode, so an alert is shown instead of
            // opening the screen.
            if (SkyChart.inOrbitMode()) {
                Utility.showAlert(getActivity(), "Location settings cannot be changed while in Orbit mode.", null);
            }
            else {
                CommonFragment.addFragment(new SettingsLocationFragment(), containerResourceID);
            }
        }
        else if (tag == kCoordinatesSettings) {
            CommonFragment.addFragment(new SettingsCoordinatesFragment(), containerResourceID);
        }
        else if (tag == kPrecessionSettings) {
            CommonFragment.addFragment(new SettingsPrecessionFragment(), containerResourceID);
        }
        else if (tag == kAppearanceSettings) {
            CommonFragment.addFragment(new SettingsAppearanceFragment(), containerResourceID);
        }
        else if (tag == kHorizonSkySettings) {
            if (SkyChart.inOrbitMode()) {
                Utility.showAlert(getActivity(), "Horizon settings cannot be changed while in Orbit mode.", null);
            }
            else {
                CommonFragment.addFragment(new SettingsHorizonAndSkyFragment(), containerResourceID);
            }
        }
        else if (tag == kSolarSystemSettings) {
            CommonFragment.addFragment(new SettingsSolarSystemFragment(), containerResourceID);
        }
        else if (tag == kStarsSettings) {
            CommonFragment.addFragment(new SettingsStarsFragment(), containerResourceID);
        }
        else if (tag == kDeepSkySettings) {
            CommonFragment.addFragment(new SettingsDeepSkyFragment(), containerResourceID);
        }
        else if (tag == kMilkyWaySettings) {
            CommonFragment.addFragment(new SettingsMilkyWayFragment(), containerResourceID);
        }
        else if (tag == kConstellationSettings) {
            CommonFragment.addFragment(new SettingsConstellationsFragment(), containerResourceID);
        }
        else if (tag == kHRDiagramSettings) {
            CommonFragment.addFragment(new SettingsHRDiagramFragment(), containerResourceID);
        }
        else if (tag == kScopeSetupSettings) {
            CommonFragment.addFragment(new SettingsScopeSetupFragment(), containerResourceID);
        }
        else if (tag == kScopeDisplaySettings) {
            CommonFragment.addFragment(new ScopeDisplayFragment(), containerResourceID);
        }
        else if (tag == kScopeEquipmentSettings) {
            CommonFragment.addFragment(new ScopeEquipmentFragment(), containerResourceID);
        }
        else if (tag == kStorageSettings) {
            CommonFragment.addFragment(new SettingsStorageFragment(), containerResourceID);
        }
        else if (tag == kLiveSkyAccountSettings) {
            CommonFragment.addFragment(new LiveSkyAccountFragment(), containerResourceID);
        }
        else if (tag == kStoreSettings) {
            CommonFragment.addFragment(new StoreFragment(), containerResourceID);
        }
        else if (tag == kSavedSettingsSettings) {
            CommonFragment.addFragment(new SavedSettingsFragment(), containerResourceID);
        }
    }

    /**
     * The rows open their screens in this menu's own container, over it, so the menu is never
     * shown beside one of them.
     */
    public boolean isMasterChildLayout() {
        return false;
    }

    /**
     * Redraws the statuses of an open menu after a settings screen changed something.
     */
    public static void updateIfNeeded() {
        // Does nothing when no menu is open or its list is not built yet. invalidateViews re-runs
        // getView, which recomputes every status.
        if (currentInstance != null && currentInstance.mainList != null) {
            currentInstance.mainList.invalidateViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Guards against a pause that happens before onCreateView has set settings.
        if (settings != null) {
            settings.saveToDefaults();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Reread on every resume so edits made in the child screens show up in the subtexts.
        settings = SkySafariActivity.currentInstance.settings;
        // Resuming, for example after a child screen closes, refreshes every status from the
        // settings just fetched.
        listAdapter.notifyDataSetChanged();
        // Needed because the adapter keeps no observers; this makes getView run again so every
        // subtext reflects the current settings.
        mainList.invalidateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points to this menu, so a newer menu that has
        // already replaced currentInstance keeps it.
        if (currentInstance == this) {
            currentInstance = null;
        }
    }
}
