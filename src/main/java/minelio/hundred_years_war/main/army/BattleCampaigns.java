/*
 * Keeps persistent records of scripted two-sided battles in the manager's NBT data and moves each
 * one through the states available, preparing, active, then completed or cancelled. Players open a
 * timed dialogue with a contact NPC, accept a contract for one side, and a ready action creates
 * stored regiments whose soldiers are added a few per tick until the battle goes active. Each tick
 * then checks both sides against a retreat threshold, removes the losing side's soldiers one by
 * one after a durable save, finishes the campaign, rebuilds relations and drives the boss bars.
 * The in-memory indexes, sessions, rate-limit maps and bars are rebuilt or cleared by the
 * constructor and stop. The roster functions map every soldier ordinal to a type and tier per
 * layout version, so a campaign keeps the generation it was started with.
 */
package minelio.hundred_years_war.main.army;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentUnlockData;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

/**
 * Scripted battles between a French and an English contact NPC. Players accept a
 * contract for one side, and the two sides' armies fight each other as NPC armies.
 */
public final class BattleCampaigns {
    /**
     * One player's open dialogue with one contact. expires is a clock time that pings push 100
     * units ahead, token must match the client's ping and close messages, readyAllowed records
     * whether the player had joined when the dialogue opened, and rewardReady is set only by an
     * identify action on the winning side.
     */
    private record Session(UUID campaign, UUID npc, int side, long expires, boolean readyAllowed, UUID token,
            boolean rewardReady) {}

    /**
     * entries and tracking are the persistent compounds; tracking maps a player id string to the
     * campaign it tracks. byArmy and byEnvoy are filled by index and point at the same compound
     * instances held in entries, so writes made through them land in the saved data. requests
     * holds each player's last action time for rate limiting.
     */
    private final ArmyManager manager; private final CompoundTag entries; private final CompoundTag tracking; private final Map<UUID, CompoundTag> byArmy = new HashMap<>(); private final Map<UUID, CompoundTag> byEnvoy = new HashMap<>(); private final Map<UUID, Session> sessions = new HashMap<>(); private final Map<UUID, Long> requests = new HashMap<>();
    /**
     * conversations holds the time each player last started a dialogue. bars holds four boss
     * events per campaign, addressed as side + audience * 2: slots 0 and 1 are the exact France
     * and England bars, slots 2 and 3 the estimated ones. victoryBarDeadlines holds the clock time
     * at which a finished campaign's victory bar is dropped.
     */
    private final Map<UUID, Long> conversations = new HashMap<>(); private final Map<UUID, ServerBossEvent[]> bars = new HashMap<>(); private final Map<UUID, Long> victoryBarDeadlines = new HashMap<>();
    /**
     * durableRetirements lists campaigns whose data has been checkpointed since their retreat or
     * cleanup began; soldier removal waits until the campaign is in this set, and finish takes it
     * out again so cleanup needs a fresh save.
     */
    private static final int VICTORY_BAR_TICKS = 200; private final Set<UUID> durableRetirements = new HashSet<>();
    private final CampaignSiegeDeployments siegeDeployments;
    /**
     * Side index 0 is France and 1 is England everywhere; the strings are also the NBT keys of
     * each side's compound and the suffixes of translation keys. start stamps
     * CURRENT_LAYOUT_VERSION so later soldier creation uses the newest rosters.
     */
    private static final String[] SIDES = {"france", "england"}; static final int CAMPAIGN_RESIDENT_LIMIT = 16; static final int CURRENT_LAYOUT_VERSION = 9;

    /**
     * The manager must already hold its campaign compound, because Entries and Tracking are
     * created inside it and kept by reference.
     */
    BattleCampaigns(ArmyManager manager) {
        this.manager = manager;
        siegeDeployments = new CampaignSiegeDeployments(manager);
        CompoundTag root = manager.data.campaigns;
        if (!root.contains("Entries")) root.put("Entries", new CompoundTag());
        if (!root.contains("Tracking")) root.put("Tracking", new CompoundTag());
        entries = root.getCompound("Entries"); tracking = root.getCompound("Tracking");
        // Running campaigns saved before the DeferredWorld flag existed get a Materialized flag
        // per side: true only when the side has at least one non-reserve unit and every such unit
        // is in the world or possessed. A side with only reserves counts as not materialized.
        for (CompoundTag c : all()) {
            siegeDeployments.load(c);
            if (running(c) && !c.getBoolean("DeferredWorld")) {
                c.putBoolean("DeferredWorld", true);
                for (int i=0; i<2; i++) {
                    List<ArmyData.Unit> residents = sideMembers(c, i).stream()
                            .filter(u -> u.role != ArmyData.Role.RESERVE).toList();
                    side(c, i).putBoolean("Materialized", !residents.isEmpty()
                            && residents.stream().allMatch(u -> u.presence == ArmyData.Presence.WORLD
                            || u.presence == ArmyData.Presence.POSSESSED));
                }
                manager.data.setDirty();
            }
            // Indexing runs after the migration so that registerWorldGroups reads the Materialized
            // flag just written.
            index(c);
        }
        rebuildRelations();
    }

    /**
     * Fills byEnvoy and byArmy for one campaign. For a running campaign it also turns any
     * non-autonomous army into an autonomous one: France defends, the objective is the opposing
     * contact's position, and an idle English army is sent straight toward it.
     */
    private void index(CompoundTag c) {
        for (int i=0; i<2; i++) {
            UUID npc = ArmyData.uuid(side(c, i), "Npc"); if (npc != null) byEnvoy.put(npc, c);
            for (ArmyData.Army member : armies(c, i)) {
                byArmy.put(member.id, c);
                if (running(c) && !member.autonomous) { member.autonomous = true; member.autoDeploy = true; member.defending = i == 0; member.objective = BlockPos.of(side(c, 1 - i).getLong("Position")); if (i == 1 && member.deployment == ArmyData.Deployment.IDLE) member.destination = member.objective; manager.data.setDirty(); }
            }
        }
        // Only running campaigns join the world simulation; available or finished ones keep their
        // indexes alone.
        if (running(c)) registerWorldGroups(c);
    }

    /** Registers each side's armies as a world-simulation group; its chosen sites become the enemy's objectives. */
    private void registerWorldGroups(CompoundTag c) {
        // A side with no resolvable armies is skipped. The group id is reused from the side's
        // stored WorldGroup, else from its first army, else freshly made, and is stored so later
        // loads register the same group.
        for (int index = 0; index < 2; index++) {
            final int sideIndex = index;
            CompoundTag data = side(c, index); List<ArmyData.Army> local = armies(c, index);
            if (local.isEmpty()) continue;
            UUID group = data.hasUUID("WorldGroup") ? data.getUUID("WorldGroup")
                    : local.get(0).worldGroup != null ? local.get(0).worldGroup : UUID.randomUUID();
            data.putUUID("WorldGroup", group);
            Set<UUID> armyIds = local.stream().map(a -> a.id).collect(Collectors.toSet());
            // entered is true when any unit of this side already has world history; it selects
            // MATERIALIZING over VIRTUAL and marks the anchor ready.
            boolean entered = manager.data.units.values().stream().filter(u -> armyIds.contains(u.army))
                    .anyMatch(ArmyWorldSimulation::hasWorldHistory);
            // The world phase is decided once per army; worldPhaseKnown keeps a later re-index
            // from resetting a phase the simulation has already moved on.
            for (ArmyData.Army army : local) if (!army.worldPhaseKnown) {
                army.worldPhase = data.getBoolean("Materialized") ? ArmyData.WorldPhase.MATERIALIZED
                        : entered ? ArmyData.WorldPhase.MATERIALIZING : ArmyData.WorldPhase.VIRTUAL;
                army.worldPhaseKnown = true; army.worldDeparted = data.getBoolean("BackgroundMarch");
                army.worldAnchorReady = entered;
            }
            manager.worldSimulation.registerGroup(group, local, Vec3.atCenterOf(BlockPos.of(data.getLong("Position"))),
                    new ArmyWorldSimulation.Policy() {
                        // Only an active, non-retreating campaign lets the group act, so armies
                        // stay still while soldiers are still being created.
                        public boolean active() { return c.getString("State").equals("active")
                                && !c.getBoolean("Retreating"); }
                        public boolean allowsVirtualMovement() { return true; }
                        // The origin counts as ready once the dimension is loaded and, for a
                        // structure-group campaign, the group manager reports this side's contact
                        // structure as ready.
                        public boolean originReady() {
                            ServerLevel level = manager.level(c.getString("Dimension"));
                            return level != null && (!c.hasUUID("StructureGroup")
                                    || StructureGroupManager.get(level).isContactStructureReady(
                                    c.getUUID("StructureGroup"), data.getUUID("Npc")));
                        }
                        // The n-th opposing army targets the n-th chosen site, clamped to the last
                        // one. With three English armies and two French sites, English armies 0, 1
                        // and 2 target sites 0, 1 and 1. Only attackers already materialized get
                        // their destination moved; defenders keep their own.
                        public void sitesChosen(List<ArmyData.Army> armies) {
                            List<ArmyData.Army> opposing = armies(c, 1 - sideIndex);
                            for (int n = 0; n < opposing.size(); n++) {
                                ArmyData.Army enemy = opposing.get(n);
                                enemy.objective = BlockPos.containing(armies.get(Math.min(n, armies.size() - 1)).position);
                                if (!enemy.defending && enemy.worldPhase == ArmyData.WorldPhase.MATERIALIZED)
                                    enemy.destination = enemy.objective;
                            }
                        }
                        public void materialized() { data.putBoolean("Materialized", true); }
                    });
        }
    }

    /** Attackers keep their objective; defenders target the nearest deployed enemy flag. */
    @Nullable
    BlockPos attackObjective(ArmyData.Army army) {
        // Finding the nearest enemy flag needs the campaign, so an army with no campaign entry
        // gets no objective.
        if (!army.defending) return army.objective;
        CompoundTag campaign = byArmy.get(army.id); if (campaign == null) return null;
        // Side membership is decided by scanning the French list; an army not found there is
        // treated as English.
        int ownSide = armies(campaign, 0).stream().anyMatch(member -> member.id.equals(army.id)) ? 0 : 1;
        // Candidates are unarchived, deployed enemy armies in the same dimension with a flag and
        // at least one living member; the one whose flag is horizontally closest to this army's
        // position wins. Returns null when none qualify.
        return armies(campaign, 1 - ownSide).stream().filter(enemy -> !enemy.archived
                && enemy.deployment == ArmyData.Deployment.DEPLOYED && enemy.dimension.equals(army.dimension)
                && enemy.flag != null && manager.members(enemy).stream().anyMatch(ArmyData.Unit::alive))
                .min(Comparator.comparingDouble(enemy -> ArmyManager.horizontalDistanceSquared(
                        army.position, Vec3.atBottomCenterOf(enemy.flag)))).map(enemy -> enemy.flag).orElse(null);
    }
    /** Whether the entity is the contact NPC of a running or available campaign. */
    public static boolean isContact(Entity entity) {
        // Looks up the server-wide manager from the entity's level; client-side entities and null
        // always give false.
        return entity != null && entity.level() instanceof ServerLevel level
                && ArmyManager.get(level.getServer()).campaigns.contact(entity.getUUID());
    }

