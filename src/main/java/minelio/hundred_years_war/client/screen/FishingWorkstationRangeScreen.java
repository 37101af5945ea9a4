/*
 * Range editor of the fishing workstation, with the signed vertical range; confirm sends
 * FishingWorkstationRangePacket.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;

public class FishingWorkstationRangeScreen extends WorkstationRangeScreen {
    public FishingWorkstationRangeScreen(FishingWorkstationBlockEntity blockEntity) {
        // The true flag and the -16 and 16 pair are what set this editor apart from the farming
        // and lumber ones, and its packet is the only one here to carry rangeVertical.
        super(blockEntity, Component.translatable("ui.hundred_years_war.fishing_workstation.range_title"), 16, 32, true, -16, 16);
    }

    @Override
    protected void apply() {
        // Sends all three horizontal ranges, the signed vertical range and the display flag for
        // this block position.
        ClientPacketHandler.sendFishingWorkstationRangePacket(blockEntity.getBlockPos(), rangeLeft, rangeRight, rangeForward, rangeVertical, showRange);
    }
}
