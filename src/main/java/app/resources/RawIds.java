/*
 * Holds one raw resource identifier, keep, as a mutable public static int equal to 0x7F100000.
 */
package app.resources;

public abstract class RawIds {
    public static int keep = 2131755008;
}
