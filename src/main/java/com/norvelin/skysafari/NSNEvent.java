package com.norvelin.skysafari;

/**
 * One row of the Night Sky Network event list: an event, a date heading or the credits line.
 * All event details are kept as the text read from the feed.
 */
public class NSNEvent
{
    /**
     * Row kinds for type.
     */
    public static final int ITEM_ENTRY = 0;
    public static final int SECTION_ENTRY = 1;
    public static final int CREDITS_ENTRY = 2;

    public int type;

    public String eventID;
    public String title;
    public String displayTitle;
    public String description;
    public String eventState;
    public String eventURL;
    public String startDate;
    public String endDate;
    public String startTime;
    public String endTime;

    public String clubName;
    public String clubShortName;
    public String clubPhone;

    public String locationName;
    public String locationAddress;
    public String locationCity;
    public String locationState;
    public String locationZip;
    public String locationPhone;
    public String locationURL;
    public String locationLatitude;
    public String locationLongitude;
}
