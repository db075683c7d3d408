package core;

/**
 * 上方列返回與項目點擊的回呼。
 */
public interface ApiResponseListener {
    default void onBackAction() {
    }

    default void onTopBackClick() {
    }

    default void onTopItemClick(int keycode) {
    }

    default void onTopRightClick() {
    }
}
