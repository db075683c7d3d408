/*
 * A lazily created singleton whose two track overloads only log the event to AppLog with the tag
 * "EventTracker". The log text is the event name followed by either a name or the JSON params.
 */
package app.ui;

import org.json.JSONObject;

import app.core.AppLog;

/**
 * 使用行為記錄：模組點擊與功能事件。
 */
public class EventTracker {
    private static EventTracker instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void track(String event, String name) {
        AppLog.info("EventTracker", event + " " + name);
    }

    public void track(String event, JSONObject params) {
        AppLog.info("EventTracker", event + " " + params);
    }
}
