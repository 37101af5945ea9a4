// Stand-in for net.minecraft.world.level.Explosion: collects the blocks inside the radius that resist less than the blast, then removes them and hurts entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final Holder<SoundEvent> explosionSound;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.damageSource = damageSource;
        this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = interaction;
        this.explosionSound = SoundEvents.GENERIC_EXPLODE;
    }

    /** Gathers the blocks to remove: within the radius, not air, with blast resistance below the remaining power. */
    public void explode() {
        int r = Mth.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > radius) continue;
            BlockPos pos = center.offset(dx, dy, dz);
            if (!level.isInWorldBounds(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            // Power falls linearly with distance, with no rays, no random spread and no shielding.
            // Unlike Minecraft, a block behind a resistant one is still removed when its own
            // resistance is low enough.
            float power = radius * (1.0F - (float) (dist / radius)) * 1.3F;
            if (state.getBlock().getExplosionResistance() >= 0 && (state.getBlock().getExplosionResistance() + 0.3F) * 0.3F < power) toBlow.add(pos);
        }
    }

    /** Removes the gathered blocks (when the interaction breaks blocks) and hurts entities near the centre. */
    public void finalizeExplosion(boolean spawnParticles) {
        if (interactsWithBlocks() && !level.isClientSide) {
            // Every mode but KEEP removes the blocks here, TRIGGER_BLOCK included. No drops or
            // fire are made, unlike Minecraft.
            for (BlockPos pos : toBlow) level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        }
        if (level.isClientSide) return;
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        Vec3 center = new Vec3(x, y, z);
        for (Entity e : level.getEntities(source, box)) {
            double d = Math.sqrt(e.distanceToSqr(center)) / reach;
            if (d > 1.0) continue;
            double impact = 1.0 - d;
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            DamageSource ds = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
            e.hurt(ds, damage);
        }
    }

    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }

    public List<BlockPos> getToBlow() { return toBlow; }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public Level level() { return level; }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
