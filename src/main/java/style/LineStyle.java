/*
 * Three line styles as bare constants with no fields or behavior.
 */
package style;

/**
 * 線條樣式：實線、虛線、點線。
 */
public enum LineStyle {
    SOLID, DASH, DOT
}
