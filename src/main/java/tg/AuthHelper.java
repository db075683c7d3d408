/*
 * Maps a one-character grade code to its display name with a switch. Letters match in either case,
 * digits match exactly, and longer strings fall through to the default.
 */
package tg;

/**
 * 年級代碼（班級代碼第一碼）的名稱：0 幼兒園、1-6 國小、7-9 國中、a-c 高中；其他代碼為空字串。
 */
public abstract class AuthHelper {

    public static String getGradeName(String code) {
        // The null check is needed because switching on a null String throws NullPointerException.
        if (code == null) return "";
        switch (code) {
            case "0":
                return "幼兒園";
            case "1":
                return "一年級";
            case "2":
                return "二年級";
            case "3":
                return "三年級";
            case "4":
                return "四年級";
            case "5":
                return "五年級";
            case "6":
                return "六年級";
            case "7":
                return "國一";
            case "8":
                return "國二";
            case "9":
                return "國三";
            case "a":
            case "A":
                return "高一";
            case "b":
            case "B":
                return "高二";
            case "c":
            case "C":
                return "高三";
            default:
                return "";
        }
    }
}
