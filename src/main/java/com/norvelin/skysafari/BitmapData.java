package com.norvelin.skysafari;

/**
 * A width and height in pixels, e.g. the camera preview size.
 */
public class BitmapData
{
    public int width;
    public int height;
}
