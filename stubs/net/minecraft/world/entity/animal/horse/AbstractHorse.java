// Stand-in for net.minecraft.world.entity.animal.horse.AbstractHorse: a rideable animal with tame/saddle state and an owner; its rider steers it.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private boolean tamed;
    private boolean saddled;
    private boolean standing;
    private float standAnim;
    private float standAnimO;
    private UUID ownerUUID;
    private int temper;
    protected net.minecraft.world.SimpleContainer inventory = new net.minecraft.world.SimpleContainer(1);

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        return Mob_createMobAttributes().add(Attributes.JUMP_STRENGTH, 0.7).add(Attributes.MAX_HEALTH, 53.0).add(Attributes.MOVEMENT_SPEED, 0.225F).add(Attributes.STEP_HEIGHT, 1.0).add(Attributes.SAFE_FALL_DISTANCE, 6.0);
    }

    private static AttributeSupplier.Builder Mob_createMobAttributes() { return net.minecraft.world.entity.Mob.createMobAttributes(); }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public boolean isSaddled() { return saddled || !inventory.getItem(0).isEmpty(); }
    public void setTemper(int temper) { this.temper = temper; }
    public int getMaxTemper() { return 100; }
    public boolean canPerformRearing() { return true; }

    @Override
    protected void registerGoals() {
        // Only these goals are set up here. The game's horse also runs around when untamed,
        // breeds, follows parents and follows players holding food.
        goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.PanicGoal(this, 1.2));
        goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(7, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 6.0F));
        goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
        if (canPerformRearing()) goalSelector.addGoal(9, new net.minecraft.world.entity.ai.goal.RandomStandGoal(this));
        addBehaviourGoals();
    }

    protected void addBehaviourGoals() {
        goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
    }

    protected void randomizeAttributes(net.minecraft.util.RandomSource random) { }
    /**
     * Only a flag is set here; the stack and the sound source are ignored. The game's horse stores
     * the saddle in its inventory and plays the saddle sound.
     */
    public void equipSaddle(net.minecraft.world.item.ItemStack stack, net.minecraft.sounds.SoundSource source) { saddled = true; }
    public float getStandAnim(float partialTicks) { return standAnimO + (standAnim - standAnimO) * partialTicks; }
    @Override
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; }

    public void openCustomInventoryScreen(Player player) { }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Any click mounts here. The game's horse first lets a sneaking player open a tamed
        // horse's inventory and handles a held item such as food or a saddle.
        if (!isVehicle() && !isBaby()) {
            if (!level().isClientSide) player.startRiding(this);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        if (isSaddled() && getFirstPassenger() instanceof Player player) return player;
        return super.getControllingPassenger();
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) { return getPassengers().size() < 1; }

    @Override
    public void tick() {
        super.tick();
        standAnimO = standAnim;
        // The animation moves in a straight line, 0.2 a tick, so it runs from 0 to 1 in five
        // ticks. The game's horse eases it along a curve.
        standAnim = standing ? Math.min(1.0F, standAnim + 0.2F) : Math.max(0.0F, standAnim - 0.2F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tame", tamed);
        tag.putBoolean("Saddle", saddled);
        tag.putInt("Temper", temper);
        if (!inventory.getItem(0).isEmpty()) tag.put("SaddleItem", inventory.getItem(0).save(registryAccess()));
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tamed = tag.getBoolean("Tame");
        saddled = tag.getBoolean("Saddle");
        temper = tag.getInt("Temper");
        if (tag.contains("SaddleItem", net.minecraft.nbt.Tag.TAG_COMPOUND)) inventory.setItem(0, net.minecraft.world.item.ItemStack.parseOptional(registryAccess(), tag.getCompound("SaddleItem")));
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
