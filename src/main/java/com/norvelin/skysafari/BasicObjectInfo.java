package com.norvelin.skysafari;

/**
 * Summary of one object for tonight's list and the rise/flare notifications, filled by
 * SkyChart.getBasicPlanetInfo and SkyChart.getSkyBoxBasicObjectInfo. The strings are ready to
 * show; alt starts with "-" when the object is below the horizon. riseJD and flareJD are Julian
 * dates. viewability is 1 for visible from a city, 2 for visible from a dark sky.
 */
public class BasicObjectInfo
{
    public SkyObjectID objectID;

    public String type;
    public String constellation;
    public String alt;
    public String dist;
    public String rise;
    public String set;
    public String dawn;
    public String dusk;
    public String newmoon;
    public String fullmoon;

    public String flare;
    public String flaremag;
    public String flarealt;
    public String flareazm;

    public double riseJD;
    public double flareJD;
    public int viewability;
}
