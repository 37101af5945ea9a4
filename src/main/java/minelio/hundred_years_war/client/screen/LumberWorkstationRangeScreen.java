/*
 * Range editor of the lumber workstation; confirm sends LumberWorkstationRangePacket.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;

public class LumberWorkstationRangeScreen extends WorkstationRangeScreen {
    public LumberWorkstationRangeScreen(LumberWorkstationBlockEntity blockEntity) {
        // Takes the same arguments as the farming editor: false, 0 and 0, with no vertical range.
        super(blockEntity, Component.translatable("ui.hundred_years_war.lumber_workstation.range_title"), 16, 32, false, 0, 0);
    }

    @Override
    protected void apply() {
        // Sends left, right, forward and the display flag, keyed by the workstation's block
        // position.
        ClientPacketHandler.sendLumberWorkstationRangePacket(blockEntity.getBlockPos(), rangeLeft, rangeRight, rangeForward, showRange);
    }
}
