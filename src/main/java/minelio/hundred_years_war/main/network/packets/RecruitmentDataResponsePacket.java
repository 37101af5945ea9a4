/*
 * Carries one recruitment category's unit types from server to client. encode flattens each unit
 * type into the buffer in a fixed order: its levels, and for each level its formation,
 * requirements, item costs, units and conditions. decode reads the same fields back in exactly
 * that order into new config objects. Any change to one side's field order or types must be made
 * on the other side too, or every later read is misaligned. handle queues delivery through the
 * packet context, which hands the decoded packet to the client packet handler.
 */
package minelio.hundred_years_war.main.network.packets;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

/**
 * 服务器发送给客户端的招募数据响应包
 */
public class RecruitmentDataResponsePacket {
    /**
     * Category the unit types belong to; it is written first, before any of the nested lists.
     */
    private final String categoryId;
    /**
     * Stored as given, not copied, so later changes to the caller's list show through
     * getUnitTypes.
     */
    private final List<RecruitmentConfig.UnitTypeConfig> unitTypes;

    public RecruitmentDataResponsePacket(String categoryId, List<RecruitmentConfig.UnitTypeConfig> unitTypes) {
        this.categoryId = categoryId;
        this.unitTypes = unitTypes;
    }

    public static void encode(RecruitmentDataResponsePacket msg, FriendlyByteBuf buf) {
        // Layout: category id, then an int count of unit types, then for each type its id,
        // normalized race id, translation key and levels.
        buf.writeUtf(msg.categoryId);

        // 写入单位类型列表
        buf.writeInt(msg.unitTypes.size());
        for (RecruitmentConfig.UnitTypeConfig unitType : msg.unitTypes) {
            buf.writeUtf(unitType.getId());
            // Race id is normalized here on the sending side, and decode stores the received
            // string as-is, so the client only ever sees normalized ids.
            buf.writeUtf(RecruitmentConfigManager.normalizeRaceId(unitType.getRaceId()));
            buf.writeUtf(unitType.getTranslationKey());

            // 写入等级列表
            buf.writeInt(unitType.getLevels().size());
            for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
                buf.writeInt(level.getLevel());
                buf.writeUtf(level.getTranslationKey());
                buf.writeInt(level.getExpCost());
                buf.writeInt(level.getTimeCostSeconds());
                buf.writeBoolean(level.isRecruitable());
                buf.writeBoolean(level.isFormationRecruitable());
                // Formation and requirements are sent as JSON strings. decode parses them back
                // with Gson into a FormationConfig and a map of JSON elements, so both sides must
                // agree on those shapes.
                var gson = new Gson();
                buf.writeUtf(gson.toJson(level.getFormation()));
                buf.writeUtf(gson.toJson(level.getRequirements()));

                // 写入物品消耗
                List<RecruitmentConfig.ItemCost> itemCosts = level.getItemCosts();
                // A null item-cost list is written as count 0. decode calls the setter only when
                // the count is above zero, so a null list and an empty list arrive the same way.
                if (itemCosts != null) {
                    buf.writeInt(itemCosts.size());
                    for (RecruitmentConfig.ItemCost itemCost : itemCosts) {
                        buf.writeUtf(itemCost.getItemId());
                        buf.writeInt(itemCost.getCount());
                    }
                } else {
                    buf.writeInt(0);
                }

                buf.writeInt(level.getUnits().size());

                for (RecruitmentConfig.UnitEntry unit : level.getUnits()) {
                    buf.writeUtf(unit.getEntityType());
                    // Count range is sent as min then max, and decode rebuilds a CountRange from
                    // the two ints in that order.
                    buf.writeInt(unit.getCountRange().getMin());
                    buf.writeInt(unit.getCountRange().getMax());
                    buf.writeInt(unit.getEquipmentLevel());
                }

                // Conditions follow the same rule as item costs: null is written as a zero count.
                List<String> conditions = level.getConditions();
                if (conditions != null) {
                    buf.writeInt(conditions.size());
                    for (String condition : conditions) {
                        buf.writeUtf(condition);
                    }
                } else {
                    buf.writeInt(0);
                }
            }
        }
    }

    /**
     * Mirror of encode: every read below must match the write order above, field for field.
     */
    public static RecruitmentDataResponsePacket decode(FriendlyByteBuf buf) {
        String categoryId = buf.readUtf();

        int unitTypesSize = buf.readInt();
        List<RecruitmentConfig.UnitTypeConfig> unitTypes = new ArrayList<>();

        for (int i = 0; i < unitTypesSize; i++) {
            RecruitmentConfig.UnitTypeConfig unitType = new RecruitmentConfig.UnitTypeConfig();
            unitType.setId(buf.readUtf());
            unitType.setRaceId(buf.readUtf());
            unitType.setTranslationKey(buf.readUtf());

            int levelsSize = buf.readInt();
            List<RecruitmentConfig.ArmyLevelConfig> levels = new ArrayList<>();

            for (int j = 0; j < levelsSize; j++) {
                RecruitmentConfig.ArmyLevelConfig level = new RecruitmentConfig.ArmyLevelConfig();
                level.setLevel(buf.readInt());
                level.setTranslationKey(buf.readUtf());
                level.setExpCost(buf.readInt());
                level.setTimeCostSeconds(buf.readInt());
                level.setRecruitable(buf.readBoolean());
                level.setFormationRecruitable(buf.readBoolean());
                var gson = new Gson();
                // Requirements come back as a generic map of JSON elements, not typed objects, so
                // nested values stay raw JSON until something reads them.
                level.setFormation(gson.fromJson(buf.readUtf(), RecruitmentConfig.FormationConfig.class));
                level.setRequirements(gson.fromJson(buf.readUtf(),
                        new TypeToken<Map<String, JsonElement>>() {}.getType()));

                // 读取物品消耗
                int itemCostSize = buf.readInt();
                // With a zero count the item-cost setter is never called, so the level keeps
                // whatever its no-argument constructor gave it.
                if (itemCostSize > 0) {
                    List<RecruitmentConfig.ItemCost> itemCosts = new ArrayList<>();
                    for (int k = 0; k < itemCostSize; k++) {
                        RecruitmentConfig.ItemCost itemCost = new RecruitmentConfig.ItemCost();
                        itemCost.setItemId(buf.readUtf());
                        itemCost.setCount(buf.readInt());
                        itemCosts.add(itemCost);
                    }
                    level.setItemCosts(itemCosts);
                }

                int unitsSize = buf.readInt();
                List<RecruitmentConfig.UnitEntry> units = new ArrayList<>();

                for (int k = 0; k < unitsSize; k++) {
                    RecruitmentConfig.UnitEntry unit = new RecruitmentConfig.UnitEntry();
                    unit.setEntityType(buf.readUtf());

                    RecruitmentConfig.CountRange countRange = new RecruitmentConfig.CountRange();
                    countRange.setMin(buf.readInt());
                    countRange.setMax(buf.readInt());
                    unit.setCountRange(countRange);

                    unit.setEquipmentLevel(buf.readInt());
                    units.add(unit);
                }

                // Units are always set, even when empty, unlike item costs and conditions.
                level.setUnits(units);

                int conditionsSize = buf.readInt();
                if (conditionsSize > 0) {
                    List<String> conditions = new ArrayList<>();
                    for (int k = 0; k < conditionsSize; k++) {
                        conditions.add(buf.readUtf());
                    }
                    level.setConditions(conditions);
                }

                levels.add(level);
            }

            unitType.setLevels(levels);
            unitTypes.add(unitType);
        }

        return new RecruitmentDataResponsePacket(categoryId, unitTypes);
    }

    /**
     * Forwards the decoded packet to the client handler; handle calls this from queued work.
     */
    public static void handlePacket(RecruitmentDataResponsePacket msg) {
        ClientPacketHandler.onRecruitmentDataResponse(msg);
    }

    /**
     * The packet is marked handled at once, while the client-side handling runs later from the
     * queued work.
     */
    public static void handle(RecruitmentDataResponsePacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> handlePacket(msg));
        context.setPacketHandled(true);
    }

    public String getCategoryId() {
        return categoryId;
    }

    public List<RecruitmentConfig.UnitTypeConfig> getUnitTypes() {
        return unitTypes;
    }
}
