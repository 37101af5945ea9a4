/*
 * Manages recruitment contracts, which are compound tags kept in the army save data's recruitment
 * list, each pointing to an army through "Army" and identified by "Id". buy checks a purchase,
 * charges items and experience, and only then appends the new contracts. replenish charges for
 * refilling empty formation slots. tick spawns pending units a few at a time, transfer moves loose
 * units and whole formations between two nearby idle armies, and send builds the client state
 * packet. A lazily built map from formation id to living members is shared by most methods and is
 * only rebuilt after invalidate clears it.
 */
package minelio.hundred_years_war.main.army;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentConditionChecker;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.recruitment.RecruitmentMaterialHelper;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;
import minelio.hundred_years_war.main.recruitment.RecruitmentUnlockData;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.RelationSystem;

public final class ArmyRecruitment {
    /**
     * Each contract stores its level config as JSON under "Config", so replenishment and cost
     * display later use the stored snapshot rather than whatever the config holds at that time.
     */
    private static final Gson GSON = new Gson();

    /**
     * members rebuilds its cache only when the field is null, so clearing it here is the only way
     * stale formation membership gets dropped.
     */
    void invalidate() { this.formationMembers = null; }

    private final ArmyManager manager;
    /**
     * Maps a formation id to the living units whose formation field holds that id; null means the
     * map has not been built since the last invalidate.
     */
    private Map<UUID, List<ArmyData.Unit>> formationMembers;
    /**
     * Round-robin start position for tick, kept between ticks so that contracts further down the
     * list get their turn even while earlier ones stay due.
     */
    private int cursor;

    ArmyRecruitment(ArmyManager manager) {
        this.manager = manager;
    }

    private ListTag contracts() {
        return manager.data.recruitment;
    }

    private List<CompoundTag> records() {
        // Casts every entry, so the list must hold only compound tags; toList returns a snapshot,
        // so tick can remove finished contracts from the live list while it walks this copy.
        return contracts().stream().map(tag -> (CompoundTag) tag).toList();
    }

    private List<CompoundTag> records(ArmyData.Army army) {
        return records().stream()
                .filter(tag -> army.id.equals(ArmyData.uuid(tag, "Army")))
                .toList();
    }

    /**
     * The first call after invalidation scans every unit once and skips dead ones; a formation
     * with no living members gets an immutable empty list, which callers only read.
     */
    private List<ArmyData.Unit> members(CompoundTag record) {
        if (formationMembers == null) {
            formationMembers = new HashMap<>();
            for (ArmyData.Unit unit : manager.data.units.values()) {
                if (unit.alive() && unit.formation != null) {
                    formationMembers.computeIfAbsent(unit.formation, ignored -> new ArrayList<>()).add(unit);
                }
            }
        }
        return formationMembers.getOrDefault(record.getUUID("Id"), List.of());
    }

    /**
     * Size minus living members, floored at zero: a formation of Size 10 with 7 alive gives 3, and
     * one with more members than Size gives 0 rather than a negative value.
     */
    private int vacancies(CompoundTag record) {
        return Math.max(0, record.getInt("Size") - members(record).size());
    }

    /**
     * Formation contracts count their open slots, which already include units pending for them,
     * while individual contracts count their Pending value. For example, a formation of 10 with 6
     * alive plus an individual order with Pending 5 gives 4 + 5 = 9.
     */
    int vacancies(ArmyData.Army army) {
        return records(army).stream()
                .mapToInt(record -> record.getBoolean("Formation") ? vacancies(record) : record.getInt("Pending"))
                .sum();
    }

    /**
     * Splits the open slots between roles: resident slots are filled up to residentLimit first and
     * the rest counts as reserve. With residentLimit 20, 15 residents, 3 reserves and 8 vacancies,
     * residentVacancy is min(5, 8) = 5, so RESIDENT returns 20 and RESERVE returns 3 + 8 - 5 = 6.
     */
    int reserved(ArmyData.Army army, ArmyData.Role reserveRole) {
        int resident = (int) manager.members(army).stream().filter(unit -> unit.role == ArmyData.Role.RESIDENT).count();
        int reserve = (int) manager.members(army).stream().filter(unit -> unit.role == ArmyData.Role.RESERVE).count();
        int vacancy = vacancies(army);
        int residentVacancy = Math.min(Math.max(0, army.residentLimit - resident), vacancy);
        return reserveRole == ArmyData.Role.RESIDENT
                ? resident + residentVacancy
                : reserve + vacancy - residentVacancy;
    }

