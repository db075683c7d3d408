/*
 * Immutable holder for one bottom-menu entry: public final fields, with action running whatever
 * Runnable the caller supplied.
 */
package menu;

/**
 * 底部選單的一個項目：標題、圖示、圖示顏色與點選時的動作。
 */
public class ChatMessageHandler {
    public final String title;
    public final int iconRes;
    public final int tint;
    public final Runnable action;

    public ChatMessageHandler(String title, int iconRes, int tint, Runnable action) {
        this.title = title;
        this.iconRes = iconRes;
        this.tint = tint;
        this.action = action;
    }
}
