// Stand-in for net.minecraft.world.level.Level: the host type the mod compiles and runs against.
package net.minecraft.world.level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import java.util.function.Predicate;
import java.util.UUID;
import java.util.List;

public abstract class Level implements LevelAccessor {
    public int getHeight() { return 384; }
    public int getMinBuildHeight() { return -64; }
    // ---- placeholders appended by the entity helper (vanilla signatures) until the Level owner lands the real ones ----
    public boolean isClientSide;
    public long getGameTime() { return 0L; }
    public net.minecraft.server.MinecraftServer getServer() { return null; }
    public net.minecraft.core.RegistryAccess registryAccess() { return null; }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return new net.minecraft.world.damagesource.DamageSources(registryAccess()); }
    public net.minecraft.resources.ResourceKey<Level> dimension() { return null; }
    public net.minecraft.world.level.block.state.BlockState getBlockState(BlockPos pos) { return null; }
    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) { return null; }
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) { return null; }
    public boolean addFreshEntity(Entity entity) { return false; }
    public void broadcastEntityEvent(Entity entity, byte event) { }
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(Entity entity, AABB box) { return List.of(); }
    public boolean noCollision(AABB box) { return true; }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return List.of(); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return List.of(); }
    public <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(List<? extends T> entities, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity source, double x, double y, double z) { return null; }
    public net.minecraft.world.entity.player.Player getNearestPlayer(net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity source, double x, double y, double z) { return null; }
    public net.minecraft.world.entity.player.Player getPlayerByUUID(UUID id) { return null; }
    public void playSound(net.minecraft.world.entity.player.Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { }
    public boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) { return false; }
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) { return null; }
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return false; }
}
