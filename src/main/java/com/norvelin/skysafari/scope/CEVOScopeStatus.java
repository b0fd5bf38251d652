package com.norvelin.skysafari.scope;

/**
 * Battery state of a Celestron mount, filled by Telescope.getCEVOTelescopeStatus. batteryLevel:
 * 0 low, 1 medium, 2 high; batteryStatus: 0 discharging, 1 charging, 2 charged, 3 fault.
 */
public class CEVOScopeStatus {

	public int batteryLevel;
	public int batteryStatus;
	public float batteryVoltage;
}
