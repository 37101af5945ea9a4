// Stand-in for net.minecraft.util.Mth: vanilla's math helpers (table sine, floor/clamp/wrap/lerp).
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = 180.0F / (float) Math.PI;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);
    private static final float[] SIN = new float[65536];
    static {
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
    }

    public static float sin(float a) { return SIN[(int) (a * 10430.378F) & 65535]; }
    public static float cos(float a) { return SIN[(int) (a * 10430.378F + 16384.0F) & 65535]; }
    public static float sin(double a) { return SIN[(int) ((float) a * 10430.378F) & 65535]; }
    public static float cos(double a) { return SIN[(int) ((float) a * 10430.378F + 16384.0F) & 65535]; }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int floor(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static long lfloor(double v) { long l = (long) v; return v < l ? l - 1L : l; }
    public static int ceil(float v) { int i = (int) v; return v > i ? i + 1 : i; }
    public static int ceil(double v) { int i = (int) v; return v > i ? i + 1 : i; }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double absMax(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }
    public static float frac(float v) { return v - floor(v); }
    public static double frac(double v) { return v - lfloor(v); }
    public static int wrapDegrees(int deg) {
        int w = deg % 360;
        if (w >= 180) w -= 360;
        if (w < -180) w += 360;
        return w;
    }
    public static float wrapDegrees(float deg) {
        float w = deg % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }
    public static double wrapDegrees(double deg) {
        double w = deg % 360.0;
        if (w >= 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float rotateIfNecessary(float rot, float target, float maxDiff) {
        float d = degreesDifference(rot, target);
        float c = clamp(d, -maxDiff, maxDiff);
        return target - c;
    }
    public static float approach(float v, float target, float step) {
        step = abs(step);
        return v < target ? clamp(v + step, v, target) : clamp(v - step, target, v);
    }
    public static float approachDegrees(float v, float target, float step) {
        float d = degreesDifference(v, target);
        return approach(v, v + d, step);
    }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }
    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }
    /**
     * Exact Math.atan2, whereas the game's Mth.atan2 approximates from lookup tables, so angles
     * can differ slightly.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
    public static float length(float x, float y) { return (float) Math.sqrt(x * x + y * y); }
    public static double lengthSquared(double x, double y) { return x * x + y * y; }
    public static int square(int v) { return v * v; }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static int sign(double v) { return v == 0.0 ? 0 : v > 0.0 ? 1 : -1; }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < 1.0E-5F; }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < 1.0E-5F; }
    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }
    public static float nextFloat(RandomSource r, float min, float max) { return min >= max ? min : r.nextFloat() * (max - min) + min; }
    public static double nextDouble(RandomSource r, double min, double max) { return min >= max ? min : r.nextDouble() * (max - min) + min; }
}
