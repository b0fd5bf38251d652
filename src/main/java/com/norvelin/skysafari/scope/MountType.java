package com.norvelin.skysafari.scope;

/**
 * Pairs a telescope mount type code with its label. The codes are what Settings stores and
 * Telescope.setTelescopeMountType receives; they only need to be distinct.
 */
public class MountType {

	public static final int EQUATORIAL_PUSH_MOUNT = 0;
	public static final int EQUATORIAL_FORK_MOUNT = 1;
	public static final int GERMAN_EQUATORIAL_MOUNT = 2;
	public static final int ALTAZ_PUSH_ON_EQU_PLAT_MOUNT = 3;
	public static final int ALTAZ_PUSH_MOUNT = 4;
	public static final int ALTAZ_GOTO_MOUNT = 5;

	public int type;
	public String name;

	public MountType(int t, String n) {
		type = t;
		name = n;
	}
}
