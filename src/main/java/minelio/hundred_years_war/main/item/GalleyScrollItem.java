/*
 * Deploys a ship entity from a scroll onto water the player looks at, and stores a ship back into
 * a scroll through ShipScrollSnapshot. use traces up to 24 blocks, then builds a blank ship or
 * loads one from the stack's saved data. It checks that the ship floats and fits, resets its
 * ownership and formation state, then lets ShipScrollSnapshot.release restore it with its crew or
 * adds it directly. Subclasses change only two hooks: configureNewShip styles a blank ship, and
 * showUnitRace sets the race line for blank scrolls. A foil stack is treated throughout as one
 * carrying saved entity data.
 */
package minelio.hundred_years_war.main.item;

import java.io.IOException;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.UnitDescriptionHelper;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;

public class GalleyScrollItem<T extends AbstractGalleyEntity> extends BaseScrollItem<T>
{
    /**
     * @param properties  item properties (name, max stack, etc.)
     * @param entityType  the galley entity type to summon
     */
    public GalleyScrollItem(Item.Properties properties, EntityType<T> entityType)
    {
        // Every ship scroll passes 0 to the base constructor and registers its entity type in
        // UnitTierRegistry with the same value.
        super(properties, entityType, 0);
        UnitTierRegistry.registerTier(entityType, 0);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag)
    {
        // The race line is the only line this method adds.
        if (hasNationalAppearance(stack)) {
            addTooltipLine(tooltip, UnitDescriptionHelper.buildRaceLine(UnitDescriptionHelper.getRaceId(this.getEntityType())));
        }
    }

    private boolean hasNationalAppearance(ItemStack stack)
    {
        // A blank scroll has no data to inspect, so the subclass hook decides.
        if (!this.isFoil(stack))
        {
            return this.showUnitRace();
        }
        CompoundTag data = getEntityDataFromItem(stack);
        // An explicit NationalShipVariant byte takes priority over any appearance data.
        if (data.contains("NationalShipVariant", net.minecraft.nbt.Tag.TAG_BYTE)) {
            return data.getBoolean("NationalShipVariant");
        }
        // Otherwise CogAppearance is read if present, else ShipAppearance, and a missing
        // FrenchVariant byte counts as true. Example: ShipAppearance {FrenchVariant: 0} gives
        // false, while no appearance at all reads an empty compound and gives true.
        CompoundTag appearance = data.getCompound(data.contains("CogAppearance", net.minecraft.nbt.Tag.TAG_COMPOUND) ? "CogAppearance" : "ShipAppearance");
        return !appearance.contains("FrenchVariant", net.minecraft.nbt.Tag.TAG_BYTE) || appearance.getBoolean("FrenchVariant");
    }

    /**
     * Runs only for blank scrolls, after the ship is placed and the collision check passes, and
     * before equipment, strategy and supply are set.
     */
    protected void configureNewShip(T ship) {}

