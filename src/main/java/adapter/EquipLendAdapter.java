/*
 * Defines one label display mode, HIDE, as its only constant.
 */
package adapter;

/**
 * 圓餅／環形圖扇區標籤的顯示方式。
 */
public enum EquipLendAdapter {
    HIDE
}
