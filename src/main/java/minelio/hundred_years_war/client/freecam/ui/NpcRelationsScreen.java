/*
 * Panel screen listing every NPC faction with the relation points that a chosen subject holds
 * toward it. The subject is either the player or a faction. The subject list is rebuilt from
 * ClientRelationHelper on each call: "self" always, plus each faction toward which the player
 * holds more than 50 points, or every faction when the player has instabuild. init builds the
 * subject, refresh and back buttons and requests relation data, and tick repeats the request every
 * 40 ticks. tick and contents both call validateSubject, so a subject that leaves the list falls
 * back to "self". contents draws one coloured row per faction.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.client.screen.SearchableChoiceScreen;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class NpcRelationsScreen extends HywPanelScreen {
    /**
     * Holds a faction id or "self"; any id that NpcFaction.byId does not resolve is treated as the
     * player in subjectName and contents.
     */
    private String subject = "self";
    private CustomButton subjectButton;
    private int ticks;

    public NpcRelationsScreen(Screen parent) { super(parent, Component.translatable("relation.npc.title"), 390, 300); }

    private List<String> subjects() {
        List<String> result = new ArrayList<>();
        result.add("self");
        // The threshold is strict, so exactly 50 points does not unlock a faction as a subject.
        if (minecraft.player != null) for (NpcFaction f : NpcFaction.values()) {
            Integer points = ClientRelationHelper.getInstance().getNpcPoints(minecraft.player.getUUID(), f.uuid());
            if (minecraft.player.getAbilities().instabuild || (points != null && points > 50)) result.add(f.id());
        }
        return result;
    }
    private Component subjectName(String id) { NpcFaction faction = NpcFaction.byId(id); return Component.translatable(faction == null ? "relation.npc.you" : faction.translationKey()); }
    /**
     * Once the button exists its label is rewritten on every call, so a fallback to "self" is
     * visible at once.
     */
    private void validateSubject() { if (!subjects().contains(subject)) subject = "self"; if (subjectButton != null) subjectButton.setMessage(Component.translatable("relation.npc.subject", subjectName(subject))); }

    @Override protected void init() {
        super.init();
        // Runs before a new button is built, so on a re-init after the chooser returns, the
        // subject is already checked when the label is created.
        validateSubject();
        // The chooser callback checks the id again because points can change while choosing. An id
        // no longer allowed leaves the subject unchanged, and either way control returns to this
        // screen.
        subjectButton = button(left + 14, top + 32, panelWidth - 108, Component.translatable("relation.npc.subject", subjectName(subject)), () -> minecraft.setScreen(new SearchableChoiceScreen<>(this, Component.translatable("relation.npc.choose_subject"), this::subjects, this::subjectName, id -> { if (subjects().contains(id)) subject = id; minecraft.setScreen(this); }, ClientPacketHandler::requestRelationData, text("no_results"))));
        button(left + panelWidth - 88, top + 32, 74, Component.translatable("relation.npc.refresh"), ClientPacketHandler::requestRelationData);
        button(left + 14, top + panelHeight - 32, panelWidth - 28, text("back"), this::onClose);
        ClientPacketHandler.requestRelationData();
    }

    /**
     * The pre-increment makes the first repeat request fire on the 40th tick rather than the
     * first.
     */
    @Override public void tick() { validateSubject(); if ((++ticks % 40) == 0) ClientPacketHandler.requestRelationData(); }
    @Override protected void contents(GuiGraphics g, int x, int y, float delta) {
        validateSubject();
        NpcFaction factionSubject = NpcFaction.byId(subject);
        // A faction subject uses the faction's UUID; otherwise the player's UUID is used, or null
        // when there is no player.
        UUID id = factionSubject == null ? (minecraft.player == null ? null : minecraft.player.getUUID()) : factionSubject.uuid();
        // Row height is clamped to 14..27; with eight factions and a panel height of 300, (300 −
        // 124) / 8 = 22.
        int row = Math.max(14, Math.min(27, (panelHeight - 124) / NpcFaction.values().length));
        UIStyle.drawInsetBox(g, left + 14, top + 60, panelWidth - 28, row * NpcFaction.values().length + 2);
        for (int n = 0; n < NpcFaction.values().length; n++) {
            NpcFaction faction = NpcFaction.values()[n]; int yy = top + 66 + n * row;
            // A null value means no data has arrived yet, which gives grey text and "..." instead
            // of a relation name.
            Integer points = ClientRelationHelper.getInstance().getNpcPoints(id, faction.uuid()); int color = points == null ? 0xAAAAAA : PlayerRelationListEntry.getColorForRelationType(RelationSystem.relationForPoints(points));
            g.fill(left + 14, yy - 4, left + panelWidth - 14, yy + row - 6, 0x183B4145);
            // Splits the inner width into a name column and a state column.
            int col = (panelWidth - 40) / 2;
            label(g, Component.translatable(faction.translationKey()), left + 20, yy, col - 8, color);
            // Positive totals get an explicit "+"; zero has no sign, and negative totals keep
            // their own minus.
            Component state = points == null ? Component.literal("...") : Component.translatable("relation.type." + RelationSystem.relationForPoints(points).name().toLowerCase(Locale.ROOT)).append("  " + (points > 0 ? "+" : "") + points);
            label(g, state, left + 20 + col, yy, col - 8, color);
            // The bar is drawn only when rows are at least 22 tall. Points are clamped to ±1000
            // and mapped to (value + 1000) / 2000 of the width, so 500 fills three quarters.
            // OR-ing in 0xFF000000 makes the colour opaque.
            if (points != null && row >= 22) { int value = Math.max(-1000, Math.min(1000, points)); g.fill(left + 20, yy + row - 10, left + panelWidth - 20, yy + row - 8, 0xFF202020); g.fill(left + 20, yy + row - 10, left + 20 + (panelWidth - 40) * (value + 1000) / 2000, yy + row - 8, 0xFF000000 | color); }
        }
        label(g, Component.translatable("relation.npc.thresholds"), left + 16, top + panelHeight - 58, panelWidth - 32, 0xBBBBBB);
        label(g, Component.translatable("relation.npc.read_only"), left + 16, top + panelHeight - 46, panelWidth - 32, 0x999999);
    }
}
