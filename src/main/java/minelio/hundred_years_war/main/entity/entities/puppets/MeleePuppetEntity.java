/*
 * Melee freecam body, chosen when the player carries a sword or an axe and carrying the player's
 * weapon and armour. It is the body a player rides in RTS freecam: the player sits hidden inside
 * it, damage is passed on to the player and the body mirrors the player's health, and it removes
 * itself once its owner leaves freecam or stops riding it. It cannot be turned into a scroll.
 */
package minelio.hundred_years_war.main.entity.entities.puppets;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public class MeleePuppetEntity extends MilitiaEntity implements IPuppet {
    public MeleePuppetEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createMeleePuppetAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    /**
     * Keeps the body only while its owner controls it, and mirrors the owner's health.
     */
    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && !this.isRemoved()) {
            PuppetUtils.checkOwnerFreecamStatus(this);
            if (!this.isRemoved()) {
                PuppetUtils.syncHealthWithPassenger(this);
            }
        }
    }

    /**
     * While the owner rides it, damage goes to the owner, whose health the body then mirrors.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.getFirstPassenger() instanceof LivingEntity) {
            return PuppetUtils.handleHurt(this, source, amount);
        }
        return super.hurt(source, amount);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return PuppetUtils.getDismountLocationForPassenger(this, passenger);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0.0D, PuppetUtils.getPassengerAttachmentYOffset(), 0.0D);
    }

    @Override
    public Item getScrollType() {
        return null;
    }

    @Override
    public boolean canConvertToScroll(Player player) {
        return false;
    }
}