    /**
     * True when either entity is a campaign contact. The second entity is checked through the
     * first one's manager only when both are on the same server; otherwise, or when the first is
     * null or not on a server level, the check falls through to isContact(second).
     */
    public static boolean involvesContact(Entity first, Entity second) {
        if (first != null && first.level() instanceof ServerLevel level) {
            BattleCampaigns campaigns = ArmyManager.get(level.getServer()).campaigns;
            if (campaigns.contact(first.getUUID())) return true;
            if (second != null && second.level() instanceof ServerLevel other
                    && other.getServer() == level.getServer()) return campaigns.contact(second.getUUID());
        }
        return isContact(second);
    }

    /** Contacts and soldiers of campaign armies. */
    public static boolean isControlledByCampaign(Entity entity) {
        // Soldiers are recognised through their unit record's army and its npcCampaign flag, so a
        // unit not yet stored, or one whose army was removed, does not count.
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return false;
        ArmyManager manager = ArmyManager.get(level.getServer());
        if (manager.campaigns.contact(entity.getUUID())) return true;
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        ArmyData.Army army = unit == null ? null : manager.data.armies.get(unit.army);
        return army != null && army.npcCampaign;
    }

    /**
     * Contacts of completed or cancelled campaigns are no longer treated as contacts, even though
     * byEnvoy still maps them.
     */
    private boolean contact(UUID id) {
        CompoundTag c = byEnvoy.get(id);
        return c != null && (running(c) || c.getString("State").equals("available"));
    }

    /**
     * Contacts are always frozen; campaign soldiers only while their campaign is preparing, so
     * none act before the whole roster exists.
     */
    boolean frozen(BaseCombatEntity entity) {
        if (contact(entity.getUUID())) return true;
        ArmyData.Unit unit = manager.data.units.get(entity.getUUID());
        CompoundTag c = unit == null ? null : byArmy.get(unit.army);
        return c != null && c.getString("State").equals("preparing");
    }
    public static Component text(String key, Object... arguments) { return Component.translatable("campaign.hundred_years_war." + key, arguments); }
    private long now() { return SimulationClock.now(manager.server); }
    /**
     * Returns a list snapshot in key order, so callers may change a campaign's state while
     * iterating without touching the key set.
     */
    private List<CompoundTag> all() { return entries.getAllKeys().stream().map(entries::getCompound).toList(); }
    private static CompoundTag side(CompoundTag c, int i) { return c.getCompound(SIDES[i]); }
    private static UUID faction(int i) { return (i == 0 ? NpcFaction.FRANCE : NpcFaction.ENGLAND).uuid(); }
    private static boolean running(CompoundTag c) { return c.getString("State").equals("active") || c.getString("State").equals("preparing"); }
    /**
     * A player with no contract gets an empty compound that is not attached to Players; writing
     * into it persists nothing unless it is put back, as accept does.
     */
    private static CompoundTag contract(CompoundTag c, UUID id) { return c.getCompound("Players").getCompound(id.toString()); }
    private static boolean rewardPending(CompoundTag p) { return p.getString("Status").equals("victory") && !p.getBoolean("RewardClaimed"); }
    /**
     * Both grants must succeed before RewardClaimed is set. If the following checkpoint fails the
     * flag is cleared again, so the contract stays pending and the player is told the save failed.
     */
    private boolean claimReward(ServerPlayer player, CompoundTag c, CompoundTag p) {
        UUID campaign = c.getUUID("Id");
        if (!RecruitmentUnlockData.get(player.serverLevel()).grantCampaignReward(
                player.serverLevel(), campaign, player.getUUID(), 100)) return false;
        if (!RelationSystem.grantCampaignReward(manager.server, campaign, player.getUUID(),
                faction(p.getInt("Side")), 100)) return false;
        p.putBoolean("RewardClaimed", true); manager.data.setDirty();
        if (!manager.data.checkpoint(manager.server)) { p.putBoolean("RewardClaimed", false); return false; }
        return true;
    }
    private static boolean joined(CompoundTag c, UUID id) { return contract(c, id).getString("Status").equals("accepted"); }
    /**
     * Standalone available campaigns always accept contracts; a structure-group campaign also
     * needs its dimension loaded and the group manager to report the campaign as available.
     */
    private boolean acceptsNewContracts(CompoundTag c) {
        if (!c.getString("State").equals("available")) return false;
        if (!c.hasUUID("StructureGroup")) return true;
        ServerLevel level = manager.level(c.getString("Dimension"));
        return level != null && StructureGroupManager.get(level).isCampaignAvailable(c.getUUID("StructureGroup"));
    }
    /**
     * Players who joined can always talk. Others can talk to contacts of running or finished
     * campaigns, and to available ones only while new contracts are accepted.
     */
    private boolean mayOpenDialogue(CompoundTag c, UUID player) {
        return joined(c, player) || !c.getString("State").equals("available") || acceptsNewContracts(c);
    }
    /**
     * Resolves the side's Armies list to live army records, silently skipping ids no longer
     * stored. Only when none resolve does it fall back to the single legacy Army key.
     */
    private List<ArmyData.Army> armies(CompoundTag c, int i) {
        CompoundTag data = side(c, i); List<ArmyData.Army> result = new ArrayList<>();
        for (Tag entry : data.getList("Armies", Tag.TAG_COMPOUND)) {
            ArmyData.Army army = manager.data.armies.get(ArmyData.uuid((CompoundTag) entry, "Id"));
            if (army != null) result.add(army);
        }
        if (result.isEmpty()) {
            ArmyData.Army legacy = manager.data.armies.get(ArmyData.uuid(data, "Army"));
            if (legacy != null) result.add(legacy);
        }
        return result;
    }
    private List<ArmyData.Unit> sideMembers(CompoundTag c, int i) {
        return armies(c, i).stream().flatMap(a -> manager.members(a).stream()).toList();
    }

    /**
     * Compares by identity, which works because byArmy stores the very compound instances held in
     * entries.
     */
    boolean belongsToCampaign(CompoundTag campaign, UUID army) {
        return army != null && byArmy.get(army) == campaign;
    }

    /**
     * Records a siege weapon only for campaign armies, only when the unit is in the world, has
     * entered it and carries the same army epoch as the entity, and only while its campaign runs
     * or is still cleaning up.
     */
    void recordSiegeDeployment(ArmyData.Army army, ArmyData.Unit unit, BaseCombatEntity entity) {
        if (army == null || !army.npcCampaign || !(entity instanceof SiegeUnit)
                || unit.presence != ArmyData.Presence.WORLD || !unit.enteredWorld
                || unit.epoch != entity.getArmyEpoch()) return;
        CompoundTag campaign = byArmy.get(army.id);
        if (campaign == null || !running(campaign) && !campaign.getBoolean("CleanupPending")) return;
        int index = armies(campaign, 0).stream().anyMatch(a -> a.id.equals(army.id)) ? 0 : 1;
        siegeDeployments.record(campaign, index, army, unit);
    }

    /**
     * Non-siege entities are never handled here; the caller gets whatever the deployment tracker
     * reports for siege entities, even when the unit is dead or has no army.
     */
    boolean observeSiegeDeployment(ArmyData.Unit unit, BaseCombatEntity entity) {
        if (!(entity instanceof SiegeUnit)) return false;
        if (unit != null && unit.alive() && unit.army != null) {
            recordSiegeDeployment(manager.data.armies.get(unit.army), unit, entity);
        }
        return siegeDeployments.observe(entity, unit);
    }

    /**
     * Soldier count of one regiment, chosen by the campaign's layout version. Layout 9 France
     * regiment 0 gives 97 + 10 = 107; layout 4 England gives 141 or 121; a layout 1 campaign with
     * the defaults gives 51 + 16 * 4 = 115.
     */
    private int regimentTotal(CompoundTag c, int i, int regiment) {
        if (c.getInt("LayoutVersion") >= 9) return balancedRegimentTotal(i, regiment);
        if (c.getInt("LayoutVersion") >= 5) return expandedRegimentTotal(i, regiment);
        if (c.getInt("LayoutVersion") >= 4 && i == 1) return regiment == 0 ? 141 : 121;
        if (c.getInt("LayoutVersion") >= 3 && i == 1 && regiment == 0) return 117;
        return c.getInt("LayoutVersion") >= 2 ? 97 : 51 + c.getInt("WaveSize") * c.getInt("Waves");
    }

    /**
     * Sums every regiment the side actually has. With layout 9, France has 107 + 111 = 218
     * soldiers and England 183 + 163 + 163 = 509.
     */
    private int sideTotal(CompoundTag c, int i) {
        int total = 0; for (int regiment = 0; regiment < armies(c, i).size(); regiment++) total += regimentTotal(c, i, regiment); return total;
    }

    /**
     * Groups count as occupied when the overworld group manager lists them as committed or reports
     * a world commitment for a campaign's group; the rest follows campaignCapacity.
     */
    public boolean hasStructureGroupCapacity(UUID group) {
        StructureGroupManager groups = StructureGroupManager.get(manager.server.overworld());
        Set<UUID> committed = new HashSet<>(groups.committedCampaignGroups());
        List<CompoundTag> campaigns = all();
        for (CompoundTag campaign : campaigns) if (campaign.hasUUID("StructureGroup")
                && groups.hasCampaignWorldCommitment(campaign.getUUID("StructureGroup")))
            committed.add(campaign.getUUID("StructureGroup"));
        return campaignCapacity(campaigns, committed).canAdd(group);
    }

    /** One standalone encounter or one group contributes one slot; members never multiply it. */
    static CampaignCapacity campaignCapacity(List<CompoundTag> campaigns, Set<UUID> committedGroups) {
        Set<UUID> occupiedGroups = new HashSet<>(committedGroups);
        int standalone = 0;
        for (CompoundTag campaign : campaigns) {
            if (!campaign.hasUUID("StructureGroup")) standalone++;
            else if (retainsCampaignCapacity(campaign))
                occupiedGroups.add(campaign.getUUID("StructureGroup"));
        }
        return new CampaignCapacity(standalone + occupiedGroups.size(), Set.copyOf(occupiedGroups));
    }

    /** A campaign without players that is not running frees its slot once no army is recorded for it. */
    private static boolean retainsCampaignCapacity(CompoundTag campaign) {
        if (!campaign.getCompound("Players").isEmpty() || running(campaign)) return true;
        for (int i = 0; i < SIDES.length; i++) {
            CompoundTag contact = side(campaign, i);
            if (contact.hasUUID("Army") || !contact.getList("Armies", Tag.TAG_COMPOUND).isEmpty()) return true;
        }
        return false;
    }

    /**
     * At most 64 slots; a group that already holds a slot can always be added again, which lets an
     * existing group re-register when the limit is reached.
     */
    record CampaignCapacity(int occupied, Set<UUID> groups) {
        boolean canAdd(UUID group) {
            return (group != null && groups.contains(group)) || occupied < 64;
        }
    }

    /** Group X's campaign is the one keyed group_X. */
    public UUID structureGroupCampaign(UUID group) {
        String key = "group_" + group.toString().replace("-", "");
        for (CompoundTag c : all()) if (key.equals(c.getString("Key")) && c.hasUUID("StructureGroup")
                && group.equals(c.getUUID("StructureGroup"))) return c.getUUID("Id");
        return null;
    }

