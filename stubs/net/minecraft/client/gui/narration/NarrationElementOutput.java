// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput: where GUI elements write their narration.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

    default void add(NarratedElementType type, Component... texts) {
        for (Component text : texts) add(type, text);
    }

    NarrationElementOutput nest();
}
