package com.norvelin.skysafari;

/**
 * Out-parameter holder, also used as a counter in maps: a callee sets value and the caller reads
 * it back.
 */
public class MutableInt
{
    public int value;

    public MutableInt() {
    }

    public MutableInt(int value) {
        this.value = value;
    }
}
