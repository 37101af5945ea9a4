/*
 * The detached camera body of the RTS freecam. Minecraft renders from it while freecam is on; it is
 * never added to the level. Every pick casts a ray from the camera's eye through the mouse cursor
 * (or along the view direction while the mouse is grabbed), tests blocks and entities, and returns
 * whichever is nearer. The variants differ only in which entities may be hit and in whether the
 * local player's own puppet is skipped or preferred.
 */
package minelio.hundred_years_war.client.freecam;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

public class FreeCamera extends Entity {
    /**
     * A clip that keeps restarting past placeholder blocks gives up after this many passes.
     */
    private static final int MAX_PREVIEW_SKIPS = 16;

    public FreeCamera(Level level) {
        super(EntityType.PLAYER, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public HitResult camPick(double range, float partialTicks, boolean includeFluids, boolean includeEntities) {
        return camPick(range, partialTicks, includeFluids, includeEntities, false);
    }

    /**
     * includeFluids lets the ray stop on water and lava surfaces; ignorePreview lets it pass
     * through the placeholder blocks that building previews leave in the world.
     */
    public HitResult camPick(double range, float partialTicks, boolean includeFluids, boolean includeEntities, boolean ignorePreview) {
        return pick(range, partialTicks, includeFluids, ignorePreview,
                includeEntities ? livingTarget() : null, false);
    }

    public HitResult camPickIgnorePuppet(double range, float partialTicks, boolean ignorePreview) {
        return pick(range, partialTicks, true, ignorePreview, livingTarget().and(e -> !isOwnPuppet(e)), false);
    }

    public HitResult camPickIgnorePuppetIncludingNonLiving(double range, float partialTicks) {
        return pick(range, partialTicks, true, false, anyTarget().and(e -> !isOwnPuppet(e)), false);
    }

    /**
     * A puppet anywhere in front of the first block on the ray wins over a nearer entity.
     */
    public HitResult camPickPrioritizePuppet(double range, float partialTicks) {
        return pick(range, partialTicks, true, false, livingTarget(), true);
    }

    private HitResult pick(double range, float partialTicks, boolean includeFluids, boolean ignorePreview,
                           Predicate<Entity> entityFilter, boolean preferPuppets) {
        Vec3 start = getEyePosition(partialTicks);
        Vec3 direction = cursorDirection(partialTicks);
        Vec3 end = start.add(direction.scale(range));
        BlockHitResult blockHit = clipBlocks(start, end, direction, includeFluids, ignorePreview);
        double blockDistSqr = blockHit.getType() == HitResult.Type.MISS
                ? range * range : blockHit.getLocation().distanceToSqr(start);
        if (entityFilter == null) {
            return blockHit;
        }
        AABB searchBox = getBoundingBox().expandTowards(direction.scale(range)).inflate(1.0);
        if (preferPuppets) {
            EntityHitResult puppetHit = ProjectileUtil.getEntityHitResult(this, start, end, searchBox,
                    entityFilter.and(e -> e instanceof IPuppet), blockDistSqr);
            if (puppetHit != null) {
                return puppetHit;
            }
        }
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(this, start, end, searchBox, entityFilter, blockDistSqr);
        if (entityHit != null && entityHit.getLocation().distanceToSqr(start) <= blockDistSqr) {
            return entityHit;
        }
        return blockHit;
    }

    private BlockHitResult clipBlocks(Vec3 start, Vec3 end, Vec3 direction, boolean includeFluids, boolean ignorePreview) {
        Level level = level();
        Vec3 from = start;
        for (int pass = 0; pass < MAX_PREVIEW_SKIPS; pass++) {
            BlockHitResult hit = level.clip(new ClipContext(from, end, ClipContext.Block.OUTLINE,
                    includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
            if (hit.getType() == HitResult.Type.MISS || !ignorePreview
                    || !level.getBlockState(hit.getBlockPos()).is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
                return hit;
            }
            Vec3 exit = new AABB(hit.getBlockPos()).clip(end, hit.getLocation()).orElse(null);
            if (exit == null) {
                break;
            }
            from = exit.add(direction.scale(0.01));
        }
        return BlockHitResult.miss(end, Direction.getNearest(direction.x, direction.y, direction.z), BlockPos.containing(end));
    }

    /**
     * Through the cursor while it is free, otherwise straight ahead.
     */
    private Vec3 cursorDirection(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.mouseHandler.isMouseGrabbed()) {
            return getViewVector(partialTicks);
        }
        return SelectionHandler.getInstance().screenToWorld(minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos(), minecraft);
    }

    private Predicate<Entity> anyTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        return e -> e != this && e != minecraft.player && !e.isSpectator() && e.isPickable();
    }

    private Predicate<Entity> livingTarget() {
        return anyTarget().and(e -> e instanceof LivingEntity);
    }

    private static boolean isOwnPuppet(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        return entity instanceof IPuppet puppet && minecraft.player != null
                && minecraft.player.getUUID().equals(puppet.getOwnerUUID());
    }
}
