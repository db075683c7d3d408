/*
 * Translates school-type codes into Level values and checks whether a comma-separated code list
 * includes a given level. hasLevel calls load first, and load fills the shared table only once,
 * under the class lock.
 */
package ui;

import java.util.HashMap;
import java.util.Map;

/**
 * 學制代碼（schooltype，可多個以逗號分隔）與學制的對應。
 */
public class SchoolLevels {
    public enum Level {
        PRESCHOOL, ELEMENTARY, JUNIOR, SENIOR, VOCATIONAL
    }

    private static final Map<String, Level> LEVELS = new HashMap<>();

    /** 建立代碼對照：1 幼兒園、2 國小、3 國中、4 高中、5 高職 */
    public static synchronized void load() {
        if (!LEVELS.isEmpty()) return;
        LEVELS.put("1", Level.PRESCHOOL);
        LEVELS.put("2", Level.ELEMENTARY);
        LEVELS.put("3", Level.JUNIOR);
        LEVELS.put("4", Level.SENIOR);
        LEVELS.put("5", Level.VOCATIONAL);
    }

    public static boolean hasLevel(String schoolType, Level level) {
        if (schoolType == null) return false;
        load();
        for (String code : schoolType.split(",")) {
            // Each part is trimmed first, so "2, 3" yields ELEMENTARY and JUNIOR; a code outside 1
            // to 5 finds no entry in the table.
            if (LEVELS.get(code.trim()) == level) return true;
        }
        return false;
    }
}
