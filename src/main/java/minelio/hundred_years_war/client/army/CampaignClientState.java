/*
 * Holds the latest campaign snapshot from the server as one NBT tag and derives the offer, quest,
 * tracking, objective and relation views from it on each call. revision increases on every replace
 * or clear, so a reader can detect change by comparing numbers. Requests go out through
 * ArmyClientState.send, and open and dialogue decide when a CampaignScreen is shown or updated in
 * place.
 */
package minelio.hundred_years_war.client.army;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelUI;
import minelio.hundred_years_war.client.screen.CampaignScreen;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

public final class CampaignClientState {
    /**
     * Replaced as a whole and never merged, so every getter reflects only the most recent
     * snapshot.
     */
    public static CompoundTag state = new CompoundTag();
    /**
     * Counts receive and clear calls and only ever increases. A reader that saved the value sees a
     * different number after any change.
     */
    public static long revision;

    private CampaignClientState() {
    }

    public static void receive(CompoundTag data) {
        // The received tag itself is stored, not a copy.
        state = data;
        revision++;
    }

    public static void clear() {
        state = new CompoundTag();
        revision++;
    }

    public static void query() {
        // Only the action carries data here; the other arguments are left empty. QUEST_ACTION
        // below adds the quest id and the action string.
        ArmyClientState.send(ArmyActionPacket.Action.QUEST_QUERY, null, List.of(), "", null, 0);
    }

    public static void action(UUID questId, String action) {
        ArmyClientState.send(ArmyActionPacket.Action.QUEST_ACTION, questId, List.of(), action, null, 0);
    }

    public static void open() {
        // The command wheel is not passed on as the previous screen, and the wheel is closed
        // before the campaign screen opens.
        Screen previous = Minecraft.getInstance().screen;
        if (previous instanceof CommandWheelUI) {
            previous = null;
        }
        CommandWheelHandler.getInstance().closeCommandWheel();
        Minecraft.getInstance().setScreen(new CampaignScreen(previous, null));
    }

    public static void dialogue(CompoundTag data) {
        Minecraft client = Minecraft.getInstance();
        // An open dialogue screen for the same Id is updated in place. Otherwise a new screen is
        // opened only when Open is set, and an update for any other dialogue without Open is
        // dropped.
        if (client.screen instanceof CampaignScreen screen
                && screen.isDialogue() && screen.matches(data.getUUID("Id"))) {
            screen.updateDialogue(data);
        } else if (data.getBoolean("Open")) {
            CommandWheelHandler.getInstance().closeCommandWheel();
            client.setScreen(new CampaignScreen(null, data));
        }
    }

    public static List<CompoundTag> offers() {
        return ArmyClientState.list(state, "Offers");
    }

    public static List<CompoundTag> quests() {
        return ArmyClientState.list(state, "Quests");
    }

    public static CompoundTag tracked() {
        // With no Tracked id, the filter compares against null, which no quest Id equals, so the
        // result is null.
        UUID id = state.hasUUID("Tracked") ? state.getUUID("Tracked") : null;
        return quests().stream().filter(q -> q.getUUID("Id").equals(id)).findFirst().orElse(null);
    }

    public static Component trackedLabel() {
        CompoundTag quest = tracked();
        return quest == null ? text("select_task") : text("tracked", text("title"), text("status." + quest.getString("Status")));
    }

    /**
     * A reward is pending only for status "victory" while RewardClaimed is false.
     */
    public static boolean rewardPending(CompoundTag quest) {
        return quest != null && quest.getString("Status").equals("victory") && !quest.getBoolean("RewardClaimed");
    }

    public static boolean hasObjective(CompoundTag quest) {
        return quest != null && (quest.getString("Status").equals("accepted") || rewardPending(quest));
    }

    /**
     * The position is a packed long decoded with BlockPos.of. The key is chosen in order: pending
     * reward, then State "available" as ready, otherwise battle. For example, status "accepted"
     * with State "available" gives objective.ready.
     */
    public static Component objective(CompoundTag quest) {
        if (quest == null) return text("no_tasks");
        if (!hasObjective(quest)) return text("status." + quest.getString("Status"));
        BlockPos position = BlockPos.of(quest.getLong("Position"));
        return text("objective", text(rewardPending(quest)
                        ? "objective.reward"
                        : quest.getString("State").equals("available") ? "objective.ready" : "objective.battle"),
                position.getX(), position.getY(), position.getZ(), quest.getString("Dimension"));
    }

    /**
     * Returns null with no owner, no local player, or when the owner is the local player.
     * Otherwise the first matching entry decides; an owner with no entry also gives null, not
     * hostile.
     */
    public static RelationSystem.RelationType relation(UUID owner) {
        if (owner == null || Minecraft.getInstance().player == null
                || owner.equals(Minecraft.getInstance().player.getUUID())) return null;
        for (CompoundTag relation : ArmyClientState.list(state, "Relations")) {
            if (owner.equals(relation.getUUID("Owner"))) {
                return relation.getBoolean("Friendly")
                        ? RelationSystem.RelationType.FRIENDLY : RelationSystem.RelationType.HOSTILE;
            }
        }
        return null;
    }

    /**
     * Every campaign text key shares this prefix, so callers pass only the suffix.
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("campaign.hundred_years_war." + key, args);
    }
}
