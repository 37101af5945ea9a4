// Stand-in for net.minecraft.Util: clocks and small helpers.
package net.minecraft;

public class Util {
    public static long getMillis() { return getNanos() / 1000000L; }
    public static long getNanos() { return System.nanoTime(); }
}
