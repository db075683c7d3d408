/*
 * Callback contract for three title-bar buttons; an implementer must provide all three methods.
 */
package listener;

/**
 * 標題列按鈕的點擊回呼：左、右與額外按鈕。
 */
public interface ModeltopListener {
    void onTopLeftClick();

    void onTopRightClick();

    void onTopExtraClick();
}
