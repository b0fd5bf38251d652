package com.norvelin.skysafari;

/**
 * One row of object information, filled by SkyChart.fillSkyObjectInfoStrings. A null label
 * marks a section heading whose text is in value; jd is the time the row refers to, or infinite
 * when it refers to none.
 */
public class SkyObjectInfoString
{
    public String label;
    public String value;
    public double jd;
}