    /**
     * Registers the campaign of a structure group from its two contact ids and
     * positions, without needing the contact entities.
     */
    public UUID registerStructureGroup(UUID group, ServerLevel level, UUID frenchNpc,
                                       BlockPos frenchPos, UUID englishNpc, BlockPos englishPos) {
        if (group == null || level == null || frenchNpc == null || englishNpc == null
                || frenchPos == null || englishPos == null)
            throw new IllegalArgumentException("Missing logical structure group contacts");
        UUID existing = structureGroupCampaign(group);
        if (existing != null) {
            CompoundTag encounter = entries.getCompound(existing.toString());
            if (!frenchNpc.equals(ArmyData.uuid(side(encounter, 0), "Npc"))
                    || !englishNpc.equals(ArmyData.uuid(side(encounter, 1), "Npc"))
                    || !level.dimension().location().toString().equals(encounter.getString("Dimension")))
                throw new IllegalArgumentException("Structure group contact identity changed");
            if (!manager.data.checkpoint(manager.server)) throw new IllegalStateException("Cannot save group campaign");
            return existing;
        }
        if (group == null || frenchNpc == null || englishNpc == null || frenchNpc.equals(englishNpc)
                || !hasStructureGroupCapacity(group) || byEnvoy.containsKey(frenchNpc) || byEnvoy.containsKey(englishNpc))
            throw new IllegalArgumentException("Invalid logical structure group contacts");
        UUID id = UUID.randomUUID();
        CompoundTag campaign = newCampaign(id, "group_" + group.toString().replace("-", ""), level);
        campaign.putUUID("StructureGroup", group);
        for (int i = 0; i < 2; i++) {
            CompoundTag contact = new CompoundTag();
            contact.putUUID("Npc", i == 0 ? frenchNpc : englishNpc);
            contact.putLong("Position", (i == 0 ? frenchPos : englishPos).asLong()); campaign.put(SIDES[i], contact);
        }
        entries.put(id.toString(), campaign); index(campaign); manager.data.setDirty();
        if (!manager.data.checkpoint(manager.server)) throw new IllegalStateException("Cannot save group campaign");
        syncAll(); return id;
    }

    /**
     * The NPC must be one of the two recorded contacts and be in the campaign's dimension. Its
     * original look is captured once; a contact of a finished campaign is restored immediately,
     * while any other is set up for its side. Its chunks are registered either way.
     */
    public void attachStructureGroupContact(UUID group, BaseCombatEntity npc) {
        UUID id = structureGroupCampaign(group); if (id == null) throw new IllegalArgumentException("Structure group campaign is not registered");
        CompoundTag c = entries.getCompound(id.toString());
        int index = npc.getUUID().equals(ArmyData.uuid(side(c, 0), "Npc")) ? 0 : npc.getUUID().equals(ArmyData.uuid(side(c, 1), "Npc")) ? 1 : -1;
        if (index < 0 || !npc.level().dimension().location().toString().equals(c.getString("Dimension")))
            throw new IllegalArgumentException("Structure group contact identity changed");
        captureEnvoy(side(c, index), npc);
        if (!running(c) && !c.getString("State").equals("available")) restoreEnvoys(c);
        else CampaignContacts.initialize(npc, index);
        manager.contactChunks.register(npc);
        manager.data.setDirty();
    }

    /** Registers the group and attaches both contacts at once. */
    public UUID createStructureGroup(UUID group, BaseCombatEntity french, BaseCombatEntity english) {
        if (french == null || english == null || french.level() != english.level())
            throw new IllegalArgumentException("Missing structure group contacts");
        UUID id = registerStructureGroup(group, (ServerLevel) french.level(), french.getUUID(),
                french.blockPosition(), english.getUUID(), english.blockPosition());
        attachStructureGroupContact(group, french); attachStructureGroupContact(group, english);
        if (!manager.data.checkpoint(manager.server)) throw new IllegalStateException("Cannot save group campaign");
        return id;
    }

    /**
     * New campaigns start at layout 2 with field limit 32, wave size 16 and 4 waves; start raises
     * the layout to the current version and keeps these limits.
     */
    private static CompoundTag newCampaign(UUID id, String key, ServerLevel level) {
        CompoundTag c = new CompoundTag(); c.putUUID("Id", id); c.putString("Key", key); c.putString("State", "available");
        c.putString("Dimension", level.dimension().location().toString()); c.putInt("LayoutVersion", 2); c.putBoolean("DeferredWorld", true);
        c.putInt("FieldLimit", 32); c.putInt("WaveSize", 16); c.putInt("Waves", 4); c.put("Players", new CompoundTag());
        return c;
    }

    /** Stores the contact's original name and flags once, so they can be restored later. */
    private static void captureEnvoy(CompoundTag data, BaseCombatEntity npc) {
        if (data.getBoolean("OriginalCaptured") || data.contains("HadName")) return;
        data.putBoolean("OriginalCaptured", true); data.putBoolean("HadName", npc.hasCustomName());
        CompoundTag original = new CompoundTag(); npc.saveWithoutId(original);
        data.putString("Name", original.getString("CustomName")); data.putBoolean("NoAI", npc.isNoAi());
        data.putBoolean("NameVisible", npc.isCustomNameVisible()); data.putBoolean("Invulnerable", npc.isInvulnerable());
    }

    /**
     * Besides the key pattern, both contacts must differ, share a level, stand between 32 and 512
     * blocks apart (compared squared), be eligible, and be unused by any campaign, and a
     * standalone slot must be free. On success each contact joins its faction, is frozen, made
     * invulnerable, named and kept loaded.
     */
    public UUID create(String key, BaseCombatEntity french, BaseCombatEntity english) {
        if (!key.matches("[a-z0-9_]{1,48}") || !hasStructureGroupCapacity(null) || french == english
                || french.level() != english.level() || french.distanceToSqr(english) > 512 * 512.0D
                || french.distanceToSqr(english) < 32 * 32.0D || !eligibleEnvoy(french) || !eligibleEnvoy(english)
                || all().stream().anyMatch(c -> c.getString("Key").equals(key) || envoyMatches(c, french) || envoyMatches(c, english))) {
            throw new IllegalArgumentException("Invalid encounter key, envoys or distance (32–512 blocks)");
        }
        UUID id = UUID.randomUUID(); CompoundTag c = newCampaign(id, key, (ServerLevel) french.level());
        for (int i = 0; i < 2; i++) {
            BaseCombatEntity npc = i == 0 ? french : english;
            (i == 0 ? NpcFaction.FRANCE : NpcFaction.ENGLAND).assignTo(npc);
            CompoundTag data = new CompoundTag(); data.putUUID("Npc", npc.getUUID()); data.putLong("Position", npc.blockPosition().asLong());
            captureEnvoy(data, npc);
            npc.setNoAi(true); npc.setInvulnerable(true);
            CampaignContacts.prepareName(npc, i);
            npc.setCustomNameVisible(true); npc.setPersistenceRequired(); c.put(SIDES[i], data);
        }
        entries.put(id.toString(), c); index(c); manager.contactChunks.register(french); manager.contactChunks.register(english); manager.data.setDirty();
        return id;
    }
    /**
     * Only a living, unmounted combat NPC with no passengers, not a non-combat unit or puppet,
     * that is unowned or owned by a hostile subject or an NPC faction, and that belongs to no army
     * may become a contact.
     */
    private boolean eligibleEnvoy(BaseCombatEntity npc) {
        UUID owner = npc.getOwnerUUID();
        ArmyData.Unit unit = manager.data.units.get(npc.getUUID());
        return npc.isAlive() && npc.getVehicle() == null && npc.getPassengers().isEmpty()
                && !(npc instanceof NonCombatUnit) && !(npc instanceof IPuppet)
                && (owner == null || SpecialRelationSubjects.isHostile(owner)
                || NpcFaction.byUUID(owner) != null) && (unit == null || unit.army == null);
    }
    private static boolean envoyMatches(CompoundTag c, Entity e) { return e.getUUID().equals(ArmyData.uuid(side(c, 0), "Npc")) || e.getUUID().equals(ArmyData.uuid(side(c, 1), "Npc")); }

