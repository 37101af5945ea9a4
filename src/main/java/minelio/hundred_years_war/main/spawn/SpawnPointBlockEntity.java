/*
 * A block entity that spawns configured entities near its block while a qualifying player or
 * combat unit is close, and keeps the UUIDs it spawned so it can cap how many are alive in range.
 * serverTick drives all of it. It waits on any structure group, removes the block once spawns run
 * out, counts down the spawn and reset timers by the ticks that passed, runs staggered scans, and
 * then calls performSpawn. performSpawn picks weighted SpawnEntry records, finds ground, sets up
 * each entity and adds it. saveCurrentAsInitial takes a SavedState snapshot that restoreSavedState
 * puts back, either on request or when the periodic-reset cooldown runs out. Setters clamp their
 * input, then call setChanged and sync so the client copy follows.
 */
package minelio.hundred_years_war.main.spawn;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.army.CampaignContacts;
import minelio.hundred_years_war.main.attribute.UnitAttributeEditor;
import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

public class SpawnPointBlockEntity extends BlockEntity {
    /**
     * An empty value leaves spawned units' ownership alone. "none" clears the owner and "hostile"
     * sets the hostile subject. Any other value is looked up through NpcFaction.byId.
     */
    private String npcFactionId = "";
    /**
     * Holds only "", "france" or "england", and only for a moment: migrateCampaignContact turns a
     * non-empty value into a single spawn entry and resets this field to "".
     */
    private String campaignContact = "";
    /**
     * Read only by shouldRemoveWhenExhausted, which also needs finite spawns, none remaining, and
     * an unpaused block.
     */
    private boolean removeWhenExhausted;
    /**
     * Attribute edits given to UnitAttributeEditor for every living entity spawned. The tag is
     * copied on the way in and on the way out, so callers never share the stored tag.
     */
    private CompoundTag attributeOverrides = new CompoundTag();
    /**
     * Copy of extraOptionsTag taken together with savedState, so restoreSavedState can reset the
     * faction, contact, removal flag and overrides as well.
     */
    private CompoundTag savedExtraOptions = new CompoundTag();

    /**
     * Key written into each entry tag. An entry tag without it is read through the legacy
     * equipment-level conversion instead of the current tier normalization.
     */
    private static final String TAG_ENTRY_EQUIPMENT_TIER_FORMAT = "equipment_tier_format";

    public String getCampaignContact() {
        return campaignContact;
    }

    /**
     * Rejects anything other than "", "france" or "england" with IllegalArgumentException. A valid
     * contact at once replaces all spawn entries with one contact entry, so getCampaignContact
     * reads "" right after this call. This marks the block dirty but does not call sync.
     */
    public void setCampaignContact(String contact) {
        if (!contact.isEmpty() && !contact.equals("france") && !contact.equals("england")) {
            throw new IllegalArgumentException("invalid_contact");
        }
        this.campaignContact = contact;
        migrateCampaignContact();
        setChanged();
    }

    public String getNpcFactionId() {
        return npcFactionId;
    }

    public boolean isRemoveWhenExhausted() {
        return removeWhenExhausted;
    }

    /**
     * Returns a copy, so editing the result does not change what gets applied to spawned entities.
     */
    public CompoundTag getAttributeOverrides() {
        return attributeOverrides.copy();
    }

    /**
     * Replaces the faction, removal flag and overrides as one unit. The campaign contact is left
     * alone. This marks the block dirty but does not call sync.
     */
    public void setExtraOptions(String faction, boolean remove, CompoundTag attributes) {
        this.npcFactionId = faction;
        this.removeWhenExhausted = remove;
        this.attributeOverrides = attributes.copy();
        setChanged();
    }

