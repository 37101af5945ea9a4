/*
 * Keeps the server's diplomacy state in static maps: player and team records, directional relation
 * entries between them, symmetric point scores for pairs that involve an NPC faction, team
 * membership, campaign reward receipts, and short-lived damage and hostile-to-neutral immunity
 * records. Reads go through getRelation and getRelationPoints. These pick a source by precedence:
 * the special hostile subject first, then NPC points, then a UUID with itself, then the stored
 * directional entry, with NEUTRAL as the default. Writes through setRelation or setRelationPoints
 * update the maps and push a sync packet to the affected online players, and the team operations
 * are built on setRelation. loadRelations clears and rebuilds all state from one NBT file, and
 * saveRelations prunes expired and dangling entries before writing that file back.
 */
package minelio.hundred_years_war.main.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * Every member is static, so there is one shared copy of each map for the process, and
 * loadRelations clears and refills these maps in place.
 */
public class RelationSystem {

    private static final Logger LOGGER = HywLogger.LOGGER;

    /**
     * The declaration order matters: values()[0..2] are HOSTILE, NEUTRAL and FRIENDLY, and
     * initializeTestData relies on that when it draws nextInt(3), which never yields CONTROL. For
     * NPC pairs the type is derived from points through relationForPoints.
     */
    public enum RelationType {
        HOSTILE,
        NEUTRAL,
        FRIENDLY,
        CONTROL
    }

    /**
     * Unordered key for an NPC pair. of() sorts the two UUIDs with compareTo, so (a, b) and (b, a)
     * map to the same record and NPC points are symmetric, unlike the directional Relations map.
     * Equal UUIDs would give (a, a), but setRelationPoints and loadNpcPoints never store such a
     * pair.
     */
    private record SubjectPair(UUID first, UUID second) {
        static SubjectPair of(UUID a, UUID b) {
            return a.compareTo(b) <= 0 ? new SubjectPair(a, b) : new SubjectPair(b, a);
        }
    }

    /**
     * Holds only NPC pair scores that differ from NpcFaction.defaultPoints. setRelationPoints
     * removes an entry once it returns to the default, so a missing key means the default. Stored
     * values stay within -1000..1000.
     */
    private static final Map<SubjectPair, Integer> npcPoints = new HashMap<>();
    /**
     * Receipts are strings made of the campaign UUID, a colon and the player UUID. Each marks a
     * campaign reward already paid to that player, and they are saved and loaded with the rest of
     * the data.
     */
    private static final Set<String> campaignRewardReceipts = new HashSet<>();

    /**
     * Pays a campaign reward at most once per campaign and player. The receipt is added only after
     * addRelationPoints succeeds, so a refused change, such as a pair with no NPC side, leaves no
     * receipt and returns false without saving. A repeat call skips the payment but still saves,
     * and returns true when the write works. If saving throws, the new points and receipt stay in
     * memory and the caller gets false. As a static synchronized method it shares one lock with
     * saveRelations.
     */
    public static synchronized boolean grantCampaignReward(MinecraftServer server, UUID campaign, UUID player, UUID faction, int amount) {
        String receipt = campaign + ":" + player;
        if (!campaignRewardReceipts.contains(receipt)) {
            if (!addRelationPoints(player, faction, amount)) {
                return false;
            }
            campaignRewardReceipts.add(receipt);
        }
        try {
            saveRelations(server.getWorldPath(LevelResource.ROOT).resolve("relations.dat"));
            return true;
        } catch (IOException exception) {
            LOGGER.error("Cannot save campaign diplomacy reward", exception);
            return false;
        }
    }

    /**
     * True when either UUID resolves to an NpcFaction. Such pairs use numeric points instead of
     * the Relations map, and setRelation ignores them.
     */
    public static boolean hasNpcSubject(UUID a, UUID b) {
        return NpcFaction.byUUID(a) != null || NpcFaction.byUUID(b) != null;
    }

    /**
     * The thresholds are strict: 801 and up is CONTROL, 51..800 is FRIENDLY, -50..50 is NEUTRAL,
     * and -51 and below is HOSTILE. Every value from fixedPoints maps back to its own type; for
     * example, FRIENDLY gives 500, which falls in 51..800 and returns FRIENDLY.
     */
    public static RelationType relationForPoints(int points) {
        if (points > 800) {
            return RelationType.CONTROL;
        }
        if (points > 50) {
            return RelationType.FRIENDLY;
        }
        if (points < -50) {
            return RelationType.HOSTILE;
        }
        return RelationType.NEUTRAL;
    }

    /**
     * Score reported for pairs without an NPC side, where only a relation type is stored.
     * getRelationPoints uses it so callers see one numeric scale for every pair.
     */
    public static int fixedPoints(RelationType relation) {
        return switch (relation) {
            case HOSTILE -> -1000;
            case NEUTRAL -> 0;
            case FRIENDLY -> 500;
            case CONTROL -> 1000;
        };
    }

    /**
     * The precedence mirrors getRelation. A pair touching the special hostile subject gives 1000
     * only for that subject with itself and -1000 otherwise. Any other UUID with itself gives
     * 1000. A non-NPC pair converts its stored type through fixedPoints. An NPC pair reads
     * npcPoints under its sorted key, or falls back to NpcFaction.defaultPoints. Null arguments
     * throw from requireNonNull. There is no recursion, because getRelation only calls back here
     * for NPC pairs.
     */
    public static int getRelationPoints(UUID a, UUID b) {
        Objects.requireNonNull(a);
        Objects.requireNonNull(b);
        if (SpecialRelationSubjects.hasHostile(a, b)) {
            return a.equals(b) ? 1000 : -1000;
        }
        if (a.equals(b)) {
            return 1000;
        }
        if (!hasNpcSubject(a, b)) {
            return fixedPoints(getRelation(a, b));
        }
        return npcPoints.getOrDefault(SubjectPair.of(a, b), NpcFaction.defaultPoints(a, b));
    }

