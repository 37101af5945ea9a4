// Stand-in for net.minecraft.world.flag.FeatureFlagSet: the set of enabled experimental features (the stand-in enables none).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
