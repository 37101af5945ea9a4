/*
 * Battle mage of the Iron's Spellbooks compat set, and the base of the bandit, wood elf and
 * skeleton mages. It fights from range by casting, through Iron's casting data, the spells of its
 * army spellbook's spell container in turn (each after its cast time and not again before its
 * cooldown), or a fire bolt when the spellbook holds no container. Each cast is synced to the
 * players tracking it (casting flag, spell id, level, slot and a cast counter), and the client
 * keeps the casting flag and spell id for the spell visuals and the cast animation. Its army
 * spellbook, worn as an accessory and rolled from the equipment's "spellbook" extra slot, is kept
 * with the unit and travels with its army inventory.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.IronMageCastVisualSyncPacket;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration.MobSpell;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public class IronMageEntity extends BaseCombatEntity implements RangedAttackMob, LightUnit, RangedUnit {
    private static final String SPELL_ID = "irons_spellbooks:firebolt";
    private static final String SPELL_SLOT = "main_hand";
    private static final String SPELLBOOK_SLOT = "spellbook";
    /**
     * Ticks the cast visual stays on after the bolt leaves.
     */
    private static final int CAST_VISUAL_TICKS = 10;

    private ItemStack armySpellbook = ItemStack.EMPTY;
    private int castSequence;
    private int castVisualTicks;
    /** The spell being cast or last cast, the slot it came from, and the ticks until it goes off (-1: none pending). */
    private MobSpell castSpell = new MobSpell(SPELL_ID, 1);
    private String castSlot = SPELL_SLOT;
    private int castTicks = -1;
    /** Game time from which each spell may be cast again. */
    private final Map<String, Long> spellCooldowns = new HashMap<>();

    private boolean clientCasting;
    private String clientSpellId = "";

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
     * Starts the cast of the next spell, taking the spellbook's spells in turn and passing over those
     * cooling down and those the spell registry does not know; nothing is cast while a cast is pending.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        if (target == null || !PuppetUtils.mayAttack(this) || castTicks >= 0) {
            return;
        }
        List<MobSpell> spells = IronsSpellbooksIntegration.getContainerSpells(armySpellbook);
        String slot = spells == null ? SPELL_SLOT : SPELLBOOK_SLOT;
        if (spells == null) {
            spells = List.of(new MobSpell(SPELL_ID, Math.max(1, this.getEquipmentLevel())));
        }
        long now = this.level().getGameTime();
        for (int i = 0; i < spells.size(); i++) {
            MobSpell spell = spells.get((castSequence + i) % spells.size());
            if (spellCooldowns.getOrDefault(spell.spellId(), 0L) > now) {
                continue;
            }
            int castTime = IronsSpellbooksIntegration.startSpellCast(this, spell.spellId(), spell.level(), slot);
            if (castTime < 0) {
                continue;
            }
            castSpell = spell;
            castSlot = slot;
            castSequence++;
            castTicks = castTime;
            castVisualTicks = castTime + CAST_VISUAL_TICKS;
            syncCastVisual(true);
            if (castTicks == 0) {
                completeCast();
            }
            return;
        }
    }

    private void completeCast() {
        castTicks = -1;
        this.swing(InteractionHand.MAIN_HAND);
        this.playSound(SoundEvents.BLAZE_SHOOT, 1.0F, 1.0F + (this.getRandom().nextFloat() - 0.5F) * 0.2F);
        spellCooldowns.put(castSpell.spellId(), this.level().getGameTime() + IronsSpellbooksIntegration.completeSpellCast(this));
    }

    private void syncCastVisual(boolean casting) {
        ServerPacketHandler.sendIronMageCastVisualSync(this, new IronMageCastVisualSyncPacket(
                this.getId(), casting, castSpell.spellId(), castSpell.level(), castSlot, castSequence));
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && castTicks > 0 && --castTicks == 0) {
            completeCast();
        }
        if (!this.level().isClientSide && castVisualTicks > 0 && --castVisualTicks == 0) {
            syncCastVisual(false);
        }
    }

    /**
     * Client side of the last synced cast; the spell visuals read whether it is casting, the cast
     * animation the spell id.
     */
    public void applyClientIronSpellVisualSync(boolean casting, String spellId, int spellLevel, String spellSlot, int castSequence) {
        this.clientCasting = casting;
        this.clientSpellId = spellId;
    }

    public String getClientSpellId() {
        return clientSpellId;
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

    /** The army spellbook is rolled from the level's "spellbook" extra slot; none listed leaves it empty. */
    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        super.setEquipmentFromLevelData(levelData);
        this.setArmySpellbook(this.createItemStack(this.selectRandomItem(levelData.getExtraSlotOptions(SPELLBOOK_SLOT))));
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

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_IRON_MAGE.get();
    }
}
