/*
 * Exposes ChatComponent's private isChatFocused, so the navy controls can ignore key presses while
 * the chat box is open.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentInvoker {
    @Invoker("isChatFocused")
    boolean invokeIsChatFocused();
}
