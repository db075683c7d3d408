/*
 * Builds a calendar key by passing the hint to the inherited resolveUrl together with the fixed
 * name app-calendar.
 */
package app.calendar;

import app.apipath.ApiPaths;

public abstract class CalendarUtil extends ApiPaths {
    public static String toCalendarKey(String hint) {
        return resolveUrl(hint, "app-calendar");
    }
}