    /**
     * Returns false without changing anything for these pairs: any pair with the special hostile
     * subject, nulls, a UUID with itself, pairs without an NPC side, and pairs where either side
     * is a team in TeamDataMap.
     */
    public static boolean setRelationPoints(UUID a, UUID b, int points) {
        if (SpecialRelationSubjects.hasHostile(a, b)
                || a == null
                || b == null
                || a.equals(b)
                || !hasNpcSubject(a, b)
                || TeamDataMap.containsKey(a)
                || TeamDataMap.containsKey(b)) {
            return false;
        }
        // The value is clamped to -1000..1000 before the comparison. So asking for 5000 when the
        // pair already sits at 1000 changes nothing and returns true.
        int clamped = Math.max(-1000, Math.min(1000, points));
        // An unchanged score returns true early, without touching the map or sending any sync
        // packets.
        if (getRelationPoints(a, b) == clamped) return true;
        var pair = SubjectPair.of(a, b);
        // Only scores that differ from the default are stored, so setting a pair back to its
        // default deletes the entry and the pair again reads through NpcFaction.defaultPoints.
        if (clamped == NpcFaction.defaultPoints(a, b)) {
            npcPoints.remove(pair);
        } else {
            npcPoints.put(pair, clamped);
        }

        // Every online player is resynced, not only the two subjects. Nothing is sent when no
        // server is registered.
        MinecraftServer server = ServerManager.getServer();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                syncRelationsToClient(player.getUUID());
            }
        }
        return true;
    }

    /**
     * Shifts an NPC pair's score by delta. It has the same refusals as setRelationPoints, plus an
     * early false for nulls or non-NPC pairs.
     */
    public static boolean addRelationPoints(UUID a, UUID b, int delta) {
        if (a == null || b == null || !hasNpcSubject(a, b)) return false;
        // The sum is computed in long so a huge delta cannot wrap. For example, a score of 900
        // plus Integer.MAX_VALUE gives 2147484547, which clamps to 1000 instead of turning
        // negative.
        long value = (long) getRelationPoints(a, b) + delta;
        return setRelationPoints(
                a,
                b,
                (int) Math.max(-1000, Math.min(1000, value))
        );
    }

    /**
     * Gathers every UUID a relation may be reported for: registered players and teams, all
     * NpcFaction values, and both sides of each stored NPC score. A fresh set is returned each
     * time, so callers may change it.
     */
    public static Set<UUID> getAllSubjectUUIDs() {
        var subjects = new HashSet<>(RelationDataMap.keySet());
        for (NpcFaction faction : NpcFaction.values()) subjects.add(faction.uuid());
        for (SubjectPair pair : npcPoints.keySet()) {
            subjects.add(pair.first());
            subjects.add(pair.second());
        }
        // The special hostile subject is kept out of this listing, matching getAllTeams and
        // getAllRelationData.
        subjects.remove(SpecialRelationSubjects.HOSTILE);
        return subjects;
    }

    /**
     * Writes each stored NPC score as a compound holding its two sorted UUIDs and the points.
     * Default scores are absent from npcPoints, so they are never written.
     */
    private static void saveNpcPoints(CompoundTag root) {
        ListTag entries = new ListTag();
        npcPoints.forEach((pair, points) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("First", pair.first());
            entry.putUUID("Second", pair.second());
            entry.putInt("Points", points);
            entries.add(entry);
        });
        root.put("NpcRelationPoints", entries);
    }

    private static void loadNpcPoints(CompoundTag root) {
        // Type id 10 selects compound entries. This method does not clear npcPoints itself;
        // loadRelations does that before calling it.
        ListTag entries = root.getList("NpcRelationPoints", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            // An entry missing either UUID is skipped instead of failing the whole load.
            if (!entry.hasUUID("First") || !entry.hasUUID("Second")) continue;
            UUID a = entry.getUUID("First");
            UUID b = entry.getUUID("Second");
            // Saved scores pass the same subject rules as setRelationPoints, except the team
            // check, and are clamped again. So an entry that no longer names an NPC faction, or
            // holds an out-of-range value, cannot enter the map.
            if (!SpecialRelationSubjects.hasHostile(a, b)
                    && !a.equals(b)
                    && hasNpcSubject(a, b)) {
                npcPoints.put(
                        SubjectPair.of(a, b),
                        Math.max(-1000, Math.min(1000, entry.getInt("Points")))
                );
            }
        }
    }

    /**
     * Directional custom relations, mapped from source UUID to target UUID to type. Only
     * non-neutral types are stored, and a missing entry reads as NEUTRAL. setRelation mirrors only
     * HOSTILE, so a FRIENDLY entry from a to b says nothing about b to a.
     */
    private static Map<UUID, Map<UUID, RelationType>> Relations = new HashMap<>();
    /**
     * Every known player and team record, keyed by its UUID. cleanupInvalidRelations treats a
     * relation target that is absent from this map as invalid.
     */
    private static Map<UUID, RelationData> RelationDataMap = new HashMap<>();
    /**
     * Guards initializeTestData. It is saved with the data, and loadRelations always leaves it
     * true.
     */
    private static boolean testDataInitialized = false; // 测试数据初始化标志
    /**
     * The flag value read from the save file. loadRelations uses it only to decide whether to
     * force the test-data flag on.
     */
    private static boolean savedTestDataFlag = false; // 保存的测试数据初始化状态
    /**
     * Team-only view of RelationDataMap. createTeam, getOrCreateTeamRelationData, disbandTeam and
     * loadRelations update both maps together, and setRelationPoints checks this map to refuse NPC
     * scores for teams.
     */
    private static final Map<UUID, TeamRelationData> TeamDataMap = new HashMap<>();

    // 伤害记录系统 - 记录一方对另一方的总的伤害次数和最后伤害时间
    private static final Map<UUID, Map<UUID, DamageRecord>> damageRecords = new HashMap<>();

    // 敌对转中立的变化记录 - 记录变化时间，用于30秒免疫期
    // key=victim, value={attacker: switchTimeMillis}，切换后30秒内不统计伤害
    private static final Map<UUID, Map<UUID, Long>> hostileToNeutralSwitchTime = new HashMap<>();
    
    // 30秒免疫期
    private static final long RELATION_IMMUNITY_TIME = 30 * 1000;

    /**
     * 伤害记录类 - 简化版，只存储总伤害次数和最后伤害时间
     */
    public static class DamageRecord {
        /**
         * Counts hits since the record was created. It only grows; it starts again at 1 when an
         * expired record has been removed and a later hit creates a new one.
         */
        private int damageCount; // 总伤害次数
        /**
         * Wall-clock time from System.currentTimeMillis, so it stays comparable after a restart
         * when it is loaded back from NBT.
         */
        private long lastDamageTime; // 最后伤害时间（毫秒）

        // 30秒过期时间，30秒内没有新伤害就过期
        private static final long EXPIRE_TIME = 30 * 1000;

        // 公共构造函数，用于创建新的伤害记录
        public DamageRecord() {
            // A record is created on the first hit, so it starts at a count of 1, stamped with the
            // current time.
            this.damageCount = 1;
            this.lastDamageTime = System.currentTimeMillis();
        }

        // 私有构造函数，用于从NBT加载数据
        private DamageRecord(boolean forLoading) {
            // With forLoading true, both fields start at zero for fromNbt to overwrite. With
            // false, it behaves like the public constructor.
            if (forLoading) {
                this.damageCount = 0;
                this.lastDamageTime = 0;
            } else {
                this.damageCount = 1;
                this.lastDamageTime = System.currentTimeMillis();
            }
        }

        /**
         * 记录伤害 - 增加伤害次数和更新最后伤害时间
         */
        public void recordDamage() {
            // Each hit restarts the 30-second window, so a record only expires after 30 seconds
            // without hits.
            this.damageCount++;
            this.lastDamageTime = System.currentTimeMillis();
        }

        /**
         * 检查记录是否过期
         */
        public boolean isExpired() {
            // Expired means strictly more than 30000 ms since the last hit, so at exactly 30000 ms
            // the record still counts as live.
            return System.currentTimeMillis() - lastDamageTime > EXPIRE_TIME;
        }

        /**
         * 获取伤害次数
         */
        public int getDamageCount() {
            return damageCount;
        }

        /**
         * 设置伤害次数（用于NBT加载）
         */
        public void setDamageCount(int count) {
            this.damageCount = count;
        }

        /**
         * 获取最后伤害时间
         */
        public long getLastDamageTime() {
            return lastDamageTime;
        }

        /**
         * 设置最后伤害时间（用于NBT加载）
         */
        public void setLastDamageTime(long time) {
            this.lastDamageTime = time;
        }

        /**
         * 从NBT加载伤害记录
         */
        public static DamageRecord fromNbt(int damageCount, long lastDamageTime) {
            // Restores the saved count and time unchanged, so expiry is measured from the original
            // hit. A record saved 20 seconds after its last hit and loaded 15 seconds later has
            // aged 35 seconds and is expired.
            DamageRecord record = new DamageRecord(true);
            record.setDamageCount(damageCount);
            record.setLastDamageTime(lastDamageTime);
            return record;
        }
    }

    /**
     * 记录伤害事件
     *
     * @param attackerUuid 攻击者UUID
     * @param victimUuid   受害者UUID
     * @return 总伤害次数
     */
    public static int recordDamage(UUID attackerUuid, UUID victimUuid) {
        // 检查是否在免疫期内
        Map<UUID, Long> switchTimeMap = hostileToNeutralSwitchTime.get(victimUuid);
        // Damage is first checked against the immunity map, keyed victim then attacker, which
        // setRelation(victim, attacker, NEUTRAL) fills when it replaces HOSTILE. Example: with a
        // switch at t = 0, a hit at t = 10000 ms returns 0 and records nothing; a hit at t = 31000
        // ms removes the marker and creates a record with a count of 1.
        if (switchTimeMap != null) {
            Long switchTime = switchTimeMap.get(attackerUuid);
            if (switchTime != null) {
                long currentTime = System.currentTimeMillis();
                // 如果在30秒免疫期内，不记录伤害
                if (currentTime - switchTime < RELATION_IMMUNITY_TIME) {
                    LOGGER.info("Relation immunity active: {} -> {}, skipping damage record", victimUuid, attackerUuid);
                    return 0; // 返回0表示没有记录伤害
                }
                // 免疫期已过，移除标记
                switchTimeMap.remove(attackerUuid);
            }
        }

        // 确保受害者的伤害记录表存在
        damageRecords.computeIfAbsent(victimUuid, k -> new HashMap<>());

        // 获取或创建伤害记录
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);

        // The returned count is the number of hits from this attacker on this victim since the
        // record was created, and 1 for a first hit. Callers get 0 only while immunity holds.
        DamageRecord record;
        if (victimRecords.containsKey(attackerUuid)) {
            // 更新现有记录
            record = victimRecords.get(attackerUuid);
            record.recordDamage();
        } else {
            // 创建新记录
            record = new DamageRecord();
            victimRecords.put(attackerUuid, record);
        }

        return record.getDamageCount();
    }

    /**
     * 清理过期的伤害记录
     */
    public static void cleanupExpiredDamageRecords() {
        // Expired entries are removed through the iterator, and emptied victim maps are collected
        // and deleted after the loop. Removing from damageRecords while iterating its entry set
        // would throw ConcurrentModificationException.
        long currentTime = System.currentTimeMillis();
        List<UUID> emptyRecords = new ArrayList<>();

        // 遍历所有伤害记录
        for (Map.Entry<UUID, Map<UUID, DamageRecord>> entry : damageRecords.entrySet()) {
            UUID victimUuid = entry.getKey();
            Map<UUID, DamageRecord> victimRecords = entry.getValue();

            // 移除过期的记录
            Iterator<Map.Entry<UUID, DamageRecord>> iterator = victimRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, DamageRecord> recordEntry = iterator.next();
                if (recordEntry.getValue().isExpired()) {
                    iterator.remove();
                }
            }

            // 如果该受害者的所有记录都过期了，标记为删除
            if (victimRecords.isEmpty()) {
                emptyRecords.add(victimUuid);
            }
        }

        // 删除空的记录表
        for (UUID victimUuid : emptyRecords) {
            damageRecords.remove(victimUuid);
        }
        
        // 同时清理过期的敌对转中立变化记录
        cleanupExpiredImmunityRecords();
    }

    /**
     * 清理过期的敌对转中立变化记录
     */
    public static void cleanupExpiredImmunityRecords() {
        // Markers strictly older than 30 seconds are dropped and logged. A marker aged exactly
        // 30000 ms survives here, although recordDamage already treats that age as outside
        // immunity and removes the marker on the next hit.
        long currentTime = System.currentTimeMillis();
        List<UUID> emptyMaps = new ArrayList<>();
        
        for (Map.Entry<UUID, Map<UUID, Long>> entry : hostileToNeutralSwitchTime.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, Long> switchTimeMap = entry.getValue();
            
            // 移除过期的记录
            switchTimeMap.entrySet().removeIf(timeEntry -> {
                UUID uuid2 = timeEntry.getKey();
                long switchTime = timeEntry.getValue();
                if (currentTime - switchTime > RELATION_IMMUNITY_TIME) {
                    LOGGER.info("Relation immunity expired: {} -> {}", uuid1, uuid2);
                    return true;
                }
                return false;
            });
            
            // 如果该UUID的所有记录都过期了，标记为删除
            if (switchTimeMap.isEmpty()) {
                emptyMaps.add(uuid1);
            }
        }
        
        // 删除空的记录表
        for (UUID uuid : emptyMaps) {
            hostileToNeutralSwitchTime.remove(uuid);
        }
    }


    /**
     * 获取两个实体之间的伤害记录
     *
     * @param attackerUuid 攻击者UUID
     * @param victimUuid   受害者UUID
     * @return 伤害记录，如果不存在则返回null
     */
    public static DamageRecord getDamageRecord(UUID attackerUuid, UUID victimUuid) {
        // Returns the stored record object itself, so changes through its setters affect later
        // counts. Returns null when either level of the map has no entry. Expiry is not checked
        // here.
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);
        if (victimRecords != null) {
            return victimRecords.get(attackerUuid);
        }
        return null;
    }

    /**
     * 移除两个实体之间的伤害记录
     *
     * @param attackerUuid 攻击者UUID
     * @param victimUuid   受害者UUID
     */
    public static void removeDamageRecord(UUID attackerUuid, UUID victimUuid) {
        // Removes one attacker's record but leaves a possibly empty victim map in place.
        // cleanupExpiredDamageRecords deletes empty victim maps on its next pass.
        Map<UUID, DamageRecord> victimRecords = damageRecords.get(victimUuid);
        if (victimRecords != null) {
            victimRecords.remove(attackerUuid);
        }
    }

    /**
     * 创建新团队
     *
     * @param teamName   团队名称
     * @param ownerUuid  创建者UUID
     * @return 创建的团队数据
     */
    public static TeamRelationData createTeam(String teamName, UUID ownerUuid) {
        // The team gets a fresh random UUID and is registered in both maps before setRelation
        // runs. Otherwise ensureRelationDataExists inside setRelation would create a placeholder
        // player record named Unknown for the team UUID. Only the owner-to-team direction becomes
        // FRIENDLY.
        UUID teamUuid = UUID.randomUUID();
        TeamRelationData teamData = new TeamRelationData(teamUuid, teamName);
        teamData.addMember(ownerUuid, TeamRelationData.MemberType.OWNER);
        
        RelationDataMap.put(teamUuid, teamData);
        TeamDataMap.put(teamUuid, teamData);
        
        // 创建者自动加入团队，设置团队与创建者的关系为友好
        setRelation(ownerUuid, teamUuid, RelationType.FRIENDLY);

        return teamData;
    }

    /**
     * 玩家加入团队
     *
     * @param playerUuid 玩家UUID
     * @param teamUuid   团队UUID
     * @param memberType 成员类型
     * @return 是否成功加入
     */
    public static boolean joinTeam(UUID playerUuid, UUID teamUuid, TeamRelationData.MemberType memberType) {
        // Returns false only when the UUID is not a team. No membership check is made before
        // addMember.
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        if (teamData == null) {
            return false;
        }

        teamData.addMember(playerUuid, memberType);
        
        // 设置新加入成员与团队的关系为友好
        setRelation(playerUuid, teamUuid, RelationType.FRIENDLY);
        
        // 设置新加入成员与所有现有团队成员的关系为友好
        for (UUID memberUuid : teamData.getAllMembers().keySet()) {
            // Member relations are set in both directions because setRelation mirrors only
            // HOSTILE. The equals check skips the newcomer if getAllMembers lists them.
            if (!memberUuid.equals(playerUuid)) {
                setRelation(playerUuid, memberUuid, RelationType.FRIENDLY);
                setRelation(memberUuid, playerUuid, RelationType.FRIENDLY);
            }
        }

        // 继承团队与其他团队的关系
        Map<UUID, RelationType> teamRelations = Relations.getOrDefault(teamUuid, new HashMap<>());
        // The newcomer inherits each outgoing relation of the team, but not the relations that
        // other subjects hold toward the team. getOrDefault with an empty map covers a team that
        // has no entries.
        for (Map.Entry<UUID, RelationType> relation : teamRelations.entrySet()) {
            UUID targetUuid = relation.getKey();
            RelationType relationType = relation.getValue();
            
            // 跳过团队本身和团队成员
            if (!targetUuid.equals(teamUuid) && !teamData.isMember(targetUuid)) {
                // Targets that are the team itself or its own members are skipped, so inherited
                // entries cannot set members against each other. When the target is another team,
                // the relation is also copied to each of that team's members. Because setRelation
                // mirrors HOSTILE, those targets also become hostile back toward the newcomer.
                setRelation(playerUuid, targetUuid, relationType);
                
                // 设置新成员与其他团队成员的关系
                TeamRelationData targetTeamData = getTeamRelationData(targetUuid);
                if (targetTeamData != null) {
                    for (UUID targetTeamMemberUuid : targetTeamData.getAllMembers().keySet()) {
                        setRelation(playerUuid, targetTeamMemberUuid, relationType);
                    }
                }
            }
        }

        return true;
    }

    /**
     * 玩家离开团队
     *
     * @param playerUuid 玩家UUID
     * @param teamUuid   团队UUID
     * @return 是否成功离开
     */
    public static boolean leaveTeam(UUID playerUuid, UUID teamUuid) {
        // Returns false when the UUID is not a team or the player is not a member. Only the
        // player-to-team entry is reset to NEUTRAL; relations between the leaver and other
        // members, and relations inherited on joining, stay as they are.
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        if (teamData == null) {
            return false;
        }

        // 检查是否是团队成员
        if (!teamData.isMember(playerUuid)) {
            return false;
        }

        // 如果离开者是群主，转移群主权限
        TeamRelationData.MemberType memberType = teamData.getMemberType(playerUuid);
        if (memberType == TeamRelationData.MemberType.OWNER) {
            // An owner who is the only member disbands the team, and disbandTeam's result is
            // returned. Otherwise ownership passes to a random admin, or failing that a random
            // MEMBER, before the owner is removed.
            int memberCount = teamData.getAllMembers().size();
            if (memberCount == 1) {
                // 只有群主一个人，直接解散团队
                return disbandTeam(teamUuid, playerUuid);
            } else {
                // 随机找一个管理员作为新群主
                List<UUID> admins = teamData.getMembersByType(TeamRelationData.MemberType.ADMIN);
                // Removes the leaver in case the admin list includes them, so the owner cannot be
                // picked as their own successor.
                admins.remove(playerUuid); // 移除自己
                UUID newOwnerUuid = null;
                
                if (!admins.isEmpty()) {
                    newOwnerUuid = admins.get(new Random().nextInt(admins.size()));
                } else {
                    // 如果没有管理员，从普通成员中随机选择
                    List<UUID> members = teamData.getMembersByType(TeamRelationData.MemberType.MEMBER);
                    if (!members.isEmpty()) {
                        newOwnerUuid = members.get(new Random().nextInt(members.size()));
                    }
                }
                
                // When no ADMIN or MEMBER candidate exists, this block is skipped and the owner is
                // removed by the normal path below, with no successor.
                if (newOwnerUuid != null) {
                    // 将新成员提升为群主
                    teamData.updateMemberType(newOwnerUuid, TeamRelationData.MemberType.OWNER);
                    teamData.removeMember(playerUuid);
                    
                    // 重置与团队的关系为中立
                    setRelation(playerUuid, teamUuid, RelationType.NEUTRAL);
                    
                    return true;
                }
            }
        }

        // 正常移除成员
        teamData.removeMember(playerUuid);
        
        // 重置与团队的关系为中立
        setRelation(playerUuid, teamUuid, RelationType.NEUTRAL);
        
        return true;
    }

    /**
     * 团队解散
     *
     * @param teamUuid     团队UUID
     * @param requesterUuid 请求者UUID（必须是群主）
     * @return 是否成功解散
     */
    public static boolean disbandTeam(UUID teamUuid, UUID requesterUuid) {
        // Only the current OWNER may disband. Any other requester, or a UUID that is not a team,
        // gets false and nothing changes.
        TeamRelationData teamData = getTeamRelationData(teamUuid);
        if (teamData == null) {
            return false;
        }

        // 检查是否是群主
        if (teamData.getMemberType(requesterUuid) != TeamRelationData.MemberType.OWNER) {
            return false;
        }

        // 删除团队中的所有成员
        List<UUID> allMembers = new ArrayList<>(teamData.getAllMembers().keySet());
        // Members are reset before the team records are removed. setRelation calls
        // ensureRelationDataExists on the team UUID, and if the team were already gone it would
        // re-register that UUID as an Unknown player record.
        for (UUID memberUuid : allMembers) {
            // 重置与团队的关系为中立
            setRelation(memberUuid, teamUuid, RelationType.NEUTRAL);
        }

        // 删除团队数据
        RelationDataMap.remove(teamUuid);
        TeamDataMap.remove(teamUuid);

        // 清理关系数据
        Relations.remove(teamUuid);
        // Drops the team both as a relation source and as a target in every other source map.
        // Inner maps left empty by this stay in Relations, and the member-to-member FRIENDLY
        // entries created on joining are kept.
        for (Map<UUID, RelationType> relations : Relations.values()) {
            relations.remove(teamUuid);
        }

        return true;
    }

    /**
     * 获取团队关系数据
     *
     * @param teamUuid 团队UUID
     * @return 团队关系数据
     */
    public static TeamRelationData getTeamRelationData(UUID teamUuid) {
        // Returns null both for an unknown UUID and for a UUID registered as a non-team record,
        // such as a player.
        RelationData data = RelationDataMap.get(teamUuid);
        return data instanceof TeamRelationData ? (TeamRelationData) data : null;
    }

    /**
     * 获取或创建团队关系数据
     *
     * @param teamUuid 团队UUID
     * @param teamName 团队名称
     * @return 团队关系数据
     */
    public static TeamRelationData getOrCreateTeamRelationData(UUID teamUuid, String teamName) {
        // There are three cases. A new UUID gets a team record in both maps. An existing team has
        // its name updated when it differs. A UUID held by a non-team record gets a new team
        // record under the same UUID, replacing the earlier record in RelationDataMap.
        RelationData data = RelationDataMap.get(teamUuid);
        if (data == null) {
            TeamRelationData teamData = new TeamRelationData(teamUuid, teamName);
            RelationDataMap.put(teamUuid, teamData);
            TeamDataMap.put(teamUuid, teamData);
            return teamData;
        } else if (data instanceof TeamRelationData) {
            TeamRelationData teamData = (TeamRelationData) data;
            if (!teamData.getTeamName().equals(teamName)) {
                                    teamData.setTeamName(teamName);
                    LOGGER.info("RelationSystem: updated team {} name to {}", teamUuid, teamName);
            }
            return teamData;
        } else {
            // 如果现有数据不是团队数据，创建新的团队数据
            TeamRelationData teamData = new TeamRelationData(teamUuid, teamName);
            RelationDataMap.put(teamUuid, teamData);
            TeamDataMap.put(teamUuid, teamData);
            return teamData;
        }
    }

    /**
     * 获取玩家所在的所有团队
     *
     * @param playerUuid 玩家UUID
     * @return 团队UUID列表
     */
    public static List<UUID> getPlayerTeams(UUID playerUuid) {
        // Scans every entry of TeamDataMap directly, so a player in several teams gets all of them
        // in HashMap order, and the special hostile subject is not filtered out.
        List<UUID> teams = new ArrayList<>();
        for (TeamRelationData teamData : TeamDataMap.values()) {
            if (teamData.isMember(playerUuid)) {
                teams.add(teamData.getUUID());
            }
        }
        return teams;
    }

    /**
     * 获取所有团队
     *
     * @return 所有团队数据
     */
    public static Map<UUID, TeamRelationData> getAllTeams() {
        // Returns a copy, so removing HOSTILE or editing the result does not touch TeamDataMap.
        // The TeamRelationData values themselves are shared.
        Map<UUID, TeamRelationData> visible = new HashMap<>(TeamDataMap);
        visible.remove(SpecialRelationSubjects.HOSTILE);
        return visible;
    }

    /**
     * 初始化测试数据
     */
    public static void initializeTestData() {
        // 检查是否已经初始化过
        if (testDataInitialized) {
            // Returns at once when the flag is set. loadRelations always leaves the flag true, so
            // test data can only be generated before the first loadRelations call.
            return;
        }

        // 10个测试玩家
        String[] testNames = {
                "AlphaKnight", "BetaArcher", "GammaWizard", "DeltaMiner", "EpsilonHealer",
                "ZetaTank", "EtaThief", "ThetaScout", "IotaBard", "KappaDruid"
        };

        // Builds ten sample players with random UUIDs and registers them as player records only,
        // not as teams.
        UUID[] testUUIDs = new UUID[10];
        for (int i = 0; i < 10; i++) {
            testUUIDs[i] = UUID.randomUUID();
            RelationDataMap.put(testUUIDs[i], new PlayerRelationData(testUUIDs[i], testNames[i]));
        }

        // 随机分配群成员和群申请者，避免重复
        List<Integer> freeMembers = new ArrayList<>();
        List<Integer> freeApplicants = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            freeMembers.add(i);
            freeApplicants.add(i);
        }
        // Each pool is shuffled once and then always read from index 0, which gives a random draw
        // without repeats. A player owns or joins at most one team, while the separate applicant
        // pool lets a member also apply somewhere, each player at most once.
        Collections.shuffle(freeMembers);
        Collections.shuffle(freeApplicants);

        Random random = new Random();

        // 创建5个测试团队
        String[] teamNames = {"Red Dragons", "Blue Eagles", "Green Wolves", "Yellow Tigers", "Purple Serpents"};
        UUID[] teamUUIDs = new UUID[5];
        for (int i = 0; i < 5; i++) {
            teamUUIDs[i] = UUID.randomUUID();
            TeamRelationData team = new TeamRelationData(teamUUIDs[i], teamNames[i]);
            RelationDataMap.put(teamUUIDs[i], team);
            TeamDataMap.put(teamUUIDs[i], team);

            // 随机分配，每个团队1个owner + 0-2个管理员/成员
            if (freeMembers.isEmpty()) break;
            // Each team takes one owner and 0 to 2 extras, so at most 3 players, and the first
            // four teams always get an owner from the ten players. The team is registered before
            // the empty-pool check, so the fifth team can end up with no members.
            int ownerIdx = freeMembers.remove(0);
            team.addMember(testUUIDs[ownerIdx], TeamRelationData.MemberType.OWNER);

            // Taking the min against the pool size keeps remove(0) from running on an empty list.
            int extraMembers = Math.min(random.nextInt(3), freeMembers.size());
            for (int j = 0; j < extraMembers; j++) {
                int idx = freeMembers.remove(0);
                team.addMember(testUUIDs[idx], random.nextBoolean() ? TeamRelationData.MemberType.ADMIN : TeamRelationData.MemberType.MEMBER);
            }

            // 0-2个申请者
            int applicants = Math.min(random.nextInt(3), freeApplicants.size());
            for (int j = 0; j < applicants; j++) {
                int idx = freeApplicants.remove(0);
                team.addApplication(testUUIDs[idx]);
            }
        }

        // 随机设置关系
        for (UUID a : RelationDataMap.keySet()) {
            for (UUID b : RelationDataMap.keySet()) {
                if (a.equals(b)) continue;
                // values()[nextInt(3)] draws HOSTILE, NEUTRAL or FRIENDLY with equal odds and
                // never CONTROL; NEUTRAL is left unstored. Entries go straight into Relations,
                // bypassing setRelation, so HOSTILE is not mirrored and no sync is sent. The squad
                // built below is created afterwards and gets no random relations.
                RelationType rt = RelationType.values()[random.nextInt(3)];
                if (rt != RelationType.NEUTRAL) {
                    Relations.computeIfAbsent(a, k -> new HashMap<>()).put(b, rt);
                }
            }
        }

        // 创建一个属于玩家的团队
        UUID playerTeamUUID = UUID.randomUUID();
        // The squad gets seven MEMBER records (i below 7), three ADMIN records (i from 7 to 9) and
        // ten applicants, but no OWNER.
        TeamRelationData playerTeam = new TeamRelationData(playerTeamUUID, "Player's Elite Squad");
        RelationDataMap.put(playerTeamUUID, playerTeam);
        TeamDataMap.put(playerTeamUUID, playerTeam);

        // 添加10个成员到新团队
        for (int i = 0; i < 10; i++) {
            UUID member = UUID.randomUUID();
            RelationDataMap.put(member, new PlayerRelationData(member, "Member" + (i + 1)));
            playerTeam.addMember(member, i < 7 ? TeamRelationData.MemberType.MEMBER : TeamRelationData.MemberType.ADMIN);
        }

        // 添加10个群申请者
        for (int i = 0; i < 10; i++) {
            UUID applicant = UUID.randomUUID();
            RelationDataMap.put(applicant, new PlayerRelationData(applicant, "Applicant" + (i + 1)));
            playerTeam.addApplication(applicant);
        }

        testDataInitialized = true; // 标记已初始化
                LOGGER.info("RelationSystem: initialized test data safely");
    }

    /**
     * 获取关系数据对象
     */
    public static RelationData getRelationData(UUID uuid) {
        // Returns the stored record, player or team, or null if there is none. Unlike
        // getAllRelationData, this does not filter out the special hostile subject.
        return RelationDataMap.get(uuid);
    }

    /**
     * 获取或创建关系数据对象
     */
    public static PlayerRelationData getOrCreatePlayerRelationData(UUID uuid, String playerName) {
        // Mirrors getOrCreateTeamRelationData for players. It creates a record for an unknown UUID
        // and renames an existing player record, which is how placeholders named Unknown get their
        // real name. A team record under the same UUID is replaced in RelationDataMap, while
        // TeamDataMap is left as it is.
        RelationData data = RelationDataMap.get(uuid);
        if (data == null) {
            PlayerRelationData playerData = new PlayerRelationData(uuid, playerName);
            RelationDataMap.put(uuid, playerData);
            return playerData;
        } else if (data instanceof PlayerRelationData) {
            PlayerRelationData playerData = (PlayerRelationData) data;
            // 检查玩家名称是否匹配，如果不匹配则更新名称
            if (!playerData.getPlayerName().equals(playerName)) {
                playerData.setPlayerName(playerName);
                LOGGER.info("RelationSystem: updated player {} name to {}", uuid, playerName);
            }
            return playerData;
        } else {
            // 如果 UUID 对应的不是玩家数据，创建新的玩家数据
            PlayerRelationData playerData = new PlayerRelationData(uuid, playerName);
            RelationDataMap.put(uuid, playerData);
            return playerData;
        }
    }

    /**
     * 获取两个UUID之间的关系
     */
    public static RelationType getRelation(UUID uuid1, UUID uuid2) {
        // The checks run in order. Nulls read as NEUTRAL. Any pair with the special hostile
        // subject is FRIENDLY only with itself and HOSTILE otherwise. NPC pairs come from points,
        // so a score of 60 gives FRIENDLY. Any other UUID with itself is CONTROL. Finally the
        // one-way Relations entry from uuid1 to uuid2 is used, so getRelation(a, b) and
        // getRelation(b, a) may differ.
        if (uuid1 == null || uuid2 == null) {
            return RelationType.NEUTRAL;
        }

        if (SpecialRelationSubjects.hasHostile(uuid1, uuid2)) {
            return uuid1.equals(uuid2) ? RelationType.FRIENDLY : RelationType.HOSTILE;
        }
        if (hasNpcSubject(uuid1, uuid2)) {
            return relationForPoints(getRelationPoints(uuid1, uuid2));
        }
        if (uuid1.equals(uuid2)) {
            return RelationType.CONTROL;
        }
        
        // 首先检查是否有自定义关系
        Map<UUID, RelationType> relations1 = Relations.get(uuid1);
        if (relations1 != null && relations1.containsKey(uuid2)) {
            return relations1.get(uuid2);
        }

        // 如果没有自定义关系，返回默认关系（中立）
        return RelationType.NEUTRAL;
    }

    /**
     * 设置两个UUID之间的关系
     */
    public static void setRelation(UUID uuid1, UUID uuid2, RelationType relation) {
        // Silently ignores nulls, pairs with the special hostile subject, NPC pairs (which change
        // only through points), and a UUID with itself.
        if (uuid1 == null || uuid2 == null
                || SpecialRelationSubjects.hasHostile(uuid1, uuid2)
                || hasNpcSubject(uuid1, uuid2)) {
            return;
        }

        // 防止设置自己与自己的关系
        if (uuid1.equals(uuid2)) {
            return;
        }

        // 确保两个UUID都有对应的关系数据
        ensureRelationDataExists(uuid1);
        // Together with the call above, this gives both sides a record before writing. That keeps
        // the entry from being dropped by cleanupInvalidRelations, which removes targets missing
        // from RelationDataMap.
        ensureRelationDataExists(uuid2);

        // 获取原来的关系
        RelationType oldRelation = getRelation(uuid1, uuid2);
        
        // 如果关系从敌对变为中立，记录变化时间用于30秒免疫期
        if (oldRelation == RelationType.HOSTILE && relation == RelationType.NEUTRAL) {
            // The old type must be read before the maps change. Only a change from HOSTILE to
            // NEUTRAL opens immunity, keyed uuid1 then uuid2, which recordDamage reads as victim
            // then attacker. So hits from uuid2 on uuid1 are not recorded for 30 seconds.
            hostileToNeutralSwitchTime.computeIfAbsent(uuid1, k -> new HashMap<>())
                    .put(uuid2, System.currentTimeMillis());
            LOGGER.info("Relation changed from hostile to neutral: {} -> {} (immunity started)", uuid1, uuid2);
        }

        // 如果设置为中立关系，移除自定义关系记录
        if (relation == RelationType.NEUTRAL) {
            // NEUTRAL is stored as absence. Only uuid1's entry is removed, so a mirrored HOSTILE
            // entry from uuid2 back to uuid1 stays, and an inner map emptied here is dropped from
            // Relations.
            Map<UUID, RelationType> relations1 = Relations.get(uuid1);
            if (relations1 != null) {
                relations1.remove(uuid2);
                // 如果内部Map为空，移除整个条目
                if (relations1.isEmpty()) {
                    Relations.remove(uuid1);
                }
            }
        } else {
            // 设置非中立关系时，添加到自定义关系表
            Relations.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, relation);
            
            // 如果设置的是敌对关系，双向设置敌对并清除双方的免疫期标记
            if (relation == RelationType.HOSTILE) {
                // HOSTILE is written in both directions and clears any running immunity both ways,
                // so damage between the two is counted from the moment of hostility.
                Relations.computeIfAbsent(uuid2, k -> new HashMap<>()).put(uuid1, RelationType.HOSTILE);

                // 清除uuid1对uuid2的免疫期标记
                Map<UUID, Long> switchTimeMap1 = hostileToNeutralSwitchTime.get(uuid1);
                if (switchTimeMap1 != null) {
                    switchTimeMap1.remove(uuid2);
                }
                
                // 清除uuid2对uuid1的免疫期标记
                Map<UUID, Long> switchTimeMap2 = hostileToNeutralSwitchTime.get(uuid2);
                if (switchTimeMap2 != null) {
                    switchTimeMap2.remove(uuid1);
                }
            }
        }

        // Both subjects are resynced. For offline players and for teams, syncRelationsToClient
        // does nothing.
        syncRelationsToClient(uuid1);
        syncRelationsToClient(uuid2);
    }

    /**
     * 确保指定UUID的关系数据存在
     */
    private static void ensureRelationDataExists(UUID uuid) {
        // An unknown UUID gets a placeholder player record named Unknown, even if it belongs to a
        // team that is not yet registered. getOrCreatePlayerRelationData later replaces the name.
        if (!RelationDataMap.containsKey(uuid)) {
            // 默认创建为玩家类型
            RelationDataMap.put(uuid, new PlayerRelationData(uuid, "Unknown"));
        }
    }

    /**
     * 保存关系数据到文件
     */
    public static synchronized void saveRelations(Path savePath) throws IOException {
        // 在保存前清理无效的关系数据
        cleanupInvalidRelations();
        // 清理过期的伤害记录
        cleanupExpiredDamageRecords();
        // Pruning runs first, so dangling targets, expired damage records and stale immunity
        // markers are not written. The loops below still check expiry themselves.
        cleanupExpiredImmunityRecords();
        CompoundTag rootTag = new CompoundTag();
        saveNpcPoints(rootTag);
        ListTag rewardReceipts = new ListTag();
        // Receipts are stored as string tags and read back with type id 8 in loadRelations.
        campaignRewardReceipts.forEach(receipt -> rewardReceipts.add(StringTag.valueOf(receipt)));
        rootTag.put("CampaignRewardReceipts", rewardReceipts);

        // 保存关系数据
        ListTag relationsList = new ListTag();
        ListTag dataList = new ListTag();

        // 保存测试数据初始化标志
        rootTag.putBoolean("TestDataInitialized", testDataInitialized);

        // 保存关系数据
        for (Map.Entry<UUID, RelationData> entry : RelationDataMap.entrySet()) {
            CompoundTag dataTag = entry.getValue().saveToNbt();
            // DataType holds the simple name of the runtime class. loadRelations rebuilds only
            // PlayerRelationData and TeamRelationData entries, so records of any other class are
            // written but not read back.
            dataTag.putString("DataType", entry.getValue().getClass().getSimpleName());
            dataList.add(dataTag);
        }

        // 保存各方向的关系数据
        for (Map.Entry<UUID, Map<UUID, RelationType>> entry : Relations.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, RelationType> relations = entry.getValue();

            for (Map.Entry<UUID, RelationType> relationEntry : relations.entrySet()) {
                UUID uuid2 = relationEntry.getKey();
                RelationType relation = relationEntry.getValue();

                // 跳过中立关系
                if (relation == RelationType.NEUTRAL) {
                    continue;
                }

                // Each directional entry becomes one compound holding both UUIDs as strings and
                // the enum name, so a mirrored HOSTILE pair takes two entries.
                CompoundTag relationTag = new CompoundTag();
                relationTag.putString("uuid1", uuid1.toString());
                relationTag.putString("uuid2", uuid2.toString());
                relationTag.putString("Relation", relation.name());
                relationsList.add(relationTag);
            }
        }

        rootTag.put("Relations", relationsList);
        rootTag.put("RelationData", dataList);

        // 保存伤害记录数据
        ListTag damageRecordsList = new ListTag();
        for (Map.Entry<UUID, Map<UUID, DamageRecord>> entry : damageRecords.entrySet()) {
            UUID victimUuid = entry.getKey();
            Map<UUID, DamageRecord> records = entry.getValue();

            for (Map.Entry<UUID, DamageRecord> recordEntry : records.entrySet()) {
                UUID attackerUuid = recordEntry.getKey();
                DamageRecord record = recordEntry.getValue();

                // 跳过过期的记录
                if (record.isExpired()) {
                    continue;
                }

                // Times are saved as absolute wall-clock values, so a record keeps aging across a
                // shutdown, and loading drops anything older than 30 seconds.
                CompoundTag recordTag = new CompoundTag();
                recordTag.putString("victimUuid", victimUuid.toString());
                recordTag.putString("attackerUuid", attackerUuid.toString());
                recordTag.putInt("damageCount", record.getDamageCount());
                recordTag.putLong("lastDamageTime", record.getLastDamageTime());
                damageRecordsList.add(recordTag);
            }
        }
        rootTag.put("DamageRecords", damageRecordsList);
        
        // 保存敌对转中立的变化记录
        ListTag immunityRecordsList = new ListTag();
        for (Map.Entry<UUID, Map<UUID, Long>> entry : hostileToNeutralSwitchTime.entrySet()) {
            UUID uuid1 = entry.getKey();
            Map<UUID, Long> switchTimeMap = entry.getValue();
            
            for (Map.Entry<UUID, Long> timeEntry : switchTimeMap.entrySet()) {
                UUID uuid2 = timeEntry.getKey();
                long switchTime = timeEntry.getValue();
                
                // 跳过过期的记录
                if (System.currentTimeMillis() - switchTime > RELATION_IMMUNITY_TIME) {
                    continue;
                }
                
                CompoundTag immunityTag = new CompoundTag();
                immunityTag.putString("uuid1", uuid1.toString());
                immunityTag.putString("uuid2", uuid2.toString());
                immunityTag.putLong("switchTime", switchTime);
                immunityRecordsList.add(immunityTag);
            }
        }
        rootTag.put("ImmunityRecords", immunityRecordsList);

        // Everything goes into one compound tag written by RewardDataFiles.write; loadRelations
        // reads it back with NbtIo.readCompressed.
        RewardDataFiles.write(savePath, rootTag);
        LOGGER.info("RelationSystem: saved relation data for {} objects", RelationDataMap.size());
    }

    /**
     * 从文件加载关系数据
     */
    public static void loadRelations(Path savePath) {
        // 清空现有数据
        npcPoints.clear();
        // Every map and flag is reset first, so a missing or unreadable file leaves empty state
        // rather than a mix of old and new data.
        campaignRewardReceipts.clear();
        Relations.clear();
        RelationDataMap.clear();
        TeamDataMap.clear();
        damageRecords.clear();
        hostileToNeutralSwitchTime.clear();
        testDataInitialized = false; // 默认未初始化
        savedTestDataFlag = false; // 默认未初始化

        if (Files.exists(savePath)) {
            try {
                // An IOException here or later in this block is logged and ends loading, keeping
                // whatever had been rebuilt up to that point.
                CompoundTag rootTag = NbtIo.readCompressed(savePath, NbtAccounter.unlimitedHeap());
                loadNpcPoints(rootTag);
                ListTag rewardReceipts = rootTag.getList("CampaignRewardReceipts", Tag.TAG_STRING);
                for (int i = 0; i < rewardReceipts.size(); i++) {
                    campaignRewardReceipts.add(rewardReceipts.getString(i));
                }

                // 读取测试数据初始化标志
                if (rootTag.contains("TestDataInitialized")) {
                    // A stored value is adopted here, but the block at the end of this method sets
                    // both flags to true whenever this one is false.
                    savedTestDataFlag = rootTag.getBoolean("TestDataInitialized");
                    testDataInitialized = savedTestDataFlag;
                }

                // 读取关系数据
                if (rootTag.contains("RelationData")) {
                    ListTag dataList = rootTag.getList("RelationData", Tag.TAG_COMPOUND);

                    // 按数据类型分类处理
                    Map<UUID, PlayerRelationData> tempPlayerDataMap = new HashMap<>();
                    Map<UUID, TeamRelationData> tempTeamDataMap = new HashMap<>();

                    // 第一遍：加载所有数据到临时map
                    for (int i = 0; i < dataList.size(); i++) {
                        // In this first pass the temporary maps keep only the first record per
                        // UUID within each type and log later duplicates. A UUID saved as both a
                        // player and a team survives in both temporary maps until the second pass.
                        CompoundTag dataTag = dataList.getCompound(i);
                        String dataType = dataTag.getString("DataType");
                        UUID uuid = UUID.fromString(dataTag.getString("UUID"));

                        // Records for the special hostile subject are skipped, so it is never
                        // rebuilt from the file.
                        if (SpecialRelationSubjects.isHostile(uuid)) {
                            continue;
                        }

                        // 直接使用原有的 UUID，确保与关系数据对应
                        if ("PlayerRelationData".equals(dataType)) {
                            String playerName = dataTag.getString("PlayerName");
                            // 检查是否已存在该 UUID 的数据
                            if (!tempPlayerDataMap.containsKey(uuid)) {
                                PlayerRelationData playerData = new PlayerRelationData(uuid, playerName);
                                playerData.loadFromNbt(dataTag);
                                tempPlayerDataMap.put(uuid, playerData);
                            } else {
                                LOGGER.warn("RelationSystem: duplicate player UUID {} detected, existing name: {}, ignored name: {}",
                                        uuid, tempPlayerDataMap.get(uuid).getPlayerName(), playerName);
                            }
                        } else if ("TeamRelationData".equals(dataType)) {
                            String teamName = dataTag.getString("TeamName");
                            // 检查是否已存在该 UUID 的数据
                            if (!tempTeamDataMap.containsKey(uuid)) {
                                TeamRelationData teamData = new TeamRelationData(uuid, teamName);
                                teamData.loadFromNbt(dataTag);
                                tempTeamDataMap.put(uuid, teamData);
                            } else {
                                LOGGER.warn("RelationSystem: duplicate team UUID {} detected, existing name: {}, ignored name: {}",
                                        uuid, tempTeamDataMap.get(uuid).getTeamName(), teamName);
                            }
                        }
                    }

                    // 第二遍：将临时map的数据加载到正式数据结构
                    for (PlayerRelationData playerData : tempPlayerDataMap.values()) {
                        // Players are inserted before teams, so when one UUID appears as both, the
                        // team record replaces the player record in RelationDataMap.
                        RelationDataMap.put(playerData.getUUID(), playerData);
                    }
                    for (TeamRelationData teamData : tempTeamDataMap.values()) {
                        RelationDataMap.put(teamData.getUUID(), teamData);
                        TeamDataMap.put(teamData.getUUID(), teamData);
                    }
                }

                // 读取关系数据到新的结构
                ListTag relationsList = rootTag.getList("Relations", Tag.TAG_COMPOUND);
                // Relations are restored exactly as saved, without re-mirroring HOSTILE and
                // without going through setRelation, so no immunity markers or sync packets
                // result. ensureRelationDataExists gives any unknown endpoint a placeholder
                // record.
                for (int i = 0; i < relationsList.size(); i++) {
                    CompoundTag relationTag = relationsList.getCompound(i);
                    UUID uuid1 = UUID.fromString(relationTag.getString("uuid1"));
                    UUID uuid2 = UUID.fromString(relationTag.getString("uuid2"));
                    RelationType relation = RelationType.valueOf(relationTag.getString("Relation"));

                    if (SpecialRelationSubjects.hasHostile(uuid1, uuid2)) {
                        continue;
                    }

                    // 确保关系数据存在
                    ensureRelationDataExists(uuid1);
                    ensureRelationDataExists(uuid2);

                    // 加载非中立关系到自定义关系表
                    if (relation != RelationType.NEUTRAL) {
                        Relations.computeIfAbsent(uuid1, k -> new HashMap<>()).put(uuid2, relation);
                    }
                }

                // 清理无效的关系数据
                cleanupInvalidRelations();

                // 读取伤害记录数据
                if (rootTag.contains("DamageRecords")) {
                    // Only records still within 30 seconds of their last hit, by wall clock, are
                    // restored; the rest are dropped here rather than at the next cleanup.
                    ListTag damageRecordsList = rootTag.getList("DamageRecords", Tag.TAG_COMPOUND);
                    for (int i = 0; i < damageRecordsList.size(); i++) {
                        CompoundTag recordTag = damageRecordsList.getCompound(i);
                        UUID victimUuid = UUID.fromString(recordTag.getString("victimUuid"));
                        UUID attackerUuid = UUID.fromString(recordTag.getString("attackerUuid"));
                        int damageCount = recordTag.getInt("damageCount");
                        long lastDamageTime = recordTag.getLong("lastDamageTime");

                        // 创建伤害记录对象
                        DamageRecord record = DamageRecord.fromNbt(damageCount, lastDamageTime);

                        // 只添加未过期的记录
                        if (!record.isExpired()) {
                            damageRecords.computeIfAbsent(victimUuid, k -> new HashMap<>())
                                    .put(attackerUuid, record);
                        }
                    }
                    LOGGER.info("RelationSystem: loaded damage record data");
                }
                
                // 读取免疫期记录数据
                if (rootTag.contains("ImmunityRecords")) {
                    ListTag immunityRecordsList = rootTag.getList("ImmunityRecords", Tag.TAG_COMPOUND);
                    for (int i = 0; i < immunityRecordsList.size(); i++) {
                        CompoundTag immunityTag = immunityRecordsList.getCompound(i);
                        UUID uuid1 = UUID.fromString(immunityTag.getString("uuid1"));
                        UUID uuid2 = UUID.fromString(immunityTag.getString("uuid2"));
                        long switchTime = immunityTag.getLong("switchTime");
                        
                        // 只添加未过期的记录
                        if (System.currentTimeMillis() - switchTime <= RELATION_IMMUNITY_TIME) {
                            // A marker is kept when 30000 ms or less have passed since the switch,
                            // matching the strict cutoff in cleanupExpiredImmunityRecords.
                            hostileToNeutralSwitchTime.computeIfAbsent(uuid1, k -> new HashMap<>())
                                    .put(uuid2, switchTime);
                        }
                    }
                    LOGGER.info("RelationSystem: loaded immunity record data");
                }

                LOGGER.info("RelationSystem: loaded relation data for {} objects", RelationDataMap.size());
            } catch (IOException e) {
                LOGGER.error("RelationSystem: failed to load relation data: {}", e.getMessage(), e);
            }
        } else {
            LOGGER.info("RelationSystem: relation data file not found, creating new data");
        }

        // 如果没有保存的测试数据初始化标志，则标记为已初始化
        // 这样 initializeTestData() 不会再生成测试数据
        if (!savedTestDataFlag) {
            // savedTestDataFlag is true here only if the file held true. In every other case both
            // flags become true, so after loadRelations testDataInitialized is always true and
            // initializeTestData does nothing.
            savedTestDataFlag = true;
            testDataInitialized = true;
        }
    }

    /**
     * 清理无效的关系数据
     */
    private static void cleanupInvalidRelations() {
        // 获取所有UUID
        List<UUID> allExistingUUIDs = new ArrayList<>(RelationDataMap.keySet());

        // Only source maps whose owner is in RelationDataMap are checked, and only targets missing
        // from RelationDataMap are removed. Sources without a record, and inner maps emptied here,
        // stay in Relations. Targets are collected first so the inner map is not changed while its
        // key set is iterated.
        for (UUID uuid : allExistingUUIDs) {
            Map<UUID, RelationType> relations = Relations.get(uuid);
            if (relations != null) {
                // 移除不存在的UUID的关系
                List<UUID> toRemove = new ArrayList<>();
                for (UUID targetUUID : relations.keySet()) {
                    if (!RelationDataMap.containsKey(targetUUID)) {
                        toRemove.add(targetUUID);
                    }
                }

                for (UUID invalidUUID : toRemove) {
                    relations.remove(invalidUUID);
                    LOGGER.info("RelationSystem: cleaned up invalid relation {} -> {}", uuid, invalidUUID);
                }
            }
        }
    }

    /**
     * 获取所有关系
     */
    public static Map<UUID, RelationType> getAllRelations(UUID uuid) {
        // Builds the view from getRelation for every known subject rather than from Relations
        // directly, so NPC scores appear as types and only the outgoing direction from uuid
        // counts. NEUTRAL results are left out. A null uuid throws at uuid.equals.
        Map<UUID, RelationType> result = new HashMap<>();
        for (UUID other : getAllSubjectUUIDs()) {
            if (uuid.equals(other)) continue;
            RelationType relation = getRelation(uuid, other);
            if (relation != RelationType.NEUTRAL) {
                result.put(other, relation);
            }
        }
        return result;
    }

    /**
     * 获取指定类型的关系
     */
    public static Map<UUID, RelationType> getRelationsByType(UUID uuid, RelationType type) {
        // Same scan as getAllRelations, filtered to one type and excluding self. Asking for
        // NEUTRAL returns every known subject that has no stored or derived relation.
        Map<UUID, RelationType> result = new HashMap<>();
        for (UUID other : getAllSubjectUUIDs()) {
            if (!uuid.equals(other) && getRelation(uuid, other) == type) {
                result.put(other, type);
            }
        }
        return result;
    }

    /**
     * 批量设置关系
     */
    public static void setRelations(UUID uuid, Iterable<UUID> targets, RelationType relation) {
        // Each target goes through setRelation separately, so the source is resynced once per
        // target.
        for (UUID target : targets) {
            setRelation(uuid, target, relation);
        }
    }

    /**
     * 检查双向关系一致性
     */
    public static boolean hasMutualRelation(UUID uuid1, UUID uuid2) {
        // True only when both directions agree on a non-neutral type. For example, a FRIENDLY
        // entry from a to b with nothing back from b gives FRIENDLY against NEUTRAL and returns
        // false. HOSTILE set through setRelation starts out mutual.
        RelationType relation1 = getRelation(uuid1, uuid2);
        RelationType relation2 = getRelation(uuid2, uuid1);
        return relation1 == relation2 && relation1 != RelationType.NEUTRAL;
    }

    /**
     * 检查特定关系的双向一致性
     */
    public static boolean hasMutualRelation(UUID uuid1, UUID uuid2, RelationType relation) {
        // Unlike the two-argument form, NEUTRAL is accepted, so two subjects with no entries
        // either way count as mutually NEUTRAL.
        return getRelation(uuid1, uuid2) == relation && getRelation(uuid2, uuid1) == relation;
    }

    /**
     * 同步关系数据到客户端
     */
    public static void syncRelationsToClient(UUID uuid) {
        // Sends a sync packet only when a server is registered and the UUID belongs to an online
        // player. Team, NPC and offline UUIDs are silently skipped.
        MinecraftServer server = ServerManager.getServer();
        if (server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                // 发送关系数据同步包
                ServerPacketHandler.sendRelationSync(player);
            }
        }
    }

    /**
     * 将玩家加入关系表并同步到客户端
     */
    public static PlayerRelationData addPlayerAndEnsureRelations(UUID uuid, String playerName) {
        // Creates or renames the player's record, then sends that player their relation data.
        PlayerRelationData data = getOrCreatePlayerRelationData(uuid, playerName);
        syncRelationsToClient(uuid);
        return data;
    }

    /**
     * 获取所有关系数据对象
     */
    public static Map<UUID, RelationData> getAllRelationData() {
        // Returns a copy with the special hostile subject removed. The record objects themselves
        // are shared with RelationDataMap.
        Map<UUID, RelationData> visible = new HashMap<>(RelationDataMap);
        visible.remove(SpecialRelationSubjects.HOSTILE);
        return visible;
    }

    /**
     * 获取玩家团队的UUID
     * @param playerUUID 玩家UUID
     * @return 团队UUID，如果没有团队则返回null
     */
    public static UUID getPlayerTeamUUID(UUID playerUUID) {
        // Returns the first matching team in HashMap order, so for a player in several teams the
        // result is not fixed. Returns null when the player is in no team.
        for (UUID teamUUID : getAllTeams().keySet()) {
            TeamRelationData teamData = getTeamRelationData(teamUUID);
            if (teamData != null && teamData.isMember(playerUUID)) {
                return teamUUID;
            }
        }
        return null;
    }

    /**
     * 检查玩家与团队之间的关系（考虑团队成员身份）
     * 如果玩家属于该团队，则认为关系是friendly
     * @param playerUUID 玩家UUID
     * @param teamUUID 团队UUID
     * @return 关系类型
     */
    public static RelationType getPlayerRelationWithTeam(UUID playerUUID, UUID teamUUID) {
        // 首先检查玩家是否属于团队
        TeamRelationData teamData = getTeamRelationData(teamUUID);
        // Membership takes priority over stored relations, so a member reads as FRIENDLY toward
        // the team even when the player-to-team entry is missing or HOSTILE. Non-members fall back
        // to getRelation.
        if (teamData != null && teamData.isMember(playerUUID)) {
            return RelationType.FRIENDLY;
        }
        // 如果不属于团队，则使用原有的关系系统
        return getRelation(playerUUID, teamUUID);
    }
}
