/*
 * Defines a Japanese samurai unit built on the East Asian heavy infantry base, adding a synced
 * "katana sheathed" flag. The server counts ticks in which the samurai holds its katana, is idle
 * and has no target. It sets the flag after the count reaches the delay. Readers of
 * isKatanaSheathed also re-check the idle conditions, so the sheath state drops as soon as the
 * samurai becomes busy, even before the server clears the flag. The rest of the class fixes the
 * equipment range 0 to 3, the matching scroll items, the equipment JSON path and the skin count.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseSamuraiEntity extends EastAsianHeavyInfantryEntity {
    /**
     * Idle ticks needed before sheathing; the counter is capped at this value, so it never grows
     * past 100.
     */
    private static final int SHEATHE_DELAY_TICKS = 100;
    /**
     * Boolean synced from server to clients; only the server-side tick writes it.
     */
    private static final EntityDataAccessor<Boolean> KATANA_SHEATHED =
            SynchedEntityData.defineId(JapaneseSamuraiEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server-only counter of consecutive idle ticks; it is not synced.
     */
    private int katanaIdleTicks = 0;

    public JapaneseSamuraiEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A newly spawned samurai starts with its katana drawn.
        builder.define(KATANA_SHEATHED, false);
    }

    /**
     * Every condition must hold at once: alive, a katana in the main hand, no target, not
     * attacking, swinging, using an item, hurt, blocking, riding, swimming or gliding.
     */
    private boolean canSheatheKatana() {
        return isAlive()
                && getMainHandItem().is(HywItemRegistry.JAPANESE_KATANA.get())
                && !getHasTarget()
                && !isAttacking()
                && !swinging
                && !isUsingItem()
                && hurtTime == 0
                && !isDefensiveBlockPoseActive()
                && !isPassenger()
                && !isSwimming()
                && !isFallFlying();
    }

    public boolean isKatanaSheathed() {
        // Combines the synced flag with the live conditions, so a client sees the katana drawn the
        // moment any condition fails.
        return entityData.get(KATANA_SHEATHED) && canSheatheKatana();
    }

    @Override
    public void tick() {
        // While frozen, the base tick still runs, but the counter and flag are left untouched
        // until the freeze ends.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        if (!level().isClientSide) {
            // The katana is sheathed once the samurai has stayed idle without a target long enough.
            if (canSheatheKatana() && getHywTarget() == null) {
                // Example: after 100 consecutive idle ticks the counter sits at 100. A single
                // non-idle tick resets it to 0 and restarts the delay.
                katanaIdleTicks = Math.min(SHEATHE_DELAY_TICKS, katanaIdleTicks + 1);
            } else {
                katanaIdleTicks = 0;
            }

            boolean sheathed = katanaIdleTicks >= SHEATHE_DELAY_TICKS;
            // Writes only on a change, which avoids re-setting the synced value every tick.
            if (entityData.get(KATANA_SHEATHED) != sheathed) {
                entityData.set(KATANA_SHEATHED, sheathed);
            }
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createHeavyInfantryAttributes();
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        // Clamps the level to 0 to 3, so 5 becomes 3 and -1 becomes 0.
        super.setEquipmentLevel(Math.max(0, Math.min(3, equipmentLevel)));
    }

    @Override
    public Item getScrollType() {
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_JAPANESE_SAMURAI.get();
            case 1 -> HywItemRegistry.SCROLL_JAPANESE_SAMURAI_1.get();
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_SAMURAI_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_SAMURAI_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_SAMURAI.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        return "hundred_years_war:hyw/npc/japanese_samurai/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        // Level 2 has one skin; every other level has two.
        return getEquipmentLevel() == 2 ? 1 : 2;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        // All three armor hooks return false, which turns off default intrinsic armor, armor
        // replacement and visibility toggling for this unit.
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return false;
    }

    @Override
    protected boolean allowArmorVisibilityToggle() {
        return false;
    }
}
