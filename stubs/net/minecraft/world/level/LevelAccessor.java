// Stand-in for net.minecraft.world.level.LevelAccessor: a level that can be written: blocks, entities, level data, sounds and events.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;

public interface LevelAccessor extends EntityGetter, LevelReader {
    LevelData getLevelData();

    ChunkSource getChunkSource();

    MinecraftServer getServer();

    RandomSource getRandom();

    default long dayTime() { return getLevelData().getDayTime(); }

    default Difficulty getDifficulty() { return getLevelData().getDifficulty(); }

    default boolean hasChunk(int x, int z) { return getChunkSource().hasChunk(x, z); }

    /**
     * Does nothing in this stub, whereas in Minecraft a level notifies the neighbours of the block
     * at pos of the change.
     */
    default void blockUpdated(BlockPos pos, Block block) {}

    /**
     * Both scheduleTick overloads drop the tick in this stub, whereas Minecraft queues it to run
     * after delay game ticks.
     */
    default void scheduleTick(BlockPos pos, Block block, int delay) {}

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}

    void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void levelEvent(Player player, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    // ---- LevelWriter ----
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    boolean removeBlock(BlockPos pos, boolean isMoving);

    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    default boolean destroyBlock(BlockPos pos, boolean drop, Entity entity) { return destroyBlock(pos, drop, entity, 512); }

    boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft);

    default boolean addFreshEntity(Entity entity) { return false; }

    @Override
    default java.util.List<net.minecraft.world.phys.shapes.VoxelShape> getEntityCollisions(Entity entity, net.minecraft.world.phys.AABB box) {
        return EntityGetter.super.getEntityCollisions(entity, box);
    }

    @Override
    default boolean isUnobstructed(Entity entity, net.minecraft.world.phys.shapes.VoxelShape shape) {
        return EntityGetter.super.isUnobstructed(entity, shape);
    }

}
