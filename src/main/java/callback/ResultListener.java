/*
 * Both callbacks default to no-ops, so unhandled results are dropped.
 */
package callback;

/**
 * 讀卡或掃碼的結果回呼（NFC 讀卡畫面交回卡號、條碼字串），實作者只覆寫用到的項目。
 */
public interface ResultListener {
    default void onCardRead(String cardId) {
    }

    default void onBarcodeScanned(String code) {
    }
}
