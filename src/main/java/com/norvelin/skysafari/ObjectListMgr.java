/*
 * Builds the sky object lists that the app offers by title, and keeps a most-recent-first history
 * of sky objects. getList matches a localized title, runs a query against the native SkyDatabase,
 * SkyChart or SkyData, fills one shared ID buffer, sorts it if needed and wraps it in an
 * ObjectList. Each method here that compares titles loads them first with
 * loadIndividualListTitles. History is a fixed array of fifty slots: addSkyObjectIDToHistory
 * updates it, loadHistory reads it from a CSettings file, and saveHistory writes it back only when
 * it changed or the file is absent. All state is static, so every caller shares the same buffers.
 */
package com.norvelin.skysafari;

import android.util.Log;

import java.io.File;

public class ObjectListMgr implements Constants {
    /**
     * Localized list titles. They stay null until loadIndividualListTitles fills them. They are
     * matched with String.equals, so a list is identified by its displayed text.
     */
    public static String kHistoryList;
    public static String kTonightsBestList;
    public static String kPlanetList;
    public static String kMoonList;
    public static String kAsteroidList;
    public static String kCometList;
    public static String kSatelliteList;
    public static String kBrightStarList;
    public static String kNearbyStarList;
    public static String kNamedStarList;
    public static String kDoubleStarList;
    public static String kVariableStarList;
    public static String kNamedDeepSkyList;
    public static String kMessierList;
    public static String kCaldwellList;
    public static String kNGCList;
    public static String kICList;
    public static String kConstellationList;
    public static String kAsterismList;
    public static String kZodiacalConstList;
    public static String kMeteorShowerList;
    /**
     * Cached result of getTitlesOfLists. It is built on the first call and kept after that.
     */
    private static String[] listTitles;

    /**
     * Capacity of historyIDs. When a new entry arrives at this size, the oldest entry is dropped.
     */
    public static final int MAX_HISTORY_IDS = 50;
    public static final int MAX_OBJECT_IDS = 10000;
    /**
     * Scratch buffer that every non-history getList call refills. An ObjectList returned earlier
     * points at this same array, so a later getList call overwrites its contents.
     */
    private static SkyObjectID[] objectIDs = new SkyObjectID[MAX_OBJECT_IDS];
    /**
     * History entries with the most recent at index 0. Only the first historySize slots are
     * meaningful.
     */
    private static SkyObjectID[] historyIDs = new SkyObjectID[MAX_HISTORY_IDS];
    private static int historySize = 0;
    public static final String HISTORY_FILE_NAME = "History.txt";
    /**
     * Key of the version value stored at the root of the history file. loadHistoryFromCSettings
     * reads entries only when this key is present.
     */
    public static final String HISTORY_VERSION_KEY = "HistoryVersion";
    /**
     * Set by addSkyObjectIDToHistory and cleared by saveHistory, so an unchanged history is not
     * written to disk again.
     */
    private static boolean historyChanged = false;
    private static double[] visibleTimes = new double[MAX_OBJECT_IDS];


    /**
     * Moves noid to the front of the history, removing any earlier copy so each ID appears once.
     * noid must not be null, because equals is called on it. Example: with [A,B,C], adding B
     * removes it from index 1 to give [A,C], shifts right to give [_,A,C], and stores it as
     * [B,A,C].
     */
    public static void addSkyObjectIDToHistory(SkyObjectID noid) {
        // When the ID is already first, nothing changes and historyChanged stays false, so a
        // repeated view does not mark the file dirty.
        if (historySize > 0) {
            SkyObjectID oid = historyIDs[0];
            if (noid.equals(oid)) {
                return;
            }
        }
        historyChanged = true;
        for (int i = 0; i < historySize; i++) {
            SkyObjectID oid = historyIDs[i];
            if (noid.equals(oid)) {
                // Closes the gap left by the old copy. Its last slot stays occupied, but the right
                // shift that follows overwrites it.
                for (int j = i; j < historySize - 1; j++) {
                    historyIDs[j] = historyIDs[j + 1];
                }
                historySize--;
                break;
            }
        }
        // At 50 entries, this drops the count to 49 so the oldest entry at index 49 is overwritten
        // by the shift. The size goes back to 50 after the insert.
        if (historySize >= MAX_HISTORY_IDS) {
            historySize--;
        }
        // Shifts from the end toward the front so that no entry is overwritten before it has been
        // moved. This leaves index 0 free.
        for (int i = historySize - 1; i >= 0; i--) {
            historyIDs[i + 1] = historyIDs[i];
        }
        historyIDs[0] = noid;
        historySize++;
    }

