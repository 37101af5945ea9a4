/*
 * Checks the building-tool keys once per client tick and routes each press to the handler for the
 * item in the main hand, either the building tool or the attribute tool. The tool key goes to
 * handleKeyPress and the switch key to switchMode. Registration happens through the client-only
 * EventBusSubscriber annotation.
 */
package minelio.hundred_years_war.client.handler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.main.item.AttributeToolItem;
import minelio.hundred_years_war.main.item.BuildingToolItem;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class BuildingToolTickHandler {

    /**
     * Subscription comes from the class annotation, so this method does nothing beyond loading the
     * class.
     */
    public static void register() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, no clicks are consumed, so key presses made then stay queued until a
        // player exists.
        if (mc.player == null) {
            return;
        }

        Player player = mc.player;
        ItemStack mainHand = player.getMainHandItem();

        // 检查工具键按下 (使用HywInputRouter消费点击，避免重复触发)
        while (HywInputRouter.consumeClick(HotKeyManager.getBuildingToolKey())) {
            // The main-hand stack is read once before both loops, so every press queued in a tick
            // acts on the same stack. Presses made while holding another item are consumed and
            // discarded.
            if (mainHand.getItem() instanceof BuildingToolItem) {
                BuildingToolClientHandler.handleKeyPress(mainHand);
            } else if (mainHand.getItem() instanceof AttributeToolItem) {
                AttributeToolClientHandler.handleKeyPress(mainHand);
            }
        }

        // 检查切换键按下以切换模式
        while (HywInputRouter.consumeClick(HotKeyManager.getBuildingToolSwitchKey())) {
            if (mainHand.getItem() instanceof BuildingToolItem) {
                BuildingToolClientHandler.switchMode(mainHand);
            } else if (mainHand.getItem() instanceof AttributeToolItem) {
                AttributeToolClientHandler.switchMode(mainHand);
            }
        }
    }
}
