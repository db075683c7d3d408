/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.health;

public abstract class HealthMarker {
}
