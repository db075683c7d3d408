/*
 * Declares an empty abstract class in the headshot package, with no members.
 */
package headshot;

public abstract class HeadShotBase {

}
