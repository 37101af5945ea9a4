// Stand-in for net.minecraft.world.level.levelgen.blending.BlendingData: saved blending data of an old chunk (none here).
package net.minecraft.world.level.levelgen.blending;

import com.mojang.serialization.Codec;

public class BlendingData {
    public static final Codec<BlendingData> CODEC = null;
}
