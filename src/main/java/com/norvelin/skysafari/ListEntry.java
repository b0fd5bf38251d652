/*
 * Plain holder for a list row's title, URL and type code. The static codes name the kinds of
 * entries; LinksListFragment only creates ITEM_ENTRY rows and treats SECTION_ENTRY rows as
 * non-clickable headings.
 */
package com.norvelin.skysafari;

//basic class for list entries, including a basic flag to indicate type of entry is present
public class ListEntry {
    public String title;
    public int type;
    public String urlStr;

    /**
     * Codes are distinct integers from 1 to 14, compared against the type field.
     */
    public static int ITEM_ENTRY = 1;
    public static int SECTION_ENTRY = 2;
    public static int BASIC_CONCEPTS_ENTRY = 3;
    public static int LINKS_ENTRY = 4;
    public static int SETTINGS_ENTRY =5;
    public static int NIGHT_SKY_NETWORK_ENTRY = 6;
    public static int EMAIL_LOG_FILE_ENTRY = 7;
    public static int RATE_ON_GOOGLE_PLAY_ENTRY = 8;
    public static int JOIN_EMAIL_LIST_ENTRY = 9;
    public static int PLUS_ONE_ENTRY = 10;
    public static int COMMUNITY_FORUMS_ENTRY = 11;
    public static int SELECTION_ENTRY = 12;
    public static int OBSERVE_ENTRY = 13;
    public static int PRIVACY_POLICY_ENTRY = 14;

    public ListEntry(String title, int type, String urlStr) {
        this.title = title;
        this.type  = type;
        this.urlStr = urlStr;
    }
}
