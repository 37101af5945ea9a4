// Stand-in for net.minecraft.world.level.levelgen.BelowZeroRetrogen: pre-1.18 chunk extension below y 0 (never needed here).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.chunk.ProtoChunk;

public final class BelowZeroRetrogen {
    public static final Codec<BelowZeroRetrogen> CODEC = null;

    public void applyBedrockMask(ProtoChunk chunk) {}

    public static void replaceOldBedrock(ProtoChunk chunk) {}

    public boolean hasBedrockHoles() { return false; }
}
