/*
 * Battle mage of the Iron's Spellbooks compat set, and the base of the bandit, wood elf and
 * skeleton mages. It fights from range by casting a fire bolt at its target; each cast is synced
 * to the players tracking it (casting flag, spell id, level, slot and a cast counter), and the
 * client keeps the casting flag for the spell visuals. Its army spellbook, worn as an accessory,
 * is kept with the unit and travels with its army inventory.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.IronMageCastVisualSyncPacket;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public class IronMageEntity extends BaseCombatEntity implements RangedAttackMob, LightUnit, RangedUnit {
    private static final String SPELL_ID = "irons_spellbooks:firebolt";
    private static final String SPELL_SLOT = "main_hand";
    /**
     * Ticks the cast visual stays on after the bolt leaves.
     */
    private static final int CAST_VISUAL_TICKS = 10;

    private ItemStack armySpellbook = ItemStack.EMPTY;
    private int castSequence;
    private int castVisualTicks;

    private boolean clientCasting;

    public IronMageEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createIronMageAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 24.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 5.0);
    }

    public ItemStack getSpellbookAccessoryStack() {
        return armySpellbook;
    }

    public void setArmySpellbook(ItemStack spellbook) {
        this.armySpellbook = spellbook == null ? ItemStack.EMPTY : spellbook.copy();
    }

    /**
     * Casts a fire bolt at the target's body; the bolt's flight starts at the mage's eyes.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        if (target == null || !PuppetUtils.mayAttack(this)) {
            return;
        }
        Vec3 direction = new Vec3(target.getX() - this.getX(), target.getY(0.5) - this.getEyeY(), target.getZ() - this.getZ());
        SmallFireball bolt = new SmallFireball(this.level(), this, direction.normalize());
        bolt.setPos(this.getX(), this.getEyeY() - 0.1, this.getZ());
        this.level().addFreshEntity(bolt);
        this.swing(InteractionHand.MAIN_HAND);
        this.playSound(SoundEvents.BLAZE_SHOOT, 1.0F, 1.0F + (this.getRandom().nextFloat() - 0.5F) * 0.2F);
        castSequence++;
        castVisualTicks = CAST_VISUAL_TICKS;
        syncCastVisual(true);
    }

    private void syncCastVisual(boolean casting) {
        ServerPacketHandler.sendIronMageCastVisualSync(this, new IronMageCastVisualSyncPacket(
                this.getId(), casting, SPELL_ID, Math.max(1, this.getEquipmentLevel()), SPELL_SLOT, castSequence));
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && castVisualTicks > 0 && --castVisualTicks == 0) {
            syncCastVisual(false);
        }
    }

    /**
     * Client side of the last synced cast; the spell visuals read only whether it is casting.
     */
    public void applyClientIronSpellVisualSync(boolean casting, String spellId, int spellLevel, String spellSlot, int castSequence) {
        this.clientCasting = casting;
    }

    public boolean isClientCasting() {
        return clientCasting;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 10;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 30 + getRandom().nextInt(20);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        if (!armySpellbook.isEmpty()) {
            compound.put("ArmySpellbook", armySpellbook.save(this.registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        armySpellbook = ItemStack.parseOptional(this.registryAccess(), compound.getCompound("ArmySpellbook"));
    }
}
