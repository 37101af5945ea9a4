/*
 * Holds the mutable per-mob melee state as plain public fields: tick counters, swing timing, the
 * items involved, and optional callbacks. Calling code reads and updates the fields directly.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class BetterCombatState {
    public int attackCooldownTicks = 0;
    public int upswingTicks = 0;
    /**
     * Starts at 1000, while every other counter starts at 0.
     */
    public int lastAttackedTicks = 1000;
    public float lastSwingDuration = 0.0f;
    public int comboResetTicks = 0;
    public int upswingDelayTicks = 0;
    public int attackStrengthTicker = 0;
    public boolean dualWieldingSpeedBoostApplied = false;
    public ItemStack lastMainHandItem = ItemStack.EMPTY;
    public ItemStack upswingStack = ItemStack.EMPTY;
    public ItemStack lastAttackedWithItemStack = ItemStack.EMPTY;
    /**
     * Both callbacks are unset until assigned and may be null.
     */
    @Nullable public Runnable delayedUpswing;
    @Nullable public BiConsumer<Mob, Entity> customDamageApplicator;
}
