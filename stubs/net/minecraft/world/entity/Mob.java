// Stand-in for net.minecraft.world.entity.Mob: goal and target selectors ticked each server tick, navigation, move/look/jump controls, target, hand and armor items, no-AI flag.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector;
    protected final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private final NonNullList<ItemStack> handItems = NonNullList.withSize(2, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armorItems = NonNullList.withSize(4, ItemStack.EMPTY);
    private ItemStack bodyArmorItem = ItemStack.EMPTY;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean noAi;
    private boolean leftHanded;
    private boolean persistenceRequired;
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector(null);
        this.targetSelector = new GoalSelector(null);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = createBodyControl();
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    protected void registerGoals() { }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    protected BodyRotationControl createBodyControl() { return new BodyRotationControl(this); }

    /** A mob steering the mob it rides (its controlling passenger) uses the vehicle's navigation and move control. */
    public PathNavigation getNavigation() { return getVehicle() instanceof Mob vehicle && vehicle.getControllingPassenger() == this ? vehicle.getNavigation() : navigation; }
    public MoveControl getMoveControl() { return getVehicle() instanceof Mob vehicle && vehicle.getControllingPassenger() == this ? vehicle.getMoveControl() : moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }

    public boolean isNoAi() { return noAi; }
    /**
     * Always gives null in this stub, unlike Minecraft, where a leashed mob returns the entity
     * holding its leash.
     */
    public Entity getLeashHolder() { return null; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }
    public boolean isAggressive() { return aggressive; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    /**
     * Always false here, so no mob counts as despawnable by distance, unlike Minecraft's Mob,
     * whose default returns true.
     */
    public boolean removeWhenFarAway(double distance) { return false; }

    public float getPathfindingMalus(PathType type) {
        Float malus = pathfindingMalus.get(type);
        return malus == null ? type.getMalus() : malus;
    }
    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public int getHeadRotSpeed() { return 10; }
    public int getMaxFallDistance() {
        if (getTarget() == null) return 3;
        // This stub leaves out the difficulty term that Minecraft subtracts from this value, so
        // the result does not change with the world's difficulty.
        int i = (int) (getHealth() - getMaxHealth() * 0.33F);
        return Math.max(0, i + 3);
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        Entity first = getFirstPassenger();
        return !isNoAi() && first instanceof Mob mob && first.canControlVehicle() ? mob : null;
    }

    @Override
    public HumanoidArm getMainArm() { return isLeftHanded() ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return armorItems; }
    @Override
    public Iterable<ItemStack> getHandSlots() { return handItems; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems.get(slot.getIndex());
            case HUMANOID_ARMOR -> armorItems.get(slot.getIndex());
            case ANIMAL_ARMOR -> bodyArmorItem;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> handItems.set(slot.getIndex(), stack);
            case HUMANOID_ARMOR -> armorItems.set(slot.getIndex(), stack);
            case ANIMAL_ARMOR -> bodyArmorItem = stack;
        }
    }

    public ItemStack getBodyArmorItem() { return bodyArmorItem; }
    public void setBodyArmorItem(ItemStack stack) { setItemSlot(EquipmentSlot.BODY, stack); }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    protected float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085F); }

    @Override
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            if (!stack.isEmpty() && chance > 1.0F || recentlyHit && getRandom().nextFloat() < chance && !stack.isEmpty()) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData groupData) {
        // Only sets handedness here; Minecraft's version also adds a random bonus to the mob's
        // follow range.
        setLeftHanded(getRandom().nextFloat() < 0.05F);
        return groupData;
    }

    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurt(damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        // Unlike Minecraft, this stub does no leash handling before passing the interaction on to
        // mobInteract.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    protected SoundEvent getAmbientSound() { return null; }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && tickCount % 5 == 0) updateControlFlags();
    }

    /** A mob steered by a mob passenger leaves moving, looking and jumping to it. */
    protected void updateControlFlags() {
        boolean notControlled = !(getControllingPassenger() instanceof Mob);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, notControlled);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.JUMP, notControlled);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK, notControlled);
    }

    @Override
    protected final void serverAiStep() {
        // Ticks both selectors in full on every step; Minecraft alternates full ticks with ticks
        // of only the running goals.
        noActionTime++;
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() { }

    protected boolean isSunBurnTick() {
        if (!level().isDay() || level().isClientSide) return false;
        net.minecraft.core.BlockPos eyes = net.minecraft.core.BlockPos.containing(getX(), getEyeY(), getZ());
        return !isInWaterOrRain() && level().canSeeSky(eyes);
    }

    @Override
    public void aiStep() {
        super.aiStep();
    }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || isNoAi(); }

    @Override
    protected void tickHeadTurn() { bodyRotationControl.clientTick(); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Drop chances set with setDropChance are neither saved here nor read back below, unlike
        // Minecraft, which stores them with the equipment.
        ListTag armor = new ListTag();
        for (ItemStack stack : armorItems) armor.add(stack.saveOptional(registryAccess()));
        tag.put("ArmorItems", armor);
        ListTag hands = new ListTag();
        for (ItemStack stack : handItems) hands.add(stack.saveOptional(registryAccess()));
        tag.put("HandItems", hands);
        if (!bodyArmorItem.isEmpty()) tag.put("body_armor_item", bodyArmorItem.save(registryAccess()));
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ArmorItems", Tag.TAG_LIST)) {
            ListTag list = tag.getList("ArmorItems", Tag.TAG_COMPOUND);
            for (int i = 0; i < armorItems.size() && i < list.size(); i++) armorItems.set(i, ItemStack.parseOptional(registryAccess(), list.getCompound(i)));
        }
        if (tag.contains("HandItems", Tag.TAG_LIST)) {
            ListTag list = tag.getList("HandItems", Tag.TAG_COMPOUND);
            for (int i = 0; i < handItems.size() && i < list.size(); i++) handItems.set(i, ItemStack.parseOptional(registryAccess(), list.getCompound(i)));
        }
        if (tag.contains("body_armor_item", Tag.TAG_COMPOUND)) bodyArmorItem = ItemStack.parseOptional(registryAccess(), tag.getCompound("body_armor_item"));
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        setNoAi(tag.getBoolean("NoAI"));
    }
}