    /**
     * Every check runs before anything changes: contracts collect in a local list, payment happens
     * last, and only a successful payment adds them to the save data. Any earlier fail therefore
     * leaves both the player and the army untouched.
     */
    public RecruitmentOrderManager.CreationResult buy(ServerPlayer player, UUID armyId, boolean formation,
                                                      boolean resident,
                                                      List<RecruitmentOrderPacket.RecruitmentEntry> entries) {
        ArmyData.Army army = manager.data.armies.get(armyId);
        // Only the owner can buy, not while a roster draft is open, and a fleet only while its
        // deployment is IDLE.
        if (army == null || !army.owner.equals(player.getUUID())
                || army.archived || manager.hasRosterDraft(player)
                || army.isFleet() && army.deployment != ArmyData.Deployment.IDLE) return fail("unavailable");
        if (army.isFleet() && formation) return fail("unsupported");
        // 128 caps both the number of entries in one request and the number of contracts one army
        // may hold.
        if (entries.isEmpty() || entries.size() > 128 || records(army).size() >= 128) return fail("capacity");

        List<CompoundTag> created = new ArrayList<>();
        Map<String, Integer> required = new LinkedHashMap<>();
        long requiredExperience = 0;
        int requestedUnits = 0;
        for (RecruitmentOrderPacket.RecruitmentEntry entry : entries) {
            // Each entry's quantity must lie in 1..500; anything outside that rejects the whole
            // request.
            if (entry.quantity() < 1 || entry.quantity() > 500) return fail("capacity");
            RecruitmentConfig.ArmyLevelConfig source = RecruitmentConfigManager.getArmyLevelConfig(
                    entry.categoryId(), entry.unitTypeId(), entry.level());
            if (source == null
                    || !RecruitmentConditionChecker.checkConditions(player, source)
                    || !RecruitmentConfigManager.canPlayerAccessUnit(player, entry.categoryId(), entry.unitTypeId())) {
                return fail("locked");
            }
            // Only levels that describe exactly one unit type with a count of exactly 1 are
            // accepted, so each pending slot spawns exactly one entity.
            if (source.getUnits() == null || source.getUnits().size() != 1) return fail("unsupported");
            RecruitmentConfig.UnitEntry untyped = source.getUnits().get(0);
            if (untyped.getCountRange() == null || untyped.getCountRange().getMin() != 1
                    || untyped.getCountRange().getMax() != 1) return fail("unsupported");
            ResourceLocation typeId = ResourceLocation.tryParse(untyped.getEntityType());
            // The entity is created only to test its class and is never added to the world; an
            // unknown or unparsable type id yields null and is rejected below.
            Entity prototype = typeId == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).map(type -> type.create(player.serverLevel())).orElse(null);
            if (!(prototype instanceof BaseCombatEntity) || prototype instanceof NonCombatUnit) return fail("unsupported");
            // Fleets accept only galley entities, and land armies accept no galleys.
            if (army.isFleet() != prototype instanceof AbstractGalleyEntity) return fail("unsupported");
            RecruitmentConfig.FormationConfig formationConfig = source.getFormation();
            if (formation && (formationConfig == null || !formationConfig.valid()
                    || !RecruitmentConditionChecker.checkRequirements(player, formationConfig.requirements))) {
                return fail("locked");
            }
            RecruitmentConfig.ArmyLevelConfig cost = formation ? RecruitmentConfig.formationOffer(source) : source;
            int members = formation ? formationConfig.size : 1;
            // The unit total adds up across all entries: 3 formations of size 12 add 36 units and
            // 3 contracts, while an individual entry of 40 adds 40 units but only one contract.
            requestedUnits += entry.quantity() * members;
            if (requestedUnits > 500 || created.size() + (formation ? entry.quantity() : 1) > 128) return fail("capacity");
            // Negative experience costs are clamped to 0, and a long is used so the sum can be
            // checked against Integer.MAX_VALUE before pay casts it to int.
            requiredExperience += (long) Math.max(0, cost.getExpCost()) * entry.quantity();
            if (requiredExperience > Integer.MAX_VALUE
                    || !addCosts(required, cost.getItemCosts(), entry.quantity())) return fail("invalid");
            // A formation entry creates one contract per formation bought; an individual entry
            // creates a single contract that covers the whole quantity.
            for (int i = 0; i < (formation ? entry.quantity() : 1); i++) {
                CompoundTag tag = new CompoundTag();
                tag.putUUID("Id", UUID.randomUUID());
                tag.putUUID("Army", army.id);
                tag.putString("Role", "AUTO");
                tag.putString("Name", source.getTranslationKey());
                tag.putString("Type", untyped.getEntityType());
                tag.putInt("Tier", untyped.getEquipmentLevel());
                tag.putBoolean("Formation", formation);
                // Supply is required only when the buyer is in survival mode at purchase time.
                tag.putBoolean("RequiresSupply", player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL);
                tag.putInt("Size", formation ? members : entry.quantity());
                tag.putInt("Pending", formation ? members : entry.quantity());
                // Interval is in ticks: a formation waits intervalSeconds × 20 between members,
                // and an individual contract spawns one unit per second.
                tag.putInt("Interval", formation ? formationConfig.intervalSeconds * 20 : 20);
                tag.putString("Config", GSON.toJson(source));
                // The conditional binds first: creative buyers wait 100 ticks, and everyone else
                // waits 6000 ticks plus 20 ticks per second of time cost, multiplied by the
                // quantity for individual orders. A 30-second cost for 4 units gives 6000 + 30 ×
                // 20 × 4 = 8400.
                long first = player.isCreative() ? 100 : 6_000L
                        + Math.max(0, cost.getTimeCostSeconds()) * 20L * (formation ? 1 : entry.quantity());
                double multiplier = HywGlobalModifierConfig.INSTANCE.getRecruitmentTimeMultiplier();
                // A non-finite multiplier counts as 1 and a negative one as 0. The product is
                // capped at Integer.MAX_VALUE and floored at 1, so 8400 × 0.5 gives 4200 and a
                // multiplier of 0 gives 1 tick.
                first = Math.max(1, (long) Math.min(Integer.MAX_VALUE, first * Math.max(0, Double.isFinite(multiplier) ? multiplier : 1)));
                // Next is an absolute overworld game time, which tick compares with its now
                // argument.
                tag.putLong("Next", manager.server.overworld().getGameTime() + first);
                created.add(tag);
            }
        }
        // Current units of both roles, plus their outstanding vacancies, plus the new request must
        // fit the army's combined limits. With limits 20 + 30, 45 already reserved and a request
        // for 6 units, the total of 51 fails.
        int incoming = reserved(army, ArmyData.Role.RESIDENT) + reserved(army, ArmyData.Role.RESERVE) + requestedUnits;
        if (incoming > army.residentLimit + army.reserveLimit() || records(army).size() + created.size() > 128) {
            return fail("capacity");
        }

