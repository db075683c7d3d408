package loadstate;

/**
 * 回呼介面，實作者只覆寫用到的項目。
 */
public interface Loadable {
}
