package com.norvelin.skysafari;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): opens the app as a tap on its launcher icon would, under Robolectric, lets the
 * main looper run, and prints what is on the screen. Not a test of its own; run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        System.out.println(AppStart.screen(AppStart.launch()));
    }
}
