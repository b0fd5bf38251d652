/*
 * Holds a set of public boolean flags, each false on construction, with no methods of its own;
 * code that uses it reads and sets the fields directly.
 */
package com.norvelin.skysafari.scope;

public class TelescopeConfig {
	
	public boolean telCanDoWedgeB = false;
	public boolean telIsEqAlignB = false;
    public boolean telIsGemB = false;
    public boolean telHasPecB = false;	
	
	public boolean telUsePreciseGotoB = false;

    public boolean telCanDoStarSenseB = false;
    public boolean telCanDoStarSenseAutoGuiderB = false;
	
    public boolean telHasCustomRate9B = false;
    
    public boolean telHasSwitchesB = false;
    
    public boolean telIsCevoB = false;
    
    public boolean telHasRaLimitsB = false;
	
}
