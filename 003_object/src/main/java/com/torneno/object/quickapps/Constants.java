/*
 * Holds shared integer constants for quick apps: field positions for title, status and priority,
 * and priority levels ordered from low to critical.
 */
package com.torneno.object.quickapps;

public final class Constants {
    public static final int defaultContentSecurity = 14;
    public final static int FIELD_INDEX_TITLE = 0;
    public final static int FIELD_INDEX_STATUS = 1;
    public final static int FIELD_INDEX_PRIORITY = 2;

    public final static int PRIORITY_INDEX_LOW = 0;
    public final static int PRIORITY_INDEX_MEDIUM = 1;
    public final static int PRIORITY_INDEX_HIGH = 2;
    public final static int PRIORITY_INDEX_CRITICAL = 3;

    private Constants() {

    }
}
