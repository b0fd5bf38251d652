package com.WarwickWestonWright.HGDialV2;

/**
 * Stands in for the HGDialV2 rotary dial library (not served here): what a dial reports with each
 * touch event.
 */
public class HGDialInfo {

    private final double gestureAngle;

    HGDialInfo(double gestureAngle) {
        this.gestureAngle = gestureAngle;
    }

    /**
     * The dial's angle in whole turns, counted from where it started: 0.25 is a quarter turn
     * clockwise, -1.5 one and a half turns anticlockwise. It keeps counting past full turns.
     */
    public double getGestureAngle() {
        return gestureAngle;
    }
}
