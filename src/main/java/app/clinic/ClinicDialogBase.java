/*
 * Declares an empty abstract class that adds no fields or behavior.
 */
package app.clinic;

public abstract class ClinicDialogBase {
}