    /**
     * Builds the key set shared by saveAdditional, which merges it into the root tag, and
     * saveCurrentAsInitial, which keeps it as savedExtraOptions. That shared layout is why
     * readExtraOptions can read either one.
     */
    private CompoundTag extraOptionsTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("NpcFaction", npcFactionId);
        tag.putString("CampaignContact", campaignContact);
        tag.putBoolean("RemoveWhenExhausted", removeWhenExhausted);
        tag.put("AttributeOverrides", attributeOverrides.copy());
        return tag;
    }

    /**
     * Missing keys read as an empty string, false and an empty compound. Any contact other than
     * the two allowed values becomes "", and it is not migrated here. loadAdditional and
     * restoreSavedState each call migrateCampaignContact afterwards.
     */
    private void readExtraOptions(CompoundTag tag) {
        this.npcFactionId = tag.getString("NpcFaction");
        String contact = tag.getString("CampaignContact");
        this.campaignContact = contact.equals("france") || contact.equals("england") ? contact : "";
        this.removeWhenExhausted = tag.getBoolean("RemoveWhenExhausted");
        this.attributeOverrides = tag.getCompound("AttributeOverrides").copy();
    }

    /**
     * Clears every entry and installs one contact entry with weight 1, level 1 and hold on.
     * "france" gets equipment level 2 and "england" gets 1; the SpawnEntry constructor normalizes
     * both. Clearing the field afterwards makes a second call a no-op.
     */
    private void migrateCampaignContact() {
        if (campaignContact.isEmpty()) {
            return;
        }
        boolean french = campaignContact.equals("france");
        spawnEntries.clear();
        spawnEntries.add(new SpawnEntry(
                french ? CampaignContacts.FRENCH_ENTRY : CampaignContacts.ENGLISH_ENTRY,
                1,
                1,
                french ? 2 : 1,
                true,
                AttackStrategy.FREE_FIGHT
        ));
        campaignContact = "";
    }

    /**
     * Siege weapons operated by a crew keep their owner, but the recursion below still reaches
     * their passengers. An id that is not known and is neither "none" nor "hostile" changes
     * nothing.
     */
    private void applySpawnFaction(Entity entity) {
        if (!npcFactionId.isEmpty() && entity instanceof BaseCombatSupport support
                && !(entity instanceof CrewOperatedSiegeWeapon)) {
            NpcFaction faction = NpcFaction.byId(npcFactionId);
            if (faction != null) {
                faction.assignTo(support);
            } else if (npcFactionId.equals("none")) {
                support.setOwnerUUID(null);
            } else if (npcFactionId.equals("hostile")) {
                support.setOwnerUUID(SpecialRelationSubjects.HOSTILE);
            }
        }

        // Recurses into riders, so a mounted unit and its mount both get the faction.
        for (Entity passenger : entity.getPassengers()) {
            applySpawnFaction(passenger);
        }
    }

    /**
     * Activation radius in blocks for a new block. Zero or less means no distance limit, handled
     * in hasNearbyPlayer and isActivated.
     */
    private static final double DEFAULT_ACTIVATION_DISTANCE = 32;
    public static final int DEFAULT_MINIMUM_ACTIVATION_DURATION = 200;
    /**
     * The keys below are shared by saveAdditional, loadAdditional and SavedState. Renaming one
     * leaves values saved under the old key unread.
     */
    public static final String TAG_ACTIVATION_DISTANCE = "ActivationDistance";
    public static final String TAG_MINIMUM_ACTIVATION_DURATION = "MinimumActivationDuration";
    public static final String TAG_HORIZONTAL_RANGE = "HorizontalRange";
    public static final String TAG_VERTICAL_RANGE = "VerticalRange";
    public static final String TAG_PER_SPAWN = "PerSpawn";
    public static final String TAG_REMAINING = "Remaining";
    public static final String TAG_MIN_INTERVAL = "MinInterval";
    public static final String TAG_MAX_INTERVAL = "MaxInterval";
    public static final String TAG_CURRENT_INTERVAL = "CurrentInterval";
    public static final String TAG_MAX_ACTIVE = "MaxActive";
    public static final String TAG_INFINITE = "Infinite";
    public static final String TAG_RESET_INTERVAL = "ResetInterval";
    public static final String TAG_LAST_ACTIVATION = "LastActivation";
    public static final String TAG_ACTIVATION_HOLD_UNTIL = "ActivationHoldUntil";
    public static final String TAG_LAST_TICK = "LastTick";
    public static final String TAG_LAST_RESET = "LastReset";
    public static final String TAG_CURRENT_RESET_COOLDOWN = "CurrentResetCooldown";
    public static final String TAG_SPAWN_ENTRIES = "SpawnEntries";
    public static final String TAG_ACTIVE_ENTITIES = "ActiveEntities";
    public static final String TAG_SAVED_STATE = "SavedState";
    public static final String TAG_ACTIVE_COUNT = "ActiveCount";
    public static final String TAG_SHOW_ACTIVATION_RANGE = "ShowActivationRange";
    public static final String TAG_PAUSED = "Paused";
    public static final String TAG_PERIODIC_RESET = "PeriodicReset";
    public static final String TAG_SURVIVAL_OR_ADVENTURE_ONLY = "SurvivalOrAdventureOnly";
    public static final String TAG_USE_FACING = "UseFacing";
    public static final String TAG_EXTRA_FACING_OFFSET = "ExtraFacingOffset";

    private double activationDistance = DEFAULT_ACTIVATION_DISTANCE;
    /**
     * Ticks the block stays activated after the last activator was seen; see isActivated.
     */
    private int minimumActivationDuration = DEFAULT_MINIMUM_ACTIVATION_DURATION;
    /**
     * Half-width in blocks of the square around the block centre where spawns are placed.
     */
    private double horizontalRange = 4.0D;
    /**
     * Search depth for ground. A negative value means below the block only; see findGroundPosition
     * and getRandomVerticalOffset.
     */
    private double verticalRange = 2.0D;
    private int perSpawnCount = 1;
    /**
     * Spawns left. performSpawn subtracts the number actually added, unless infiniteSummon is set.
     */
    private int remainingCount = 20;
    private int minInterval = 5;
    private int maxInterval = 20;
    /**
     * Ticks until the next spawn attempt. serverTick subtracts the elapsed ticks, so time spent
     * unloaded also counts if LastTick was saved.
     */
    private int currentInterval = 0;
    /**
     * Cap on tracked entities alive within range. Zero turns the cap off.
     */
    private int maxActiveEntities = 5;
    private boolean infiniteSummon = false;
    /**
     * Length of the periodic-reset cooldown in ticks. currentResetCooldown counts down from it
     * only while no activator is present.
     */
    private long resetInterval = 0L;
    private long currentResetCooldown = 0L;
    private boolean showActivationRange = false;
    /**
     * New blocks start paused and spawn nothing until unpaused.
     */
    private boolean paused = true;
    private boolean periodicReset = false;
    private boolean survivalOrAdventureOnlyActivation = false;
    private boolean useFacing = true;
    private double extraFacingOffset = 0.0D;
    /**
     * Last active count computed on the server. It is saved as ActiveCount, so the client reads
     * this value instead of scanning.
     */
    private int trackedActiveEntities = 0;
    /**
     * Together with lastActiveSyncTick, records what was last sent to the client. -1 means nothing
     * has been sent yet.
     */
    private int lastSyncedActiveEntities = -1;
    private long lastActiveSyncTick = -1L;
    /**
     * Game tick of the last spawn that succeeded. -1 means none yet, or the data was exported to
     * an item.
     */
    private long lastActivationTick = -1L;
    private long lastTickTime = -1L;
    private long lastResetTick = -1L;
    /**
     * Game tick until which isActivated keeps reporting true after an activator was last seen.
     */
    private long activationHoldUntilTick = -1L;
    /**
     * Results of the staggered player and unit scans, reused on the ticks when a scan does not
     * run.
     */
    private boolean cachedPlayerActivatorInRange = false;
    private boolean cachedHywActivatorInRange = false;

    private final List<SpawnEntry> spawnEntries = new ArrayList<>();
    /**
     * UUIDs of entities this block spawned. It is pruned by cleanupDeadEntities, used to count
     * active entities, and saved as ActiveEntities.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    /**
     * Null until saveCurrentAsInitial runs or a SavedState key is loaded. Periodic reset is forced
     * off while this is null.
     */
    private SavedState savedState = null;

    /**
     * Active count cached with the game tick it was computed at. -1 in either field makes
     * getActiveEntityCount rescan.
     */
    private int cachedActiveCount = -1;
    private long lastCountTick = -1L;
    /**
     * All intervals below are in game ticks.
     */
    private static final int COUNT_CACHE_INTERVAL = 20;
    private static final int ACTIVE_COUNT_SYNC_INTERVAL = 5;
    private static final int PLAYER_ACTIVATOR_CHECK_INTERVAL = 10;
    private static final int HYW_ACTIVATOR_CHECK_INTERVAL = 10;
    private static final int FAILED_SPAWN_RETRY_INTERVAL = 20;
    /**
     * Salts added to the position hash in shouldRunStaggeredScan. Each kind of scan gets a
     * different salt, so the scans of one block fall on different ticks.
     */
    private static final int ACTIVE_COUNT_SCAN_SALT = 1103515245;
    private static final int PLAYER_ACTIVATOR_SCAN_SALT = 1812433253;
    private static final int HYW_ACTIVATOR_SCAN_SALT = 12345;
    private static final int DEAD_ENTITY_CLEANUP_SALT = -1640531527;

    /**
     * Every new block starts with one default entry: weight 1, level 1, equipment 0 before
     * normalization, no hold, free fight.
     */
    public SpawnPointBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPAWN_POINT.get(), pos, state);
        spawnEntries.add(new SpawnEntry(ResourceLocation.fromNamespaceAndPath("minecraft", "zombie"), 1, 1, 0, false, AttackStrategy.FREE_FIGHT));
    }

    /**
     * False for infinite, paused or still-stocked blocks. It is also false while any player has
     * this block's screen open, so the block is never removed during editing.
     */
    private boolean shouldRemoveWhenExhausted(ServerLevel level) {
        if (!removeWhenExhausted || infiniteSummon || remainingCount > 0 || paused) {
            return false;
        }
        for (Player player : level.players()) {
            if (player.containerMenu instanceof SpawnPointScreenHandler menu
                    && menu.getBlockPos().equals(getBlockPos())) {
                return false;
            }
        }
        return true;
    }

    /**
     * While set, serverTick returns at once until the StructureGroupManager reports this block's
     * member as complete.
     */
    private UUID structureGroupId;
    /**
     * Pause state to restore when the group releases the block without its own choice.
     */
    private boolean structureGroupOriginalPause;
    /**
     * Non-null only inside spawnStructureGroupContact. performSpawn then forces this UUID on the
     * entity it creates.
     */
    private UUID groupContactUuid;

    /**
     * Joining a group always pauses the block, and the original pause value is kept for release.
     * This does not call sync.
     */
    public void setStructureGroup(UUID id, boolean originalPause) {
        structureGroupId = id;
        structureGroupOriginalPause = originalPause;
        paused = true;
        setChanged();
    }

    public void releaseStructureGroup(UUID group) {
        releaseStructureGroup(group, structureGroupOriginalPause);
    }

    /**
     * Ignores releases for any other group id, and the group must not be null. Clearing
     * structureGroupId here lets serverTick run its normal path again.
     */
    public void releaseStructureGroup(UUID group, boolean pauseAfterCompletion) {
        if (!group.equals(structureGroupId)) {
            return;
        }
        paused = pauseAfterCompletion;
        structureGroupId = null;
        setChanged();
        sync();
    }

    /**
     * Acts only on a block in this group with exactly one entry, where that entry is a campaign
     * contact (entrySide of zero or more). The block is then pinned to that one contact: no range,
     * no further spawns, no removal, paused, with the expected UUID tracked so it counts as
     * active.
     */
    public void confirmStructureGroupContact(UUID group, UUID expected) {
        if (!group.equals(structureGroupId) || expected == null || spawnEntries.size() != 1
                || CampaignContacts.entrySide(spawnEntries.get(0).entityId()) < 0) {
            return;
        }
        perSpawnCount = 1;
        maxActiveEntities = 1;
        infiniteSummon = false;
        periodicReset = false;
        removeWhenExhausted = false;
        horizontalRange = 0.0D;
        verticalRange = 0.0D;
        remainingCount = 0;
        // Adding to a set, so confirming the same contact twice keeps one entry.
        spawnedEntities.add(expected);
        paused = true;
        setChanged();
        sync();
    }

    /**
     * Returns the expected UUID when that contact already exists or was just spawned, and null
     * when the group or entry does not qualify or the spawn failed. The settings are forced to a
     * single contact before the spawn. After a failure they stay that way, with remainingCount at
     * 1.
     */
    public UUID spawnStructureGroupContact(ServerLevel level, UUID group, UUID expected) {
        if (!group.equals(structureGroupId)) {
            return null;
        }
        if (spawnEntries.size() != 1 || CampaignContacts.entrySide(spawnEntries.get(0).entityId()) < 0) {
            return null;
        }
        perSpawnCount = 1;
        maxActiveEntities = 1;
        infiniteSummon = false;
        periodicReset = false;
        removeWhenExhausted = false;
        horizontalRange = 0.0D;
        verticalRange = 0.0D;
        // A contact this block already tracks is only confirmed, never spawned twice.
        if (spawnedEntities.contains(expected)) {
            confirmStructureGroupContact(group, expected);
            return expected;
        }
        // Allows exactly one spawn. perSpawnCount and maxActiveEntities are also 1, so
        // performSpawn adds at most one entity.
        remainingCount = 1;
        groupContactUuid = expected;
        // The finally clears groupContactUuid even if performSpawn throws, so later spawns never
        // reuse the forced UUID.
        try {
            if (performSpawn(level, level.random) == 0) {
                return null;
            }
        } finally {
            groupContactUuid = null;
        }
        confirmStructureGroupContact(group, expected);
        return expected;
    }

    /**
     * Runs only on the server. The order is: group gate, exhaustion removal, timers, scans, one
     * batched sync, then the spawn checks. The activation check runs before the early returns, so
     * the hold timer and the reset cooldown keep updating while spawning is blocked.
     */
    public void serverTick() {
        Level level = getLevel();
        if (level instanceof ServerLevel serverLevel) {
            // A block in a group does nothing, including timers, until its member is complete.
            if (structureGroupId != null) {
                StructureGroupManager groups = StructureGroupManager.get(serverLevel);
                if (!groups.isMemberComplete(structureGroupId, getBlockPos())) {
                    return;
                }
                // If the manager recorded a contact for this position, the block is pinned to it
                // before release, so it is not spawned again.
                UUID contact = groups.completedContactAt(structureGroupId, getBlockPos());
                if (contact != null) {
                    confirmStructureGroupContact(structureGroupId, contact);
                }
                releaseStructureGroup(structureGroupId, groups.pauseSpawnPointsAfterCompletion(
                        structureGroupId, structureGroupOriginalPause));
            }
            // Checked before the timers, so a block exhausted by the last tick is removed first.
            if (shouldRemoveWhenExhausted(serverLevel)) {
                serverLevel.removeBlock(getBlockPos(), false);
                return;
            }
            long gameTime = serverLevel.getGameTime();
            // Elapsed ticks, never less than 1. For example, with lastTickTime 100 and gameTime
            // 140, delta is 40, so a currentInterval of 30 drops straight to 0. After an item
            // export, LastTick is -1 and the first delta is 1.
            long delta = 1L;
            if (lastTickTime >= 0) {
                delta = Math.max(1L, gameTime - lastTickTime);
            }
            lastTickTime = gameTime;

            boolean needsSync = false;

            // Refreshes the active count once every 20 ticks, on a phase taken from the block
            // position.
            if (shouldRunStaggeredScan(gameTime, COUNT_CACHE_INTERVAL, ACTIVE_COUNT_SCAN_SALT)) {
                countActiveEntitiesInRange(serverLevel);
            }

            // Periodic reset cannot run without a snapshot, so a stale flag is cleared and sent to
            // the client.
            if (periodicReset && savedState == null) {
                periodicReset = false;
                needsSync = true;
            }

            // A paused block still checks for activators when a periodic reset is armed, because a
            // nearby activator holds the reset cooldown at full length. Otherwise no player scan
            // runs while paused.
            boolean activationRelevant = !paused || (periodicReset && savedState != null && resetInterval > 0);
            boolean activated = activationRelevant && isActivated(serverLevel, gameTime);

            int oldInterval = currentInterval;
            long oldResetCooldown = currentResetCooldown;
            // The result is never above the old int value, so the cast cannot overflow.
            if (currentInterval > 0) {
                currentInterval = (int) Math.max(0, currentInterval - delta);
                if (currentInterval != oldInterval) needsSync = true;
            }
            // While activated, the cooldown is held at resetInterval. Once no activator is present
            // it counts down by delta. For example, with resetInterval 600, the snapshot is
            // restored 600 ticks after the last activator leaves and the cooldown starts again.
            if (periodicReset && savedState != null && resetInterval > 0L) {
                if (activated) {
                    if (currentResetCooldown != resetInterval) {
                        currentResetCooldown = resetInterval;
                        needsSync = true;
                    }
                } else if (currentResetCooldown > 0L) {
                    currentResetCooldown = Math.max(0L, currentResetCooldown - delta);
                    if (currentResetCooldown != oldResetCooldown) {
                        needsSync = true;
                    }
                    // Requiring a positive old value means the restore happens once, on the step
                    // to zero, and not on every tick spent at zero.
                    if (currentResetCooldown == 0L && oldResetCooldown > 0L) {
                        restoreSavedState();
                        currentResetCooldown = resetInterval;
                        needsSync = true;
                    }
                }
            }

            // Every 100 ticks the block drops UUIDs of entities that are gone.
            if (shouldRunStaggeredScan(gameTime, 100, DEAD_ENTITY_CLEANUP_SALT)) {
                cleanupDeadEntities(serverLevel);
            }

            // One setChanged and sync cover every timer change made above in this tick.
            if (needsSync) {
                setChanged();
                sync();
            }

            // The checks are ordered cheapest first: pause, interval, capacity, activation.
            // activated was already computed above.
            if (paused) {
                return;
            }

            if (currentInterval > 0) {
                return;
            }

            // canAttemptSpawn may use an active count up to 20 ticks old. performSpawn counts
            // again before it spawns.
            if (!canAttemptSpawn(serverLevel)) {
                return;
            }

            if (!activated) {
                return;
            }

            // Uses the level's shared random source for entry choice, placement and the next
            // interval.
            int spawned = performSpawn(serverLevel, serverLevel.random);
            if (spawned > 0) {
                if (shouldRemoveWhenExhausted(serverLevel)) {
                    serverLevel.removeBlock(getBlockPos(), false);
                    return;
                }
                // Both timestamps record the last spawn that succeeded. lastResetTick is also set
                // by saveCurrentAsInitial and restoreSavedState.
                lastActivationTick = gameTime;
                lastResetTick = gameTime;
                currentInterval = computeNextInterval(serverLevel.random);
                setChanged();
                sync();
            } else {
                // After a failed attempt, such as no valid ground, a collision or a full cap, the
                // block waits at least 20 ticks even if the configured interval is shorter.
                currentInterval = Math.max(FAILED_SPAWN_RETRY_INTERVAL, computeNextInterval(serverLevel.random));
                setChanged();
                sync();
            }
        }
    }

    /**
     * Returns how many entities were actually added to the level, from 0 up to the batch size.
     */
    private int performSpawn(ServerLevel level, RandomSource random) {
        if (spawnEntries.isEmpty()) {
            return 0;
        }

        // For infinite blocks the limit is Integer.MAX_VALUE, so only perSpawnCount and the cap
        // bound the batch.
        int allowed = infiniteSummon ? Integer.MAX_VALUE : remainingCount;
        if (allowed <= 0) {
            return 0;
        }

        // Example: perSpawnCount 3, remainingCount 2, maxActiveEntities 5 and 4 active gives
        // toSpawn = min(3, 2) = 2, then min(2, 5 - 4) = 1.
        int toSpawn = Math.min(perSpawnCount, allowed);
        int currentActive = 0;
        if (maxActiveEntities > 0) {
            // A fresh count, not the cached one, so the batch never pushes the tracked total past
            // the cap.
            currentActive = countActiveEntitiesInRange(level);
            toSpawn = Math.min(toSpawn, Math.max(0, maxActiveEntities - currentActive));
            if (toSpawn <= 0) {
                return 0;
            }
        }

        int spawned = 0;
        for (int i = 0; i < toSpawn; i++) {
            // Each entity in a batch is chosen on its own, so one batch can mix entry types.
            SpawnEntry entry = chooseEntry(random);
            if (entry == null) {
                break;
            }

            // CampaignContacts resolves both plain entity ids and contact ids. A side of zero or
            // more marks a contact, which must stand on real ground.
            EntityType<?> entityType = CampaignContacts.entryType(entry.entityId());
            int contactSide = CampaignContacts.entrySide(entry.entityId());
            if (entityType == null) {
                continue;
            }
            // Uniform offset in [-horizontalRange, horizontalRange] from the block centre on each
            // axis. A range of 0 places the entity on the centre.
            double x = getBlockPos().getX() + 0.5 + Mth.nextDouble(random, -horizontalRange, horizontalRange);
            double z = getBlockPos().getZ() + 0.5 + Mth.nextDouble(random, -horizontalRange, horizontalRange);

            // Null when no standable column exists within the vertical range at this x/z.
            Double groundY = findGroundPosition(level, x, z);
            // With verticalRange 0, the search only tests the block level itself. This fallback
            // also accepts a sturdy block directly below, placing the contact at the spawn block's
            // own y.
            if (contactSide >= 0 && groundY == null && verticalRange == 0.0D) {
                BlockPos supportPos = BlockPos.containing(x, getBlockPos().getY() - 1, z);
                if (isValidGround(level, supportPos, level.getBlockState(supportPos))) {
                    groundY = getBlockPos().getY() + 0.0D;
                }
            }
            // A contact with no ground is skipped, with no fallback to a random height, so it
            // never floats or lands inside blocks.
            if (contactSide >= 0 && groundY == null) {
                continue;
            }
            // Entities that are not contacts and have no ground get a random y within the vertical
            // range of the block.
            double y = groundY != null ? groundY : getBlockPos().getY() + getRandomVerticalOffset(random);

            Entity entity = entityType.create(level);
            if (entity == null) {
                continue;
            }
            // Facing mode uses the block's placement yaw plus the extra offset. Otherwise the yaw
            // is random in [0, 360).
            float yaw = useFacing ? getSpawnYaw() : random.nextFloat() * 360.0F;
            entity.moveTo(x, y, z, yaw, 0.0F);
            // Entities that would overlap blocks or other collidable entities are thrown away and
            // not counted.
            if (!level.noCollision(entity)) {
                entity.discard();
                continue;
            }
            // Gives the group contact its expected UUID and a group tag before it enters the
            // level.
            if (groupContactUuid != null) {
                entity.setUUID(groupContactUuid);
                entity.addTag("hyw_structure_group_" + structureGroupId);
            }

            // Spawned units get the entry's equipment tier, need no supply, and take their spawn
            // spot as home.
            if (entity instanceof BaseCombatSupport support) {
                support.setEquipment(entry.equipmentLevel());
                support.setRequiresSupply(false);
                support.setHomePosition(BlockPos.containing(x, y, z));
            }

            if (entity instanceof BaseCombatEntity baseCombatEntity) {
                baseCombatEntity.applyLevelWithStats(entry.level());
                baseCombatEntity.setCommandHold(entry.hold());
                baseCombatEntity.setAttackStrategy(entry.attackStrategy());
            }

            // The previous-tick rotations are set as well, so interpolation starts at the spawn
            // yaw.
            if (entity instanceof BaseCombatEntity combatEntity) {
                combatEntity.setImmediateVisualRotation(yaw, yaw, 0.0F);
            } else if (entity instanceof LivingEntity livingEntity) {
                livingEntity.setYBodyRot(yaw);
                livingEntity.setYHeadRot(yaw);
                livingEntity.yBodyRotO = yaw;
                livingEntity.yHeadRotO = yaw;
            }

            // Faction, then attribute overrides, then contact setup: the contact setup runs on an
            // entity that already has its owner and attributes.
            applySpawnFaction(entity);
            if (entity instanceof LivingEntity living) {
                UnitAttributeEditor.apply(living, attributeOverrides, true);
            }
            if (contactSide >= 0 && entity instanceof BaseCombatEntity npc) {
                CampaignContacts.initialize(npc, contactSide);
            }
            // Tagged before it is added, together with its mount chain and riders, so
            // isHywActivator never treats it as an outside activator.
            markAsSpawnPointSpawned(entity);
            // Only entities the level accepted are tracked and counted.
            if (level.tryAddFreshEntityWithPassengers(entity)) {
                spawnedEntities.add(entity.getUUID());
                spawned++;
            }
        }

        // Uses the count from before the batch plus the new spawns instead of rescanning. With no
        // cap, the cache is cleared so the next read scans.
        if (spawned > 0) {
            if (!infiniteSummon) {
                remainingCount = Math.max(0, remainingCount - spawned);
            }

            if (maxActiveEntities > 0) {
                updateActiveCountCache(level, currentActive + spawned);
            } else {
                cachedActiveCount = -1;
                lastCountTick = -1L;
            }
        }

        return spawned;
    }

    /**
     * Example: placement yaw 170 plus offset 30 gives 200, which is wrapped to -160.
     */
    public float getSpawnYaw() {
        return (float) Mth.wrapDegrees(SpawnPointBlock.getPlacementYaw(getBlockState()) + extraFacingOffset);
    }

    /**
     * Scans one column from the top down and returns the y just above the first solid block with a
     * sturdy top and two non-solid blocks over it. The highest such floor in range wins.
     */
    private Double findGroundPosition(ServerLevel level, double x, double z) {
        BlockPos centerPos = getBlockPos();

        // Example: with the block at y 64 and verticalRange 2, the scan covers 66 down to 62. With
        // -3 it covers 64 down to 61, so a negative range only searches at and below the block.
        double minYOffset = verticalRange < 0 ? verticalRange : -verticalRange;
        double maxYOffset = verticalRange < 0 ? 0 : verticalRange;
        int minY = (int) Math.floor(centerPos.getY() + minYOffset);
        int maxY = (int) Math.ceil(centerPos.getY() + maxYOffset);

        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();

        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);

        for (int y = maxY; y >= minY; y--) {
            checkPos.set(blockX, y, blockZ);
            BlockState groundState = level.getBlockState(checkPos);

            if (isValidGround(level, checkPos, groundState)) {
                checkPos.set(blockX, y + 1, blockZ);
                BlockState aboveState1 = level.getBlockState(checkPos);

                checkPos.set(blockX, y + 2, blockZ);
                BlockState aboveState2 = level.getBlockState(checkPos);

                // checkPos is moved back to each above-position so isSolidRender sees the right
                // coordinates.
                if (!aboveState1.isSolidRender(level, checkPos.setY(y + 1))
                    && !aboveState2.isSolidRender(level, checkPos.setY(y + 2))) {
                    return (double) (y + 1);
                }
            }
        }

        return null;
    }

    /**
     * A negative range places the entity between verticalRange and the block's y. A positive range
     * places it anywhere within ± the range.
     */
    private double getRandomVerticalOffset(RandomSource random) {
        if (verticalRange < 0) {
            return Mth.nextDouble(random, verticalRange, 0);
        }
        return Mth.nextDouble(random, -verticalRange, verticalRange);
    }

    /**
     * Ground must be solid and have a sturdy top face, so slabs or glass that do not render as
     * solid fail.
     */
    private boolean isValidGround(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.isSolidRender(level, pos)) {
            return false;
        }

        if (!state.isFaceSturdy(level, pos, Direction.UP)) {
            return false;
        }

        return true;
    }

    /**
     * Weighted random pick. With weights 3 and 1, nextInt(4) values 0 to 2 pick the first entry
     * and 3 picks the second.
     */
    private SpawnEntry chooseEntry(RandomSource random) {
        if (spawnEntries.isEmpty()) {
            return null;
        }
        // The SpawnEntry constructor makes every weight at least 1.
        int totalWeight = spawnEntries.stream().mapToInt(SpawnEntry::weight).sum();
        if (totalWeight <= 0) {
            return spawnEntries.get(0);
        }
        int value = random.nextInt(totalWeight);
        int cumulative = 0;
        for (SpawnEntry entry : spawnEntries) {
            cumulative += entry.weight();
            if (value < cumulative) {
                return entry;
            }
        }
        return spawnEntries.get(spawnEntries.size() - 1);
    }

    /**
     * Returns a uniform tick count in [min, max], both inclusive. For example, 5 and 20 give 16
     * possible values. A max below min falls back to min, and zero for both means the next attempt
     * may run on the next tick.
     */
    private int computeNextInterval(RandomSource random) {
        if (minInterval <= 0 && maxInterval <= 0) {
            return 0;
        }
        int min = Math.max(0, minInterval);
        int max = Math.max(min, maxInterval);
        if (min == max) {
            return min;
        }
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Gate checked before activation. An empty entry list stops spawning for good until entries
     * are set again.
     */
    private boolean canAttemptSpawn(ServerLevel serverLevel) {
        if (spawnEntries.isEmpty()) {
            return false;
        }
        if (!infiniteSummon && remainingCount <= 0) {
            return false;
        }
        if (maxActiveEntities > 0) {
            int currentActive = getActiveEntityCount(serverLevel);
            if (currentActive >= maxActiveEntities) {
                return false;
            }
        }
        return true;
    }

    /**
     * ServerLevel.getEntity returns null for entities that are not loaded, so entities in unloaded
     * chunks are dropped along with dead ones. Live survivors are tagged again so riders that
     * joined later carry the marker.
     */
    private void cleanupDeadEntities(ServerLevel serverLevel) {
        if (spawnedEntities.isEmpty()) {
            return;
        }
        int sizeBefore = spawnedEntities.size();
        spawnedEntities.removeIf(uuid -> {
            Entity entity = serverLevel.getEntity(uuid);
            if (entity == null || !entity.isAlive()) {
                return true;
            } else {
                markAsSpawnPointSpawned(entity);
                return false;
            }
        });
        // The set shrank, so the cached count is refreshed at once.
        if (spawnedEntities.size() != sizeBefore) {
            cachedActiveCount = -1;
            countActiveEntitiesInRange(serverLevel);
        }
    }

    /**
     * Counts tracked entities that are alive and inside a cube reaching twice activationDistance
     * from the block. For example, a distance of 32 gives 64 blocks each way. With no distance, the
     * server counts every tracked entity that is alive. With nothing tracked, the count is 0.
     */
    private int countActiveEntitiesInRange(Level level) {
        if (level == null) {
            return trackedActiveEntities;
        }
        if (spawnedEntities.isEmpty() || (activationDistance <= 0 && !(level instanceof ServerLevel))) {
            updateActiveCountCache(level, 0);
            return 0;
        }

        // The count uses double the activation radius, so units that wandered outside the
        // activation range still count toward the cap.
        double scanRadius = activationDistance * 2.0D;
        AABB scanBox = new AABB(
                getBlockPos().getX() - scanRadius,
                getBlockPos().getY() - scanRadius,
                getBlockPos().getZ() - scanRadius,
                getBlockPos().getX() + scanRadius + 1,
                getBlockPos().getY() + scanRadius + 1,
                getBlockPos().getZ() + scanRadius + 1
        );

        int activeCount;
        // The server looks up each tracked UUID directly. Any other level scans the box for
        // entities whose UUIDs are tracked.
        if (level instanceof ServerLevel serverLevel) {
            activeCount = 0;
            for (UUID uuid : spawnedEntities) {
                Entity entity = serverLevel.getEntity(uuid);
                if (entity != null && entity.isAlive()
                        && (activationDistance <= 0 || entity.getBoundingBox().intersects(scanBox))) {
                    markAsSpawnPointSpawned(entity);
                    activeCount++;
                }
            }
        } else {
            activeCount = level.getEntities(
                    (Entity) null,
                    scanBox,
                    candidate -> candidate != null
                            && spawnedEntities.contains(candidate.getUUID())
                            && candidate.isAlive()
            ).size();
        }
        updateActiveCountCache(level, activeCount);

        return activeCount;
    }

    /**
     * Also pushes the new count to trackedActiveEntities, which may trigger a sync.
     */
    private void updateActiveCountCache(Level level, int newCount) {
        cachedActiveCount = newCount;
        lastCountTick = level == null ? -1L : level.getGameTime();
        updateTrackedActiveEntities(level, newCount);
    }

    /**
     * Clients always read the synced value. The server reuses the cache for up to 20 ticks, then
     * rescans.
     */
    public int getActiveEntityCount(Level level) {
        if (level == null) {
            return trackedActiveEntities;
        }

        if (level.isClientSide) {
            return trackedActiveEntities;
        }

        long gameTime = level.getGameTime();
        if (cachedActiveCount >= 0 && lastCountTick >= 0 && (gameTime - lastCountTick) < COUNT_CACHE_INTERVAL) {
            return cachedActiveCount;
        }

        return countActiveEntitiesInRange(level);
    }

    /**
     * Makes a scan run once every `interval` ticks, on a phase set by the block position and salt.
     * For example, with interval 10 and phase 3, it runs at ticks 3, 13, 23 and so on. floorMod
     * keeps the phase non-negative even when the hash arithmetic is negative or overflows.
     */
    private boolean shouldRunStaggeredScan(long gameTime, int interval, int salt) {
        int safeInterval = Math.max(1, interval);
        int phase = Math.floorMod(getBlockPos().hashCode() * 31 + salt, safeInterval);
        return Math.floorMod(gameTime, safeInterval) == phase;
    }

    /**
     * An unchanged count only seeds the sync bookkeeping the first time. A changed count is
     * stored, and on the server it is synced when it differs from the last value sent or 5 ticks
     * have passed.
     */
    private void updateTrackedActiveEntities(Level level, int newCount) {
        if (trackedActiveEntities == newCount) {
            if (level != null && !level.isClientSide) {
                long gameTime = level.getGameTime();
                if (lastSyncedActiveEntities < 0) {
                    lastSyncedActiveEntities = newCount;
                }
                if (lastActiveSyncTick < 0L) {
                    lastActiveSyncTick = gameTime;
                }
            }
            return;
        }
        trackedActiveEntities = newCount;

        if (level == null || level.isClientSide) {
            return;
        }

        long gameTime = level.getGameTime();
        if (newCount != lastSyncedActiveEntities
                || lastSyncedActiveEntities < 0
                || (gameTime - lastActiveSyncTick) >= ACTIVE_COUNT_SYNC_INTERVAL) {
            lastSyncedActiveEntities = newCount;
            lastActiveSyncTick = gameTime;
            setChanged();
            sync();
        }
    }

    /**
     * Restores the configuration, spawn entries and extra options from the snapshot. Pause,
     * periodic reset, range display and the tracked entity UUIDs are kept, so entities already out
     * still count toward the cap.
     */
    public void restoreSavedState() {
        if (savedState == null) {
            return;
        }

        readExtraOptions(savedExtraOptions);
        activationDistance = savedState.activationDistance();
        minimumActivationDuration = savedState.minimumActivationDuration();
        horizontalRange = savedState.horizontalRange();
        verticalRange = savedState.verticalRange();
        perSpawnCount = savedState.perSpawnCount();
        remainingCount = savedState.remainingCount();
        minInterval = savedState.minInterval();
        maxInterval = savedState.maxInterval();
        currentInterval = savedState.currentInterval();
        maxActiveEntities = savedState.maxActiveEntities();
        infiniteSummon = savedState.infiniteSummon();
        survivalOrAdventureOnlyActivation = savedState.survivalOrAdventureOnlyActivation();
        useFacing = savedState.useFacing();
        extraFacingOffset = savedState.extraFacingOffset();
        resetInterval = savedState.resetInterval();

        // Copies the snapshot's entries into the live list, so later edits leave the snapshot
        // unchanged.
        spawnEntries.clear();
        spawnEntries.addAll(savedState.spawnEntries());
        migrateCampaignContact();

        // Stamped with the restore time. A block with no level gets -1.
        lastResetTick = getLevel() != null ? getLevel().getGameTime() : -1;
        if (periodicReset && resetInterval > 0L) {
            currentResetCooldown = resetInterval;
        }

        Level currentLevel = getLevel();
        if (currentLevel != null && !currentLevel.isClientSide) {
            cachedActiveCount = -1;
            countActiveEntitiesInRange(currentLevel);
        }

        setChanged();
        sync();
    }

    /**
     * Captures the current settings and entry list as the state that restoreSavedState returns to,
     * then restarts the reset cooldown if periodic reset is on.
     */
    public void saveCurrentAsInitial() {
        savedExtraOptions = extraOptionsTag();
        // The entry list is copied. The entries are immutable records, so later edits to the live
        // list cannot change the snapshot.
        savedState = new SavedState(
                activationDistance,
                minimumActivationDuration,
                horizontalRange,
                verticalRange,
                perSpawnCount,
                remainingCount,
                minInterval,
                maxInterval,
                currentInterval,
                maxActiveEntities,
                infiniteSummon,
                survivalOrAdventureOnlyActivation,
                useFacing,
                extraFacingOffset,
                resetInterval,
                new ArrayList<>(spawnEntries)
        );
        // Without a level, the previous reset tick is kept instead of becoming -1.
        lastResetTick = getLevel() != null ? getLevel().getGameTime() : lastResetTick;
        if (periodicReset && resetInterval > 0L) {
            currentResetCooldown = resetInterval;
        }

        Level currentLevel = getLevel();
        if (currentLevel != null && !currentLevel.isClientSide) {
            cachedActiveCount = -1;
            countActiveEntitiesInRange(currentLevel);
        }

        setChanged();
        sync();
    }

    /**
     * Returns the live list. Changes made through it skip setChanged, sync and the weight filter.
     */
    public List<SpawnEntry> getSpawnEntries() {
        return spawnEntries;
    }

    /**
     * Names the first entry: contacts use their own name, registered entity types use their
     * description, and unknown ids show the raw id text. Returns null when there are no entries.
     */
    public Component getPrimaryEntryName() {
        if (spawnEntries.isEmpty()) {
            return null;
        }
        ResourceLocation id = spawnEntries.get(0).entityId();
        if (CampaignContacts.entrySide(id) >= 0) {
            return CampaignContacts.entryName(id);
        }
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .map(EntityType::getDescription)
                .orElse(Component.literal(id.toString()));
    }

    /**
     * Keeps only entries with a positive weight. An empty list leaves the block unable to spawn.
     */
    public void setSpawnEntries(List<SpawnEntry> entries) {
        spawnEntries.clear();
        entries.stream().filter(entry -> entry.weight() > 0).forEach(spawnEntries::add);
        setChanged();
        sync();
    }

    /**
     * Negative values become 0, which removes the distance limit on activation.
     */
    public void setActivationDistance(double activationDistance) {
        this.activationDistance = Math.max(0.0D, activationDistance);
        setChanged();
        sync();
    }

    public double getActivationDistance() {
        return activationDistance;
    }

    public int getMinimumActivationDuration() {
        return minimumActivationDuration;
    }

    public void setMinimumActivationDuration(int minimumActivationDuration) {
        this.minimumActivationDuration = Math.max(0, minimumActivationDuration);
        setChanged();
        sync();
    }

    public double getHorizontalRange() {
        return horizontalRange;
    }

    public void setHorizontalRange(double horizontalRange) {
        this.horizontalRange = Math.max(0.0D, horizontalRange);
        setChanged();
        sync();
    }

    public double getVerticalRange() {
        return verticalRange;
    }

    /**
     * Not clamped, because a negative vertical range is a valid setting that means below the block
     * only.
     */
    public void setVerticalRange(double verticalRange) {
        this.verticalRange = verticalRange;
        setChanged();
        sync();
    }

    public int getPerSpawnCount() {
        return perSpawnCount;
    }

    /**
     * At least 1, so a spawn attempt always tries one entity.
     */
    public void setPerSpawnCount(int perSpawnCount) {
        this.perSpawnCount = Math.max(1, perSpawnCount);
        setChanged();
        sync();
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = Math.max(0, remainingCount);
        setChanged();
        sync();
    }

    public int getMinInterval() {
        return minInterval;
    }

    public void setMinInterval(int minInterval) {
        this.minInterval = Math.max(0, minInterval);
        setChanged();
        sync();
    }

    public int getMaxInterval() {
        return maxInterval;
    }

    /**
     * Min and max are clamped separately here. computeNextInterval handles a max below min by
     * using min.
     */
    public void setMaxInterval(int maxInterval) {
        this.maxInterval = Math.max(0, maxInterval);
        setChanged();
        sync();
    }

    public int getCurrentInterval() {
        return currentInterval;
    }

    public void setCurrentInterval(int currentInterval) {
        this.currentInterval = Math.max(0, currentInterval);
        setChanged();
        sync();
    }

    public int getMaxActiveEntities() {
        return maxActiveEntities;
    }

    /**
     * Zero turns the cap off; the value is never negative.
     */
    public void setMaxActiveEntities(int maxActiveEntities) {
        this.maxActiveEntities = Math.max(0, maxActiveEntities);
        setChanged();
        sync();
    }

    public boolean isInfiniteSummon() {
        return infiniteSummon;
    }

    /**
     * The remaining count is left as it is. applyConfiguration, by contrast, sets it to zero when
     * infinite.
     */
    public void setInfiniteSummon(boolean infiniteSummon) {
        this.infiniteSummon = infiniteSummon;
        setChanged();
        sync();
    }

    public long getResetInterval() {
        return resetInterval;
    }

    /**
     * Changing the length does not restart the cooldown already running.
     */
    public void setResetInterval(long resetInterval) {
        this.resetInterval = Math.max(0L, resetInterval);
        setChanged();
        sync();
    }

    public long getCurrentResetCooldown() {
        return currentResetCooldown;
    }

    public void setCurrentResetCooldown(long currentResetCooldown) {
        this.currentResetCooldown = Math.max(0L, currentResetCooldown);
        setChanged();
        sync();
    }

    public boolean isShowActivationRange() {
        return showActivationRange;
    }

    public void setShowActivationRange(boolean showActivationRange) {
        this.showActivationRange = showActivationRange;
        setChanged();
        sync();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        setChanged();
        sync();
    }

    public boolean isPeriodicResetEnabled() {
        return periodicReset;
    }

    /**
     * Stays off unless a snapshot exists. Turning it on with no cooldown left and a positive
     * interval starts a full cooldown.
     */
    public void setPeriodicReset(boolean periodicReset) {
        boolean newValue = periodicReset && savedState != null;
        this.periodicReset = newValue;
        if (newValue && currentResetCooldown <= 0L && resetInterval > 0L) {
            currentResetCooldown = resetInterval;
        }
        setChanged();
        sync();
    }

    public boolean isSurvivalOrAdventureOnlyActivation() {
        return survivalOrAdventureOnlyActivation;
    }

    public void setSurvivalOrAdventureOnlyActivation(boolean survivalOrAdventureOnlyActivation) {
        this.survivalOrAdventureOnlyActivation = survivalOrAdventureOnlyActivation;
        setChanged();
        sync();
    }

    public boolean isUseFacing() {
        return useFacing;
    }

    public void setUseFacing(boolean useFacing) {
        this.useFacing = useFacing;
        setChanged();
        sync();
    }

    public double getExtraFacingOffset() {
        return extraFacingOffset;
    }

    /**
     * Degrees added to the placement yaw in getSpawnYaw, wrapped there into [-180, 180).
     */
    public void setExtraFacingOffset(double extraFacingOffset) {
        this.extraFacingOffset = extraFacingOffset;
        setChanged();
        sync();
    }

    /**
     * Applies a whole configuration at once, with the same clamps as the single setters. It also
     * forces maxInterval to at least minInterval and sets remainingCount to zero for infinite
     * blocks.
     */
    public void applyConfiguration(
            double activationDistance,
            int minimumActivationDuration,
            double horizontalRange,
            double verticalRange,
            int perSpawnCount,
            int remainingCount,
            int minInterval,
            int maxInterval,
            int currentInterval,
            int maxActiveEntities,
            boolean infiniteSummon,
            boolean showActivationRange,
            boolean paused,
            boolean periodicReset,
            boolean survivalOrAdventureOnlyActivation,
            boolean useFacing,
            double extraFacingOffset,
            long resetInterval,
            long currentResetCooldown,
            List<SpawnEntry> entries
    ) {
        this.activationDistance = Math.max(0.0D, activationDistance);
        this.minimumActivationDuration = Math.max(0, minimumActivationDuration);
        this.horizontalRange = Math.max(0.0D, horizontalRange);
        this.verticalRange = verticalRange;
        this.perSpawnCount = Math.max(1, perSpawnCount);
        this.remainingCount = Math.max(0, remainingCount);
        this.minInterval = Math.max(0, minInterval);
        // Example: min 10 and max 4 store max as 10.
        this.maxInterval = Math.max(this.minInterval, maxInterval);
        this.currentInterval = Math.max(0, currentInterval);
        this.maxActiveEntities = Math.max(0, maxActiveEntities);
        this.infiniteSummon = infiniteSummon;
        this.showActivationRange = showActivationRange;
        this.paused = paused;
        this.survivalOrAdventureOnlyActivation = survivalOrAdventureOnlyActivation;
        this.useFacing = useFacing;
        this.extraFacingOffset = extraFacingOffset;
        // Periodic reset requires an existing snapshot, exactly as in setPeriodicReset.
        boolean periodicResetEnabled = periodicReset && savedState != null;
        this.periodicReset = periodicResetEnabled;
        this.resetInterval = Math.max(0L, resetInterval);
        this.currentResetCooldown = Math.max(0L, currentResetCooldown);
        if (periodicResetEnabled && this.currentResetCooldown <= 0L && this.resetInterval > 0L) {
            this.currentResetCooldown = this.resetInterval;
        }

        spawnEntries.clear();
        entries.stream().filter(entry -> entry.weight() > 0).forEach(spawnEntries::add);

        // An infinite block ignores remainingCount, so it is zeroed here and will read 0 if
        // infinite is later turned off.
        if (this.infiniteSummon) {
            this.remainingCount = 0;
        }

        setChanged();
        sync();
    }

    public SavedState getSavedState() {
        return savedState;
    }

    public long getLastActivationTick() {
        return lastActivationTick;
    }

    public long getLastResetTick() {
        return lastResetTick;
    }

    public long getLastTickTime() {
        return lastTickTime;
    }

    /**
     * Missing numeric and boolean keys load as zero or false, not the field defaults, except for
     * the keys below that check for presence first. A 10 in a list read is the compound tag type.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readExtraOptions(tag);
        savedExtraOptions = tag.getCompound("SavedExtraOptions").copy();
        structureGroupId = tag.hasUUID("StructureGroup") ? tag.getUUID("StructureGroup") : null;
        structureGroupOriginalPause = tag.getBoolean("StructureGroupOriginalPause");
        // A missing distance loads as 0, which means no distance limit.
        activationDistance = tag.getDouble(TAG_ACTIVATION_DISTANCE);
        minimumActivationDuration = tag.contains(TAG_MINIMUM_ACTIVATION_DURATION, Tag.TAG_INT)
                ? Math.max(0, tag.getInt(TAG_MINIMUM_ACTIVATION_DURATION))
                : DEFAULT_MINIMUM_ACTIVATION_DURATION;
        horizontalRange = tag.getDouble(TAG_HORIZONTAL_RANGE);
        verticalRange = tag.getDouble(TAG_VERTICAL_RANGE);
        perSpawnCount = tag.getInt(TAG_PER_SPAWN);
        remainingCount = tag.getInt(TAG_REMAINING);
        minInterval = tag.getInt(TAG_MIN_INTERVAL);
        maxInterval = tag.getInt(TAG_MAX_INTERVAL);
        currentInterval = tag.getInt(TAG_CURRENT_INTERVAL);
        maxActiveEntities = tag.getInt(TAG_MAX_ACTIVE);
        infiniteSummon = tag.getBoolean(TAG_INFINITE);
        showActivationRange = tag.getBoolean(TAG_SHOW_ACTIVATION_RANGE);
        paused = tag.getBoolean(TAG_PAUSED);
        periodicReset = tag.getBoolean(TAG_PERIODIC_RESET);
        survivalOrAdventureOnlyActivation = tag.getBoolean(TAG_SURVIVAL_OR_ADVENTURE_ONLY);
        // useFacing defaults to true when the key is absent.
        useFacing = !tag.contains(TAG_USE_FACING, Tag.TAG_BYTE) || tag.getBoolean(TAG_USE_FACING);
        extraFacingOffset = tag.contains(TAG_EXTRA_FACING_OFFSET, Tag.TAG_DOUBLE)
                ? tag.getDouble(TAG_EXTRA_FACING_OFFSET) : 0.0D;
        resetInterval = tag.getLong(TAG_RESET_INTERVAL);
        currentResetCooldown = tag.getLong(TAG_CURRENT_RESET_COOLDOWN);
        lastActivationTick = tag.getLong(TAG_LAST_ACTIVATION);
        activationHoldUntilTick = tag.contains(TAG_ACTIVATION_HOLD_UNTIL, Tag.TAG_LONG)
                ? tag.getLong(TAG_ACTIVATION_HOLD_UNTIL) : -1L;
        lastTickTime = tag.getLong(TAG_LAST_TICK);
        lastResetTick = tag.getLong(TAG_LAST_RESET);

        if (tag.contains(TAG_ACTIVE_COUNT, Tag.TAG_INT)) {
            trackedActiveEntities = tag.getInt(TAG_ACTIVE_COUNT);
        } else {
            trackedActiveEntities = 0;
        }
        // The loaded count is treated as already synced, so the first tick does not resend an
        // unchanged value.
        lastSyncedActiveEntities = trackedActiveEntities;
        lastActiveSyncTick = level != null ? level.getGameTime() : -1L;

        spawnEntries.clear();
        // Entries that SpawnEntry.fromTag rejects, because they lack an id or have a weight of
        // zero or less, are dropped.
        ListTag listTag = tag.getList(TAG_SPAWN_ENTRIES, Tag.TAG_COMPOUND);
        for (Tag entryTag : listTag) {
            if (entryTag instanceof CompoundTag entryCompound) {
                SpawnEntry entry = SpawnEntry.fromTag(entryCompound);
                if (entry != null) {
                    spawnEntries.add(entry);
                }
            }
        }
        // Runs after the entries are loaded, so a stored contact replaces them.
        migrateCampaignContact();

        spawnedEntities.clear();
        ListTag activeList = tag.getList(TAG_ACTIVE_ENTITIES, Tag.TAG_INT_ARRAY);
        for (Tag activeTag : activeList) {
            // Only int arrays of four ints are read as UUIDs; other tags in the list are skipped.
            if (activeTag instanceof IntArrayTag uuidTag && uuidTag.getAsIntArray().length == 4) {
                spawnedEntities.add(NbtUtils.loadUUID(uuidTag));
            }
        }

        // A snapshot is loaded only when the key holds a compound. Periodic reset is switched off
        // below if there is none.
        if (tag.contains(TAG_SAVED_STATE, Tag.TAG_COMPOUND)) {
            savedState = SavedState.fromTag(tag.getCompound(TAG_SAVED_STATE));
        } else {
            savedState = null;
        }
        if (periodicReset && savedState == null) {
            periodicReset = false;
        }

        if (level != null && level.isClientSide) {
        }
    }

    /**
     * The extra-option keys are merged at the root level so loadAdditional can read them straight
     * from the same tag.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // merge copies the extra-option keys into the root tag, overwriting any keys with the same
        // names.
        tag.merge(extraOptionsTag());
        tag.put("SavedExtraOptions", savedExtraOptions.copy());
        if (structureGroupId != null) {
            tag.putUUID("StructureGroup", structureGroupId);
            tag.putBoolean("StructureGroupOriginalPause", structureGroupOriginalPause);
        }
        tag.putDouble(TAG_ACTIVATION_DISTANCE, activationDistance);
        tag.putInt(TAG_MINIMUM_ACTIVATION_DURATION, minimumActivationDuration);
        tag.putDouble(TAG_HORIZONTAL_RANGE, horizontalRange);
        tag.putDouble(TAG_VERTICAL_RANGE, verticalRange);
        tag.putInt(TAG_PER_SPAWN, perSpawnCount);
        tag.putInt(TAG_REMAINING, remainingCount);
        tag.putInt(TAG_MIN_INTERVAL, minInterval);
        tag.putInt(TAG_MAX_INTERVAL, maxInterval);
        tag.putInt(TAG_CURRENT_INTERVAL, currentInterval);
        tag.putInt(TAG_MAX_ACTIVE, maxActiveEntities);
        tag.putBoolean(TAG_INFINITE, infiniteSummon);
        tag.putBoolean(TAG_SHOW_ACTIVATION_RANGE, showActivationRange);
        tag.putBoolean(TAG_PAUSED, paused);
        tag.putBoolean(TAG_PERIODIC_RESET, periodicReset);
        tag.putBoolean(TAG_SURVIVAL_OR_ADVENTURE_ONLY, survivalOrAdventureOnlyActivation);
        tag.putBoolean(TAG_USE_FACING, useFacing);
        tag.putDouble(TAG_EXTRA_FACING_OFFSET, extraFacingOffset);
        tag.putLong(TAG_RESET_INTERVAL, resetInterval);
        tag.putLong(TAG_CURRENT_RESET_COOLDOWN, currentResetCooldown);
        tag.putLong(TAG_LAST_ACTIVATION, lastActivationTick);
        tag.putLong(TAG_ACTIVATION_HOLD_UNTIL, activationHoldUntilTick);
        tag.putLong(TAG_LAST_TICK, lastTickTime);
        tag.putLong(TAG_LAST_RESET, lastResetTick);
        tag.putInt(TAG_ACTIVE_COUNT, trackedActiveEntities);

        ListTag listTag = new ListTag();
        for (SpawnEntry entry : spawnEntries) {
            listTag.add(entry.toTag());
        }
        tag.put(TAG_SPAWN_ENTRIES, listTag);

        ListTag activeList = new ListTag();
        for (UUID uuid : spawnedEntities) {
            activeList.add(NbtUtils.createUUID(uuid));
        }
        tag.put(TAG_ACTIVE_ENTITIES, activeList);

        if (savedState != null) {
            tag.put(TAG_SAVED_STATE, savedState.toTag());
        }
    }

    /**
     * The client receives the full saved state, including the snapshot, the tracked UUIDs and
     * ActiveCount, which getActiveEntityCount reads on the client.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        if (level != null && !level.isClientSide) {
        }
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Marks the block for an update so the server sends the update packet to clients. Does nothing
     * when the block entity has no level.
     */
    public void sync() {
        Level level = getLevel();
        if (level == null) {
            return;
        }
        level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Writes a tag stripped of runtime state into the item, so a block placed from it starts
     * fresh.
     */
    public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag tag = createItemExportTag(registries);
        BlockItem.setBlockEntityData(stack, getType(), tag);
    }

    /**
     * Removes group membership, tracked entities and timestamps, all set to -1, so a block placed
     * from the item has no tie to the world it came from. Timers are clamped to zero or more.
     */
    private CompoundTag createItemExportTag(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.remove("StructureGroup");
        tag.remove("StructureGroupOriginalPause");
        tag.put(TAG_ACTIVE_ENTITIES, new ListTag());
        tag.putInt(TAG_ACTIVE_COUNT, 0);
        tag.putLong(TAG_LAST_ACTIVATION, -1L);
        tag.putLong(TAG_ACTIVATION_HOLD_UNTIL, -1L);
        tag.putLong(TAG_LAST_TICK, -1L);
        tag.putLong(TAG_LAST_RESET, -1L);

        int clampedInterval = Math.max(0, tag.getInt(TAG_CURRENT_INTERVAL));
        tag.putInt(TAG_CURRENT_INTERVAL, clampedInterval);
        long clampedReset = Math.max(0L, tag.getLong(TAG_CURRENT_RESET_COOLDOWN));
        tag.putLong(TAG_CURRENT_RESET_COOLDOWN, clampedReset);
        return tag;
    }

    /**
     * One weighted spawn option, resolved through CampaignContacts so a contact id works like an
     * entity id.
     */
    public record SpawnEntry(
            ResourceLocation entityId,
            int weight,
            int level,
            int equipmentLevel,
            boolean hold,
            AttackStrategy attackStrategy
    ) {
        /**
         * Weight and level are at least 1, the equipment tier is normalized for the entity type,
         * and a null strategy becomes FREE_FIGHT.
         */
        public SpawnEntry {
            weight = Math.max(1, weight);
            level = Math.max(1, level);
            equipmentLevel = normalizeEquipmentLevel(entityId, equipmentLevel);
            attackStrategy = attackStrategy == null ? AttackStrategy.FREE_FIGHT : attackStrategy;
        }

        /**
         * Returns null for a tag without an id or with a weight of zero or less, so callers drop
         * it.
         */
        public static SpawnEntry fromTag(CompoundTag tag) {
            if (!tag.contains("id")) {
                return null;
            }
            ResourceLocation id = ResourceLocation.parse(tag.getString("id"));
            int weight = tag.getInt("weight");
            if (weight <= 0) {
                return null;
            }
            // A missing level becomes 1, and values below 1 are raised to 1.
            int level = tag.contains("level") ? Math.max(1, tag.getInt("level")) : 1;
            // Without an equipment_level key, the entity type's default tier is used. With the
            // key, the format marker picks current or legacy normalization.
            int equipmentLevel = tag.contains("equipment_level")
                    ? normalizeEquipmentLevel(id, tag.getInt("equipment_level"), tag.contains(TAG_ENTRY_EQUIPMENT_TIER_FORMAT))
                    : UnitTierRegistry.getDefaultTier(CampaignContacts.entryType(id));
            boolean hold = tag.getBoolean("hold");
            // The strategy id goes to AttackStrategy.fromId. If that returns null, the constructor
            // falls back to FREE_FIGHT.
            AttackStrategy strategy = AttackStrategy.fromId(tag.getString("attack_strategy"));
            return new SpawnEntry(id, weight, level, equipmentLevel, hold, strategy);
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", entityId.toString());
            tag.putInt("weight", Math.max(1, weight));
            tag.putInt("level", Math.max(1, level));
            tag.putInt("equipment_level", normalizeEquipmentLevel(entityId, equipmentLevel));
            // The format marker makes later reads use current tier normalization instead of the
            // legacy conversion.
            tag.putInt(TAG_ENTRY_EQUIPMENT_TIER_FORMAT, EQUIPMENT_TIER_FORMAT_VERSION);
            tag.putBoolean("hold", hold);
            tag.putString("attack_strategy", attackStrategy.getId());
            return tag;
        }

        private static final int EQUIPMENT_TIER_FORMAT_VERSION = 1;

        /**
         * Negative levels are raised to 0 before normalization for the resolved entity type.
         */
        private static int normalizeEquipmentLevel(ResourceLocation entityId, int equipmentLevel) {
            EntityType<?> entityType = CampaignContacts.entryType(entityId);
            return UnitTierRegistry.normalizeTier(entityType, Math.max(0, equipmentLevel));
        }

        /**
         * Tags from before the format marker existed are converted with the legacy rule, without
         * clamping to 0 first.
         */
        private static int normalizeEquipmentLevel(ResourceLocation entityId, int equipmentLevel, boolean currentFormat) {
            EntityType<?> entityType = CampaignContacts.entryType(entityId);
            if (currentFormat) {
                return UnitTierRegistry.normalizeTier(entityType, Math.max(0, equipmentLevel));
            }
            return UnitTierRegistry.normalizeLegacyEquipmentLevel(entityType, equipmentLevel);
        }
    }

    /**
     * Snapshot of the restorable settings. Pause, range display, periodic reset, timers and
     * tracked entities are not part of it.
     */
    public record SavedState(
            double activationDistance,
            int minimumActivationDuration,
            double horizontalRange,
            double verticalRange,
            int perSpawnCount,
            int remainingCount,
            int minInterval,
            int maxInterval,
            int currentInterval,
            int maxActiveEntities,
            boolean infiniteSummon,
            boolean survivalOrAdventureOnlyActivation,
            boolean useFacing,
            double extraFacingOffset,
            long resetInterval,
            List<SpawnEntry> spawnEntries
    ) {
        /**
         * Uses the same keys as the block's own save, so one key set describes both.
         */
        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble(TAG_ACTIVATION_DISTANCE, activationDistance);
            tag.putInt(TAG_MINIMUM_ACTIVATION_DURATION, minimumActivationDuration);
            tag.putDouble(TAG_HORIZONTAL_RANGE, horizontalRange);
            tag.putDouble(TAG_VERTICAL_RANGE, verticalRange);
            tag.putInt(TAG_PER_SPAWN, perSpawnCount);
            tag.putInt(TAG_REMAINING, remainingCount);
            tag.putInt(TAG_MIN_INTERVAL, minInterval);
            tag.putInt(TAG_MAX_INTERVAL, maxInterval);
            tag.putInt(TAG_CURRENT_INTERVAL, currentInterval);
            tag.putInt(TAG_MAX_ACTIVE, maxActiveEntities);
            tag.putBoolean(TAG_INFINITE, infiniteSummon);
            tag.putBoolean(TAG_SURVIVAL_OR_ADVENTURE_ONLY, survivalOrAdventureOnlyActivation);
            tag.putBoolean(TAG_USE_FACING, useFacing);
            tag.putDouble(TAG_EXTRA_FACING_OFFSET, extraFacingOffset);
            tag.putLong(TAG_RESET_INTERVAL, resetInterval);

            ListTag listTag = new ListTag();
            for (SpawnEntry entry : spawnEntries) {
                listTag.add(entry.toTag());
            }
            tag.put(TAG_SPAWN_ENTRIES, listTag);

            return tag;
        }

        /**
         * Missing keys read as zero or false, except the activation duration (default 200), facing
         * (default true) and the facing offset (default 0). Invalid entries are dropped as in
         * loadAdditional.
         */
        public static SavedState fromTag(CompoundTag tag) {
            double activationDistance = tag.getDouble(TAG_ACTIVATION_DISTANCE);
            int minimumActivationDuration = tag.contains(TAG_MINIMUM_ACTIVATION_DURATION, Tag.TAG_INT)
                    ? Math.max(0, tag.getInt(TAG_MINIMUM_ACTIVATION_DURATION))
                    : DEFAULT_MINIMUM_ACTIVATION_DURATION;
            double horizontalRange = tag.getDouble(TAG_HORIZONTAL_RANGE);
            double verticalRange = tag.getDouble(TAG_VERTICAL_RANGE);
            int perSpawn = tag.getInt(TAG_PER_SPAWN);
            int remaining = tag.getInt(TAG_REMAINING);
            int minInterval = tag.getInt(TAG_MIN_INTERVAL);
            int maxInterval = tag.getInt(TAG_MAX_INTERVAL);
            int currentInterval = tag.getInt(TAG_CURRENT_INTERVAL);
            int maxActive = tag.getInt(TAG_MAX_ACTIVE);
            boolean infinite = tag.getBoolean(TAG_INFINITE);
            boolean survivalOrAdventureOnly = tag.getBoolean(TAG_SURVIVAL_OR_ADVENTURE_ONLY);
            boolean useFacing = !tag.contains(TAG_USE_FACING, Tag.TAG_BYTE) || tag.getBoolean(TAG_USE_FACING);
            double extraFacingOffset = tag.contains(TAG_EXTRA_FACING_OFFSET, Tag.TAG_DOUBLE)
                    ? tag.getDouble(TAG_EXTRA_FACING_OFFSET) : 0.0D;
            long reset = tag.getLong(TAG_RESET_INTERVAL);

            List<SpawnEntry> entries = Lists.newArrayList();
            ListTag listTag = tag.getList(TAG_SPAWN_ENTRIES, Tag.TAG_COMPOUND);
            for (Tag entryTag : listTag) {
                if (entryTag instanceof CompoundTag entryCompound) {
                    SpawnEntry entry = SpawnEntry.fromTag(entryCompound);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }

            return new SavedState(
                    activationDistance,
                    minimumActivationDuration,
                    horizontalRange,
                    verticalRange,
                    perSpawn,
                    remaining,
                    minInterval,
                    maxInterval,
                    currentInterval,
                    maxActive,
                    infinite,
                    survivalOrAdventureOnly,
                    useFacing,
                    extraFacingOffset,
                    reset,
                    entries
            );
        }
    }

    /**
     * With no distance and no survival-only rule, any moment counts as having a player. A distance
     * of 0 with survival-only passes -1, which getNearestPlayer treats as no distance limit.
     */
    private boolean hasNearbyPlayer(ServerLevel level) {
        if (activationDistance <= 0.0D && !survivalOrAdventureOnlyActivation) {
            return true;
        }
        // A negative search distance means no limit, so only the game-mode filter applies.
        double searchDistance = activationDistance <= 0.0D ? -1.0D : activationDistance;
        return level.getNearestPlayer(
                getBlockPos().getX() + 0.5D,
                getBlockPos().getY() + 0.5D,
                getBlockPos().getZ() + 0.5D,
                searchDistance,
                this::canActivateSpawnPoint
        ) != null;
    }

    /**
     * True while a player or outside unit is near, or within minimumActivationDuration ticks of
     * the last time one was seen. The player scan runs every 10 ticks. The unit scan runs only
     * when no player is cached and a distance is set.
     */
    private boolean isActivated(ServerLevel level, long gameTime) {
        boolean alwaysActivated = activationDistance <= 0.0D && !survivalOrAdventureOnlyActivation;
        if (alwaysActivated) {
            cachedPlayerActivatorInRange = true;
        } else if (shouldRunStaggeredScan(gameTime, PLAYER_ACTIVATOR_CHECK_INTERVAL, PLAYER_ACTIVATOR_SCAN_SALT)) {
            cachedPlayerActivatorInRange = hasNearbyPlayer(level);
        }
        // Between scans, the cached result stands, so activation can lag behind by up to 10 ticks.
        boolean hasActivator = cachedPlayerActivatorInRange;
        if (!hasActivator) {
            if (activationDistance <= 0.0D) {
                cachedHywActivatorInRange = false;
            } else if (shouldRunStaggeredScan(gameTime, HYW_ACTIVATOR_CHECK_INTERVAL, HYW_ACTIVATOR_SCAN_SALT)) {
                cachedHywActivatorInRange = hasNearbyHywActivator(level);
            }
        }
        hasActivator |= cachedHywActivatorInRange;

        // Example: minimumActivationDuration 200 with an activator seen at tick 1000 holds until
        // 1200. If it leaves at tick 1010, the block stays activated through tick 1199.
        if (hasActivator) {
            long nextHoldUntilTick = gameTime + minimumActivationDuration;
            if (nextHoldUntilTick > activationHoldUntilTick) {
                boolean wasInactive = gameTime >= activationHoldUntilTick;
                activationHoldUntilTick = nextHoldUntilTick;
                // Marks dirty when activation starts and then only every 20 ticks, limiting save
                // churn while the hold keeps being pushed forward.
                if (wasInactive || gameTime % 20L == 0L) {
                    setChanged();
                }
            }
            return true;
        }

        // Without an activator, the block stays active only until the hold tick passes.
        return gameTime < activationHoldUntilTick;
    }

    /**
     * Filters by the bounding box first, then by true distance from the block centre, so the
     * corners of the box do not count.
     */
    private boolean hasNearbyHywActivator(ServerLevel level) {
        double centerX = getBlockPos().getX() + 0.5D;
        double centerY = getBlockPos().getY() + 0.5D;
        double centerZ = getBlockPos().getZ() + 0.5D;
        // Squared distance, compared against distanceToSqr without taking a square root.
        double distanceSqr = activationDistance * activationDistance;
        AABB searchBox = new AABB(getBlockPos()).inflate(activationDistance);
        return !level.getEntities(
                (Entity) null,
                searchBox,
                entity -> isHywActivator(entity) && entity.distanceToSqr(centerX, centerY, centerZ) <= distanceSqr
        ).isEmpty();
    }

    /**
     * An outside combat unit, or a projectile owned by one, activates the block. Units spawned by
     * any spawn point, tracked through tags, never do, so spawned units cannot keep a point
     * active.
     */
    private boolean isHywActivator(Entity entity) {
        if (entity == null || !entity.isAlive()) {
            return false;
        }

        Entity activator = entity;
        // For a projectile, its owner decides. A projectile with no owner fails the check below.
        if (entity instanceof Projectile projectile) {
            activator = projectile.getOwner();
        }

        return activator instanceof BaseCombatSupport && !isSpawnPointSpawned(activator);
    }

    /**
     * Tags the entity, every vehicle up its mount chain, and all riders at any depth, so a whole
     * mounted group counts as spawned.
     */
    private static void markAsSpawnPointSpawned(Entity entity) {
        entity.addTag("hundred_years_war.spawn_point_spawned");
        for (Entity vehicle = entity.getVehicle(); vehicle != null; vehicle = vehicle.getVehicle()) {
            vehicle.addTag("hundred_years_war.spawn_point_spawned");
        }
        for (Entity passenger : entity.getIndirectPassengers()) {
            passenger.addTag("hundred_years_war.spawn_point_spawned");
        }
    }

    /**
     * An entity counts as spawned when it, any vehicle or any rider carries the tag. A match
     * through a relative also tags the whole group for quicker checks later.
     */
    private static boolean isSpawnPointSpawned(Entity entity) {
        if (entity.getTags().contains("hundred_years_war.spawn_point_spawned")) {
            return true;
        }

        for (Entity vehicle = entity.getVehicle(); vehicle != null; vehicle = vehicle.getVehicle()) {
            if (vehicle.getTags().contains("hundred_years_war.spawn_point_spawned")) {
                markAsSpawnPointSpawned(entity);
                return true;
            }
        }

        for (Entity passenger : entity.getIndirectPassengers()) {
            if (passenger.getTags().contains("hundred_years_war.spawn_point_spawned")) {
                markAsSpawnPointSpawned(entity);
                return true;
            }
        }

        return false;
    }

    /**
     * Only players qualify. Spectators never do, and creative players are excluded when
     * survival-or-adventure-only is set.
     */
    private boolean canActivateSpawnPoint(Entity entity) {
        if (entity instanceof Player player) {
            if (survivalOrAdventureOnlyActivation) {
                return !player.isCreative() && !player.isSpectator();
            }
            return !player.isSpectator();
        }
        return false;
    }
}
