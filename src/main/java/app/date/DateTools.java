/*
 * Static helpers over compact digit date strings that are prefixes of yyyyMMddHHmmssSSS: they
 * shift, compare, measure, format and build them. All formatters use the Taiwan locale, and
 * several turn the Gregorian year into an ROC year by subtracting 1911. Half-year periods are
 * passed around as JSONObjects with "year" and "type". The class keeps no shared state, because
 * each call builds its own Calendar and SimpleDateFormat. Several methods feed others: addDays
 * calls adjustDate, formatDateString and formatByStyle call formatDate, and secondsSince calls
 * secondsBetween. Most failures are logged and turned into "" or 0 rather than thrown.
 */
package app.date;

import android.util.Log;

import app.core.AppLog;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DateTools {

    /**
     * Missing trailing fields default to month 01, day 01 and time 00:00:00. The lenient default
     * Calendar then applies the shift. For example, addDays("20240228", 2) gives 20240301, because
     * 2024 has a 29 February. Any parse or substring failure is caught and returns "".
     */
    public static String adjustDate(String dateString, int unit, int amount, String outformat) {
        try {
            DateFormat sdf = new SimpleDateFormat(outformat, Locale.TAIWAN);
            Calendar calendar = Calendar.getInstance();
            String y = dateString.substring(0,4);
            String m = "01";
            // Lengths are only checked against the start of each field. A 5-character input
            // therefore fails in substring and ends in the catch.
            if (dateString.length() > 4)
                m = dateString.substring(4,6);
            String d = "01";
            if (dateString.length() > 6)
                d = dateString.substring(6,8);
            String hh = "00";
            if (dateString.length() > 8)
                hh = dateString.substring(8,10);
            String mi = "00";
            if (dateString.length() > 10)
                mi = dateString.substring(10,12);
            String ss = "00";
            if (dateString.length() > 12)
                ss = dateString.substring(12,14);
            calendar.set(Integer.parseInt(y), Integer.parseInt(m) - 1, Integer.parseInt(d), Integer.parseInt(hh), Integer.parseInt(mi), Integer.parseInt(ss));
            // unit is a Calendar field constant such as Calendar.DATE. amount may be negative to
            // move backwards.
            calendar.add(unit, amount);
            String res = sdf.format(calendar.getTime());
            Log.d("DateTools", "adjustDate result: "+res);
            return res;
        } catch (Exception e) {
            Log.e("DateTools", "adjustDate error: "+e.getMessage());
            return "";
        }
    }

    public static int compareDates(String date1, String date2) {
        // The pattern is cut to date1's length, and date2 is parsed with that same pattern. A
        // parse failure also yields 0.
        String formatPattern = "yyyyMMddHHmmssSSS".substring(0, date1.length());
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.TAIWAN);
        try {
            Date d1 = sdf.parse(date1);
            Date d2 = sdf.parse(date2);
            return d1.compareTo(d2); // 正數=日期1新，0=相等，負數=日期2新
        } catch (ParseException e) {
            AppLog.error("DateTools", "日期格式錯誤: " + e);
            return 0;
        }
    }

    public static String addDays(String dateString, int days) {
        return adjustDate(dateString, Calendar.DATE, days, "yyyyMMdd");
    }

    /**
     * mouth0 is a 0-based month as Calendar and DatePicker use it. For example, (2024, 0, 5) gives
     * "20240105".
     */
    public static String formatYmd(int year, int mouth0, int day) {
        return String.format("%04d%02d%02d", year, mouth0+1, day);
    }

    public static String formatDateString(String dateString) {
        // Only lengths 8, 10, 12 and 14 map to a display pattern, and any other length returns "".
        // The 14-character form puts a line break between date and time.
        if (dateString.length() == 8){
            return formatDate(dateString, "yyyy-MM-dd");
        } else if (dateString.length() == 10){
            return formatDate(dateString, "yyyy-MM-dd HH");
        } else if (dateString.length() == 12){
            return formatDate(dateString, "yyyy-MM-dd HH:mm");
        } else if (dateString.length() == 14){
            return formatDate(dateString, "yyyy-MM-dd\nHH:mm:ss");
        } else
            return "";
    }

    /**
     * formatString is a SimpleDateFormat pattern with two extra tokens: "YYY" becomes the ROC
     * year, and "E" becomes the weekday character. Any failure is logged and returns "".
     */
    public static String formatDate(String dateString, String formatString) {
        String res = "";
        try {
            // Zero-padding to 14 digits lets date-only input format as midnight. For example,
            // "20240105" becomes "20240105000000".
            dateString += "00000000000000";
            dateString = dateString.substring(0,14);
            int year = Integer.parseInt(dateString.substring(0, 4));
            int month = Integer.parseInt(dateString.substring(4, 6)) - 1;
            int date = Integer.parseInt(dateString.substring(6, 8));
            int hourOfDay = Integer.parseInt(dateString.substring(8, 10));
            int minute = Integer.parseInt(dateString.substring(10, 12));
            int second = Integer.parseInt(dateString.substring(12, 14));
            // The clamps turn a "00" month or day into January and day 1 instead of an invalid
            // value.
            if (month < 0) month = 0;
            if (date < 1) date = 1;
            Calendar calendar = Calendar.getInstance();
            // With leniency off, an out-of-range field such as hour 25 throws when the Calendar is
            // read below, so the result is "".
            calendar.setLenient(false);
            calendar.set(year, month, date, hourOfDay, minute, second);
            SimpleDateFormat sdf;
            // Years 1911 and earlier have no positive ROC year, so "000" is used.
            String year_str = (year > 1911) ? String.valueOf(year - 1911) : "000";
            String[] week = new String[]{"日", "一", "二", "三", "四", "五", "六"};
            int i = calendar.get(Calendar.DAY_OF_WEEK);
            String weekString = week[i - 1];
            // These replacements run before SimpleDateFormat sees the pattern. Digits and CJK
            // characters are not pattern letters, so they pass through as literals. For example,
            // "20240105" with "YYY/MM/dd" gives "113/01/05".
            formatString = formatString.replace("YYY", year_str);
            formatString = formatString.replace("E", weekString);
            sdf = new SimpleDateFormat(formatString, Locale.TAIWAN);
            res = sdf.format(calendar.getTime());
        } catch (Exception e) {
            AppLog.error("DateTools", e.toString());
        }
        return res;
    }

    /**
     * Fields are cut straight from the string, and any field past the input's length stays "". At
     * least 6 characters are needed, or the result is "". An unknown style also returns "".
     */
    public static String formatByStyle(String dateString, boolean isJD, String style) {
        if (dateString.length() < 6) return "";
        String yyyy = dateString.substring(0,4);
        String mm = dateString.substring(4,6);
        String dd = "", e = "", ee = "";
        if (dateString.length() >= 8) {
            dd = dateString.substring(6,8);
            e = DateTools.formatDate(dateString, "(E)");
            ee = DateTools.formatDate(dateString, "(星期E)");
        }
        String HH = "";
        if (dateString.length() >= 10)
            HH = dateString.substring(8,10);
        String MM = "";
        if (dateString.length() >= 12)
            MM = dateString.substring(10,12);
        String ss = "";
        if (dateString.length() >= 14)
            ss = dateString.substring(12,14);
        String res = "";
        // In ROC mode, 1900 gives y = -11 and is rendered with the pre-ROC prefix plus 11. 1911
        // gives y = 0, so it also takes the prefix.
        if (isJD) {
            int y = Integer.parseInt(yyyy) - 1911;
            if (y > 0) {
                yyyy = String.valueOf(y);
            } else {
                yyyy = "民國前" + y * -1;
            }
        }
        switch (style) {
            case "8":
                res = yyyy+"-"+mm+"-"+dd+" "+HH+":"+MM;
                break;
            case "1":
                res = mm+"-"+dd+" "+HH+":"+MM+":"+ss;
                break;
            case "2":
                res = yyyy+"-"+mm;
                break;
            case "3":
                res = mm+"-"+dd;
                break;
            case "4":
                res = HH+":"+MM;
                break;
            case "5":
                res = HH+":"+MM+":"+ss;
                break;
            case "6":
                res = mm+"-"+dd+" "+HH+":"+MM;
                break;
            case "7":
                res = yyyy+"-"+mm+"-"+dd;
                break;
            case "9":
                res = yyyy+"-"+mm+"-"+dd + e + HH+":"+MM;
                break;
            case "0":
                res = yyyy+"-"+mm+"-"+dd+" "+HH+":"+MM+":"+ss;
                break;
            case "21":
                res = yyyy+"年"+mm+"月";
                break;
            case "31":
                res = mm+"月"+dd + "日";
                break;
            case "32":
                // Parsing drops leading zeros, so 01 and 05 become 1 and 5.
                res = String.format("%d月%d日", Integer.parseInt(mm), Integer.parseInt(dd));
                break;
            case "33":
                res = mm+"/"+dd;
                break;
            case "34":
                res = mm+"/"+dd + e;
                break;
            case "41":
                // This style parses HH, so it needs at least 10 characters. Hour 12 stays 12, and
                // hour 00 stays "00".
                if (Integer.parseInt(HH) >= 12) {
                    e = "下午";
                    if (Integer.parseInt(HH) > 12) {
                        HH = String.valueOf(Integer.parseInt(HH) - 12);
                    }
                } else {
                    e = "上午";
                }
                res = e+" "+HH+":"+MM;
                break;
            case "42":
                res = HH + MM;
                break;
            case "61":
                res = mm+"/"+dd+" "+HH+":"+MM;
                break;
            case "62":
                String s ="";
                if (Integer.parseInt(HH) >= 12) {
                    s = "PM";
                    if (Integer.parseInt(HH) > 12) {
                        HH = String.valueOf(Integer.parseInt(HH) - 12);
                    }
                } else {
                    s = "AM";
                }
                // Month and hour lose their leading zeros, but the day keeps its zero. For
                // example, "20240105143000" gives "1月05日 2:30 PM".
                res = Integer.parseInt(mm)+"月"+dd + "日"+" "+Integer.parseInt(HH)+":"+MM+" "+s;
                break;
            case "71":
                try {
                    // When the ROC prefix form made yyyy non-numeric, parseInt throws and the
                    // dashed fallback is used.
                    res = String.format("%d年%d月%d日", Integer.parseInt(yyyy), Integer.parseInt(mm), Integer.parseInt(dd));
                } catch (Exception e2) {
                    e2.printStackTrace();
                    res = yyyy+"-"+mm+"-"+dd;
                }
                break;
            case "72":
                res = yyyy+"/"+mm+"/"+dd;
                break;
            case "81":
                res = yyyy+"."+mm+"."+dd+" "+HH+":"+MM;
                break;
            case "82":
                res = yyyy+"/"+mm+"/"+dd+" "+HH+":"+MM;
                break;
            case "83":
                res = yyyy+"年"+mm+"月"+dd + "日"+" "+HH+":"+MM;
                break;
            case "91":
                res = yyyy+"-"+mm+"-"+dd + ee + HH+":"+MM;
                break;
            case "92":
                res = yyyy+"-"+mm+"-"+dd + ee;
                break;
            case "93":
                res = yyyy+"-"+mm+"-"+dd + e;
                break;
        }
        return res;
    }

    /**
     * month is 1-based here. For example, (2024, 2) gives 29.
     */
    public static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1); // Calendar.MONTH 是0-based的
        calendar.set(Calendar.DAY_OF_MONTH, 1); // 設置為月份的第一天
        // roll changes only the day field and wraps within the month. Going back one from day 1
        // therefore lands on the month's last day without moving to the previous month.
        calendar.roll(Calendar.DAY_OF_MONTH, -1); // 向前轉動一天，即取得月份最後一天
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * length selects how many leading pattern characters are used. Any length not listed gives the
     * full 17 characters including milliseconds.
     */
    public static String currentTimestamp(int length) {
        SimpleDateFormat format;
        if (length == 4) {
            format = new SimpleDateFormat("yyyy", Locale.TAIWAN);
        } else if (length == 6) {
            format = new SimpleDateFormat("yyyyMM", Locale.TAIWAN);
        } else if (length == 8) {
            format = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        } else if (length == 10) {
            format = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN);
        } else if (length == 12) {
            format = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN);
        } else if (length == 14) {
            format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
        } else {
            format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.TAIWAN);
        }
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Whole days from date1 to date2, rounded so a daylight-saving change loses no day, and
     * negative when date2 is earlier.
     * Bad input returns 0.
     */
    public static int daysBetween(String date1, String date2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        try {
            Date d1 = sdf.parse(date1);
            Date d2 = sdf.parse(date2);
            long diff = d2.getTime() - d1.getTime();
            // Dividing by a double keeps the fraction so that rounding can absorb a 23- or 25-hour
            // day. For example, "20240101" to "20240301" gives 60.
            return (int) Math.round(diff / (1000.0 * 60 * 60 * 24)); // 毫秒轉成天數
        } catch (ParseException e) {
            AppLog.error("DateTools","日期格式錯誤: " + e.toString());
            return 0;
        }
    }

    /**
     * Both inputs are parsed with the full 17-character pattern. The result is positive when date2
     * is later.
     */
    public static int secondsBetween(String date1, String date2) {
        String formatPattern = "yyyyMMddHHmmssSSS";
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.TAIWAN);

        try {
            Date d1 = sdf.parse(date1);
            Date d2 = sdf.parse(date2);
            long diffMillis = d2.getTime() - d1.getTime();
            // Integer division truncates toward zero. For example, -1500 ms gives -1.
            return (int) (diffMillis / 1000); // 毫秒轉成秒
        } catch (ParseException e) {
            AppLog.error("DateTools", "日期格式錯誤: " + e);
            return 0;
        }
    }

    public static int secondsSince(String date1) {
        // date1 長度不足17時補上 "000"（毫秒），再與現在時間比較
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.TAIWAN);
        String nowDate = sdf.format(new java.util.Date());
        String d1 = date1;
        if (d1.length()<17) d1 = d1 + "000";
        return DateTools.secondsBetween(d1, nowDate);
    }

    /**
     * January belongs to the previous year's type 0, February to July are type 1, and August to
     * December are type 0. For example, 202401 gives year 112 type 0, 202403 gives 112 type 1, and
     * 202409 gives 113 type 0. Only the first 6 characters are read.
     */
    public static JSONObject toRocYearObject(String dateString) {
        JSONObject res = new JSONObject();
        int year=Integer.valueOf(dateString.substring(0, 4));
        int month=Integer.valueOf(dateString.substring(4, 6));
        // offset and period are each 0 or 1. Subtracting them moves the label back so that one
        // type 0 period spans August through the following January.
        int offset = month<2 ? 1 : 0;
        int period = month<2 ? 0 : (month<=7&&month>=2 ? 1 : 0);
        try {
            res.put("year", year-1911-period-offset);
            res.put("type", period);
        } catch (JSONException e) {
            return null;
        }
        return res;
    }

    /**
     * Returns a 12-character yyyyMMddHHmm end stamp. A missing key reads as 0 through optInt.
     */
    public static String periodEndDate(JSONObject period) {
        int year = period.optInt("year");
        int type = period.optInt("type");
        // The addition happens before the string concatenation. Year 113 type 0 therefore ends at
        // 202501312359, and year 112 type 1 ends at 202407312359.
        String res = year+1912+"";
        if (type==0) res = res + "01312359";
        else res = res + "07312359";
        return res;
    }

    /**
     * Turns "0930" into "09:30". Characters after the fourth are ignored.
     */
    public static String formatTime(String timeInput) {
        if (timeInput.length() < 4) return "";
        return timeInput.substring(0,2)+":"+timeInput.substring(2,4);
    }

    /**
     * Unlike the other helpers, bad input throws IllegalArgumentException here instead of
     * returning a default.
     */
    public static int dayOfWeek(String dateStr) {
        if (dateStr == null || dateStr.length() != 8) {
            throw new IllegalArgumentException("日期格式錯誤，應為 yyyyMMdd");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        try {
            Date date = sdf.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // 取得星期幾
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // 1=週日, 2=週一, ..., 7=週六
            return dayOfWeek-1; // 0=週日, 1=週一, ..., 6=週六
        } catch (ParseException e) {
            throw new IllegalArgumentException("無法解析日期：" + dateStr, e);
        }
    }

    /**
     * Steps through the alternating periods produced by toRocYearObject. For example, 112 type 1
     * becomes 113 type 0, and 113 type 0 becomes 113 type 1.
     */
    public static JSONObject nextPeriod(JSONObject period) {
        int year = period.optInt("year");
        int type = period.optInt("type");
        JSONObject res = new JSONObject();
        try {
            if (type == 0) {
                // type 0 的下一期為同年 type 1
                res.put("year", year);
                res.put("type", 1);
            } else {
                // 其餘的下一期為次年 type 0
                res.put("year", year + 1);
                res.put("type", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * cutoffDays == 2 selects the bare-unit forms without the "ago" suffix. cutoffDays == 3
     * switches to MM/dd once 4 or more days have passed. Any other value gives the suffixed forms.
     */
    public static String timeAgo(String dateString, int cutoffDays) {
        if (dateString == null || dateString.isEmpty()) {
            if (cutoffDays == 2) return "0分鐘";
            else return "剛剛";
        }

        // 確保日期字串長度至少為14位（年月日時分秒）
        StringBuilder paddedDateString = new StringBuilder(dateString);
        // Missing fields are zero-filled and extra characters are cut. For example, "20240105" is
        // read as midnight.
        while (paddedDateString.length() < 14) {
            paddedDateString.append("0");
        }
        String finalDateString = paddedDateString.substring(0, 14);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
        Date now = new Date();

        try {
            Date date = sdf.parse(finalDateString);
            int seconds = (int) ((now.getTime() - date.getTime()) / 1000);

            // A future timestamp gives negative seconds, which also lands in this first branch.
            if (seconds < 60) {
                if (cutoffDays == 2)
                    return seconds + "秒";
                else
                    return "剛剛";
            }

            int minutes = seconds / 60;
            if (minutes < 60) {
                return minutes+(cutoffDays == 2 ? "分鐘" : "分鐘前");
            }

            int hours = minutes / 60;
            if (hours < 24) {
                return hours+(cutoffDays == 2 ? "小時" : "小時前");
            }

            int days = hours / 24;
            // This check runs before the 30-day bucket, so with cutoffDays 3 the day count is
            // shown only for 1 to 3 days.
            if (cutoffDays == 3 && days >= 4) {
                return formatDate(finalDateString, "MM/dd");
            }

            if (days < 30) {
                return days+(cutoffDays == 2 ? "天" : "天前");
            }

            // Months count as 30 days and years as 12 of those, which is 360 days. For example, 45
            // days gives 1 month, and 400 days gives 1 year.
            int month = days / 30;
            if (month < 12) {
                return month+(cutoffDays == 2 ? "個月" : "個月前");
            }

            int years = month / 12;
            return years+(cutoffDays == 2 ? "年" : "年前");

        } catch (ParseException e) {
            Log.e("DateTools", e.toString());
            return "";
        }
    }

    /**
     * length random letters and digits from a SecureRandom, e.g. for a new local key.
     */
    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // A length of 0 returns "".
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
