package com.norvelin.skysafari;

/**
 * Out-parameter holder: a callee (often a native) sets value and the caller reads it back.
 */
public class MutableDouble
{
    public double value;
}
