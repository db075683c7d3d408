/*
 * Four marker shapes as bare constants with no fields or behavior.
 */
package style;

/**
 * 標記線的形狀：十字、L 形（往下與往左）、水平線、垂直線。
 */
public enum MarkerShape {
    Cross, BackwardDiagonal, Horizontal, Vertical
}
