package com.norvelin.skysafari.scope;

/**
 * Settings stored in a Celestron AUX mount, read by Telescope.loadCelestronUserSettings and
 * written back by Telescope.storeCelestronUserSettings.
 */
public class UserSettings {

	public int telescopeModel;

	public int backlashAlt;
	public int backlashAzm;
	public boolean reverseApproachDirectionAlt;
	public boolean reverseApproachDirectionAzm;

	public boolean fastSlewRateEnabled;
	public float fastSlewRate;
	/**
	 * The highest fast slew rate the mount allows.
	 */
	public float fastSlewRateMax;

	public int guideRateRa;
	public int guideRateDec;

	public boolean raLimitsEnabled;
	public float raLimitMin;
	public float raLimitMax;

	public int cevoTrayLighting;
	public int cevoMountlighting;
	/**
	 * 0 automatic, 1 always on.
	 */
	public int cevoChargePortMode;
	/**
	 * External power rating in amperes.
	 */
	public float cevoMaxCurrent;
}
