package com.norvelin.skysafari.scope;

/**
 * Pairs a telescope readout rate (reads per second) with its label.
 */
public class ReadoutRate {

	public int rate;
	public String name;

	public ReadoutRate(int r, String n) {
		rate = r;
		name = n;
	}
}
