/*
 * Client tick hook of the loot-table tool. With the tool in the main hand, the tool key inspects
 * the container under the crosshair: the tool screen opens for that block and the server is asked
 * for its state. The containers around the player, for the world outlines, are requested by
 * LootTableToolRenderer. Registration happens through the client-only EventBusSubscriber
 * annotation.
 */
package minelio.hundred_years_war.client.handler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.gui.LootTableToolScreen;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.item.LootTableToolItem;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class LootTableToolTickHandler {
    private static final double INSPECT_RANGE = 8.0;

    /**
     * Subscription comes from the class annotation, so this method only loads the class.
     */
    public static void register() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        boolean holding = mc.player.getMainHandItem().getItem() instanceof LootTableToolItem;
        while (HywInputRouter.consumeClick(HotKeyManager.getLootTableToolKey())) {
            if (holding && mc.screen == null) {
                inspectTarget(mc);
            }
        }
    }

    private static void inspectTarget(Minecraft mc) {
        HitResult hit = mc.hitResult instanceof BlockHitResult && mc.hitResult.getType() == HitResult.Type.BLOCK
                ? mc.hitResult : TraceHelper.blockRayTrace(INSPECT_RANGE);
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.getType() != HitResult.Type.BLOCK) {
            mc.player.displayClientMessage(Component.translatable("message.hundred_years_war.loot_table_tool.no_target"), true);
            return;
        }
        BlockPos pos = blockHit.getBlockPos().immutable();
        mc.setScreen(new LootTableToolScreen(pos));
        ClientPacketHandler.sendLootTableToolInspectRequest(pos);
    }
}
