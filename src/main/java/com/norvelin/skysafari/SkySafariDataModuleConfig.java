/*
 * Three parallel string arrays describe data modules: entry i of each array gives one module's
 * name, location type and location id. All three arrays must keep the same length and order.
 */
package com.norvelin.skysafari;

public class SkySafariDataModuleConfig {

	public static final String[] MODULE_NAMES							= {
								"AmbientSounds",
								"Help",
								"Icons",
								"Shaders",
								"SkyAudio",
								"SkyData",
								"SkyImages",
								"SkyInfo",
								"StarSense",
								};
	
	/**
	 * All nine modules currently share one location type and one location id.
	 */
	public static final String[] LOCATION_TYPE_FOR_MODULE				= {
								"obb",
								"obb",
								"obb",
								"obb",
								"obb",
								"obb",
								"obb",
								"obb",
								"obb",
								};
	
	public static final String[] LOCATION_ID_FOR_MODULE					= {
								"main",
								"main",
								"main",
								"main",
								"main",
								"main",
								"main",
								"main",
								"main",
								};
	
}
