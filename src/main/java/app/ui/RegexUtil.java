/*
 * Checks whether a field's trimmed text fails to fully match a regular expression.
 */
package app.ui;

import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * 輸入欄位的格式檢查。
 */
public class RegexUtil {

    /** 欄位文字（去頭尾空白）不符合 regex 時回傳 true */
    public static boolean notMatches(String regex, TextView field) {
        // A null field or null text becomes "". Pattern.matches needs the whole string to match,
        // so "\\d{4}" against " 1234 " trims to "1234", matches, and returns false.
        String text = field == null || field.getText() == null ? "" : field.getText().toString().trim();
        return !Pattern.matches(regex, text);
    }
}
