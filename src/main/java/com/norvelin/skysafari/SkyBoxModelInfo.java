package com.norvelin.skysafari;

/**
 * A SkyBox telescope model, filled by SkyBox.getSkyBoxModelInfo / getSkyBoxModelInfoAtIndex.
 */
public class SkyBoxModelInfo
{
    /** The model's name, as the unlock screen lists it and SkyBox.setSkyBoxTelescopeFields takes it. */
    public String name;
}
