package com.norvelin.skysafari;

/**
 * Pixel statistics of a sky image, filled by SkyChart.findSkyImageObjects.
 */
public class SkyImageStats
{
    public float fMin;
    public float fMax;
    public float fMean;
    public float fStdDev;
    public float fMedian;
    public float fMode;
    /**
     * Pixel counts for the levels 0 to 255.
     */
    public int[] nHistogram = new int[256];
}
