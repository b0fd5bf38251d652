package com.norvelin.skysafari;

/**
 * A calendar date and clock time. Months run from 1 to 12; day and second may hold fractions.
 */
public class DateTime
{
    public int year;
    public int month;
    public double day;
    public int hour;
    public int minute;
    public double second;
}
