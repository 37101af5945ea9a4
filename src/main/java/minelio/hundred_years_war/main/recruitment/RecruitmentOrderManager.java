/*
 * Direct recruitment orders of one level (no army): a player orders units from the recruitment
 * tables, pays experience and materials at once, and the recruits arrive at the spot where the
 * order was placed once the order's time has run (the sum of the ordered levels' time costs,
 * scaled by the global recruitment time multiplier; creative orders arrive after 100 ticks). The
 * number of units is rolled when ordering, from each unit entry's count range times the quantity.
 * Arrivals are spread out, at most SPAWNS_PER_TICK a tick; each recruit gets the orderer as owner,
 * its entry's equipment level, the arrival spot as home, and needs supply if the order was placed
 * in survival mode. A red war flag stands at the spot until then; the owner may cancel the order
 * from the flag's screen until it arrives and gets what was paid back.
 * Orders live in the level's saved data, their waiting time counted in the level's world ticks.
 * The static helpers count, check and take a player's experience and materials and are shared
 * with army recruitment.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagScreenPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.HywLogger;

public class RecruitmentOrderManager extends SavedData {
    private static final String DATA_NAME = "hundred_years_war_recruitment_orders";
    private static final int SPAWNS_PER_TICK = 4;
    private static final int MAX_UNITS_PER_ORDER = 500;
    private static final int MAX_OPEN_ORDERS_PER_PLAYER = 16;

    /** The answer to an order request: whether it was placed, and what to tell the player. */
    public record CreationResult(boolean successful, Component message) {
        public static CreationResult fail(Component message) {
            return new CreationResult(false, message);
        }

        public static CreationResult success(Component message) {
            return new CreationResult(true, message);
        }
    }

    /** One placed order: what was ordered and paid, where and when the recruits arrive. */
    private static final class Order {
        UUID id;
        UUID owner;
        BlockPos spawnPos;
        long remainingTicks;
        boolean requiresSupply;
        int paidExperience;
        Map<String, Integer> paidItems = new LinkedHashMap<>();
        List<RecruitmentOrderPacket.RecruitmentEntry> entries = new ArrayList<>();
        /** Units still to spawn: entity type id, equipment level and count. */
        List<CompoundTag> spawns = new ArrayList<>();
    }

    private final Map<UUID, Order> orders = new LinkedHashMap<>();
    private long lastTick = -1L;

    public RecruitmentOrderManager() {
    }

    public RecruitmentOrderManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Orders", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!entry.hasUUID("Id") || !entry.hasUUID("Owner")) {
                continue;
            }
            Order order = new Order();
            order.id = entry.getUUID("Id");
            order.owner = entry.getUUID("Owner");
            order.spawnPos = BlockPos.of(entry.getLong("SpawnPos"));
            order.remainingTicks = entry.getLong("RemainingTicks");
            order.requiresSupply = entry.getBoolean("RequiresSupply");
            order.paidExperience = entry.getInt("PaidExperience");
            CompoundTag items = entry.getCompound("PaidItems");
            for (String key : items.getAllKeys()) {
                order.paidItems.put(key, items.getInt(key));
            }
            ListTag entries = entry.getList("Entries", Tag.TAG_COMPOUND);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag e = entries.getCompound(j);
                order.entries.add(new RecruitmentOrderPacket.RecruitmentEntry(
                        e.getString("Category"), e.getString("UnitType"), e.getInt("Level"), e.getInt("Quantity")));
            }
            ListTag spawns = entry.getList("Spawns", Tag.TAG_COMPOUND);
            for (int j = 0; j < spawns.size(); j++) {
                order.spawns.add(spawns.getCompound(j).copy());
            }
            orders.put(order.id, order);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Order order : orders.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", order.id);
            entry.putUUID("Owner", order.owner);
            entry.putLong("SpawnPos", order.spawnPos.asLong());
            entry.putLong("RemainingTicks", order.remainingTicks);
            entry.putBoolean("RequiresSupply", order.requiresSupply);
            entry.putInt("PaidExperience", order.paidExperience);
            CompoundTag items = new CompoundTag();
            order.paidItems.forEach(items::putInt);
            entry.put("PaidItems", items);
            ListTag entries = new ListTag();
            for (RecruitmentOrderPacket.RecruitmentEntry e : order.entries) {
                CompoundTag t = new CompoundTag();
                t.putString("Category", e.categoryId());
                t.putString("UnitType", e.unitTypeId());
                t.putInt("Level", e.level());
                t.putInt("Quantity", e.quantity());
                entries.add(t);
            }
            entry.put("Entries", entries);
            ListTag spawns = new ListTag();
            order.spawns.forEach(spawn -> spawns.add(spawn.copy()));
            entry.put("Spawns", spawns);
            list.add(entry);
        }
        tag.put("Orders", list);
        return tag;
    }

    /** The order manager of this level, kept in the level's own data storage. */
    public static RecruitmentOrderManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(
                new SavedData.Factory<>(RecruitmentOrderManager::new, RecruitmentOrderManager::new, null),
                DATA_NAME);
    }

    // ---- ordering ----

    /**
     * Checks every entry against the recruitment tables, charges the player, and places the
     * order. Nothing is charged when any check fails.
     */
    public CreationResult createOrder(ServerPlayer player, List<RecruitmentOrderPacket.RecruitmentEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return CreationResult.fail(text("empty"));
        }
        long open = orders.values().stream().filter(order -> order.owner.equals(player.getUUID())).count();
        if (open >= MAX_OPEN_ORDERS_PER_PLAYER) {
            return CreationResult.fail(text("capacity"));
        }
        Map<String, Integer> items = new LinkedHashMap<>();
        long experience = 0;
        long delayTicks = 0;
        int units = 0;
        List<CompoundTag> spawns = new ArrayList<>();
        for (RecruitmentOrderPacket.RecruitmentEntry entry : entries) {
            if (entry.quantity() < 1 || entry.quantity() > MAX_UNITS_PER_ORDER) {
                return CreationResult.fail(text("capacity"));
            }
            RecruitmentConfig.ArmyLevelConfig level = RecruitmentConfigManager.getArmyLevelConfig(
                    entry.categoryId(), entry.unitTypeId(), entry.level());
            if (level == null || !level.isRecruitable()
                    || !RecruitmentConfigManager.canPlayerRecruit(player, entry.categoryId(), entry.unitTypeId(), entry.level())) {
                return CreationResult.fail(text("locked"));
            }
            if (level.getUnits() == null || level.getUnits().isEmpty()) {
                return CreationResult.fail(text("unsupported"));
            }
            for (RecruitmentConfig.UnitEntry unit : level.getUnits()) {
                ResourceLocation typeId = ResourceLocation.tryParse(unit.getEntityType());
                if (typeId == null || BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).isEmpty()) {
                    return CreationResult.fail(text("unsupported"));
                }
                int perOrder = unit.getCountRange() == null ? 1 : Math.max(0, unit.getCountRange().getRandomCount());
                int count = perOrder * entry.quantity();
                units += count;
                if (count > 0) {
                    CompoundTag spawn = new CompoundTag();
                    spawn.putString("Type", typeId.toString());
                    spawn.putInt("Tier", unit.getEquipmentLevel());
                    spawn.putInt("Count", count);
                    spawns.add(spawn);
                }
            }
            if (units > MAX_UNITS_PER_ORDER) {
                return CreationResult.fail(text("capacity"));
            }
            experience += (long) Math.max(0, level.getExpCost()) * entry.quantity();
            delayTicks += (long) Math.max(0, level.getTimeCostSeconds()) * 20L * entry.quantity();
            if (level.getItemCosts() != null) {
                for (RecruitmentConfig.ItemCost cost : level.getItemCosts()) {
                    String item = RecruitmentMaterialHelper.normalizeCostId(cost.getItemId());
                    if (!RecruitmentMaterialHelper.isSupportedRecruitmentMaterial(item)) {
                        return CreationResult.fail(text("invalid"));
                    }
                    long total = items.getOrDefault(item, 0) + (long) Math.max(0, cost.getCount()) * entry.quantity();
                    if (total > Integer.MAX_VALUE) {
                        return CreationResult.fail(text("invalid"));
                    }
                    items.put(item, (int) total);
                }
            }
        }
        if (experience > Integer.MAX_VALUE) {
            return CreationResult.fail(text("invalid"));
        }
        if (!player.isCreative()) {
            if (getTotalExperience(player) < experience) {
                return CreationResult.fail(text("experience", experience));
            }
            Component missing = findMissingItemMessage(player, items);
            if (missing != null) {
                return CreationResult.fail(missing);
            }
            items.forEach((item, count) -> consumeActualItems(player, item, count));
            removeExperience(player, (int) experience);
            player.inventoryMenu.broadcastChanges();
        }

        Order order = new Order();
        order.id = UUID.randomUUID();
        order.owner = player.getUUID();
        order.spawnPos = player.blockPosition();
        order.requiresSupply = player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL;
        order.paidExperience = player.isCreative() ? 0 : (int) experience;
        if (!player.isCreative()) {
            order.paidItems.putAll(items);
        }
        order.entries.addAll(entries);
        order.spawns.addAll(spawns);
        double multiplier = HywGlobalModifierConfig.INSTANCE.getRecruitmentTimeMultiplier();
        long delay = player.isCreative() ? 100L
                : (long) Math.min(Integer.MAX_VALUE, delayTicks * Math.max(0.0, Double.isFinite(multiplier) ? multiplier : 1.0));
        order.remainingTicks = Math.max(1L, delay);
        orders.put(order.id, order);
        setDirty();
        placeFlag(player.serverLevel(), order);
        return CreationResult.success(text("order_placed", (order.remainingTicks + 19) / 20));
    }

    /** Cancels the player's own order before its recruits start arriving and gives back what it cost. */
    public void cancelOrder(ServerPlayer player, UUID orderId) {
        Order order = orders.get(orderId);
        if (order == null || !order.owner.equals(player.getUUID()) || order.remainingTicks <= 0) {
            player.displayClientMessage(text("cancel_denied"), true);
            return;
        }
        orders.remove(orderId);
        setDirty();
        if (order.paidExperience > 0) {
            player.giveExperiencePoints(order.paidExperience);
        }
        order.paidItems.forEach((itemId, count) -> refund(player, itemId, count));
        player.inventoryMenu.broadcastChanges();
        player.displayClientMessage(text("cancelled"), true);
    }

    private static void refund(ServerPlayer player, String itemId, int count) {
        ItemStack template = RecruitmentMaterialHelper.createDisplayStack(itemId);
        while (count > 0 && !template.isEmpty()) {
            int size = Math.min(count, template.getMaxStackSize());
            ItemStack stack = template.copyWithCount(size);
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
            count -= size;
        }
    }

    // ---- the war flag ----

    /** Plants the order's red war flag where its recruits will arrive. */
    private static void placeFlag(ServerLevel level, Order order) {
        RecruitmentFlagEntity flag = HywEntityRegistry.RECRUITMENT_FLAG.get().create(level);
        if (flag == null) {
            return;
        }
        flag.setOrderId(order.id);
        flag.setBannerStack(new ItemStack(Items.RED_BANNER));
        flag.setOwnerUUID(order.owner);
        flag.setRequiresSupply(false);
        flag.setInvulnerable(true);
        flag.setNoGravity(true);
        flag.moveTo(order.spawnPos.getX() + 0.5, order.spawnPos.getY(), order.spawnPos.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(flag);
    }

    /** Runs for each order flag: a flag whose order has arrived or was cancelled goes away. */
    public static void flagTick(RecruitmentFlagEntity flag, UUID orderId) {
        if (flag.level() instanceof ServerLevel level && !get(level).orders.containsKey(orderId)) {
            flag.discard();
        }
    }

    /** The owner using the flag sees the order and the time left, and may cancel it there. */
    public void openFlag(ServerPlayer player, RecruitmentFlagEntity flag) {
        Order order = orders.get(flag.getOrderId());
        if (order == null) {
            return;
        }
        if (!order.owner.equals(player.getUUID())) {
            player.displayClientMessage(text("cancel_denied"), true);
            return;
        }
        ServerPacketHandler.sendRecruitmentFlagScreen(player,
                new RecruitmentFlagScreenPacket(order.id, flag.getId(), order.entries, order.remainingTicks));
    }

    // ---- arrival ----

    /**
     * Counts the orders down by the world ticks passed since the last call and spawns the
     * recruits of due orders, a few per tick.
     */
    public void tick(ServerLevel level, long totalWorldTicks) {
        long passed = lastTick < 0 || totalWorldTicks < lastTick ? 1L : Math.min(20L, totalWorldTicks - lastTick);
        lastTick = totalWorldTicks;
        if (orders.isEmpty() || passed == 0) {
            return;
        }
        int budget = SPAWNS_PER_TICK;
        for (Order order : new ArrayList<>(orders.values())) {
            if (order.remainingTicks > 0) {
                order.remainingTicks -= passed;
                setDirty();
                if (order.remainingTicks > 0) {
                    continue;
                }
            }
            if (budget <= 0 || !level.isLoaded(order.spawnPos)) {
                continue;
            }
            budget = spawnSome(level, order, budget);
            if (order.spawns.isEmpty()) {
                orders.remove(order.id);
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(order.owner);
                if (owner != null) {
                    owner.displayClientMessage(text("arrived"), false);
                }
            }
            setDirty();
        }
    }

    private int spawnSome(ServerLevel level, Order order, int budget) {
        while (budget > 0 && !order.spawns.isEmpty()) {
            CompoundTag spawn = order.spawns.get(0);
            ResourceLocation typeId = ResourceLocation.tryParse(spawn.getString("Type"));
            Entity entity = typeId == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).map(type -> type.create(level)).orElse(null);
            if (entity == null) {
                HywLogger.LOGGER.warn("Recruitment order {} names unknown entity type {}", order.id, spawn.getString("Type"));
                order.spawns.remove(0);
                continue;
            }
            BlockPos pos = spawnPosition(level, order.spawnPos);
            entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
            if (entity instanceof BaseCombatSupport unit) {
                unit.setOwnerUUID(order.owner);
                unit.setEquipment(spawn.getInt("Tier"));
                unit.setRequiresSupply(order.requiresSupply);
                unit.setHomePosition(pos);
            }
            if (entity instanceof Mob mob) {
                mob.setPersistenceRequired();
            }
            level.addFreshEntity(entity);
            budget--;
            spawn.putInt("Count", spawn.getInt("Count") - 1);
            if (spawn.getInt("Count") <= 0) {
                order.spawns.remove(0);
            }
        }
        return budget;
    }

    /** A spot on the surface within four blocks of the order's place. */
    private static BlockPos spawnPosition(ServerLevel level, BlockPos center) {
        int x = center.getX() + level.random.nextInt(9) - 4;
        int z = center.getZ() + level.random.nextInt(9) - 4;
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    // ---- payment helpers ----

    /** The player's experience in points, levels and progress together. */
    public static int getTotalExperience(Player player) {
        int level = Math.max(0, player.experienceLevel);
        int forLevels;
        if (level <= 16) {
            forLevels = level * level + 6 * level;
        } else if (level <= 31) {
            forLevels = (int) (2.5 * level * level - 40.5 * level + 360.0);
        } else {
            forLevels = (int) (4.5 * level * level - 162.5 * level + 2220.0);
        }
        return forLevels + (int) (player.experienceProgress * player.getXpNeededForNextLevel());
    }

    /**
     * The message for the first material the player lacks (with how many are missing), or null
     * when the inventory holds every listed amount.
     */
    public static Component findMissingItemMessage(Player player, Map<String, Integer> items) {
        for (Map.Entry<String, Integer> entry : items.entrySet()) {
            int have = RecruitmentMaterialHelper.countMatching(player.getInventory().items, entry.getKey());
            if (have < entry.getValue()) {
                return text("missing_item", RecruitmentMaterialHelper.getDisplayName(entry.getKey()), entry.getValue() - have);
            }
        }
        return null;
    }

    /** Takes count items matching the cost id out of the player's inventory. */
    public static void consumeActualItems(Player player, String itemId, int count) {
        for (ItemStack stack : player.getInventory().items) {
            if (count <= 0) {
                return;
            }
            if (RecruitmentMaterialHelper.matchesCost(stack, itemId)) {
                int taken = Math.min(count, stack.getCount());
                stack.shrink(taken);
                count -= taken;
            }
        }
    }

    public static void removeExperience(Player player, int amount) {
        if (amount > 0) {
            player.giveExperiencePoints(-amount);
        }
    }

    /** Messages are translation keys under recruitment.hundred_years_war., as in army recruitment. */
    private static Component text(String key, Object... arguments) {
        return Component.translatable("recruitment.hundred_years_war." + key, arguments);
    }
}
