/*
 * Wraps a native sky object as a Planet when its type code lies in the planet-to-satellite range,
 * sharing its native pointer and buffered flag; the native methods take that pointer. Infinite or
 * NaN distances count as unknown.
 */
package com.norvelin.skysafari;

public class Planet extends SkyObject {
	
	public static Planet getPlanet(SkyObject skyObject) {
		if (skyObject != null) {
			char type = skyObject.getType(skyObject.cSkyObjectPtr);
			// Both ends of the range are inclusive; any other type, or a null object, yields null.
			if (type >= SkyObject.TYPE_PLANET && type <= SkyObject.TYPE_SATELLITE) {
				Planet planet = new Planet(); 
				planet.cSkyObjectPtr = skyObject.cSkyObjectPtr;
				planet.buffered = skyObject.buffered;
				return planet;
			}
		}
		return null;
	}

	public static boolean distanceUnknown(double value) {
		return ((Double.isInfinite(value) || (Double.isNaN(value))));
	}

    public native double getAngularDiameter(long skyObjectInPtr);
	public native double getDiameter(long skyObjectInPtr);
	@Override
	public native double getDistance(long skyObjectInPtr);

	@Override
	public native String getName(long skyObjectInPtr);
	public native long getNumber(long skyObjectInPtr);
	public native void getPosition(long skyObjectInPtr, XYZ xyz);
	public native long getPrimaryPlanet(long skyobjectInPtr);
}
