package minelio.hundred_years_war.client.freecam.ui.manual;

import net.minecraft.network.chat.Component;

/**
 * One row of the manual's contents list: the node, its shown title, its nesting depth, whether it
 * can be expanded and whether it is expanded.
 */
public record ManualTableOfContentsEntry(
        ManualNode node,
        Component title,
        int depth,
        boolean expandable,
        boolean expanded
) {
}
