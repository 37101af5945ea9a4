/*
 * Lets the player choose between recruiting directly and recruiting into an existing army, and
 * both paths open RecruitmentCartScreen. Built with an army UUID, the screen adds no buttons and
 * swaps itself for that army's cart during init, passing its own parent.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;

public class RecruitmentDestinationScreen extends HywPanelScreen {
    private final UUID army;

    public RecruitmentDestinationScreen(Screen parent, UUID army) {
        super(parent, text("destination"), 240, 126);
        this.army = army;
    }

    /**
     * Fills a searchable list from the recruitment armies, named by forceName. Choosing an entry
     * opens a cart for its Id with the Fleet flag inverted and the list as parent, and the refresh
     * action sends RECRUITMENT_QUERY.
     */
    public static Screen armyList(Screen parent) {
        return new SearchableChoiceScreen<>(parent, text("choose_army"),
                () -> ArmyClientState.list(ArmyClientState.recruitment, "Armies"),
                ArmyClientState::forceName, entry -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new RecruitmentCartScreen(mc.screen, entry.getUUID("Id"), !entry.getBoolean("Fleet"), true));
        }, () -> ArmyClientState.send(ArmyActionPacket.Action.RECRUITMENT_QUERY, null, List.of(), "", null, 0), text("no_armies"));
    }

    @Override
    protected void init() {
        super.init();
        if (army != null) {
            // Returns right after switching so no buttons are added to a screen that is no longer
            // shown.
            minecraft.setScreen(new RecruitmentCartScreen(parent, army, !ArmyClientState.isFleet(army), true));
            return;
        }
        button(left + 20, top + 34, panelWidth - 40, text("direct"), () -> minecraft.setScreen(new RecruitmentCartScreen(this, null, false, true)));
        button(left + 20, top + 61, panelWidth - 40, text("to_army"), () -> minecraft.setScreen(armyList(this)));
        button(left + 20, top + 91, panelWidth - 40, text("back"), this::onClose);
    }
}
