package com.norvelin.skysafari;

/**
 * A 3D vector, e.g. a direction in rectangular coordinates.
 */
public class XYZ
{
    public double x;
    public double y;
    public double z;

    public XYZ() {
    }

    public XYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
