/*
 * Callbacks for screen actions: back and right buttons, barcode and card reads, channel, tab, tag
 * and dialog choices, list scrolling and filters, and registration. Every method is an empty
 * default, so an implementer overrides only the events its screen raises.
 */
package app.core;

import com.journeyapps.barcodescanner.BarcodeResult;
import java.util.ArrayList;

/**
 * 畫面上方列、分頁與清單動作的回呼，實作者只覆寫用到的項目。
 */
public interface AbsentActionListener {
    default void onBackClick() {
    }

    default void onBarcodeScanned(BarcodeResult result) {
    }

    default void onCardRead(String cardId) {
    }

    default void onChannelSelected(int position) {
    }

    default void onDialogItemClick(int index, String type) {
    }

    default void onIndexChanged(int index) {
    }

    default void onItemSelected(String itemKey) {
    }

    default void onListScrolled(int position) {
    }

    default void onMoreClick() {
    }

    default void onRegister() {
    }

    default void onRightClick() {
    }

    default void onSendListFilterChanged(int pos) {
    }

    /**
     * The list is a raw ArrayList, so its element type is not checked at compile time.
     */
    default void onStatusListChanged(ArrayList statusList) {
    }

    default void onTabSelected(int tab_index) {
    }

    default void onTagSelected(int idx) {
    }

    default void selectTab(int id) {
    }
}
