/*
 * Chooses how much detail to use for an entity's held item from its squared distance to the camera
 * entity. The full model is used within 15 blocks, a flat version up to 50 blocks, and nothing
 * beyond that. A local player aiming a spyglass keeps distant combat entities at the flat level.
 * Non-combat entities, suppressed optimisation and preview rendering always get the full model.
 */
package minelio.hundred_years_war.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * 按与摄像机的距离选择手持物品的绘制 LOD。
 */
public final class HeldItemLodHelper {
    /**
     * Thresholds are squared so distances compare without a square root.
     */
    private static final double FLAT_LOD_DISTANCE_SQ = 15.0 * 15.0;
    private static final double HIDDEN_LOD_DISTANCE_SQ = 50.0 * 50.0;

    private HeldItemLodHelper() {}

    public static HeldItemLod getCurrentLod() {
        Object renderingEntity = RenderingEntityTracker.getCurrentRenderingEntity();
        // When no entity is being tracked as rendering, the full model is the default.
        return renderingEntity instanceof Entity entity ? getLod(entity) : HeldItemLod.FULL;
    }

    public static HeldItemLod getLod(Entity entity) {
        // 非战斗实体、优化被抑制或预览渲染时始终使用完整模型。
        if (!(entity instanceof BaseCombatEntity)
                || RenderingEntityTracker.isOptimizationSuppressed()
                || RenderingEntityTracker.isPreviewRendering()) return HeldItemLod.FULL;
        Minecraft minecraft = Minecraft.getInstance();
        // Both must exist before their positions and used item are read below.
        if (minecraft.player == null || minecraft.cameraEntity == null) return HeldItemLod.FULL;

        // Uses current positions, not partial-tick interpolated ones.
        double dx = entity.getX() - minecraft.cameraEntity.getX();
        double dy = entity.getY() - minecraft.cameraEntity.getY();
        double dz = entity.getZ() - minecraft.cameraEntity.getZ();
        double distanceSq = dx * dx + dy * dy + dz * dz;
        if (distanceSq <= FLAT_LOD_DISTANCE_SQ) return HeldItemLod.FULL;
        // At 30 blocks, 900 ≤ 2500 gives FLAT; at 60 blocks, only a spyglass in use keeps FLAT
        // instead of HIDDEN.
        if (distanceSq <= HIDDEN_LOD_DISTANCE_SQ || isLocalPlayerUsingSpyglass(minecraft)) {
            return HeldItemLod.FLAT;
        }
        return HeldItemLod.HIDDEN;
    }

    private static boolean isLocalPlayerUsingSpyglass(Minecraft minecraft) {
        return minecraft.player.isUsingItem()
                && minecraft.player.getUseItem().is(Items.SPYGLASS);
    }

    public enum HeldItemLod {
        FULL,
        FLAT,
        HIDDEN
    }
}
