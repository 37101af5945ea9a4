/*
 * Desert raider heavy camel cavalry: an armoured camel lancer whose camel carries a second rider,
 * a crossbowman, handgonne man or matchlock man who shoots from the rear seat. Equipment levels 2
 * and 3 map to its scrolls.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Lancer on a camel rather than a horse. Besides stats, weapons and scrolls, it adds a one-time
 * rear crew that tick spawns and the save data remembers.
 */
public class DesertRaiderHeavyCamelCavalryEntity extends MountedLancerRiderEntity {
    /**
     * Set to true before the crew is created, so a failed create or spawn is never retried. It is
     * saved under "RearCrewSeated", so a reloaded rider does not seat a second crew.
     */
    private boolean rearCrewSeated;

    public DesertRaiderHeavyCamelCavalryEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Attribute factory for this type. Reach 3.0 is longer than the 2.5 of the desert raider sword
     * units.
     */
    public static AttributeSupplier.Builder createDesertRaiderHeavyCamelCavalryAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(HywAttributes.ATTACK_REACH, 3.0);
    }

    /**
     * Rides an NPC camel instead of a horse.
     */
    @Override
    protected AbstractHorse createHorseEntity() {
        // If create returns null, no camel flags are set and null goes back to the caller.
        HywCamelEntity camel = HywEntityRegistry.CAMEL.get().create(this.level());
        if (camel != null) {
            camel.setNpcCamel(true);
            camel.setRiderEntity(this);
            // Single-rider mode is switched off for the camel that tick later seats a second rider
            // on.
            camel.setSingleRiderMode(false);
        }
        return camel;
    }

    @Override
    protected ItemStack getDefaultMainWeapon() {
        // A new stack on each call, so the caller may keep or change it freely.
        return new ItemStack(HywItemRegistry.IRON_SCIMITAR.get());
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.IRON_LANCE.get());
    }

    /**
     * Once mounted on its own camel, seats one rear gunner or crossbowman behind itself. The crew
     * gets this rider's owner, supply flag and equipment level; it is seated only once, so a crew
     * that dies is not replaced.
     */
    @Override
    public void tick() {
        super.tick();
        // Runs only on the server, and only while this rider sits on a HywCamelEntity that is the
        // same object as mountedHorse. Riding any other camel never triggers the crew.
        if (rearCrewSeated || !(this.level() instanceof ServerLevel serverLevel)
                || !(this.getVehicle() instanceof HywCamelEntity camel) || camel != this.mountedHorse) {
            return;
        }
        // Marked before the crew exists, so the crew is attempted at most once per rider, whatever
        // happens below.
        rearCrewSeated = true;
        List<EntityType<? extends BaseCombatEntity>> crewTypes = List.of(
                HywEntityRegistry.DESERT_RAIDER_CROSSBOWMAN.get(),
                HywEntityRegistry.DESERT_RAIDER_HANDGONNE_MAN.get(),
                HywEntityRegistry.DESERT_RAIDER_MATCHLOCK_MAN.get());
        // nextInt(3) gives 0, 1 or 2, so each of the three crew types is picked with equal chance.
        BaseCombatEntity crew = crewTypes.get(this.getRandom().nextInt(crewTypes.size())).create(serverLevel);
        if (crew == null) {
            return;
        }
        // The crew starts at the camel's position and facing, with pitch 0.
        crew.moveTo(camel.getX(), camel.getY(), camel.getZ(), camel.getYRot(), 0.0F);
        crew.setOwnerUUID(this.getOwnerUUID());
        crew.setRequiresSupply(this.requiresSupply());
        crew.setEquipment(this.getEquipmentLevel());
        // Home is the lancer's block position, not the camel's.
        crew.setHomePosition(this.blockPosition());
        // The crew is seated, with force, only if the level accepted it; otherwise it is never
        // added.
        if (serverLevel.addFreshEntity(crew)) {
            crew.startRiding(camel, true);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("RearCrewSeated", rearCrewSeated);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // getBoolean gives false for a missing key, so a save without the flag seats a crew once
        // again.
        rearCrewSeated = compound.getBoolean("RearCrewSeated");
    }

    @Override
    public Item getScrollType() {
        // Only level 3 gets the _3 scroll. Level 2 and any other level fall to the default, so
        // level 2 returns the base scroll.
        return switch (getEquipmentLevel()) {
            case 3 -> HywItemRegistry.SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY_3.get();
            default -> HywItemRegistry.SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY.get();
        };
    }

    @Override
    public int getSkinCounts() {
        // Six skin variants to choose from.
        return 6;
    }

    /**
     * Together with the next two hooks, this returns false for weapon replacement, false for
     * showing intrinsic armour by default and true for armour replacement.
     */
    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }
}