    /**
     * Asks the native chart for a rise/set time of the Sun, which is planet index 0. The -6.0
     * argument is the civil twilight altitude, six degrees below the horizon. The result is
     * returned unchanged in whatever time form computeObjectRiseSetTime produces.
     */
    public static double civilDuskJD() {
        long skyChart = SkyChart.getCSkyChartPtr();
        long cSkyObject = SkyDatabase.getPlanet(0 /*sun*/, skyChart).cSkyObjectPtr;
        double dusk = SkyChart.computeObjectRiseSetTime(cSkyObject, (short) 1, -6.0 /*twilight*/);

        return dusk;
    }

    /**
     * Returns the sort code that belongs to a list title. Titles not tested here return 0, and so
     * do unloaded or unknown ones, the history list and the zodiacal constellation list. title
     * must not be null. The titles are loaded first because an unloaded title is null and would
     * never match.
     */
    public static int defaultSortTypeForList(String title) {
        loadIndividualListTitles();
        if (title.equals(kTonightsBestList)) {
            return 6;
        }
        if (title.equals(kPlanetList)) {
            return 2;
        }
        if (title.equals(kMoonList)) {
            return 2;
        }
        if (title.equals(kAsteroidList)) {
            return 4;
        }
        if (title.equals(kCometList)) {
            return 4;
        }
        if (title.equals(kSatelliteList)) {
            return 4;
        }
        if (title.equals(kNamedStarList)) {
            return 1;
        }
        if (title.equals(kBrightStarList)) {
            return 4;
        }
        if (title.equals(kNearbyStarList)) {
            return 5;
        }
        if (title.equals(kDoubleStarList)) {
            return 0;
        }
        if (title.equals(kVariableStarList)) {
            return 0;
        }
        if (title.equals(kNamedDeepSkyList)) {
            return 1;
        }
        if (title.equals(kMessierList)) {
            return 2;
        }
        if (title.equals(kCaldwellList)) {
            return 2;
        }
        if (title.equals(kNGCList)) {
            return 2;
        }
        if (title.equals(kICList)) {
            return 2;
        }
        if (title.equals(kConstellationList)) {
            return 1;
        }
        if (title.equals(kAsterismList)) {
            return 1;
        }
        if (title.equals(kMeteorShowerList)) {
            return 1;
        }
        return 0;
    }