    /**
     * Stores the ship in the scroll.
     * Returns false when the capture is blocked or the snapshot cannot be stored.
     */
    public boolean captureShip(AbstractGalleyEntity ship, Player player, ItemStack stack)
    {
        try
        {
            // A false result means the capture was refused rather than broken. IO and runtime
            // errors are logged with the ship UUID and get their own message, and both paths
            // return false.
            if (ShipScrollSnapshot.capture(ship, player, stack, this))
            {
                return true;
            }
            player.displayClientMessage(Component.translatable("message.hundred_years_war.ship_scroll_capture_blocked"), true);
        }
        catch (IOException | RuntimeException exception)
        {
            LoggerFactory.getLogger("hyw.shipScroll").warn("Could not capture ship {}", ship.getUUID(), exception);
            player.displayClientMessage(Component.translatable("message.hundred_years_war.ship_scroll_storage_failed"), true);
        }
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.getItemInHand(hand);
        // Sneak-use is passed on and never deploys a ship.
        if (player.isShiftKeyDown())
        {
            return InteractionResultHolder.pass(stack);
        }
        // The client returns success without spawning anything; only the server creates the ship.
        if (level.isClientSide())
        {
            return InteractionResultHolder.success(stack);
        }
        // Trace the ray to find water target
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(24.0D));
        // SOURCE_ONLY lets water source surfaces stop the ray, so the hit point can lie on open
        // water; a miss within 24 blocks passes.
        BlockHitResult ray = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.SOURCE_ONLY, player));
        if (ray.getType() != HitResult.Type.BLOCK) return InteractionResultHolder.pass(stack);
        T ship = (T) this.getEntityType().create(level);
        // A null from create fails without using up the scroll.
        if (ship == null) return InteractionResultHolder.fail(stack);
        // Foil stacks carry saved entity data; blank ones get fresh defaults further down.
        boolean hasConfiguredShip = this.isFoil(stack);
        CompoundTag cargo = null;
        if (hasConfiguredShip)
        {
            CompoundTag data = getEntityDataFromItem(stack);
            if (data.contains("HywShipSnapshot"))
            {
                try
                {
                    // With a snapshot, the ship's own tag is the cargo's Ship compound, and the
                    // cargo's Crew list is kept for release; a read error fails without using up
                    // the scroll.
                    cargo = ShipScrollSnapshot.read((ServerLevel) level, data, this.getEntityType());
                    data = cargo.getCompound("Ship");
                }
                catch (IOException | RuntimeException exception)
                {
                    LoggerFactory.getLogger("hyw.shipScroll").warn("Could not read ship scroll snapshot", exception);
                    player.displayClientMessage(Component.translatable("message.hundred_years_war.ship_scroll_storage_failed"), true);
                    return InteractionResultHolder.fail(stack);
                }
            }
            // Snapshot data and plain saved data both pass through prepareScrollReleaseData before
            // loading.
            data = prepareScrollReleaseData(data, player);
            ship.load(data);
        }
        double x = ray.getLocation().x, y = ray.getLocation().y, z = ray.getLocation().z;
        // The loaded ship instance is passed to surface and fits. A non-finite height (NaN or
        // infinity) or a failed fit is reported as needing open water.
        double spawnY = SurfaceShipNavigation.surface(level, ship, x, y, z);
        if (!Double.isFinite(spawnY) || !SurfaceShipNavigation.fits(level, ship, x, spawnY, z))
        {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.galley_needs_open_water"), true);
            return InteractionResultHolder.fail(stack);
        }
        // The ship takes the player's yaw with zero pitch, set on both its position and its visual
        // rotation.
        ship.moveTo(x, spawnY, z, player.getYRot(), 0.0F);
        ship.setImmediateVisualRotation(player.getYRot(), player.getYRot(), 0.0F);
        // Collision is tested only after moveTo, because the bounding box follows the new
        // position.
        if (!level.noCollision(ship, ship.getBoundingBox()))
        {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.galley_needs_open_water"), true);
            return InteractionResultHolder.fail(stack);
        }
        if (!hasConfiguredShip)
        {
            configureNewShip(ship);
            // These defaults apply only to blank scrolls; supply is required unless the player is
            // in creative mode.
            ship.setEquipment(0);
            ship.setAttackStrategy(AttackStrategy.DEFAULT);
            ship.setRequiresSupply(!player.isCreative());
        }
        // Every deployed ship, restored or new, drops its owner, formation, move, facing, follow
        // and unload state, and its home becomes the spawn block.
        ship.setOwnerUUID(null);
        ship.setFormationUUID(null);
        ship.clearFormationGroup();
        ship.clearCombinedFormation();
        ship.setFormationType("tight");
        ship.clearMoveCommandState();
        ship.clearIdleFacingDirection();
        ship.clearFollowTargets();
        ship.setUnloadTarget(null);
        ship.setHomePosition(BlockPos.containing(x, spawnY, z));

        if (cargo != null)
        {
            try
            {
                // Restoring the crew is handed to release together with the ship; this branch
                // never calls addFreshEntity itself. A false return or a runtime error fails
                // without using up the scroll.
                if (!ShipScrollSnapshot.release((ServerLevel) level, ship, cargo.getList("Crew", net.minecraft.nbt.Tag.TAG_COMPOUND), player, this))
                {
                    player.displayClientMessage(Component.translatable("message.hundred_years_war.ship_scroll_deploy_failed"), true);
                    return InteractionResultHolder.fail(stack);
                }
            }
            catch (RuntimeException exception)
            {
                LoggerFactory.getLogger("hyw.shipScroll").warn("Could not restore ship scroll crew", exception);
                player.displayClientMessage(Component.translatable("message.hundred_years_war.ship_scroll_deploy_failed"), true);
                return InteractionResultHolder.fail(stack);
            }
            // A snapshot scroll is kept in creative mode and used up otherwise.
            if (!player.isCreative()) stack.shrink(1);
        }
        else
        {
            if (!level.addFreshEntity(ship)) return InteractionResultHolder.fail(stack);
            // A scroll with plain saved data is used up even in creative mode; only a blank scroll
            // used by a creative player is kept. Example: for a creative player with a blank
            // scroll, hasConfiguredShip is false and isCreative is true, so the stack does not
            // shrink.
            if (hasConfiguredShip || !player.isCreative()) stack.shrink(1);
        }
        return InteractionResultHolder.success(stack);
    }
}
