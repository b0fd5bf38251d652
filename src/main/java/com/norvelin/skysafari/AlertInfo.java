package com.norvelin.skysafari;

/**
 * An event alert: its time (Julian date), how many minutes before it to warn, and its text.
 */
public class AlertInfo
{
    public double jd;
    public double warningTimeInMinutes;
    public String message;
}