        // The cast is within range because requiredExperience was checked against
        // Integer.MAX_VALUE above.
        Component paymentFailure = pay(player, required, (int) requiredExperience);
        if (paymentFailure != null) return RecruitmentOrderManager.CreationResult.fail(paymentFailure);
        contracts().addAll(created);
        manager.data.setDirty();
        send(player, army.id);
        return RecruitmentOrderManager.CreationResult.success(text("ordered"));
    }

    /**
     * Merges item costs into required, scaling each count by multiplier and rounding up; a count
     * of 3 at multiplier 2.5 becomes 8. A null cost list counts as free. It returns false for an
     * unsupported material or an int overflow, possibly after earlier items were already added,
     * and callers then discard the map.
     */
    private static boolean addCosts(Map<String, Integer> required,
                                    List<RecruitmentConfig.ItemCost> costs, double multiplier) {
        if (costs == null) return true;
        for (RecruitmentConfig.ItemCost cost : costs) {
            String item = RecruitmentMaterialHelper.normalizeCostId(cost.getItemId());
            long amount = (long) Math.ceil(Math.max(0, cost.getCount()) * multiplier);
            long updated = required.getOrDefault(item, 0) + amount;
            if (!RecruitmentMaterialHelper.isSupportedRecruitmentMaterial(item) || updated > Integer.MAX_VALUE) return false;
            required.put(item, (int) updated);
        }
        return true;
    }

    /**
     * Builds a fingerprint that does not depend on map order: items are sorted by id, non-positive
     * counts are dropped, and "item=count;" pairs are hashed with SHA-256 into hex. replenish
     * compares it with the quote the client sends, so the charge matches that quote exactly.
     */
    public static String costQuote(Map<String, Integer> costs) {
        StringBuilder source = new StringBuilder();
        new TreeMap<>(costs).forEach((item, count) -> { if (count > 0) source.append(item).append('=').append(count).append(';'); });
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Returns null on success and a message otherwise. Creative players pay nothing. Experience
     * and item shortages are checked before anything is consumed, so a failed check costs nothing,
     * and broadcastChanges sends the updated inventory to the client.
     */
    private static Component pay(ServerPlayer player, Map<String, Integer> items, int experience) {
        if (player.isCreative()) return null;
        if (RecruitmentOrderManager.getTotalExperience(player) < experience) return text("experience", experience);
        Component missing = RecruitmentOrderManager.findMissingItemMessage(player, items);
        if (missing != null) return missing;
        items.forEach((item, count) -> RecruitmentOrderManager.consumeActualItems(player, item, count));
        RecruitmentOrderManager.removeExperience(player, experience);
        player.inventoryMenu.broadcastChanges();
        return null;
    }

    /**
     * Orders units for formation slots that are empty and not already pending; an empty requested
     * list means every formation of the army.
     */
    void replenish(ServerPlayer player, ArmyData.Army army, List<UUID> requested, String expectedQuote) {
        if (manager.hasRosterDraft(player)) { player.displayClientMessage(text("unavailable"), false); return; }
        if (army.isFleet()) { player.displayClientMessage(text("unsupported"), false); return; }
        Map<String, Integer> required = new LinkedHashMap<>();
        Map<CompoundTag, Integer> orders = new LinkedHashMap<>();
        for (CompoundTag record : records(army)) {
            // && binds tighter than ||: a record is skipped if it is not a formation, or if a
            // non-empty request list does not contain its id.
            if (!record.getBoolean("Formation") || !requested.isEmpty() && !requested.contains(record.getUUID("Id"))) continue;
            if (ArmyData.isNavalType(record.getString("Type"))) { player.displayClientMessage(text("unsupported"), false); return; }
            // Slots still to order: with Size 10, 6 alive and 1 pending, vacancies is 4 and
            // missing is 3.
            int missing = vacancies(record) - record.getInt("Pending");
            if (missing <= 0) continue;
            RecruitmentConfig.ArmyLevelConfig source = config(record);
            if (source == null || source.getFormation() == null || !source.getFormation().valid()
                    || !addCosts(required, source.getItemCosts(), missing * source.getFormation().replenishmentMultiplier)) {
                player.displayClientMessage(text("invalid"), false); return;
            }
            orders.put(record, missing);
        }
        if (orders.isEmpty()) { player.displayClientMessage(text("full"), false); return; }
        // If the price differs from what the client sent, nothing is charged and fresh state is
        // sent back instead.
        if (!costQuote(required).equals(expectedQuote)) {
            player.displayClientMessage(text("quote_changed"), false);
            send(player, army.id);
            return;
        }
        // Replenishment charges items only, never experience.
        Component failure = pay(player, required, 0);
        if (failure != null) { player.displayClientMessage(failure, false); return; }
        orders.forEach((record, count) -> {
            // With nothing pending, the old Next may lie far in the past, so the countdown
            // restarts at now plus Interval; an active countdown is left to run.
            if (record.getInt("Pending") == 0) record.putLong("Next", manager.server.overworld().getGameTime() + record.getInt("Interval"));
            record.putInt("Pending", record.getInt("Pending") + count);
        });
        manager.data.setDirty();
        player.displayClientMessage(text("ordered"), false);
        send(player, army.id);
    }

    /**
     * Moves loose units and whole formation contracts from source to target. An empty list or an
     * unparsable target id returns without any message.
     */
    void transfer(ServerPlayer player, ArmyData.Army source, List<UUID> units, String targetId) {
        if (units.isEmpty()) return;
        UUID targetKey;
        try {
            targetKey = UUID.fromString(targetId);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        ArmyData.Army target = manager.data.armies.get(targetKey);
        // The transfer range is 128 blocks for fleets and 32 for land armies, compared as squared
        // distances.
        int range = source.isFleet() ? 128 : 32;
        if (target == null || source.id.equals(targetKey) || target.archived
                || !target.owner.equals(player.getUUID()) || source.isFleet() != target.isFleet()
                || source.general == null || target.general == null || manager.hasRosterDraft(player)
                || source.deployment != ArmyData.Deployment.IDLE || target.deployment != ArmyData.Deployment.IDLE
                || !source.dimension.equals(target.dimension)
                || source.position.distanceToSqr(target.position) > range * range) {
            player.displayClientMessage(text("nearby"), false);
            return;
        }
        // The units list mixes unit ids and formation contract ids; formation ids are picked out
        // here and expanded to their members below.
        List<CompoundTag> formations = records(source).stream()
                .filter(record -> record.getBoolean("Formation") && units.contains(record.getUUID("Id"))).toList();
        if (formations.stream().anyMatch(record ->
                source.isFleet() || ArmyData.isNavalType(record.getString("Type")))) {
            player.displayClientMessage(text("unsupported"), false);
            return;
        }
        List<ArmyData.Unit> loose = new ArrayList<>();
        // The LinkedHashSet removes duplicate ids, so a unit listed twice is not checked or
        // counted twice.
        for (UUID unitId : new LinkedHashSet<>(units)) {
            if (formations.stream().anyMatch(record -> record.getUUID("Id").equals(unitId))) continue;
            ArmyData.Unit found = manager.data.units.get(unitId);
            if (found == null || !found.alive() || !source.id.equals(found.army)
                    || !player.getUUID().equals(found.owner) || found.formation != null
                    || found.role == ArmyData.Role.GENERAL) {
                player.displayClientMessage(text("transfer_busy"), false);
                return;
            }
            loose.add(found);
        }
        // All moved units, formation members included, are checked again; a loaded entity's live
        // position and dimension take precedence over the stored ones.
        List<ArmyData.Unit> moved = new ArrayList<>(loose);
        for (CompoundTag formation : formations) moved.addAll(members(formation));
        for (ArmyData.Unit unit : moved) {
            BaseCombatEntity entity = manager.entity(unit);
            Vec3 location = entity == null ? unit.position : entity.position();
            String dimension = entity == null ? unit.dimension : entity.level().dimension().location().toString();
            // Unloaded units pass this test. A loaded one must be owned by the player, unless it
            // is an ownerless galley in a fleet that is present in the world with a matching army
            // epoch, which is how tick spawns fleet hulls.
            boolean validOwner = entity == null || player.getUUID().equals(entity.getOwnerUUID())
                    || source.isFleet() && unit.naval && entity instanceof AbstractGalleyEntity
                    && entity.getOwnerUUID() == null && unit.presence == ArmyData.Presence.WORLD
                    && entity.getArmyEpoch() == unit.epoch;
            // Units in the world must already be in the target's dimension and within range of its
            // position; stored units skip the distance test.
            if (!unit.alive() || !source.id.equals(unit.army) || !player.getUUID().equals(unit.owner)
                    || !source.accepts(unit) || !target.accepts(unit) || !validOwner
                    || unit.role == ArmyData.Role.GENERAL || unit.operation != ArmyData.Operation.NONE
                    || unit.presence == ArmyData.Presence.POSSESSED
                    || unit.presence == ArmyData.Presence.WORLD && (!dimension.equals(target.dimension)
                    || location.distanceToSqr(target.position) > range * range)) {
                player.displayClientMessage(text("transfer_busy"), false);
                return;
            }
        }
        // Generals were rejected above, so every loose unit that is not RESIDENT counts as
        // reserve.
        int resident = (int) loose.stream().filter(unit -> unit.role == ArmyData.Role.RESIDENT).count();
        int reserve = loose.size() - resident;
        for (CompoundTag formation : formations) {
            for (ArmyData.Unit member : members(formation)) {
                if (member.role == ArmyData.Role.RESIDENT) resident++;
                else reserve++;
            }
        }
        int targetResident = (int) manager.members(target).stream().filter(unit -> unit.role == ArmyData.Role.RESIDENT).count();
        int targetReserve = (int) manager.members(target).stream().filter(unit -> unit.role == ArmyData.Role.RESERVE).count();
        int futureVacancies = formations.stream().mapToInt(this::vacancies).sum();
        // Reserves may not be added while the target's residents would stay below its resident
        // limit. For example, with a limit of 20, 18 residents present, and 1 resident plus 2
        // reserves arriving, 19 < 20 rejects the move. The total also counts the target's open
        // vacancies and those of the moved formations.
        if (reserve > 0 && targetResident + resident < target.residentLimit
                || targetResident + resident > target.residentLimit
                || targetReserve + reserve > target.reserveLimit()
                || targetResident + targetReserve + resident + reserve + vacancies(target) + futureVacancies
                > target.residentLimit + target.reserveLimit() || records(target).size() + formations.size() > 128) {
            player.displayClientMessage(text("capacity"), false);
            return;
        }
        // Changes start only after every check has passed, so a rejected transfer leaves both
        // armies as they were.
        for (CompoundTag formation : formations) {
            formation.putUUID("Army", target.id);
            for (ArmyData.Unit unit : members(formation)) {
                unit.army = target.id;
                // Unloaded units get their orders reset when they next load, and loaded ones are
                // reset right away.
                unit.resetOrdersOnLoad = true;
                BaseCombatEntity entity = manager.entity(unit);
                if (entity != null) manager.resetOrders(unit, entity);
            }
        }
        for (ArmyData.Unit unit : loose) {
            unit.army = target.id;
            unit.resetOrdersOnLoad = true;
            BaseCombatEntity entity = manager.entity(unit);
            if (entity != null) manager.resetOrders(unit, entity);
        }
        manager.invalidateMembership();
        manager.data.setDirty();
        player.displayClientMessage(text("transferred"), false);
        // State is resent with the source army selected, so the client sees what remains there.
        send(player, source.id);
    }

    /**
     * now is compared with each contract's absolute Next time.
     */
    void tick(long now) {
        // At most two units spawn per tick, and at most eight due contracts are inspected.
        int remaining = 2;
        int inspectingBudget = 8;
        List<CompoundTag> records = records();
        // floorMod keeps the cursor in range after the list shrinks, and max(1, …) avoids a modulo
        // by zero when the list is empty.
        int start = Math.floorMod(cursor, Math.max(1, records.size()));
        // Visits at most 128 contracts per tick, wrapping from start past the end back to the
        // front.
        for (int offset = 0; offset < Math.min(128, records.size()); offset++) {
            int index = (start + offset) % records.size();
            CompoundTag record = records.get(index);
            // The cursor advances before any skip, so the next tick resumes after the last
            // contract visited here.
            cursor = index + 1;
            if (remaining <= 0) break;
            if (record.getInt("Pending") <= 0 || now < record.getLong("Next")) continue;
            ArmyData.Army army = manager.data.armies.get(ArmyData.uuid(record, "Army"));
            if (army == null || army.archived || army.deployment != ArmyData.Deployment.IDLE) continue;
            // Only contracts that are due and belong to an existing, unarchived idle army use up
            // this budget; the ninth such contract ends the tick.
            if (--inspectingBudget < 0) return;
            ServerLevel level = manager.level(army.dimension);
            // If the army's level is not available, the contract stays pending and is retried on a
            // later tick.
            if (level == null) continue;
            // New units become residents until residentLimit is reached and reserves after that.
            ArmyData.Role role = manager.members(army).stream()
                    .filter(unit -> unit.role == ArmyData.Role.RESIDENT).count() < army.residentLimit
                    ? ArmyData.Role.RESIDENT : ArmyData.Role.RESERVE;
            long count = manager.members(army).stream().filter(unit -> unit.role == role).count();
            int limit = role == ArmyData.Role.RESIDENT ? army.residentLimit : army.reserveLimit();
            // A full role leaves the contract pending and unchanged.
            if (count >= limit) continue;
            if (role == ArmyData.Role.RESIDENT) {
                // Resident spawns need the chunks at the army position to be ready: fleets request
                // tickets for that area, and every army waits until ArmyChunkTickets reports the
                // position ready.
                if (army.isFleet()) manager.tickets.requestArea(army.dimension, BlockPos.containing(army.position), 10);
                if (!ArmyChunkTickets.ready(level, BlockPos.containing(army.position))) continue;
                level.resetEmptyTime();
            }
            ResourceLocation typeId = ResourceLocation.tryParse(record.getString("Type"));
            Entity prototype = typeId == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(typeId)
                    .map(type -> type.create(level)).orElse(null);
            // A type that no longer resolves to a combat entity is skipped with no change and is
            // tried again on every tick.
            if (!(prototype instanceof BaseCombatEntity entity)) continue;
            // Unsupported combinations are marked with "Problem" and retried after 100 ticks; the
            // mark is removed on the next attempt that gets past this check.
            if (army.isFleet() != entity instanceof AbstractGalleyEntity
                    || army.isFleet() && record.getBoolean("Formation")) {
                record.putString("Problem", "unsupported");
                record.putLong("Next", now + 100);
                manager.data.setDirty();
                continue;
            }
            record.remove("Problem");
            // The first fleet attempt records the fresh entity's UUID; later retries reuse it, so
            // the hull keeps one id until a successful spawn removes PendingHull.
            if (army.isFleet()) {
                if (!record.hasUUID("PendingHull")) {
                    record.putUUID("PendingHull", entity.getUUID());
                    manager.data.setDirty();
                } else {
                    entity.setUUID(record.getUUID("PendingHull"));
                }
            }
            // Fleet hulls spawn without an owner, which transfer's ownership test allows for.
            entity.setOwnerUUID(army.isFleet() ? null : army.owner);
            entity.setArmyFormationMember(record.getBoolean("Formation"));
            entity.setEquipment(record.getInt("Tier"));
            entity.setRequiresSupply(record.getBoolean("RequiresSupply"));
            // Residents are placed at a safe spot near the army (within 128 for fleets, 8 for
            // land); reserves are only recorded at the army position.
            Vec3 spawn = role == ArmyData.Role.RESIDENT
                    ? ArmyEntityStorage.safePosition(level, entity, army.position, army.isFleet() ? 128 : 8)
                    : army.position;
            // With no safe spot found, the contract waits 100 ticks and keeps its Pending count.
            if (spawn == null) {
                record.putLong("Next", now + 100);
                manager.data.setDirty();
                continue;
            }
            entity.setPos(spawn.x, spawn.y, spawn.z);
            entity.setHomePosition(BlockPos.containing(spawn));
            ArmyData.Unit unit = new ArmyData.Unit(entity.getUUID(), army.owner);
            unit.army = army.id;
            unit.formation = record.getBoolean("Formation") ? record.getUUID("Id") : null;
            unit.role = role;
            unit.dimension = army.dimension;
            unit.position = spawn;
            unit.type = record.getString("Type");
            unit.naval = entity instanceof AbstractGalleyEntity;
            unit.equipmentTier = record.getInt("Tier");
            unit.level = entity.getLevel();
            unit.health = entity.getHealth();
            unit.maxHealth = entity.getMaxHealth();
            // Reserves never enter the world; they are stored as an entity snapshot.
            if (role == ArmyData.Role.RESERVE) {
                unit.entity = ArmyEntityStorage.snapshot(entity);
                unit.presence = ArmyData.Presence.STORED;
                unit.enteredWorld = false;
                manager.data.units.put(unit.id, unit);
            } else {
                // The unit is registered before the entity is added and removed again if the level
                // rejects it, so the contract stays pending for a retry.
                manager.data.units.put(unit.id, unit);
                if (!level.addFreshEntity(entity)) {
                    manager.data.units.remove(unit.id);
                    continue;
                }
            }
            record.remove("PendingHull");
            record.putInt("Pending", record.getInt("Pending") - 1);
            // Units spawn at least 20 ticks apart, even when Interval is smaller.
            record.putLong("Next", now + Math.max(20, record.getInt("Interval")));
            // A finished individual contract is deleted; formation contracts stay because their
            // Size and Id still define the formation.
            if (!record.getBoolean("Formation") && record.getInt("Pending") == 0) contracts().remove(record);
            manager.invalidateMembership();
            manager.data.setDirty();
            remaining--;
        }
    }

    /**
     * Returns null when the stored JSON cannot be parsed, and callers treat that as an invalid
     * contract.
     */
    private RecruitmentConfig.ArmyLevelConfig config(CompoundTag record) {
        try {
            return GSON.fromJson(record.getString("Config"), RecruitmentConfig.ArmyLevelConfig.class);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Presents a formation contract as a unit-like card with fixed role AUTO, presence STORED and
     * the army's position. It returns null for fleets or when id is not a formation contract of
     * this army.
     */
    CompoundTag formationCard(ArmyData.Army army, UUID id) {
        if (army.isFleet()) return null;
        for (CompoundTag record : records(army)) {
            if (!record.getBoolean("Formation") || !record.getUUID("Id").equals(id)) continue;
            CompoundTag card = new CompoundTag();
            card.putUUID("Id", id);
            card.putUUID("Formation", id);
            card.putUUID("Army", army.id);
            card.putUUID("Owner", army.owner);
            card.putString("Group", "formation:" + id);
            card.putString("Type", record.getString("Type"));
            card.putString("FormationName", record.getString("Name"));
            card.putInt("FormationSize", record.getInt("Size"));
            card.putInt("EquipmentTier", record.getInt("Tier"));
            card.putInt("Count", members(record).size());
            card.putString("Role", "AUTO");
            card.putString("Dimension", army.dimension);
            card.putString("Presence", "STORED");
            card.putString("Operation", "NONE");
            ArmyData.writePosition(card, army.position);
            return card;
        }
        return null;
    }

    /**
     * One card per formation contract of the army, in list order; fleets have none.
     */
    List<CompoundTag> formationCards(ArmyData.Army army) {
        if (army.isFleet()) return List.of();
        return records(army).stream()
                .filter(record -> record.getBoolean("Formation"))
                .map(record -> formationCard(army, record.getUUID("Id")))
                .toList();
    }

    /**
     * Every unarchived army the player owns is summarised, but contract details and loose units
     * are included only for selectedArmy.
     */
    void send(ServerPlayer player, UUID selectedArmy) {
        CompoundTag root = new CompoundTag();
        root.putString("Kind", "recruitment");
        ListTag armies = new ListTag();
        for (ArmyData.Army army : manager.data.armies.values()) {
            if (!army.owner.equals(player.getUUID()) || army.archived) continue;
            CompoundTag summary = manager.armySummary(army);
            summary.putInt("TransferRange", army.isFleet() ? 128 : 32);
            summary.putInt("ReservedResidents", reserved(army, ArmyData.Role.RESIDENT));
            summary.putInt("ReservedReserves", reserved(army, ArmyData.Role.RESERVE));
            ListTag formations = new ListTag();
            for (CompoundTag record : records(army)) {
                // Other armies get an empty Formations list; for the selected army, individual
                // contracts are listed as well as formations.
                if (!army.id.equals(selectedArmy)) continue;
                CompoundTag copy = record.copy();
                // The stored config JSON is removed from the copy so it is not sent.
                copy.remove("Config");
                // Formations report living members; individual contracts report units already
                // spawned, which is Size minus Pending.
                copy.putInt("Alive", record.getBoolean("Formation")
                        ? members(record).size() : record.getInt("Size") - record.getInt("Pending"));
                Map<String, Integer> costs = new LinkedHashMap<>();
                RecruitmentConfig.ArmyLevelConfig source = config(record);
                // Uses the same formula and addCosts call as replenish, so the listed amounts are
                // what replenish would charge if nothing changes in between.
                if (record.getBoolean("Formation") && source != null && source.getFormation() != null) {
                    addCosts(costs, source.getItemCosts(), Math.max(0, vacancies(record)
                            - record.getInt("Pending")) * source.getFormation().replenishmentMultiplier);
                }
                ListTag serializedCosts = new ListTag();
                costs.forEach((item, count) -> {
                    CompoundTag value = new CompoundTag();
                    value.putString("Item", item);
                    value.putInt("Count", count);
                    serializedCosts.add(value);
                });
                copy.put("Cost", serializedCosts);
                formations.add(copy);
            }
            summary.put("Formations", formations);
            if (army.id.equals(selectedArmy)) {
                ListTag loose = new ListTag();
                // Loose, non-general members only, capped at 550 entries.
                manager.members(army).stream().filter(unit -> unit.formation == null && unit.role != ArmyData.Role.GENERAL)
                        .limit(550L).forEach(unit -> loose.add(unit.summary()));
                summary.put("LooseUnits", loose);
            }
            armies.add(summary);
        }
        root.put("Armies", armies);
        RecruitmentUnlockData unlock = RecruitmentUnlockData.get(player.serverLevel());
        root.putInt("Reputation", unlock.reputation(player.getUUID()));
        ListTag tags = new ListTag();
        unlock.tags(player.getUUID()).stream().sorted().forEach(tag -> tags.add(StringTag.valueOf(tag)));
        root.put("Tags", tags);
        // Relation points for every NPC faction, keyed as "Relation:" plus the faction id.
        for (NpcFaction faction : NpcFaction.values()) {
            root.putInt("Relation:" + faction.id(),
                    RelationSystem.getRelationPoints(player.getUUID(), faction.uuid()));
        }
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(root));
    }

    /**
     * All messages are translation keys under the recruitment.hundred_years_war. prefix.
     */
    private static Component text(String key, Object... arguments) {
        return Component.translatable("recruitment.hundred_years_war." + key, arguments);
    }

    private static RecruitmentOrderManager.CreationResult fail(String key) {
        return RecruitmentOrderManager.CreationResult.fail(text(key));
    }
}
