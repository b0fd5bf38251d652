package com.norvelin.skysafari;

/**
 * A spherical position (longitude, latitude) filled by SkyChart.chartHVToLonLat.
 */
public class LonLat
{
    public double lon;
    public double lat;
}
