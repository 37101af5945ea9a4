// Stand-in for net.minecraft.util.RandomSource: a seeded random source (java.util.Random underneath).
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return new Impl(new java.util.Random().nextLong()); }
    static RandomSource create(long seed) { return new Impl(seed); }

    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    /**
     * When min is not below maxExclusive, this stub returns min; Minecraft's RandomSource throws
     * IllegalArgumentException instead.
     */
    default int nextInt(int min, int maxExclusive) { return min >= maxExclusive ? min : min + nextInt(maxExclusive - min); }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }

    final class Impl implements RandomSource {
        private final java.util.Random random;
        Impl(long seed) { random = new java.util.Random(seed); }
        @Override public RandomSource fork() { return new Impl(random.nextLong()); }
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
