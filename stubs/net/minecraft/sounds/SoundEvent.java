// Stand-in for net.minecraft.sounds.SoundEvent: a sound id with its hearing range.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) { this.location = location; this.range = range; this.newSystem = newSystem; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0F, false); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }

    public ResourceLocation getLocation() { return location; }
    /** How far it is heard: a fixed-range event its own range, any other 16 blocks, more for a volume above 1. */
    public float getRange(float volume) { return newSystem ? range : range * Math.max(volume, 1.0F); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
