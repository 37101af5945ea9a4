/*
 * Range editor of the farming workstation; confirm sends FarmingWorkstationRangePacket.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;

public class FarmingWorkstationRangeScreen extends WorkstationRangeScreen {
    public FarmingWorkstationRangeScreen(FarmingWorkstationBlockEntity blockEntity) {
        // Takes the same arguments as the lumber editor; unlike the fishing editor, it passes
        // false with a 0 to 0 pair, and its packet has no vertical value.
        super(blockEntity, Component.translatable("ui.hundred_years_war.farming_workstation.range_title"), 16, 32, false, 0, 0);
    }

    @Override
    protected void apply() {
        // Sends the edited left, right and forward ranges and the display flag, keyed by the
        // workstation's block position.
        ClientPacketHandler.sendFarmingWorkstationRangePacket(blockEntity.getBlockPos(), rangeLeft, rangeRight, rangeForward, showRange);
    }
}
