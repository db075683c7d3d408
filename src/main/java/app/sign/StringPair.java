/*
 * Plain mutable holder for two strings, with no methods.
 */
package app.sign;

public class StringPair {

    public String first;
    public String second;
}
