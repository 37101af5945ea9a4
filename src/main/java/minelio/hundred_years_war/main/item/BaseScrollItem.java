/*
 * Turns a right-click with a scroll into a summoned unit of the scroll's entity type, and stores
 * or reads a saved unit's NBT under the stack's "EntityData" key. use runs only on the server,
 * inside a NavyScrollDiagnostics trace: it picks a ship deck or block target, creates the entity
 * and configures it in one of three branches (filled scroll, creative blank, survival blank). It
 * then positions the entity with placeSummonedEntity, adds it to the world and binds its home and
 * navy anchor in finishSummonedEntityPlacement. Filled scrolls pass their saved tag through
 * prepareScrollReleaseData, which strips identity, position and link keys before entity.load;
 * tooltips add recalled spell or gun lines only for filled scrolls of the listed entity ids.
 */
package minelio.hundred_years_war.main.item;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.ScrollPlacementBounds;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyScrollDiagnostics;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyScrollPlacement;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.entities.tags.TurretUnit;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.UnitDescriptionHelper;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.SableLivingEntityLoadAnchorService;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public class BaseScrollItem<T extends LivingEntity> extends Item {

    /**
     * Clamped to zero or more by both the constructor and the setter; given to setEquipment on
     * blank-scroll summons and to the tier lookup, but never applied on the filled path, whose
     * equipment comes from the saved tag.
     */
    private int equipmentLevel = 0;

    /**
     * Registry id strings checked by isIronScrollEntity; a filled scroll of one of these types
     * lists recalled spells from its saved data in the tooltip.
     */
    private static final Set<String> IRON_SCROLL_ENTITY_IDS = Set.of(
        "hundred_years_war:iron_mage",
        "hundred_years_war:hyw_skeleton_mage",
        "hundred_years_war:hyw_wither_skeleton_mage",
        "hundred_years_war:bandit_mage",
        "hundred_years_war:wood_elf_mage"
    );
    /**
     * Matched the same way as the mage set, but selects the recalled gun tooltip lines in
     * appendHoverText.
     */
    private static final Set<String> TACZ_SCROLL_ENTITY_IDS = Set.of(
        "hundred_years_war:tacz_security_guard",
        "hundred_years_war:tacz_mercenary",
        "hundred_years_war:tacz_ct",
        "hundred_years_war:tacz_t"
    );

    /**
     * Instantiated afresh on every summon; its registry key also drives the two id-set checks.
     */
    private final EntityType<T> entityType;

    /**
     * Negative levels become 0, e.g. -2 gives 0.
     */
    public BaseScrollItem(Properties properties, EntityType<T> entityType, int equipmentLevel) {
        super(properties);
        this.entityType = entityType;
        this.equipmentLevel = Math.max(0, equipmentLevel);
    }

    /**
     * Hook for subclasses; the value is passed straight to the scroll description builder.
     */
    protected boolean showUnitRace() {
        return true;
    }

    /**
     * The unit description is shown for every scroll; lines read from the saved tag follow only
     * when isFoil finds an "EntityData" key, and a type in neither id set adds nothing more.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        for (Component line : UnitDescriptionHelper.buildScrollDescriptionLines(getEntityType(), null, showUnitRace())) {
            addTooltipLine(tooltip, line);
        }

        if (!isFoil(stack)) {
            return;
        }
        CompoundTag entityData = getEntityDataFromItem(stack);
        if (isIronScrollEntity()) {
            for (Component line : IronsSpellbooksIntegration.buildRecalledScrollSpellTooltipLines(entityData)) {
                addTooltipLine(tooltip, line);
            }
        } else if (isTaczScrollEntity()) {
            for (Component line : TaczIntegration.buildRecalledScrollGunTooltipLines(entityData)) {
                addTooltipLine(tooltip, line);
            }
        }
    }

    protected static void addTooltipLine(List<Component> tooltip, Component line) {
        addWrappedTooltip(tooltip, line);
    }

    /**
     * The client helper is found by name at run time, so this class holds no compile-time link to
     * it; any failure, such as the class being absent on a dedicated server, falls back to adding
     * the line unwrapped.
     */
    private static void addWrappedTooltip(List<Component> tooltip, Component component) {
        try {
            Class<?> helperClass = Class.forName("minelio.hundred_years_war.client.utils.TooltipHelper");
            Method method = helperClass.getMethod("addToTooltip", List.class, Component.class);
            method.invoke(null, tooltip, component);
        } catch (Exception ignored) {
            tooltip.add(component);
        }
    }

    /**
     * Returns pass without summoning on sneak, on the client (after a swing), when nothing is
     * targeted, and when the created entity is not a BaseCombatSupport; returns fail when
     * placement or the world add is rejected, leaving the stack untouched. Filled scrolls shrink
     * unless the player is creative, creative blank scrolls never shrink, survival blank scrolls
     * always shrink.
     */
    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // 按住Shift时不召唤
        if (player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        // 客户端播放swing动画，但不进行其他操作
        if (world.isClientSide) {
            player.swing(hand, true);
        }

        if (!world.isClientSide) {
            // try-with-resources closes the trace on every return inside the block, including the
            // early fail and pass returns.
            try (NavyScrollDiagnostics trace = NavyScrollDiagnostics.begin(
                world,
                player,
                stack,
                getEntityType(),
                isFoil(stack)
            )) {
            // True only for a ServerPlayer in SURVIVAL; adventure or spectator gives false, which
            // skips turret setup, the default attack strategy and the supply requirement.
            boolean survivalSummon = isSurvivalModeSummon(player);
            BlockHitResult hitResult = getPlayerPOVHitResult(world, player, ClipContext.Fluid.NONE);
            // The deck pick casts its own 5-block ray from the eyes along the view vector; a deck
            // hit wins over the block hit, and the block ray (fluids ignored) only matters when no
            // deck is found.
            NavySurfaceQuery.Hit deckHit = NavyScrollPlacement.pick(
                world,
                player,
                player.getEyePosition(),
                player.getEyePosition().add(player.getViewVector(1.0F).scale(5.0)),
                trace
            );
            if (deckHit == null && hitResult.getType() != HitResult.Type.BLOCK) {
                return InteractionResultHolder.pass(stack);
            }

            // Read before branching; an empty compound here only matters on the filled path, which
            // isFoil guards.
            CompoundTag entityData = getEntityDataFromItem(stack);
            if (isFoil(stack)) {
                trace.pending("create");
                T entity = this.entityType.create(world);
                trace.created(entity);
                if (entity instanceof BaseCombatSupport support) {
                    trace.pending("restore_or_configure");
                    // Restore runs first and formation clearing second, because load brings back
                    // formation tags that clearFormationDataOnScrollRelease must then erase.
                    restoreEntityDataFromScroll(entity, prepareScrollReleaseData(entityData, player));
                    clearFormationDataOnScrollRelease(entity);

                    // Deck targets spawn in the block containing the hit point; ground targets
                    // search for free space around the hit block.
                    BlockPos spawnPos = deckHit != null
                        ? BlockPos.containing(deckHit.point())
                        : getSafeSpawnPosition(world, hitResult.getBlockPos(), player, entity);
                    trace.prepared(entity);
                    if (!placeSummonedEntity(entity, spawnPos, player, deckHit, trace)) {
                        return InteractionResultHolder.fail(stack);
                    }
                    // Turret setup starts after placement and before the world add, so the unit
                    // enters the world already in setup.
                    startTurretSetupForSurvivalPlacement(entity, player, survivalSummon);

                    spawnParticles(world, entity.getX(), entity.getY(), entity.getZ());
                    // The failure reason is recorded before the call because a rejected add
                    // returns at once with no further trace call; a successful add moves on to the
                    // next pending step.
                    trace.fail("spawn", "world_add_rejected");
                    if (!world.addFreshEntity(entity)) {
                        return InteractionResultHolder.fail(stack);
                    }
                    trace.pending("bind_owner_and_anchor");
                    // Runs only after a successful add, so the home position and navy anchor are
                    // taken from the entity's final placed position.
                    finishSummonedEntityPlacement(entity, support, deckHit != null);
                    trace.spawned(entity, deckHit != null);

                    CreativeModeSettings.sendSummonFeedback(player);

                    // 非创造模式下消耗卷轴
                    if (!player.isCreative()) {
                        stack.shrink(1);
                    }
                    return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
                }
            } else if (player.isCreative() || player.getAbilities().instabuild) {
                trace.pending("create");
                T entity = this.entityType.create(world);
                trace.created(entity);
                if (entity instanceof BaseCombatSupport support) {
                    trace.pending("restore_or_configure");
                    clearFormationDataOnScrollRelease(entity);

                    BlockPos blockPos = hitResult.getBlockPos();
                    if (player.isCreative()) {
                        // With isCreative true, applyScrollSummonConfig always takes its settings
                        // path: owner, level, hold and attack strategy come from the player's
                        // creative scroll settings.
                        applyScrollSummonConfig(player, support, true);
                    } else {
                        support.setOwnerUUID(SpecialRelationSubjects.HOSTILE);
                        support.setEquipment(this.getEquipmentLevel());
                    }
                    // survivalSummon can be true here only for a survival-mode player with
                    // instabuild, so this applies only on the hostile sub-branch.
                    if (survivalSummon && entity instanceof BaseCombatEntity summonedCombatEntity) {
                        summonedCombatEntity.setAttackStrategy(AttackStrategy.DEFAULT);
                    }
                    // 创造模式卷轴：根据是否在生存模式召唤来决定是否需要补给
                    support.setRequiresSupply(survivalSummon);

                    BlockPos spawnPos = deckHit != null
                        ? BlockPos.containing(deckHit.point())
                        : getSafeSpawnPosition(world, blockPos, player, entity);
                    trace.prepared(entity);
                    if (!placeSummonedEntity(entity, spawnPos, player, deckHit, trace)) {
                        return InteractionResultHolder.fail(stack);
                    }
                    startTurretSetupForSurvivalPlacement(entity, player, survivalSummon);

                    spawnParticles(world, entity.getX(), entity.getY(), entity.getZ());
                    trace.fail("spawn", "world_add_rejected");
                    if (!world.addFreshEntity(entity)) {
                        return InteractionResultHolder.fail(stack);
                    }
                    trace.pending("bind_owner_and_anchor");
                    finishSummonedEntityPlacement(entity, support, deckHit != null);
                    trace.spawned(entity, deckHit != null);

                    CreativeModeSettings.sendSummonFeedback(player);

                    // 创造模式下也不消耗空白卷轴
                    return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
                }
            } else {
                    // Blank scroll outside creative and without instabuild: the player owns the
                    // unit, equipment comes from this item's level, and one scroll is always
                    // consumed.
                    trace.pending("create");
                    T entity = this.entityType.create(world);
                    trace.created(entity);
                    if (entity instanceof BaseCombatSupport support) {
                        trace.pending("restore_or_configure");
                        clearFormationDataOnScrollRelease(entity);

                        BlockPos blockPos = hitResult.getBlockPos();

                        support.setOwnerUUID(player.getUUID());
                        support.setEquipment(this.getEquipmentLevel());
                        if (survivalSummon && entity instanceof BaseCombatEntity summonedCombatEntity) {
                            summonedCombatEntity.setAttackStrategy(AttackStrategy.DEFAULT);
                        }
                        support.setRequiresSupply(survivalSummon);

                        BlockPos spawnPos = deckHit != null
                            ? BlockPos.containing(deckHit.point())
                            : getSafeSpawnPosition(world, blockPos, player, entity);
                        trace.prepared(entity);
                        if (!placeSummonedEntity(entity, spawnPos, player, deckHit, trace)) {
                            return InteractionResultHolder.fail(stack);
                        }
                        startTurretSetupForSurvivalPlacement(entity, player, survivalSummon);

                        spawnParticles(world, entity.getX(), entity.getY(), entity.getZ());
                        trace.fail("spawn", "world_add_rejected");
                        if (!world.addFreshEntity(entity)) {
                            return InteractionResultHolder.fail(stack);
                        }
                        trace.pending("bind_owner_and_anchor");
                        finishSummonedEntityPlacement(entity, support, deckHit != null);
                        trace.spawned(entity, deckHit != null);

                        CreativeModeSettings.sendSummonFeedback(player);

                        // isCreative is false on this path, so no creative check is needed before
                        // shrinking.
                        stack.shrink(1);
                        return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
                    }
                }
            }
        }

        // Also reached when create returns null or a non-BaseCombatSupport entity, so nothing is
        // consumed in that case.
        return InteractionResultHolder.pass(stack);
    }


    /**
     * The tag is stored as given, not copied, after preparePortableEntityData runs on it; once
     * stored, isFoil reports true for the stack.
     */
    public void saveEntityDataToItem(ItemStack stack, CompoundTag entityData) {
        SableLivingEntityLoadAnchorService.preparePortableEntityData(entityData);
        ItemStackNbtCompat.getOrCreateTag(stack).put("EntityData", entityData);
    }

    /**
     * getOrCreateTag may add an empty tag to a blank stack; a missing "EntityData" yields an empty
     * compound rather than null. The result is the stored tag itself, which is why release works
     * on a copy.
     */
    public CompoundTag getEntityDataFromItem(ItemStack stack) {
        return ItemStackNbtCompat.getOrCreateTag(stack).getCompound("EntityData");
    }

    /**
     * Uses getTag, not getOrCreateTag, so checking a blank stack adds no tag; an empty
     * "EntityData" compound still counts as filled.
     */
    public boolean isFoil(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        return tag != null && tag.contains("EntityData");
    }

    public int getUnitTier() {
        return UnitTierRegistry.getUnitTier(getEntityType(), getEquipmentLevel());
    }
    public int getEquipmentLevel() {
        return equipmentLevel;
    }

    public void setEquipmentLevel(int equipmentLevel) {
        this.equipmentLevel = Math.max(0, equipmentLevel);
    }

    /**
     * Sends 40 separate CLOUD calls of one particle each, centred half a block above the feet,
     * with spread drawn at random per call: x and z in [-0.5, 0.5), y in [0.5, 1.0), speed 0.
     * Nothing is sent unless the level is a ServerLevel.
     */
    private void spawnParticles(Level world, double x, double y, double z) {
        int particleCount = 40;
        if (world instanceof ServerLevel serverWorld) {
            for (int i = 0; i < particleCount; i++) {
                double offsetX = (world.random.nextDouble() - 0.5) * 1.0;
                double offsetY = world.random.nextDouble() * 0.5 + 0.5;
                double offsetZ = (world.random.nextDouble() - 0.5) * 1.0;
                serverWorld.sendParticles(ParticleTypes.CLOUD, x, y + 0.5, z, 1, offsetX, offsetY, offsetZ, 0);
            }
        }
    }

    public EntityType<T> getEntityType() {
        return this.entityType;
    }

    /**
     * A type with no registry key is treated as not listed.
     */
    private boolean isIronScrollEntity() {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(getEntityType());
        return entityId != null && IRON_SCROLL_ENTITY_IDS.contains(entityId.toString());
    }

    private boolean isTaczScrollEntity() {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(getEntityType());
        return entityId != null && TACZ_SCROLL_ENTITY_IDS.contains(entityId.toString());
    }

    private static boolean isSurvivalModeSummon(Player player) {
        return player instanceof ServerPlayer serverPlayer
            && serverPlayer.gameMode.getGameModeForPlayer() == GameType.SURVIVAL;
    }

    /**
     * Only survival summons of TurretUnit entities start setup; the message goes to the action bar
     * with the setup duration in seconds.
     */
    private static void startTurretSetupForSurvivalPlacement(LivingEntity entity, Player player, boolean survivalSummon) {
        if (!survivalSummon || !(entity instanceof TurretUnit turret)) {
            return;
        }

        turret.startTurretSetup();
        player.displayClientMessage(
            Component.translatable(
                "message.hundred_years_war.turret_setup_required",
                turret.getTurretSetupDurationSeconds()
            ),
            true
        );
    }

    /**
     * Tries the block above the hit first, then up to three steps along a horizontal direction
     * from the player's yaw, each at heights 0 to 2 from the hit block's own level, and finally
     * the player's own block. Example: yaw 0 gives sin 0 = 0 and -cos 0 = -1, so candidates hitPos
     * + (0, y, -1), (0, y, -2), (0, y, -3); yaw 45 rounds 0.707 and -0.707 to the diagonal step
     * (1, -1).
     */
    private BlockPos getSafeSpawnPosition(Level world, BlockPos hitPos, Player player, LivingEntity entity) {
        BlockPos spawnPos = hitPos.above();
        if (isSafePosition(world, spawnPos, entity)) {
            return spawnPos;
        }

        double radians = Math.toRadians(player.getYRot());
        int offsetX = (int)Math.round(Math.sin(radians));
        int offsetZ = (int)Math.round(-Math.cos(radians));

        for (int i = 1; i <= 3; i++) {
            BlockPos testPos = hitPos.offset(offsetX * i, 0, offsetZ * i);
            for (int y = 0; y <= 2; y++) {
                BlockPos potentialPos = testPos.above(y);
                if (isSafePosition(world, potentialPos, entity)) {
                    return potentialPos;
                }
            }
        }

        return player.blockPosition();
    }

    /**
     * Returns false, leaving the entity unplaced and unadded, when a galley targets a deck, when
     * the body preview has no box, or when no deck placement is found. Yaw is the player's yaw
     * plus 180 so the unit faces the player; siege units add another 180 and face the player's
     * way. Example: player yaw 30 gives -150, and a siege unit gets 30.
     */
    private boolean placeSummonedEntity(
        LivingEntity entity,
        BlockPos spawnPos,
        Player player,
        NavySurfaceQuery.Hit deckHit,
        NavyScrollDiagnostics trace
    ) {
        if (deckHit != null && entity instanceof AbstractGalleyEntity) {
            trace.fail("ship_placement", "ship_cannot_spawn_on_ship");
            return false;
        }
        float yaw = Mth.wrapDegrees(player.getYRot() + 180.0F);
        if (entity instanceof SiegeUnit) {
            yaw = Mth.wrapDegrees(yaw + 180.0F);
        }
        entity.setYRot(yaw);
        Vec3 feet;
        if (deckHit == null) {
            feet = Vec3.atBottomCenterOf(spawnPos);
        } else {
            // Deck placement needs the previewed body box before NavyScrollPlacement.find can fit
            // it to the deck; ground placement uses the block's bottom centre directly.
            ScrollPlacementBounds.Preview preview = ScrollPlacementBounds.preview(entity);
            AABB body = preview.body();
            trace.body(body);
            if (body == null) {
                trace.fail("body_preview", preview.reason());
                return false;
            }
            NavyScrollPlacement.Placement placement = NavyScrollPlacement.find(entity, deckHit, body, trace);
            if (placement == null) return false;
            feet = placement.feet();
        }
        trace.placed(feet);

        entity.moveTo(feet.x, feet.y, feet.z, yaw, 0.0F);
        // Set for deck spawns only; ground spawns keep whatever ground state moveTo leaves.
        if (deckHit != null) {
            entity.setOnGround(true);
            entity.fallDistance = 0.0F;
        }
        // Current and previous rotations all get the same yaw and pitch 0, so the rotation values
        // start equal, with no earlier angle to interpolate from.
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        entity.yBodyRotO = yaw;
        entity.yHeadRotO = yaw;
        entity.yRotO = yaw;
        entity.xRotO = 0.0F;
        if (entity instanceof BaseCombatEntity combatEntity) {
            combatEntity.setImmediateVisualRotation(yaw, yaw, 0.0F);
        }
        return true;
    }

    /**
     * Home is the spawn block for every summon; a navy home anchor is set only for deck spawns of
     * BaseCombatEntity units, trying the platform service's anchor first, then a surface query at
     * the entity's position, and is skipped if both are null.
     */
    private void finishSummonedEntityPlacement(
        LivingEntity entity,
        BaseCombatSupport support,
        boolean onShip
    ) {
        support.setHomePosition(entity.blockPosition());
        NavyPlatformService.observe(entity);
        if (onShip && entity instanceof BaseCombatEntity unit) {
            NavyAnchor anchor = NavyPlatformService.actualAnchor(entity);
            if (anchor == null) anchor = NavySurfaceQuery.at(entity, entity.position());
            if (anchor != null) unit.setNavyHomeAnchor(anchor);
        }
    }

    /**
     * Builds the entity's current-pose box with its feet at the block's floor, centred in x and z,
     * and asks the world whether it overlaps any collision; the entity itself is passed so it is
     * not counted.
     */
    private boolean isSafePosition(Level world, BlockPos pos, LivingEntity entity) {
        double x = pos.getX() + 0.5;
        double z = pos.getZ() + 0.5;
        return world.noCollision(entity, entity.getDimensions(entity.getPose()).makeBoundingBox(x, pos.getY(), z));
    }

    /**
     * 从卷轴释放单位时清除所有队形相关的数据
     * 有附魔（isFoil）时在 restoreEntityDataFromScroll 之后调用，清除从 NBT 中恢复的队形标签
     */
    private void clearFormationDataOnScrollRelease(LivingEntity entity) {
        // Only BaseCombatEntity units carry formation state; "tight" matches the FormationType
        // written into released tags.
        if (entity instanceof BaseCombatEntity baseCombatEntity) {
            baseCombatEntity.setFormationUUID(null);
            baseCombatEntity.clearFormationGroup();
            baseCombatEntity.clearCombinedFormation();
            baseCombatEntity.setFormationType("tight");
            baseCombatEntity.clearMoveCommandState();
            baseCombatEntity.clearIdleFacingDirection();
            return;
        }
    }

    /**
     * Non-creative players own the unit directly; creative players get owner, level, hold and
     * attack strategy from their scroll summon settings, the last three only for BaseCombatEntity
     * units. applyDefaultEquipment gates the item's equipment level on both paths.
     */
    private void applyScrollSummonConfig(Player player, BaseCombatSupport support, boolean applyDefaultEquipment) {
        if (!player.isCreative()) {
            support.setOwnerUUID(player.getUUID());
            if (applyDefaultEquipment) {
                support.setEquipment(this.getEquipmentLevel());
            }
            return;
        }

        ScrollSummonConfig config = CreativeModeSettings.getScrollSummonConfig(player);
        support.setOwnerUUID(config.getOwnerUUID());
        if (applyDefaultEquipment) {
            support.setEquipment(this.getEquipmentLevel());
        }

        if (support.asLivingEntity() instanceof BaseCombatEntity baseCombatEntity) {
            baseCombatEntity.applyLevelWithStats(config.getLevel());
            baseCombatEntity.setCommandHold(config.isHold());
            baseCombatEntity.setAttackStrategy(config.getAttackStrategy());
        }
    }

    /**
     * Works on a copy so the tag kept in the stack stays as saved, which lets a creative player
     * release the same scroll again. The owner is the creative settings' owner in creative mode,
     * otherwise the player.
     */
    protected CompoundTag prepareScrollReleaseData(CompoundTag savedData, Player player) {
        CompoundTag data = savedData.copy();
        SableLivingEntityLoadAnchorService.preparePortableEntityData(data);
        UUID owner = player.isCreative()
            ? CreativeModeSettings.getScrollSummonConfig(player).getOwnerUUID()
            : player.getUUID();
        preparePortableUnitData(data, owner);
        return data;
    }

    private static void preparePortableUnitData(CompoundTag data, UUID owner) {
        // Checked before its key is removed below; a unit whose AI was switched off by a vehicle
        // is released with NoAI false.
        if (data.getBoolean("AIDisabledByVehicle")) {
            data.putBoolean("NoAI", false);
        }
        // Removes identity, position, motion, vehicle and leash links, follow, patrol, navy,
        // combat-alert and formation keys, so the new entity keeps the UUID from create and starts
        // unlinked where it is placed.
        for (String key : List.of(
                "UUID", "UUIDMost", "UUIDLeast", "HywArmyEpoch", "Pos", "Motion", "Rotation",
                "FallDistance", "OnGround", "PortalCooldown", "Dimension", "HorseUUID", "RiderUUID",
                "Passengers", "RootVehicle", "Vehicle", "Leash", "FollowTargetUUID",
                "FollowVehicleTargetUUID", "PatrolPoints", "MarchFormationState", "NavyHome",
                "NavyPositionTargets", "NavyPatrol", "NavyRocking", "NavyConnections",
                "CombatAlertReturnPosX", "CombatAlertReturnPosY", "CombatAlertReturnPosZ",
                "CombatAlertReturnTarget", "CombatAlertObjectiveArrived", "FormationGroupId",
                "FormationCenterAnchorId", "CombinedFormationId", "CombinedFormationComponentId",
                "AIDisabledByVehicle", "SiegeAutoMountBlockedUntil")) {
            data.remove(key);
        }
        // Both owner keys are replaced; a null owner leaves the unit with neither.
        data.remove("OwnerUUID");
        data.remove("Owner");
        if (owner != null) {
            data.putUUID("OwnerUUID", owner);
            data.putUUID("Owner", owner);
        }
        data.putBoolean("HywOwnershipV2", true);
        data.putString("FormationType", "tight");
        // HorseSpawned is reset only if present, so tags without it gain no key; a saved horse
        // compound (tag type 10) gets the same cleanup recursively with the same owner.
        if (data.contains("HorseSpawned")) {
            data.putBoolean("HorseSpawned", false);
        }
        if (data.contains("SavedHorseData", Tag.TAG_COMPOUND)) {
            preparePortableUnitData(data.getCompound("SavedHorseData"), owner);
        }
    }

    /**
     * 加载卷轴中保存的实体数据，并恢复自定义名称
     */
    final void restoreEntityDataFromScroll(LivingEntity entity, CompoundTag entityData) {
        // Order: load the cleaned tag, mark armour-skin setup done for BaseCombatEntity units,
        // then reapply the saved custom name.
        entity.load(entityData);
        if (entity instanceof BaseCombatEntity baseCombatEntity) {
            baseCombatEntity.markSkinHideArmorInitialized();
        }
        restoreCustomNameFromScroll(entity, entityData);
    }

    /**
     * A CustomName string (tag type 8) that fails to parse clears the name instead of throwing;
     * CustomNameVisible (tag type 1, byte) is applied only when present.
     */
    private void restoreCustomNameFromScroll(LivingEntity entity, CompoundTag entityData) {
        if (entityData.contains("CustomName", Tag.TAG_STRING)) {
            try {
                entity.setCustomName(Component.Serializer.fromJson(entityData.getString("CustomName"), entity.registryAccess()));
            } catch (Exception ignored) {
                entity.setCustomName(null);
            }
        }
        if (entityData.contains("CustomNameVisible", Tag.TAG_BYTE)) {
            entity.setCustomNameVisible(entityData.getBoolean("CustomNameVisible"));
        }
    }

}
