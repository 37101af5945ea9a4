/*
 * Wraps tooltip lines to at most 30% of the GUI-scaled width while keeping each fragment's style.
 * splitComponent wraps one component and rebuilds each split piece through toComponent.
 * processTooltip applies it to a whole list in place, processModItemTooltip limits that to items
 * in this mod's namespace, and addToTooltip appends one wrapped component.
 */
package minelio.hundred_years_war.client.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

public class TooltipHelper {

    private static final String MOD_NAMESPACE = "hundred_years_war";
    private static final float MAX_WIDTH_RATIO = 0.3f;


    public static List<Component> splitComponent(Component component) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance there is no font or window to measure, so the component is
        // returned unsplit.
        if (minecraft == null) {
            List<Component> result = new ArrayList<>();
            result.add(component);
            return result;
        }

        var font = minecraft.font;
        var window = minecraft.getWindow();
        // For a scaled width of 480 this gives (int)(480 * 0.3) = 144 pixels.
        int maxWidth = (int)(window.getGuiScaledWidth() * MAX_WIDTH_RATIO);

        int componentWidth = font.width(component);
        // A line that contains a newline is sent to the splitter even when it fits the width.
        if (componentWidth <= maxWidth && !component.getString().contains("\n")) {
            List<Component> result = new ArrayList<>();
            result.add(component);
            return result;
        }

        List<Component> lines = new ArrayList<>();

        var formatted = font.getSplitter().splitLines(component, maxWidth, Style.EMPTY);
        for (var line : formatted) {
            lines.add(toComponent(line));
        }

        // Keeps the original component if the splitter produced no lines.
        if (lines.isEmpty()) {
            lines.add(component);
        }

        return lines;
    }


    private static Component toComponent(FormattedText formattedText) {
        MutableComponent result = Component.empty();
        formattedText.visit((style, text) -> {
            // Empty segments are skipped. Returning Optional.empty() lets the visit continue over
            // every segment.
            if (!text.isEmpty()) {
                result.append(Component.literal(text).setStyle(style));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return result;
    }


    public static void processTooltip(List<Component> tooltip) {
        List<Component> processedLines = new ArrayList<>();

        for (Component line : tooltip) {
            List<Component> splitLines = splitComponent(line);
            processedLines.addAll(splitLines);
        }

        // Replaces the contents in place, so the list must be mutable, and callers holding it see
        // the wrapped lines.
        tooltip.clear();
        tooltip.addAll(processedLines);
    }


    public static void processModItemTooltip(ItemStack stack, List<Component> tooltip) {
        var itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId != null && MOD_NAMESPACE.equals(itemId.getNamespace())) {
            processTooltip(tooltip);
        }
    }


    public static void addToTooltip(List<Component> tooltip, Component component) {
        List<Component> splitLines = splitComponent(component);
        tooltip.addAll(splitLines);
    }
}