    /**
     * Builds the list for one title. Each branch sets filters on the global SkyDatabase state,
     * runs one query into objectIDs, and records the count, the sort code from Settings and the
     * name of the matching Settings setter. An unknown title gives an empty list with sort code 1.
     * The result references the shared arrays directly rather than copies.
     */
    public static ObjectList getList(String title, Settings settings) {
        // Filters are global and outlive each query, so they are cleared here and again before
        // returning. Without this, one list's filters would leak into the next query.
        SkyDatabase.clearAllFilters();
        String settingsSortTypeMethodName = null;
        loadIndividualListTitles();
        boolean isHistory = false;
        int list_count = 0;
        boolean isIndexed = false;
        int sortType = 0;
        boolean showCommonName = true;
        if (title.equals(kHistoryList)) {
            isHistory = true;
            // The history list is not queried. It reuses historyIDs and historySize as they are,
            // with no sorting.
            list_count = historySize;
            sortType = 0;
        } else if (title.equals(kTonightsBestList)) {
            // The mode depends on the product flags. The Plus, StarSeek and Stella Access check
            // runs after the Pro check, so mode 2 wins if both kinds of flag are set.
            int tonightsBestMode = 1;
            if (CommonActivity.SKY_SAFARI_PRO) {
                tonightsBestMode = 4;
            }
            if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
                tonightsBestMode = 2;
            }
            list_count = SkyDatabase.getTonightsBest(SkyChart.getCSkyChartPtr(), objectIDs, MAX_OBJECT_IDS, tonightsBestMode);
            settingsSortTypeMethodName = "setTonightsBestSort";
            sortType = settings.getTonightsBestSort();
            showCommonName = false;
        } else if (title.equals(kPlanetList)) {
            int planetsCap = MAX_OBJECT_IDS;
            // The SKY_BOX build uses a fixed list: the Moon plus seven planets in order of
            // distance from the Sun, eight entries in all. Sort code 0 keeps that order.
            if (CommonActivity.SKY_BOX) {
                objectIDs[0] = new SkyObjectID();
                SkyObjectID.setMoonSkyObjectID(objectIDs[0]);
                objectIDs[1] = new SkyObjectID(1, 0, 1, 1, "Mercury", SkyObject.TYPE_PLANET);
                objectIDs[2] = new SkyObjectID(1, 0, 2, 2, "Venus", SkyObject.TYPE_PLANET);
                objectIDs[3] = new SkyObjectID(1, 0, 4, 4, "Mars", SkyObject.TYPE_PLANET);
                objectIDs[4] = new SkyObjectID(1, 0, 5, 5, "Jupiter", SkyObject.TYPE_PLANET);
                objectIDs[5] = new SkyObjectID(1, 0, 6, 6, "Saturn", SkyObject.TYPE_PLANET);
                objectIDs[6] = new SkyObjectID(1, 0, 7, 7, "Uranus", SkyObject.TYPE_PLANET);
                objectIDs[7] = new SkyObjectID(1, 0, 8, 8, "Neptune", SkyObject.TYPE_PLANET);
                list_count = 8; // incl moon
                sortType = 0;
            } else {
                // Other builds collect every planet entry from data file 1 and then append up to
                // four dwarf planets that are stored as asteroids.
                SkyDatabase.setFindDuplicates(true);
                SkyDatabase.setTypeFilter(SkyObject.TYPE_PLANET, SkyObject.TYPE_PLANET);
                SkyDatabase.setRegionFilter(0, 0);
                list_count = SkyDatabase.findSkyObjectsInFile(1, objectIDs, planetsCap);
                if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO
                        || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
                    // Scratch array for the catalog-number lookups below. Its first element is
                    // reused on each lookup.
                    SkyObjectID[] pOids = new SkyObjectID[planetsCap];
                    int posCount;
                    // Add dwarf planets stored as asteroids: Ceres
                    SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTEROID, SkyObject.TYPE_ASTEROID);
                    // A dwarf planet is appended only when the lookup finds exactly one object, so
                    // zero or several matches add nothing. The remaining capacity shrinks as
                    // list_count grows.
                    posCount = SkyDatabase.findSkyObjectsWithCatalogNumber(1, 1, pOids, planetsCap - list_count);
                    if (posCount == 1) {
                        objectIDs[list_count++] = pOids[0];
                    }
                    // Eris
                    posCount = SkyDatabase.findSkyObjectsWithCatalogNumber(136199, 1, pOids, planetsCap - list_count);
                    if (posCount == 1) {
                        objectIDs[list_count++] = pOids[0];
                    }
                    // Haumea
                    posCount = SkyDatabase.findSkyObjectsWithCatalogNumber(136108, 1, pOids, planetsCap - list_count);
                    if (posCount == 1) {
                        objectIDs[list_count++] = pOids[0];
                    }
                    // Makemake
                    posCount = SkyDatabase.findSkyObjectsWithCatalogNumber(136472, 1, pOids, planetsCap - list_count);
                    if (posCount == 1) {
                        objectIDs[list_count++] = pOids[0];
                    }
                }
                sortType = settings.getPlanetsSort();
            }
            settingsSortTypeMethodName = "setPlanetsSort";
        } else if (title.equals(kMoonList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_MOON, SkyObject.TYPE_MOON);
            SkyDatabase.setRegionFilter(0, 0);
            list_count = SkyChart.findSkyObjectsInDataFile(1, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setMoonsSort";
            sortType = settings.getMoonsSort();
        } else if (title.equals(kAsteroidList)) {
            // Results are limited to the first 100 asteroids brighter than magnitude 13, and
            // comets below to 100 brighter than 16, whatever order the data file yields.
            int asteroidsCap = 100;
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTEROID, SkyObject.TYPE_ASTEROID);
            SkyDatabase.setRegionFilter(0, 0);
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 13.0f);
            list_count = SkyChart.findSkyObjectsInDataFile(1, objectIDs, asteroidsCap);
            settingsSortTypeMethodName = "setAsteroidsSort";
            sortType = settings.getAsteroidsSort();
        } else if (title.equals(kCometList)) {
            int cometsCap = 100;
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_COMET, SkyObject.TYPE_COMET);
            SkyDatabase.setRegionFilter(0, 0);
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 16.0f);
            list_count = SkyChart.findSkyObjectsInDataFile(1, objectIDs, cometsCap);
            settingsSortTypeMethodName = "setCometsSort";
            sortType = settings.getCometsSort();
        } else if (title.equals(kSatelliteList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_SATELLITE, SkyObject.TYPE_SATELLITE);
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 14.0f);
            // The altitude filter spans 0 to 90 degrees, converted to radians, so only satellites
            // above the horizon are kept.
            SkyDatabase.setAltitudeFilter(0.0, AstroLib.DEG_TO_RAD(90.0f));
            SkyDatabase.setRegionFilter(0, 0);
            list_count = SkyChart.findSkyObjectsInDataFile(1, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setSatellitesSort";
            sortType = settings.getSatellitesSort();
            // isIndexed is set only for satellites, named stars, named deep-sky objects and
            // constellations.
            isIndexed = true;
        } else if (title.equals(kBrightStarList)) {
            SkyDatabase.setFindDuplicates(true);
            // The Lite build uses a brighter magnitude cutoff, so its list is shorter.
            if (CommonActivity.SKY_SAFARI_LITE)
                SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 1.7f);
            else
                SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 2.6f);
            // The query stops one short of the buffer size. That leaves room to shift every result
            // up one slot and place the Sun at index 0.
            list_count = SkyChart.findSkyObjectsInDataFile(2, objectIDs, MAX_OBJECT_IDS - 1);
            for (int i = list_count - 1; i >= 0; i--)
                objectIDs[i + 1] = objectIDs[i];
            SkyObjectID id = new SkyObjectID();
            SkyObjectID.setSunSkyObjectID(id);
            objectIDs[0] = id;
            settingsSortTypeMethodName = "setBrightestStarsSort";
            sortType = settings.getBrightestStarsSort();
        } else if (title.equals(kNearbyStarList)) {
            SkyDatabase.setFindDuplicates(true);
            // The distance limit is tighter for Lite. The same shift-and-insert step puts the Sun
            // at index 0 ahead of the stars that were found.
            if (CommonActivity.SKY_SAFARI_LITE)
                SkyDatabase.setDistanceFilter(0.0f, 3.65f);
            else
                SkyDatabase.setDistanceFilter(0.0f, 6.67f);
            list_count = SkyChart.findSkyObjectsInDataFile(2, objectIDs, MAX_OBJECT_IDS - 1);
            for (int i = list_count - 1; i >= 0; i--)
                objectIDs[i + 1] = objectIDs[i];
            SkyObjectID id = new SkyObjectID();
            SkyObjectID.setSunSkyObjectID(id);
            objectIDs[0] = id;
            settingsSortTypeMethodName = "setNearestStarsSort";
            sortType = settings.getNearestStarsSort();
        } else if (title.equals(kDoubleStarList)) {
            // Double stars come from a fixed table that is read by index rather than by query. A
            // new SkyObjectID is allocated only after a hit, so each stored slot is a distinct
            // object and a miss reuses the current one.
            SkyDatabase.setFindDuplicates(false);
            list_count = 0;
            SkyObjectID id = new SkyObjectID();
            for (int i = 0; i < 147; i++) {
                if (SkyData.getDoubleStar(i, id)) {
                    objectIDs[list_count] = id;
                    id = new SkyObjectID();
                    list_count++;
                }
            }
            settingsSortTypeMethodName = "setDoubleStarsSort";
            sortType = settings.getDoubleStarsSort();
        } else if (title.equals(kVariableStarList)) {
            SkyDatabase.setFindDuplicates(true);
            list_count = 0;
            SkyObjectID id = new SkyObjectID();
            // The variable star table is walked the same way as the double star table, with a new
            // ID allocated after each hit.
            for (int i = 0; i < 115; i++) {
                if (SkyData.getVariableStar(i, id)) {
                    objectIDs[list_count] = id;
                    id = new SkyObjectID();
                    list_count++;
                }
            }
            settingsSortTypeMethodName = "setVariableStarsSort";
            sortType = settings.getVariableStarsSort();
        } else if (title.equals(kNamedStarList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setFindProperName("");
            SkyDatabase.setFindCatalogNumber(0);
            // The type range runs from single stars through variable stars. The magnitude cutoff
            // of 30 keeps nearly every named star in that range.
            SkyDatabase.setTypeFilter(SkyObject.TYPE_SINGLE_STAR, SkyObject.TYPE_VARIABLE_STAR);
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 30.0f);
            list_count = SkyDatabase.findSkyObjectsWithProperName("", 2, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setNamedStarsSort";
            sortType = settings.getNamedStarsSort();
            isIndexed = true;
        } else if (title.equals(kNamedDeepSkyList)) {
            SkyDatabase.setFindDuplicates(false);
            // This type range covers the deep-sky object types from open clusters to gamma
            // sources. Only objects brighter than magnitude 14 are kept, and duplicates are not
            // searched for.
            SkyDatabase.setTypeFilter(SkyObject.TYPE_OPEN_CLUSTER, SkyObject.TYPE_GAMMA_SOURCE);
            SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 14.0f);
            SkyDatabase.setFindProperName("");
            SkyDatabase.setFindCatalogNumber(0);
            list_count = SkyDatabase.findSkyObjectsWithProperName("", 4, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setDeepSkySort";
            sortType = settings.getDeepSkySort();
            isIndexed = true;
        } else if (title.equals(kMessierList)) {
            SkyDatabase.setFindDuplicates(true);
            // The catalog branches differ only in the catalog-number filter, the Settings sort
            // accessors, and showCommonName being false.
            SkyDatabase.setFindCatalogNumber(SkyData.MESSIER_NUM(0));
            list_count = SkyChart.findSkyObjectsInDataFile(4, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setMessierSort";
            sortType = settings.getMessierSort();
            showCommonName = false;
        } else if (title.equals(kCaldwellList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setFindCatalogNumber(SkyData.CALDWELL_NUM(0));
            list_count = SkyChart.findSkyObjectsInDataFile(4, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setCaldwellSort";
            sortType = settings.getCaldwellSort();
            showCommonName = false;
        } else if (title.equals(kNGCList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setFindCatalogNumber(SkyData.NGC_NUM(0, 0));
            list_count = SkyChart.findSkyObjectsInDataFile(4, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setNGCSort";
            sortType = settings.getNGCSort();
            showCommonName = false;
        } else if (title.equals(kICList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setFindCatalogNumber(SkyData.IC_NUM(0, 0));
            list_count = SkyChart.findSkyObjectsInDataFile(4, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setICSort";
            sortType = settings.getICSort();
            showCommonName = false;
        } else if (title.equals(kConstellationList)) {
            SkyDatabase.setFindDuplicates(true);
            // Constellations, asterisms and meteor showers are each queried by type from data file
            // 5, with the proper name and catalog number filters reset.
            SkyDatabase.setTypeFilter(SkyObject.TYPE_CONSTELLATION, SkyObject.TYPE_CONSTELLATION);
            SkyDatabase.setFindProperName(null);
            SkyDatabase.setFindCatalogNumber(0);
            list_count = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setConstellationsSort";
            sortType = settings.getConstellationsSort();
            isIndexed = true;
        } else if (title.equals(kAsterismList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTERISM, SkyObject.TYPE_ASTERISM);
            SkyDatabase.setFindProperName(null);
            SkyDatabase.setFindCatalogNumber(0);
            list_count = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setAsterismsSort";
            sortType = settings.getAsterismsSort();
        } else if (title.equals(kMeteorShowerList)) {
            SkyDatabase.setFindDuplicates(true);
            SkyDatabase.setTypeFilter(SkyObject.TYPE_METEOR_SHOWER, SkyObject.TYPE_METEOR_SHOWER);
            SkyDatabase.setFindProperName(null);
            SkyDatabase.setFindCatalogNumber(0);
            list_count = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
            settingsSortTypeMethodName = "setMeteorShowersSort";
            sortType = settings.getMeteorShowersSort();
        } else {
            sortType = 1;
            showCommonName = false;
        }

        // Sort code 0 means the query order is kept. The planet list with code 2 also skips
        // sorting, so planets stay in the order the query or fixed list produced.
        if (sortType != 0 && !(title.equals(kPlanetList) && sortType == 2)) {
            SkyChart.sortSearchResults(objectIDs, list_count, sortType);
        }

        ObjectList objList = new ObjectList();
        objList.indexed = isIndexed;
        objList.showCommonName = showCommonName;
        // For history, the list points at historyIDs itself, so later history updates show through
        // this object.
        objList.skyObjectIDs = isHistory ? historyIDs : objectIDs;
        objList.objectTimes = null;
        objList.count = list_count;
        objList.isHistory = isHistory;
        objList.sortType = sortType;
        objList.title = title;
        objList.settingsSortTypeMethodName = settingsSortTypeMethodName;
        SkyDatabase.clearAllFilters();

        return objList;
    }

    /**
     * Exposes the shared scratch buffer. Its contents are whatever the latest getList call left
     * there.
     */
    public static SkyObjectID[] getSkyObjectIDs() {
        return objectIDs;
    }

    /**
     * Chooses the list menu once, by build flag, and caches it. SKY_BOX shows NGC and IC only when
     * bit value 4 is set in its telescope difficulty mask. Lite and SkyPortal leave out history,
     * double stars and variable stars. Other builds leave out NGC and IC.
     */
    public static String[] getTitlesOfLists() {
        if (listTitles == null) {
            loadIndividualListTitles();
            if (CommonActivity.SKY_BOX) {
                int details = SkyBox.getSkyBoxDifficultiesMaskForModel(SkyBoxUnlockFragment.getSkyBoxTelescopeModel());
                boolean showPro = (details & 4) > 0;
                if (showPro) {
                    listTitles = new String[]{kPlanetList, kBrightStarList, kDoubleStarList, kNamedDeepSkyList,
                            kMessierList, kCaldwellList, kNGCList, kICList, kConstellationList, kAsterismList};
                } else { // leave out NGC and IC
                    listTitles = new String[]{kPlanetList, kBrightStarList, kDoubleStarList, kNamedDeepSkyList,
                            kMessierList, kCaldwellList, kConstellationList, kAsterismList};
                }
            } else if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
                listTitles = new String[]{
                        kTonightsBestList,
                        kPlanetList,
                        kMoonList,
                        kSatelliteList,
                        kAsteroidList,
                        kCometList,
                        kBrightStarList,
                        kNearbyStarList,
                        kNamedStarList,
                        kNamedDeepSkyList,
                        kMessierList,
                        kCaldwellList,
                        kConstellationList,
                        kAsterismList,
                        kMeteorShowerList,
                };
            } else {
                listTitles = new String[]{
                        kHistoryList,
                        kTonightsBestList,
                        kPlanetList,
                        kMoonList,
                        kSatelliteList,
                        kAsteroidList,
                        kCometList,
                        kBrightStarList,
                        kNearbyStarList,
                        kNamedStarList,
                        kDoubleStarList,
                        kVariableStarList,
                        kNamedDeepSkyList,
                        kMessierList,
                        kCaldwellList,
                        kConstellationList,
                        kAsterismList,
                        kMeteorShowerList
                };
            }
        }
        return listTitles;
    }

    /**
     * kPlanetList doubles as the flag that all titles are loaded, because every title is assigned
     * in one block. SKY_BOX builds get different strings for the planet and deep-sky titles.
     * kZodiacalConstList is loaded but does not appear in any menu.
     */
    public static void loadIndividualListTitles() {
        if (kPlanetList == null) {
            kHistoryList = MyApplication.retrieveString(R.string.searchfrag_history);
            kTonightsBestList = MyApplication.retrieveString(R.string.searchfrag_tonightsbest);
            kPlanetList = MyApplication.retrieveString((CommonActivity.SKY_BOX?
                    R.string.searchfrag_moonplanets : R.string.searchfrag_sunplanets));
            kMoonList = MyApplication.retrieveString(R.string.searchfrag_moons);
            kAsteroidList = MyApplication.retrieveString(R.string.searchfrag_asteroids);
            kCometList = MyApplication.retrieveString(R.string.searchfrag_comets);
            kSatelliteList = MyApplication.retrieveString(R.string.searchfrag_satellites);
            kNamedStarList = MyApplication.retrieveString(R.string.searchfrag_namedstars);
            kBrightStarList = MyApplication.retrieveString(R.string.searchfrag_brighteststars);
            kNearbyStarList = MyApplication.retrieveString(R.string.searchfrag_neareststars);
            kDoubleStarList = MyApplication.retrieveString(R.string.searchfrag_doublestars);
            kVariableStarList = MyApplication.retrieveString(R.string.searchfrag_variablestars);
            if (CommonActivity.SKY_BOX) {
                kNamedDeepSkyList = MyApplication.retrieveString(R.string.searchfrag_moredeepskyobjects);
            } else {
                kNamedDeepSkyList = MyApplication.retrieveString(R.string.searchfrag_deepskyobjects);
            }
            kMessierList = MyApplication.retrieveString(R.string.searchfrag_messierobjects);
            kCaldwellList = MyApplication.retrieveString(R.string.searchfrag_caldwellobjects);
            kNGCList = MyApplication.retrieveString(R.string.searchfrag_ngcobjects);
            kICList = MyApplication.retrieveString(R.string.searchfrag_icobjects);
            kConstellationList = MyApplication.retrieveString(R.string.searchfrag_constellations);
            kAsterismList = MyApplication.retrieveString(R.string.searchfrag_asterisms);
            kMeteorShowerList = MyApplication.retrieveString(R.string.searchfrag_meteorshowers);
            kZodiacalConstList = MyApplication.retrieveString(R.string.searchfrag_zodiacalconstellations);
        }
    }

    /**
     * Replaces the in-memory history with entries from a parsed CSettings handle. Nothing is read
     * unless the version key exists. The count is capped at 50, and entries whose handle is 0 or
     * whose read fails are skipped, so historySize can end below the stored count.
     */
    private static void loadHistoryFromCSettings(long settings) {
        historySize = 0;
        String histVersion = CSettings.getValue(settings, HISTORY_VERSION_KEY, 0);
        if (histVersion != null) {
            int idsCount = CSettings.countObjects(settings, "SkyObject");
            if (idsCount > MAX_HISTORY_IDS)
                idsCount = MAX_HISTORY_IDS;
            for (int i = 0; i < idsCount; i++) {
                SkyObjectID id = new SkyObjectID();
                long idSettings = CSettings.getObject(settings, "SkyObject", i);
                if (idSettings != 0) {
                    if (id.readFromCSettings(idSettings)) {
                        historyIDs[historySize] = id;
                        historySize++;
                    }
                }
            }
        }
    }

    /**
     * Reloads titles, then reads History.txt from the external SkySafari directory. When the file
     * cannot be read, the handle is 0 and the current history stays as it was. A handle that was
     * read is destroyed after use.
     */
    public static void loadHistory() {
        reloadIndividualListTitles();
        File extDir = Utility.getExternalStorageDirForSkySafari();
        File destFile = new File(extDir, HISTORY_FILE_NAME);
        long settings = CSettings.readCSettingsFromPath(destFile.getAbsolutePath());
        if (settings != 0) {
            loadHistoryFromCSettings(settings);
            CSettings.destroyCSettings(settings);
        }
    }

    /**
     * Clearing kPlanetList forces loadIndividualListTitles to fetch every title again. The cached
     * listTitles array is not rebuilt.
     */
    private static void reloadIndividualListTitles()
    {
        kPlanetList = null;
        loadIndividualListTitles();
    }

    /**
     * Builds a CSettings tree with the version key set to "3.0" and one "SkyObject" child per
     * history entry, in order from most recent. It returns 0 if the root cannot be created. Null
     * entries are logged and skipped. The caller owns the returned handle and must destroy it.
     */
    private static long saveHistoryToCSettings() {
        final String curVersion = "3.0";
        long settings = CSettings.createCSettings(HISTORY_VERSION_KEY, curVersion);
        if (settings == 0) {
            return 0;
        }
        for (int i = 0; i < historySize; i++) {
            SkyObjectID id = historyIDs[i];
            if (id != null) {
                long idSettings = id.saveToCSettings();
                if (idSettings != 0) {
                    CSettings.addObject(settings, "SkyObject", idSettings);
                }
            } else {
                Log.e("Save History", "null history element at index " + i);
            }
        }

        return settings;
    }


    /**
     * Writes History.txt in the documents directory when the history changed or the file is
     * missing. It stamps the file's modified time after writing. historyChanged is cleared even
     * when building the settings tree returned 0.
     */
    public static void saveHistory() {
        File histFile = new File(Utility.getDocsDir(), HISTORY_FILE_NAME);
        boolean saveToDisk = historyChanged || !histFile.exists();
        if (saveToDisk) {
            long settings = saveHistoryToCSettings();
            if (settings != 0) {
                CSettings.writeCSettingsToPath(settings, histFile.getAbsolutePath(), 1);
                CSettings.destroyCSettings(settings);
                Utility.setLastModifiedTime(histFile, System.currentTimeMillis());
            }
            historyChanged = false;
        }
    }

}
