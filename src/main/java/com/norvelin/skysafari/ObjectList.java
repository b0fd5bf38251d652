package com.norvelin.skysafari;

/**
 * A list of sky objects to show in ObjectListFragment: the first count entries of skyObjectIDs,
 * how they are sorted, and which Settings setter ("set...Sort") stores that sort order.
 */
public class ObjectList
{
    public String title;
    public SkyObjectID[] skyObjectIDs;
    public int count;
    /**
     * A time per object (Julian date), or null.
     */
    public double[] objectTimes;
    public int sortType;
    public String settingsSortTypeMethodName;
    public boolean indexed;
    public boolean showCommonName;
    public boolean isHistory;
}