    /**
     * Returns true whenever the NPC is a contact, so the caller treats the interaction as handled
     * even when it is refused.
     */
    public boolean interact(ServerPlayer player, BaseCombatEntity npc) {
        for (CompoundTag c : all()) if (envoyMatches(c, npc)) {
            // The time is recorded before the checks, so a second click within 5 clock units is
            // swallowed even after a refusal.
            Long previous = conversations.put(player.getUUID(), now());
            if (previous != null && now() - previous < 5) return true;
            int index = npc.getUUID().equals(ArmyData.uuid(side(c, 0), "Npc")) ? 0 : 1;
            if (!mayOpenDialogue(c, player.getUUID())
                    || !npc.level().dimension().location().toString().equals(c.getString("Dimension"))
                    || !canTalk(player, npc, index)) {
                player.displayClientMessage(text("unavailable"), true); return true;
            }
            // Every new dialogue gets a fresh token, so pings or closes from an older window no
            // longer match.
            Session session = new Session(c.getUUID("Id"), npc.getUUID(), index, now() + 100, joined(c, player.getUUID()), UUID.randomUUID(), false);
            sessions.put(player.getUUID(), session); dialogue(player, c, session, "intro"); return true;
        }
        return false;
    }
    /**
     * The player must be within 8 blocks (64 squared), see the NPC, the NPC must still belong to
     * this side's faction, and the player may not be hostile to that faction.
     */
    private boolean canTalk(ServerPlayer player, BaseCombatEntity npc, int index) {
        return player.isAlive() && npc.isAlive() && player.level() == npc.level()
                && player.distanceToSqr(npc) <= 64 && player.hasLineOfSight(npc)
                && faction(index).equals(npc.getOwnerUUID())
                && CampaignRelations.getRelation(player.getUUID(), faction(index)) != RelationSystem.RelationType.HOSTILE;
    }
    /**
     * Open is true only for the intro node, so the client opens a window then and only updates it
     * for later nodes.
     */
    private void dialogue(ServerPlayer player, CompoundTag c, Session session, String node) {
        CompoundTag t = new CompoundTag(); t.putString("Kind", "dialogue"); t.putBoolean("Open", node.equals("intro")); t.putUUID("Id", c.getUUID("Id"));
        t.putUUID("Conversation", session.token);
        t.putString("Side", SIDES[session.side]); t.putString("Node", node); t.putBoolean("ReadyAllowed", session.readyAllowed);
        t.putString("State", c.getString("State")); t.putString("Status", contract(c, player.getUUID()).getString("Status"));
        t.putBoolean("RewardClaimed", contract(c, player.getUUID()).getBoolean("RewardClaimed"));
        t.putBoolean("SameSide", contract(c, player.getUUID()).getInt("Side") == session.side);
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(t));
    }

    /**
     * Pings and closes skip the rate limit but must name the session's campaign and token; a ping
     * extends the session by another 100 clock units.
     */
    public void handle(ServerPlayer player, ArmyActionPacket packet) {
        if (packet.action() == ArmyActionPacket.Action.QUEST_ACTION && (packet.text().startsWith("dialogue_ping:") || packet.text().startsWith("dialogue_close:"))) {
            Session s = sessions.get(player.getUUID());
            if (s == null || s.expires < now() || !s.campaign.equals(packet.army())) return;
            if (packet.text().equals("dialogue_close:" + s.token)) sessions.remove(player.getUUID());
            else if (packet.text().equals("dialogue_ping:" + s.token))
                sessions.put(player.getUUID(), new Session(s.campaign, s.npc, s.side, now() + 100, s.readyAllowed, s.token, s.rewardReady));
            return;
        }
        // The timestamp is overwritten even for rejected requests, so a player sending faster than
        // every 3 clock units keeps being ignored.
        Long previous = requests.put(player.getUUID(), now()); if (previous != null && now() - previous < 3) return;
        if (packet.action() == ArmyActionPacket.Action.QUEST_QUERY) { sync(player); return; }
        if (packet.action() != ArmyActionPacket.Action.QUEST_ACTION || !player.isAlive() || player.isSpectator()) return;
        // An unknown or missing campaign id resolves to an empty compound and the request is
        // dropped.
        CompoundTag c = packet.army() == null ? new CompoundTag() : entries.getCompound(packet.army().toString());
        if (c.isEmpty()) return;
        CompoundTag p = contract(c, player.getUUID());
        switch (packet.text()) {
            // Tracking is allowed only for campaigns where the player holds a contract of any
            // status.
            case "track" -> { if (!p.isEmpty()) tracking.putUUID(player.getUUID().toString(), c.getUUID("Id")); }
            case "untrack" -> tracking.remove(player.getUUID().toString());
            case "abandon" -> {
                if (joined(c, player.getUUID())) {
                    p.putString("Status", "abandoned"); sessions.remove(player.getUUID());
                    // When the last joined player abandons a running campaign it is cancelled.
                    if (running(c)
                            && c.getCompound("Players").getAllKeys().stream().noneMatch(id -> joined(c, UUID.fromString(id))))
                        finish(c, -1);
                    rebuildRelations();
                }
            }
            case "accept:france", "accept:england" -> {
                int chosenSide = packet.text().equals("accept:france") ? 0 : 1;
                if (!acceptsNewContracts(c)) { sync(player); return; }
                // A player with any earlier contract in this campaign, including an abandoned one,
                // cannot accept again here.
                if (!p.isEmpty() || !player.level().dimension().location().toString().equals(c.getString("Dimension"))) return;
                // A player may hold an accepted contract in only one campaign at a time.
                if (all().stream().anyMatch(other -> joined(other, player.getUUID()))) {
                    player.displayClientMessage(text("already_joined"), true); return;
                }
                // The contract compound is put back into Players because contract returned a
                // detached empty compound.
                p.putString("Status", "accepted"); p.putInt("Side", chosenSide); c.getCompound("Players").put(player.getUUID().toString(), p);
                tracking.putUUID(player.getUUID().toString(), c.getUUID("Id"));
            }
            // These actions need a live session for this campaign and re-check distance, sight and
            // relations, since the player may have walked away since the dialogue opened.
            case "identify", "ready", "claim_reward" -> {
                Session s = sessions.get(player.getUUID());
                if (s == null || s.expires < now() || !s.campaign.equals(packet.army())) return;
                Entity e = player.serverLevel().getEntity(s.npc);
                if (!mayOpenDialogue(c, player.getUUID()) || !(e instanceof BaseCombatEntity npc)
                        || !npc.level().dimension().location().toString().equals(c.getString("Dimension"))
                        || !canTalk(player, npc, s.side)) {
                    player.displayClientMessage(text("unavailable"), true); return;
                }
                if (packet.text().equals("identify")) {
                    // rewardReady is only set here, so a reward claim must follow an identify in
                    // the same session.
                    s = new Session(s.campaign, s.npc, s.side, s.expires, s.readyAllowed, s.token,
                            rewardPending(p) && p.getInt("Side") == s.side);
                    sessions.put(player.getUUID(), s);
                    dialogue(player, c, s, "offer"); return;
                }
                if (packet.text().equals("claim_reward")) {
                    // A claim needs a pending reward on this contact's side, a completed campaign
                    // and that side as winner; otherwise it is ignored without a reply.
                    if (!s.rewardReady || !rewardPending(p) || p.getInt("Side") != s.side
                            || !c.getString("State").equals("completed") || c.getInt("Winner") != s.side) return;
                    if (!claimReward(player, c, p)) {
                        player.displayClientMessage(text("reward.save_failed"), true); dialogue(player, c, s, "offer"); return;
                    }
                }
                // Only a joined player on this contact's side, whose session began after joining,
                // can start an available campaign, and only while no other campaign on the server
                // is running.
                if (packet.text().equals("ready") && s.readyAllowed && joined(c, player.getUUID()) && p.getInt("Side") == s.side && c.getString("State").equals("available")) {
                    if (all().stream().anyMatch(BattleCampaigns::running)) { player.displayClientMessage(text("battle_busy"), true); return; }
                    start(c);
                }
                dialogue(player, c, s, "offer");
            }
            default -> { return; }
        }
        // Every handled action ends here; rejected and unknown actions return earlier and change
        // nothing.
        manager.data.setDirty(); rebuildRelations(); syncAll();
    }

    /**
     * Builds the army records and resets each side's bookkeeping, but creates no soldiers; tick
     * adds them while the campaign is preparing.
     */
    private void start(CompoundTag c) {
        if (c.getInt("LayoutVersion") < 2) {
            // Campaigns from before version 2 get the default deployment limits.
            c.putInt("FieldLimit", 32); c.putInt("WaveSize", 16); c.putInt("LayoutVersion", 2);
        }
        c.putInt("LayoutVersion", CURRENT_LAYOUT_VERSION); c.putBoolean("DeferredWorld", true);
        Vec3 fr = Vec3.atBottomCenterOf(BlockPos.of(side(c, 0).getLong("Position")));
        Vec3 en = Vec3.atBottomCenterOf(BlockPos.of(side(c, 1).getLong("Position")));
        // f is the horizontal unit vector from the French contact toward the English one, and r is
        // f turned a quarter circle, used to spread regiments side by side.
        Vec3 f = new Vec3(en.x - fr.x, 0, en.z - fr.z).normalize(), r = new Vec3(-f.z, 0, f.x);
        for (int i = 0; i < 2; i++) {
            ListTag ids = new ListTag(); int regimentCount = regimentCount(i);
            for (int n = 0; n < regimentCount; n++) {
                // Regiment n is offset (n - 1) * 28 blocks along r plus up to 2 blocks of jitter:
                // England's three regiments sit near -28, 0 and +28, France's two near -28 and 0.
                double spread = (n - 1) * 28.0D + manager.server.overworld().random.nextDouble() * 4.0D - 2.0D;
                Vec3 position = (i == 0 ? fr : en).add(r.scale(spread));
                ArmyData.Army army = new ArmyData.Army(UUID.randomUUID(), faction(i),
                        c.getString("Key") + ": " + SIDES[i] + " " + (n + 1),
                        c.getString("Dimension"), position);
                army.npcCampaign = true; army.worldPhase = ArmyData.WorldPhase.VIRTUAL;
                army.autonomous = true; army.defending = i == 0; army.autoDeploy = true;
                army.residentLimit = CAMPAIGN_RESIDENT_LIMIT;
                // Reserve capacity excludes the general and the residents: France regiment 0 under
                // layout 9 gets 107 - 1 - 16 = 90.
                army.campaignReserveCapacity = balancedRegimentTotal(i, n) - 1 - army.residentLimit;
                // The stored field limit is clamped to 1..120, and the wave size to 1..fieldLimit,
                // so a wave never exceeds what may stand in the field.
                army.fieldLimit = Math.max(1, Math.min(120, c.getInt("FieldLimit")));
                army.waveSize = Math.max(1, Math.min(army.fieldLimit, c.getInt("WaveSize")));
                // Each regiment aims at the same lateral offset beside the opposing contact, so
                // regiments face their counterparts.
                army.objective = BlockPos.containing((i == 0 ? en : fr).add(r.scale(spread)));
                manager.data.armies.put(army.id, army);
                CompoundTag entry = new CompoundTag(); entry.putUUID("Id", army.id); ids.add(entry);
            }
            // The side's army list is replaced, the legacy Army key removed and Created reset, so
            // soldier creation starts from ordinal 0.
            side(c, i).put("Armies", ids); side(c, i).remove("Army"); side(c, i).putInt("Created", 0);
            side(c, i).putInt("InitialStrength", sideTotal(c, i)); side(c, i).putBoolean("Materialized", false);
            side(c, i).putBoolean("SitesReady", false); side(c, i).putBoolean("BackgroundMarch", false);
        }
        c.putBoolean("TerrainPlacement", true); c.putBoolean("InitialSitesReady", false);
        // index runs after the state becomes preparing, so the new armies join the world
        // simulation right away.
        c.putString("State", "preparing"); index(c); c.putLong("Started", now()); rebuildRelations(); manager.data.setDirty();
    }

    /**
     * Drops sessions that expired, whose player left, or that fail the dialogue and distance
     * checks. When several players talk to the same NPC, the one with the lowest UUID is chosen,
     * so the NPC looks at the same partner every tick.
     */
    private void tickConversations(long now) {
        Map<UUID, ServerPlayer> speakers = new HashMap<>();
        sessions.entrySet().removeIf(entry -> {
            Session s = entry.getValue(); ServerPlayer player = manager.server.getPlayerList().getPlayer(entry.getKey());
            if (s.expires < now || player == null) return true;
            Entity e = player.serverLevel().getEntity(s.npc); CompoundTag c = entries.getCompound(s.campaign.toString());
            if (!(e instanceof BaseCombatEntity npc) || c.isEmpty() || !mayOpenDialogue(c, player.getUUID())
                    || !player.level().dimension().location().toString().equals(c.getString("Dimension"))
                    || !canTalk(player, npc, s.side)) return true;
            speakers.merge(s.npc, player, (existing, candidate) -> existing.getUUID().compareTo(candidate.getUUID()) <= 0
                    ? existing : candidate); return false;
        });
        speakers.forEach((id, player) -> {
            if (player.serverLevel().getEntity(id) instanceof BaseCombatEntity npc)
                npc.lookAtConversationPartner(player);
        });
    }

    /**
     * Victory bars and conversations are handled before campaign states change in this tick.
     */
    void tick() {
        long now = now(); tickVictoryBars(now); tickConversations(now);
        // Every 200 clock units the rate-limit maps lose entries of players no longer online.
        if (now % 200 == 0) {
            requests.keySet().removeIf(id -> manager.server.getPlayerList().getPlayer(id) == null);
            conversations.keySet().removeIf(id -> manager.server.getPlayerList().getPlayer(id) == null);
        }
        for (CompoundTag c : all()) {
            // Every 100 clock units, contacts of live campaigns are refreshed; a structure-group
            // contact not yet captured is attached once its structure reports ready, any other
            // just has its name re-applied.
            if (now % 100 == 0 && (running(c) || c.getString("State").equals("available"))) {
                ServerLevel contactLevel = manager.level(c.getString("Dimension"));
                if (contactLevel != null) for (int i = 0; i < 2; i++) {
                    CompoundTag contactData = side(c, i);
                    Entity contact = contactLevel.getEntity(contactData.getUUID("Npc"));
                    if (contact instanceof BaseCombatEntity npc) {
                        if (c.hasUUID("StructureGroup") && !contactData.getBoolean("OriginalCaptured")
                                && !contactData.contains("HadName") && StructureGroupManager.get(contactLevel)
                                .isContactStructureReady(c.getUUID("StructureGroup"), npc.getUUID()))
                            attachStructureGroupContact(c.getUUID("StructureGroup"), npc);
                        else CampaignContacts.prepareName(npc, i);
                    }
                }
            }
            // Post-battle cleanup removes one soldier per side every 5 clock units, only after the
            // campaign's data has been saved once, and ends when both sides report done.
            if (c.getBoolean("CleanupPending") && now % 5 == 0 && retirementDurable(c)) {
                boolean frenchDone = removeNextSoldier(c, 0), englishDone = removeNextSoldier(c, 1);
                if (frenchDone && englishDone) { c.putBoolean("CleanupPending", false); manager.data.setDirty(); }
            }
            if (!running(c)) {
                // Finished campaigns retry restoring their contacts every 100 clock units, since
                // the entities may have been unloaded at finish.
                if (now % 100 == 0 && !c.getString("State").equals("available")) restoreEnvoys(c);
                continue;
            }
            ServerLevel level = manager.level(c.getString("Dimension"));
            // A campaign whose dimension is not loaded is cancelled.
            if (level == null) { finish(c, -1); continue; }
            if (c.getString("State").equals("preparing")) {
                // At most 4 soldiers are created per tick across both sides, France first: 218
                // French soldiers take about 55 ticks before English creation begins. A failed
                // creation cancels the campaign and stops the loop.
                int budget = 4;
                for (int i=0; i<2 && budget > 0; i++) {
                    CompoundTag data = side(c, i);
                    int total = sideTotal(c, i);
                    while (data.getInt("Created") < total && budget-- > 0) {
                        if (!createSoldier(c, i, data.getInt("Created"), level)) { finish(c, -1); budget = 0; break; }
                        data.putInt("Created", data.getInt("Created") + 1);
                    }
                }
                // created starts from running(c), so a campaign cancelled inside the loop is never
                // turned active.
                boolean created = running(c); for (int i=0; i<2; i++) created &= side(c, i).getInt("Created") >= sideTotal(c, i);
                if (created) { c.putString("State", "active"); manager.data.setDirty(); }
            } else if (!c.getBoolean("Retreating")) {
                // A side retreats once under a tenth of its initial strength. RetreatWinner is the
                // other side, or -1 when both fall below together.
                boolean french = belowRetreatThreshold(sideMembers(c, 0).size(), initialStrength(c, 0));
                boolean english = belowRetreatThreshold(sideMembers(c, 1).size(), initialStrength(c, 1));
                if (french || english) {
                    c.putBoolean("Retreating", true); c.putInt("RetreatWinner", french && english ? -1 : french ? 1 : 0);
                    haltCampaignArmies(c);
                    manager.data.setDirty(); updateBars(c);
                }
            } else if (now % 5 == 0 && retirementDurable(c)) {
                int winner = c.getInt("RetreatWinner"); boolean done = true;
                for (int i = 0; i < 2; i++) if (i != winner) done &= removeNextSoldier(c, i);
                if (done) finish(c, winner);
            }
            if (running(c) && now % 20 == 0) updateBars(c);
        }
        // All players are resynced every 40 clock units, which also picks up changes made by tick.
        if (now % 40 == 0) syncAll();
    }

    /**
     * Walks ordinal through the regiment totals: under layout 9, French ordinal 150 exceeds 107
     * and becomes ordinal 43 of regiment 1. Layout 1 uses a 4-slot cycle where slot 3 is a ranged
     * soldier. Returns false when the entity type cannot be created.
     */
    private boolean createSoldier(CompoundTag c, int side, int ordinal, ServerLevel level) {
        int regiment = 0; while (ordinal >= regimentTotal(c, side, regiment)) { ordinal -= regimentTotal(c, side, regiment); regiment++; }
        ArmyData.Army army = armies(c, side).get(regiment);
        SoldierSpec spec = c.getInt("LayoutVersion") >= 9 ? balancedPreset(side, regiment, ordinal)
                : c.getInt("LayoutVersion") >= 7 ? compactResidentPreset(side, regiment, ordinal)
                : c.getInt("LayoutVersion") >= 6 ? firstWaveSiegePreset(side, regiment, ordinal)
                : c.getInt("LayoutVersion") >= 5 ? expandedPreset(side, regiment, ordinal)
                : c.getInt("LayoutVersion") >= 4 ? currentPreset(side, regiment, ordinal)
                : c.getInt("LayoutVersion") >= 3 ? revisedPreset(side, regiment, ordinal)
                : c.getInt("LayoutVersion") >= 2 ? preset(side, regiment, ordinal)
                : new SoldierSpec(ordinal % 4 == 3 ? side == 0 ? "shield_crossbowman" : "longbowman" : "shieldman", side == 0 && ordinal % 4 != 3 ? 2 : 1);
        String typeName = campaignEntityType(side, spec);
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse("hundred_years_war:" + typeName))
                .map(type -> type.create(level)).orElse(null);
        if (!(entity instanceof BaseCombatEntity soldier)) return false;
        soldier.setOwnerUUID(army.owner); soldier.setEquipment(spec.tier()); soldier.setRequiresSupply(false); soldier.setPersistenceRequired();
        soldier.setPos(army.position.x, army.position.y, army.position.z);
        Vec3 direction = Vec3.atBottomCenterOf(army.objective == null ? BlockPos.of(side(c, 1 - side).getLong("Position")) : army.objective).subtract(army.position);
        // Yaw follows the game's convention atan2(-dx, dz) in degrees; a soldier facing due south
        // (positive z) gets 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)); soldier.setImmediateVisualRotation(yaw, yaw, 0.0F);
        ArmyData.Unit unit = new ArmyData.Unit(soldier.getUUID(), army.owner);
        // Ordinal 0 is the general, ordinals 1 to residentLimit (16) are residents, and the rest
        // are reserves.
        unit.army = army.id; unit.role = ordinal == 0 ? ArmyData.Role.GENERAL : ordinal <= army.residentLimit ? ArmyData.Role.RESIDENT : ArmyData.Role.RESERVE;
        unit.position = army.position; unit.dimension = army.dimension; unit.type = "hundred_years_war:" + typeName;
        unit.equipmentTier = soldier.getEquipmentLevel(); unit.health = soldier.getHealth(); unit.maxHealth = soldier.getMaxHealth();
        // The soldier is never added to the level here; it is stored as an entity snapshot and
        // enters the world later through the army systems.
        unit.presence = ArmyData.Presence.STORED; unit.enteredWorld = false; unit.entity = ArmyEntityStorage.snapshot(soldier);
        if (ordinal == 0) army.general = unit.id;
        manager.data.units.put(unit.id, unit);
        if (unit.role == ArmyData.Role.RESERVE) {
            // Layout 8 uses its own wave order; otherwise reserves fill waves in order, so with
            // wave size 16 ordinals 17 to 32 go to wave 0 and 33 to 48 to wave 1. Missing waves
            // are created up to the needed index.
            int wave = c.getInt("LayoutVersion") == 8
                    ? reserveWaveIndex(side, regiment, ordinal, army.waveSize)
                    : (ordinal - army.residentLimit - 1) / army.waveSize;
            while (army.reinforcements.waves.size() <= wave) army.reinforcements.waves.add(new ArmyReinforcements.Wave(UUID.randomUUID()));
            army.reinforcements.waves.get(wave).entries.merge(ArmyReinforcements.key(unit), 1, Integer::sum);
        }
        manager.invalidateMembership(); manager.data.setDirty(); return true;
    }

    record SoldierSpec(String type, int tier) {}
    /**
     * France fields two regiments and England three; start and the roster tables rely on these
     * counts.
     */
    static int regimentCount(int side) { return side == 0 ? 2 : 3; }
    /**
     * Layout 5 and later regiment sizes before the layout 9 French additions.
     */
    static int expandedRegimentTotal(int side, int regiment) {
        if (side == 0) return regiment == 0 ? 97 : 101;
        return regiment == 0 ? 183 : 163;
    }
    /** Siege weapons and the lancer rider are shared entity types; everything else gets the side's prefix. */
    static String campaignEntityType(int side, SoldierSpec spec) {
        return switch (spec.type()) {
            case "cannon", "mangonels", "trebuchets", "mounted_light_lancer_rider" -> spec.type();
            default -> (side == 0 ? "french_" : "english_") + spec.type();
        };
    }

    /**
     * Rosters are built once on first use of the holder class. The list index is the regiment for
     * France and regiment + 2 for England.
     */
    private static final class FirstWaveSiegeRosters {
        static final List<List<SoldierSpec>> ALL = List.of(firstWaveSiegeRoster(0, 0), firstWaveSiegeRoster(0, 1),
                firstWaveSiegeRoster(1, 0), firstWaveSiegeRoster(1, 1), firstWaveSiegeRoster(1, 2));
    }

    /**
     * Layout 6: siege weapons leave the resident block and lead the reserves,
     * while the infantry they had displaced return to their resident slots.
     */
    static SoldierSpec firstWaveSiegePreset(int side, int regiment, int ordinal) {
        return FirstWaveSiegeRosters.ALL.get(side == 0 ? regiment : regiment + 2).get(ordinal);
    }

    private static boolean siegeSpec(SoldierSpec spec) {
        return spec.type().equals("cannon") || spec.type().equals("mangonels") || spec.type().equals("trebuchets");
    }

    /**
     * Starts from the layout 5 roster. Each siege weapon in resident slots 1 to 32 swaps with the
     * last reserve copy of the layout 4 infantry it displaced; then the roster is rebuilt as the
     * 33 resident slots, the weapons, and the remaining reserves. The size never changes.
     */
    private static List<SoldierSpec> firstWaveSiegeRoster(int side, int regiment) {
        List<SoldierSpec> roster = new ArrayList<>();
        for (int ordinal = 0; ordinal < expandedRegimentTotal(side, regiment); ordinal++)
            roster.add(expandedPreset(side, regiment, ordinal));
        List<SoldierSpec> siege = new ArrayList<>();
        for (int ordinal = 1; ordinal <= 32; ordinal++) {
            SoldierSpec weapon = roster.get(ordinal);
            if (!siegeSpec(weapon)) continue;
            SoldierSpec infantry = currentPreset(side, regiment, ordinal);
            int reserve = roster.lastIndexOf(infantry);
            // The displaced infantry must exist among the reserves (index 33 or later); the roster
            // tables depend on this.
            if (reserve < 33) throw new IllegalStateException("Missing displaced campaign infantry");
            roster.set(ordinal, infantry); roster.set(reserve, weapon); siege.add(weapon);
        }
        List<SoldierSpec> result = new ArrayList<>(roster.subList(0, 33)); result.addAll(siege);
        for (SoldierSpec reserve : roster.subList(33, roster.size()))
            if (!siegeSpec(reserve)) result.add(reserve);
        return List.copyOf(result);
    }

    private static final class CompactResidentRosters {
        static final List<List<SoldierSpec>> ALL = List.of(compactResidentRoster(0, 0), compactResidentRoster(0, 1),
                compactResidentRoster(1, 0), compactResidentRoster(1, 1), compactResidentRoster(1, 2));
    }

    /**
     * Layout 7: the resident block shrinks to 16 soldiers, apportioned by the
     * largest-remainder method. Siege engineers never stay in the resident block.
     */
    static SoldierSpec compactResidentPreset(int side, int regiment, int ordinal) {
        return CompactResidentRosters.ALL.get(side == 0 ? regiment : regiment + 2).get(ordinal);
    }

    /** Layout 9 adds ten crossbowmen to each French regiment. */
    static int balancedRegimentTotal(int side, int regiment) {
        return expandedRegimentTotal(side, regiment) + (side == 0 ? 10 : 0);
    }

    /**
     * Built from the layout 7 rosters, so layout 9 shares their resident block.
     */
    private static final class BalancedRosters {
        static final List<List<SoldierSpec>> ALL = List.of(balancedRoster(0, 0), balancedRoster(0, 1),
                balancedRoster(1, 0), balancedRoster(1, 1), balancedRoster(1, 2));
    }

    /** Layout 9 starts here; Layouts 1–8 retain their original generations. */
    static SoldierSpec balancedPreset(int side, int regiment, int ordinal) {
        return BalancedRosters.ALL.get(side == 0 ? regiment : regiment + 2).get(ordinal);
    }

    /**
     * English light cavalry becomes infantry. Siege entries follow the residents,
     * and the remaining English cavalry or the ten added French crossbowmen are
     * spread evenly through the other reserves.
     */
    private static List<SoldierSpec> balancedRoster(int side, int regiment) {
        List<SoldierSpec> previous = CompactResidentRosters.ALL.get(side == 0 ? regiment : regiment + 2);
        List<SoldierSpec> result = new ArrayList<>(previous.subList(0, 17));
        List<SoldierSpec> ordinary = new ArrayList<>(), spread = new ArrayList<>();
        int replaced = 0;
        for (SoldierSpec original : previous.subList(17, previous.size())) {
            SoldierSpec spec = original;
            if (side == 1 && spec.type().equals("light_cavalry"))
                spec = new SoldierSpec(replaced++ % 2 == 0 ? "shieldman" : "spear_man", 1);
            if (siegeSpec(spec) || spec.type().equals("siege_engineer")) result.add(spec);
            else if (side == 1 && englishCavalry(spec)) spread.add(spec);
            else ordinary.add(spec);
        }
        if (side == 0) for (int i = 0; i < 10; ++i) spread.add(new SoldierSpec("shield_crossbowman", 1));
        if (side == 1 && replaced != 20) throw new IllegalStateException("Unexpected English campaign cavalry additions");
        int total = ordinary.size() + spread.size(), ordinaryIndex = 0, spreadIndex = 0;
        for (int slot = 0; slot < total; ++slot) {
            // A slot takes a spread entry when floor((slot + 1) * s / t) grows past floor(slot * s
            // / t). With 10 spread entries among 100 slots they land at slots 9, 19, ..., 99.
            boolean insert = (slot + 1) * spread.size() / total > slot * spread.size() / total;
            result.add(insert ? spread.get(spreadIndex++) : ordinary.get(ordinaryIndex++));
        }
        // The result must match the layout 9 regiment size, or roster building fails.
        if (result.size() != balancedRegimentTotal(side, regiment))
            throw new IllegalStateException("Incomplete balanced campaign roster");
        return List.copyOf(result);
    }

    /**
     * Layout 8 wave index: French reserves fill waves in order; English infantry
     * fill up to three waves before the cavalry waves, then the rest.
     */
    static int reserveWaveIndex(int side, int regiment, int ordinal, int size) {
        if (side == 0) return (ordinal - CAMPAIGN_RESIDENT_LIMIT - 1) / size;
        List<SoldierSpec> roster = CompactResidentRosters.ALL.get(regiment + 2);
        boolean cavalry = englishCavalry(roster.get(ordinal)); int cavalryTotal = 0, preceding = 0;
        // preceding counts only reserves of the same kind before this ordinal, so each kind is
        // numbered on its own.
        for (int i = CAMPAIGN_RESIDENT_LIMIT + 1; i < roster.size(); ++i) {
            boolean mounted = englishCavalry(roster.get(i));
            if (mounted) ++cavalryTotal;
            if (i < ordinal && mounted == cavalry) ++preceding;
        }
        int infantryTotal = roster.size() - CAMPAIGN_RESIDENT_LIMIT - 1 - cavalryTotal;
        int firstInfantryWaves = Math.min(3, (infantryTotal + size - 1) / size);
        int cavalryWaves = (cavalryTotal + size - 1) / size;
        int ownWave = preceding / size;
        return cavalry ? firstInfantryWaves + ownWave
                : ownWave < firstInfantryWaves ? ownWave : ownWave + cavalryWaves;
    }

    private static boolean englishCavalry(SoldierSpec spec) {
        return spec.type().equals("light_cavalry") || spec.type().equals("armored_knight");
    }

    /** Distributes 16 seats by count/total, then breaks equal remainders by roster order. */
    private static List<SoldierSpec> compactResidentRoster(int side, int regiment) {
        List<SoldierSpec> previous = FirstWaveSiegeRosters.ALL.get(side == 0 ? regiment : regiment + 2);
        Map<SoldierSpec, Integer> counts = new LinkedHashMap<>(); List<SoldierSpec> engineers = new ArrayList<>();
        for (SoldierSpec spec : previous.subList(1, 33)) {
            if (spec.type().equals("siege_engineer")) engineers.add(spec);
            else counts.merge(spec, 1, Integer::sum);
        }
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        Map<SoldierSpec, Integer> keep = new LinkedHashMap<>(); int assigned = 0;
        for (var entry : counts.entrySet()) {
            // Each spec first gets floor(count * 16 / total) seats.
            int quota = entry.getValue() * 16 / total; keep.put(entry.getKey(), quota); assigned += quota;
        }
        Set<SoldierSpec> rounded = new HashSet<>();
        // Remaining seats go one at a time to the largest remainder, each spec at most once,
        // earlier specs winning ties. Counts 14, 9 and 7 of 30 get 7, 4 and 3 with remainders 14,
        // 24 and 22, so the two free seats go to the second and third: 7, 5, 4.
        for (; assigned < CAMPAIGN_RESIDENT_LIMIT; ++assigned) {
            SoldierSpec best = null; int remainder = -1;
            for (var entry : counts.entrySet()) {
                int next = entry.getValue() * CAMPAIGN_RESIDENT_LIMIT % total;
                if (!rounded.contains(entry.getKey()) && next > remainder) { best = entry.getKey(); remainder = next; }
            }
            if (best == null) throw new IllegalStateException("Incomplete campaign resident apportionment");
            keep.merge(best, 1, Integer::sum); rounded.add(best);
        }
        // Final order: general, kept residents in roster order, reserve siege weapons, engineers,
        // other reserves, then displaced residents, so the roster keeps its size.
        List<SoldierSpec> result = new ArrayList<>(); result.add(previous.get(0));
        List<SoldierSpec> displaced = new ArrayList<>();
        for (SoldierSpec spec : previous.subList(1, 33)) {
            if (spec.type().equals("siege_engineer")) continue;
            int remaining = keep.getOrDefault(spec, 0);
            if (remaining > 0) { result.add(spec); keep.put(spec, remaining - 1); }
            else displaced.add(spec);
        }
        for (SoldierSpec spec : previous.subList(33, previous.size())) if (siegeSpec(spec)) result.add(spec);
        result.addAll(engineers);
        for (SoldierSpec spec : previous.subList(33, previous.size())) if (!siegeSpec(spec)) result.add(spec);
        result.addAll(displaced); return List.copyOf(result);
    }

    /**
     * Layout 5: siege weapons and engineers take resident slots and the infantry
     * they replace move to the end of the reserves; English reserves also gain
     * light cavalry and crossbowmen.
     */
    static SoldierSpec expandedPreset(int side, int regiment, int ordinal) {
        if (side == 0 && regiment == 0) return currentPreset(side, regiment, ordinal);
        if (ordinal <= 32) {
            if (side == 0) {
                if (ordinal == 23) return new SoldierSpec("cannon", 1);
                if (ordinal == 24) return new SoldierSpec("mangonels", 1);
                if (ordinal == 31 || ordinal == 32) return new SoldierSpec("siege_engineer", 2);
            } else {
                if (ordinal == 16) return new SoldierSpec("trebuchets", 1);
                if (ordinal == 32) return new SoldierSpec("siege_engineer", 2);
            }
            return currentPreset(side, regiment, ordinal);
        }
        // oldReserves is the layout 4 reserve count. English regiments also gain 40 reserve
        // entries: regiment 0 has 183 - 33 = 150 = 108 + 40 + 2 displaced.
        int slot = ordinal - 33, oldReserves = side == 0 ? 64 : (regiment == 0 ? 108 : 88);
        int baseSlot = slot;
        if (side == 1) {
            int reserves = expandedRegimentTotal(side, regiment) - 33;
            // Inserts 40 added entries evenly, alternating light cavalry and crossbowmen. For
            // English regiment 1 with 130 reserves, slot 3 gives floor(3 * 40 / 130) = 0 but
            // floor(4 * 40 / 130) = 1, so it holds the first addition, a light cavalry.
            int addedBefore = slot * 40 / reserves;
            if ((slot + 1) * 40 / reserves > addedBefore)
                return new SoldierSpec(addedBefore % 2 == 0 ? "light_cavalry" : "crossbowman", 1);
            baseSlot -= addedBefore;
        }
        if (baseSlot < oldReserves) return currentPreset(side, regiment, 33 + baseSlot);
        int displaced = baseSlot - oldReserves;
        // Displaced reserves reproduce the layout 4 soldier that stood in the replaced slot: 23,
        // 24, 31, 32 for France and 16, 32 for England, in that order.
        int oldResident = side == 0 ? new int[]{23, 24, 31, 32}[displaced] : (displaced == 0 ? 16 : 32);
        return currentPreset(side, regiment, oldResident);
    }

    /** Layout 4: spreads 24 crossbowmen evenly through the English reserves. */
    static SoldierSpec currentPreset(int side, int army, int ordinal) {
        if (side != 1 || ordinal <= 32) return revisedPreset(side, army, ordinal);
        int reserveTotal = army == 0 ? 108 : 88, slot = ordinal - 33;
        int crossbowsBefore = slot * 24 / reserveTotal;
        if ((slot + 1) * 24 / reserveTotal > crossbowsBefore) return new SoldierSpec("crossbowman", 1);
        return revisedPreset(side, army, ordinal - crossbowsBefore);
    }

    /**
     * Layout 3: French regiment 0 gets a reworked resident block and a 16-slot reserve cycle, and
     * English regiment 0 has 20 tier 2 armored knights spread through 84 reserve slots; everything
     * else falls back to layout 2.
     */
    private static SoldierSpec revisedPreset(int side, int army, int ordinal) {
        if (side == 0 && army == 0) {
            if (ordinal == 0) return new SoldierSpec("royal_knight", 3);
            if (ordinal <= 5) return new SoldierSpec("royal_knight", 2);
            if (ordinal <= 16) return new SoldierSpec("royal_knight", 1);
            if (ordinal <= 24) return new SoldierSpec("spear_man", 1);
            if (ordinal <= 32) return new SoldierSpec("archer", 1);
            if (ordinal <= 36) return new SoldierSpec("royal_knight", 1);
            int slot = (ordinal - 33) % 16; return new SoldierSpec(slot < 8 ? "light_cavalry" : slot < 12 ? "spear_man" : "archer", 1);
        }
        if (side == 1 && army == 0 && ordinal > 32) {
            int slot = ordinal - 33, lancersBefore = slot * 20 / 84;
            if ((slot + 1) * 20 / 84 > lancersBefore) return new SoldierSpec("armored_knight", 2);
            return preset(side, army, 33 + slot - lancersBefore);
        }
        return preset(side, army, ordinal);
    }

    /** Version-2 loadouts. */
    private static SoldierSpec preset(int side, int army, int ordinal) {
        if (side == 0 && army == 0) {
            if (ordinal == 0) return new SoldierSpec("royal_knight", 3);
            if (ordinal <= 16) return new SoldierSpec("royal_knight", 2);
            if (ordinal <= 32) return new SoldierSpec("spear_man", 1);
            return new SoldierSpec((ordinal - 33) % 16 < 8 ? "mounted_light_lancer_rider" : "spear_man", (ordinal - 33) % 16 < 8 ? 2 : 1);
        }
        if (side == 0) {
            if (ordinal == 0) return new SoldierSpec("shieldman", 2);
            if (ordinal <= 24) return new SoldierSpec("shield_crossbowman", 1);
            if (ordinal <= 32) return new SoldierSpec("shieldman", 2);
            if (ordinal <= 64) return new SoldierSpec((ordinal - 33) % 16 < 12 ? "shield_crossbowman" : "shieldman", (ordinal - 33) % 16 < 12 ? 1 : 2);
            if (ordinal <= 80) return new SoldierSpec(ordinal <= 72 ? "shieldman" : "spear_man", ordinal <= 72 ? 2 : 1);
            return new SoldierSpec("spear_man", 1);
        }
        if (ordinal == 0) return new SoldierSpec("shieldman", army == 0 ? 3 : 2);
        if (army == 0) {
            if (ordinal <= 16) return new SoldierSpec("shieldman", 2);
            if (ordinal <= 32) return new SoldierSpec("longbowman", 2);
            return new SoldierSpec((ordinal - 33) % 16 < 8 ? "shieldman" : "longbowman", (ordinal - 33) % 16 < 8 ? 1 : 2);
        }
        if (ordinal <= 16) return new SoldierSpec("shieldman", 1);
        if (ordinal <= 32) return new SoldierSpec("longbowman", 2);
        int slot = (ordinal - 33) % 16; return new SoldierSpec(slot < 4 ? "shieldman" : slot < 8 ? "longbowman" : "spear_man", slot >= 4 && slot < 8 ? 2 : 1);
    }

    /**
     * An army is shown once the simulation has its anchor ready or it has materialized.
     */
    boolean visibleOnMap(ArmyData.Army army) {
        return army.worldAnchorReady || army.worldPhase == ArmyData.WorldPhase.MATERIALIZED;
    }

    boolean preparing(ArmyData.Army army) {
        CompoundTag campaign = byArmy.get(army.id);
        return campaign != null && campaign.getString("State").equals("preparing");
    }

    /**
     * Structure-group gate access. While the campaign is running or available,
     * the answer is whether the subject has joined the owner's side. Afterwards
     * {@code TRUE} is returned only for a pending reward at the winning faction;
     * {@code null} leaves the decision to the ordinary rules.
     */
    public Boolean structureGroupGateAccess(UUID group, UUID owner, UUID subject) {
        UUID id = structureGroupCampaign(group);
        if (id == null || owner == null || subject == null
                || NpcFaction.byUUID(subject) != null) return null;
        CompoundTag c = entries.getCompound(id.toString());
        if (running(c) || c.getString("State").equals("available")) {
            int index = faction(0).equals(owner) ? 0 : faction(1).equals(owner) ? 1 : -1;
            if (index < 0) return null;
            return joined(c, subject) && contract(c, subject).getInt("Side") == index;
        }
        CompoundTag participant = contract(c, subject);
        return rewardPending(participant) && faction(participant.getInt("Side")).equals(owner)
                && CampaignRelations.getRelation(subject, owner) != RelationSystem.RelationType.HOSTILE
                ? Boolean.TRUE : null;
    }

    /** True once fewer than a tenth of the initial strength remains. */
    private static boolean belowRetreatThreshold(int remaining, int initial) {
        return initial > 0 && remaining * 10L < (long) initial;
    }

    /**
     * Campaigns saved without an initial strength get the larger of the soldiers created and the
     * planned total, stored once.
     */
    private int initialStrength(CompoundTag c, int side) {
        CompoundTag data = side(c, side);
        if (!data.contains("InitialStrength")) {
            data.putInt("InitialStrength", Math.max(data.getInt("Created"), sideTotal(c, side)));
            manager.data.setDirty();
        }
        return data.getInt("InitialStrength");
    }

    /**
     * Archives every army and stops autonomous play and further waves. Known world siege weapons
     * are recorded before unit operations are cleared, so cleanup can still find them.
     */
    private void haltCampaignArmies(CompoundTag campaign) {
        for (int side = 0; side < 2; ++side) for (ArmyData.Army army : armies(campaign, side)) {
            manager.endAutonomousBattle(army); army.archived = true; army.autoDeploy = false;
            army.pendingWave.clear();
            for (ArmyData.Unit unit : manager.members(army)) {
                if (CampaignSiegeDeployments.knownWorldWeapon(unit))
                    siegeDeployments.record(campaign, side, army, unit);
                unit.operation = ArmyData.Operation.NONE;
            }
        }
    }

    /**
     * The first call per campaign saves the data; later calls return true without saving. A failed
     * save returns false and the caller retries on a later tick.
     */
    private boolean retirementDurable(CompoundTag campaign) {
        UUID id = campaign.getUUID("Id");
        if (durableRetirements.contains(id)) return true;
        if (!manager.data.checkpoint(manager.server)) return false;
        durableRetirements.add(id); return true;
    }

    /**
     * Returns false while the siege tracker still has cleanup to do. Otherwise a loaded soldier is
     * preferred, it is marked dead, its snapshot cleared and its entity removed. Returns true when
     * nothing is left or this was the last candidate.
     */
    private boolean removeNextSoldier(CompoundTag c, int side) {
        if (siegeDeployments.cleanupNext(c, side)) return false;
        List<ArmyData.Unit> members = sideMembers(c, side).stream()
                .filter(unit -> !siegeDeployments.excludedFromCleanup(unit)).toList();
        if (members.isEmpty()) return true;
        ArmyData.Unit unit = members.stream().filter(u -> manager.entity(u) != null)
                .findFirst().orElse(members.get(0));
        BaseCombatEntity entity = manager.entity(unit); unit.presence = ArmyData.Presence.DEAD;
        unit.entity = new CompoundTag(); unit.operation = ArmyData.Operation.NONE;
        if (entity != null) ArmyEntityStorage.removeWithPoof(entity);
        manager.invalidateMembership(); manager.data.setDirty(); return members.size() == 1;
    }

    /**
     * Creates the four bars on first use. Progress is deployed non-general units over capacity,
     * where an idle army contributes its resident limit and a deployed one its field limit.
     */
    private void updateBars(CompoundTag c) {
        ServerBossEvent[] pair = bars.computeIfAbsent(c.getUUID("Id"), id -> new ServerBossEvent[] {
                new ServerBossEvent(text("title"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS),
                new ServerBossEvent(text("title"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS),
                new ServerBossEvent(text("title"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS),
                new ServerBossEvent(text("title"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS) });
        for (int i=0; i<2; i++) {
            List<ArmyData.Unit> members = sideMembers(c, i);
            long deployed = members.stream().filter(u -> u.role != ArmyData.Role.GENERAL
                    && (u.presence == ArmyData.Presence.WORLD || u.presence == ArmyData.Presence.POSSESSED)).count();
            long reserves = members.stream().filter(u -> u.role != ArmyData.Role.GENERAL && u.presence == ArmyData.Presence.STORED).count();
            int capacity = armies(c, i).stream().mapToInt(a -> a.deployment == ArmyData.Deployment.IDLE ? a.residentLimit : a.fieldLimit).sum();
            // Two idle regiments give capacity 32; 20 deployed gives 0.625, which the estimated
            // bar rounds to the nearest fifth, 0.6.
            float progress = capacity == 0 ? 0.0F : Math.min(1.0F, (float) deployed / capacity);
            for (int audience = 0; audience < 2; audience++) {
                boolean estimated = audience == 1; ServerBossEvent bar = pair[i + audience * 2];
                // Players who joined this side get exact counts; other viewers get estimates.
                Component factionName = Component.translatable("relation.npc." + SIDES[i]);
                bar.setName(c.getString("State").equals("preparing") ? text("assembling." + SIDES[i])
                        : c.getBoolean("Retreating") && c.getInt("RetreatWinner") != i
                        ? text(estimated ? "boss_retreating_estimated" : "boss_retreating", factionName,
                        estimated ? estimatedCount(members.size()) : members.size())
                        : text(estimated ? "boss_total_estimated" : "boss_total", factionName,
                        estimated ? estimatedCount(deployed) : deployed,
                        estimated ? estimatedCount(reserves) : reserves));
                bar.setProgress(estimated ? Math.round(progress * 5.0F) / 5.0F : progress);
                // Players are moved between exact and estimated bars as their contracts or
                // positions change; the copy avoids changing the bar's player set while iterating
                // it.
                for (ServerPlayer player : List.copyOf(bar.getPlayers()))
                    if (!showBar(c, player) || exactBar(c, player, i) == estimated) bar.removePlayer(player);
                for (ServerPlayer player : manager.server.getPlayerList().getPlayers())
                    if (showBar(c, player) && exactBar(c, player, i) != estimated) bar.addPlayer(player);
            }
        }
    }

    private boolean exactBar(CompoundTag c, ServerPlayer player, int side) {
        return joined(c, player.getUUID()) && contract(c, player.getUUID()).getInt("Side") == side;
    }

    /**
     * Below 10 the exact count is shown; otherwise it is rounded down to steps of 10, 50 or 100:
     * 47 gives 40+, 180 gives 150+, 456 gives 400+.
     */
    static String estimatedCount(long count) {
        if (count < 10) return Long.toString(Math.max(0, count));
        long interval = count < 100 ? 10 : count < 300 ? 50 : 100;
        return count / interval * interval + "+";
    }

    /**
     * Joined players see the bars anywhere in the campaign dimension; others only within 256
     * blocks of the French contact.
     */
    private boolean showBar(CompoundTag c, ServerPlayer player) {
        return player.level().dimension().location().toString().equals(c.getString("Dimension"))
                && (joined(c, player.getUUID())
                || player.position().distanceToSqr(Vec3.atCenterOf(BlockPos.of(side(c, 0).getLong("Position")))) < 256 * 256.0D);
    }
    private void removeBars(UUID campaign) {
        victoryBarDeadlines.remove(campaign); ServerBossEvent[] pair = bars.remove(campaign);
        if (pair != null) for (ServerBossEvent bar : pair) bar.removeAllPlayers();
    }
    /**
     * The keys are copied because removeBars changes the map during the loop.
     */
    private void tickVictoryBars(long now) {
        for (UUID id : List.copyOf(victoryBarDeadlines.keySet())) {
            CompoundTag c = entries.getCompound(id.toString());
            if (!victoryBarVisible(c.getString("State"), c.getInt("Winner"), victoryBarDeadlines.get(id), now))
                removeBars(id);
            else if (now % 20 == 0) updateVictoryBars(c);
        }
    }

    static boolean victoryBarVisible(String state, int winner, long deadline, long now) {
        return state.equals("completed") && winner >= 0 && winner < SIDES.length && now < deadline;
    }
    /** Victorious participants get the exact winner's bar; every other viewer gets the estimated one. */
    private void updateVictoryBars(CompoundTag c) {
        ServerBossEvent[] pair = bars.get(c.getUUID("Id")); int winner = c.getInt("Winner");
        if (pair == null || winner < 0 || winner >= SIDES.length) return;
        for (int index = 0; index < pair.length; index++) {
            ServerBossEvent bar = pair[index];
            if (index % 2 != winner) { bar.removeAllPlayers(); continue; }
            bar.setName(text("boss_victory", Component.translatable("relation.npc." + SIDES[winner])));
            boolean estimated = index >= 2;
            for (ServerPlayer player : List.copyOf(bar.getPlayers()))
                if (!showVictoryBar(c, player) || exactVictoryBar(c, player, winner) == estimated)
                    bar.removePlayer(player);
            for (ServerPlayer player : manager.server.getPlayerList().getPlayers())
                if (showVictoryBar(c, player) && exactVictoryBar(c, player, winner) != estimated)
                    bar.addPlayer(player);
        }
    }

    private boolean exactVictoryBar(CompoundTag c, ServerPlayer player, int winner) {
        CompoundTag participant = contract(c, player.getUUID());
        return participant.getString("Status").equals("victory") && participant.getInt("Side") == winner;
    }

    /**
     * Players with a victory or defeat outcome see the victory bar anywhere in the dimension.
     */
    private boolean showVictoryBar(CompoundTag c, ServerPlayer player) {
        String status = contract(c, player.getUUID()).getString("Status");
        return player.level().dimension().location().toString().equals(c.getString("Dimension"))
                && (status.equals("victory") || status.equals("defeat") || showBar(c, player));
    }
    /**
     * A negative winner means cancelled. Only accepted contracts get an outcome, so abandoned ones
     * stay abandoned.
     */
    private void finish(CompoundTag c, int winner) {
        c.putString("State", winner < 0 ? "cancelled" : "completed"); c.putInt("Winner", winner);
        for (String id : c.getCompound("Players").getAllKeys()) {
            CompoundTag p = c.getCompound("Players").getCompound(id);
            if (p.getString("Status").equals("accepted")) p.putString("Status", winner < 0 ? "cancelled" : p.getInt("Side") == winner ? "victory" : "defeat");
        }
        haltCampaignArmies(c);
        // Retreat ends and cleanup begins; dropping the durable mark forces a new save before
        // cleanup removes soldiers.
        c.putBoolean("Retreating", false); c.putBoolean("CleanupPending", true); durableRetirements.remove(c.getUUID("Id"));
        // A victory bar is shown for VICTORY_BAR_TICKS only when bars already existed; cancelled
        // campaigns drop theirs at once.
        if (winner >= 0 && winner < SIDES.length && bars.containsKey(c.getUUID("Id"))) {
            victoryBarDeadlines.put(c.getUUID("Id"), now() + VICTORY_BAR_TICKS); updateVictoryBars(c);
        } else removeBars(c.getUUID("Id"));
        restoreEnvoys(c); rebuildRelations(); manager.data.setDirty();
    }
    /**
     * The contact is looked up in every level when not found in the campaign's dimension. Each
     * side is restored once, and only when its original values were captured.
     */
    private void restoreEnvoys(CompoundTag c) {
        ServerLevel level = manager.level(c.getString("Dimension")); if (level == null) return;
        for (int i=0; i<2; i++) {
            CompoundTag data = side(c, i); Entity e = level.getEntity(data.getUUID("Npc"));
            if (e == null) for (ServerLevel other : manager.server.getAllLevels()) { e = other.getEntity(data.getUUID("Npc")); if (e != null) break; }
            if (e != null && !data.getBoolean("Restored") && data.contains("HadName")) {
                // HadName decides between the captured name, parsed from JSON, and no name.
                e.setCustomName(data.getBoolean("HadName") ? Component.Serializer.fromJson(data.getString("Name"), e.registryAccess()) : null);
                if (e instanceof BaseCombatEntity npc) {
                    npc.setNoAi(data.getBoolean("NoAI"));
                    CampaignContacts.migrateLegacyName(npc);
                }
                e.setCustomNameVisible(data.getBoolean("NameVisible"));
                e.setInvulnerable(data.getBoolean("Invulnerable")); data.putBoolean("Restored", true); manager.data.setDirty();
            }
        }
    }
    /**
     * Relations are cleared and recomputed from all campaigns, so callers must run this after any
     * contract or state change.
     */
    private void rebuildRelations() {
        CampaignRelations.clear(manager.server);
        for (CompoundTag c : all()) for (String id : c.getCompound("Players").getAllKeys()) {
            UUID player = UUID.fromString(id); CompoundTag p = contract(c, player);
            // Pending rewards keep the player friendly with the winning faction after the campaign
            // ends.
            if (rewardPending(p)) CampaignRelations.set(manager.server, player,
                    faction(p.getInt("Side")), RelationSystem.RelationType.FRIENDLY);
        }
        for (CompoundTag c : all()) {
            // Live campaigns make the two factions hostile and set each joined player friendly to
            // their side, hostile to the other, and friendly or hostile to every other joined
            // player by side.
            if (!running(c) && !c.getString("State").equals("available")) continue;
            CampaignRelations.set(manager.server, faction(0), faction(1), RelationSystem.RelationType.HOSTILE);
            for (String id : c.getCompound("Players").getAllKeys()) {
                UUID player = UUID.fromString(id); if (!joined(c, player)) continue;
                int side = contract(c, player).getInt("Side");
                CampaignRelations.set(manager.server, player, faction(side), RelationSystem.RelationType.FRIENDLY);
                CampaignRelations.set(manager.server, player, faction(1 - side), RelationSystem.RelationType.HOSTILE);
                for (String other : c.getCompound("Players").getAllKeys()) {
                    UUID otherId = UUID.fromString(other); if (!joined(c, otherId)) continue;
                    CampaignRelations.set(manager.server, player, otherId, contract(c, otherId).getInt("Side") == side
                            ? RelationSystem.RelationType.FRIENDLY : RelationSystem.RelationType.HOSTILE);
                }
            }
        }
    }
    private void syncAll() { for (ServerPlayer player : manager.server.getPlayerList().getPlayers()) sync(player); }
    /**
     * Players without a contract get offers for both contacts of campaigns accepting contracts;
     * others get one quest per contract and relation entries for live campaigns they joined.
     */
    public void sync(ServerPlayer player) {
        CompoundTag t = new CompoundTag(); t.putString("Kind", "quests"); ListTag quests = new ListTag(), relations = new ListTag(); ListTag returnRelations = new ListTag(); ListTag offers = new ListTag();
        for (CompoundTag c : all()) {
            CompoundTag p = contract(c, player.getUUID());
            if (p.isEmpty()) {
                if (acceptsNewContracts(c)) for (int i=0; i<2; i++) {
                    CompoundTag offer = new CompoundTag(); offer.putUUID("Id", c.getUUID("Id")); offer.putString("Side", SIDES[i]);
                    offer.putString("Dimension", c.getString("Dimension")); offer.putLong("Position", side(c, i).getLong("Position")); offers.add(offer);
                }
                continue;
            }
            CompoundTag quest = new CompoundTag(); quest.putUUID("Id", c.getUUID("Id")); quest.putString("Key", c.getString("Key"));
            quest.putString("State", c.getString("State")); quest.putString("Status", p.getString("Status"));
            quest.putBoolean("RewardClaimed", p.getBoolean("RewardClaimed"));
            quest.putString("Side", SIDES[p.getInt("Side")]); quest.putString("Dimension", c.getString("Dimension"));
            // The quest points to the player's own contact while the campaign is available or a
            // reward is pending, otherwise to the French contact.
            int destination = c.getString("State").equals("available") || rewardPending(p) ? p.getInt("Side") : 0;
            quest.putLong("Position", side(c, destination).getLong("Position")); quests.add(quest);
            if (rewardPending(p))
                addRelation(returnRelations, faction(p.getInt("Side")), true);
            if ((running(c) || c.getString("State").equals("available")) && joined(c, player.getUUID())) {
                for (int i=0; i<2; i++) addRelation(relations, faction(i), i == p.getInt("Side"));
                for (String id : c.getCompound("Players").getAllKeys()) if (joined(c, UUID.fromString(id)))
                    addRelation(relations, UUID.fromString(id), contract(c, UUID.fromString(id)).getInt("Side") == p.getInt("Side"));
            }
        }
        // Reward relations are appended after the live-campaign relations.
        t.put("Quests", quests); t.put("Offers", offers); relations.addAll(returnRelations); t.put("Relations", relations);
        if (tracking.hasUUID(player.getUUID().toString())) t.putUUID("Tracked", tracking.getUUID(player.getUUID().toString()));
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(t));
    }
    private static void addRelation(ListTag list, UUID id, boolean friendly) { CompoundTag tag = new CompoundTag(); tag.putUUID("Owner", id); tag.putBoolean("Friendly", friendly); list.add(tag); }

    /**
     * Clears only in-memory state and players' bars; the persistent campaign entries remain for
     * the next start.
     */
    void stop() {
        for (ServerBossEvent[] pair : bars.values()) for (ServerBossEvent bar : pair) bar.removeAllPlayers();
        durableRetirements.clear(); victoryBarDeadlines.clear(); siegeDeployments.clear(); bars.clear(); sessions.clear(); requests.clear(); conversations.clear();
        CampaignRelations.clear(manager.server);
    }
    /**
     * All commands need permission level 2. create builds a standalone encounter from two
     * entities, configure changes limits of available campaigns, and cancel finishes a live one
     * with no winner.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CampaignContacts.registerCommands(dispatcher);
        ArmyWorldCommands.register(dispatcher);
        dispatcher.register(Commands.literal("hyw_campaign").requires(source -> source.hasPermission(2))
                .then(Commands.literal("create").then(Commands.argument("key", StringArgumentType.word())
                        .then(Commands.argument("french", EntityArgument.entity()).then(Commands.argument("english", EntityArgument.entity()).executes(context -> {
                            Entity fr = EntityArgument.getEntity(context, "french"), en = EntityArgument.getEntity(context, "english");
                            if (!(fr instanceof BaseCombatEntity french) || !(en instanceof BaseCombatEntity english)) return 0;
                            try {
                                UUID id = ArmyManager.get(context.getSource().getServer()).campaigns.create(StringArgumentType.getString(context, "key"), french, english);
                                context.getSource().sendSuccess(() -> text("created", id.toString()), false); return 1;
                            } catch (IllegalArgumentException exception) { context.getSource().sendFailure(text("invalid_setup")); return 0; }
                        })))))
                .then(Commands.literal("configure").then(Commands.argument("key", StringArgumentType.word())
                        .then(Commands.argument("cap", IntegerArgumentType.integer(1, 120))
                                .then(Commands.argument("wave", IntegerArgumentType.integer(1, 120)).executes(context -> {
                                    BattleCampaigns manager = ArmyManager.get(context.getSource().getServer()).campaigns;
                                    for (CompoundTag c : manager.all()) {
                                        if (!c.getString("Key").equals(StringArgumentType.getString(context, "key")) || !c.getString("State").equals("available")) continue;
                                        int cap = IntegerArgumentType.getInteger(context, "cap"), wave = IntegerArgumentType.getInteger(context, "wave");
                                        // The wave size may not exceed the cap; the command then
                                        // reports failure.
                                        if (wave > cap) return 0;
                                        // Setting layout 2 keeps these values, since start only
                                        // resets them for layouts below 2.
                                        c.putInt("LayoutVersion", 2); c.putInt("FieldLimit", cap); c.putInt("WaveSize", wave);
                                        manager.manager.data.setDirty(); return 1;
                                    }
                                    return 0;
                                })))))
                .then(Commands.literal("cancel").then(Commands.argument("key", StringArgumentType.word()).executes(context -> {
                    BattleCampaigns manager = ArmyManager.get(context.getSource().getServer()).campaigns;
                    // Only the first live campaign with the key is cancelled, and all players are
                    // resynced.
                    for (CompoundTag c : manager.all()) if (c.getString("Key").equals(StringArgumentType.getString(context, "key")) && (running(c) || c.getString("State").equals("available"))) { manager.finish(c, -1); manager.syncAll(); return 1; }
                    return 0;
                }))));
    }
}
