package minelio.hundred_years_war.main.item;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.spoiler.SpoilerProtectionRegistry;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;

public class SpoilerUnknownItem extends Item {
    /**
     * Characters the garbled text is drawn from; the index into this array is always reduced
     * modulo its length.
     */
    private static final char[] GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@#$%&?!<>[]{}\\/|".toCharArray();

    /**
     * Length of the garbled name shown for non-placeholder stacks.
     */
    private final int nameLength;

    public SpoilerUnknownItem(Properties properties, int nameLength) {
        super(properties);
        this.nameLength = nameLength;
    }

    @Override
    public @NotNull Component getName(ItemStack stack) {
        if (SpoilerProtectionRegistry.isPlaceholderStack(stack)) {
            String translationKey = SpoilerProtectionRegistry.isPlaceholderScroll(stack)
                    ? "item.hundred_years_war.spoiler_unknown.scroll"
                    : "item.hundred_years_war.spoiler_unknown.item";
            return Component.translatable(translationKey);
        }
        // Salt 0 is used for the name and salts 1 to 3 for the tooltip lines, so each line gets
        // different glyphs.
        return garbledComponent(0, nameLength);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (SpoilerProtectionRegistry.isPlaceholderStack(stack)) {
            addWrappedTooltip(tooltip, Component.translatable("item.hundred_years_war.spoiler_unknown.hint")
                    .withStyle(ChatFormatting.GRAY));
            if (SpoilerProtectionRegistry.isPlaceholderScroll(stack)) {
                String raceId = SpoilerProtectionRegistry.getPlaceholderRace(stack);
                if (raceId != null) {
                    addWrappedTooltip(tooltip, Component.translatable(
                            "item.hundred_years_war.spoiler_unknown.race",
                            Component.translatable(HywRaceRegistry.getTranslationKey(raceId)))
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            return;
        }

        tooltip.add(garbledComponent(1, 24));
        tooltip.add(garbledComponent(2, 28));
        tooltip.add(garbledComponent(3, 20));
    }

    // The wrapping helper is client-only, so it is looked up reflectively; plain add is the fallback.
    private static void addWrappedTooltip(List<Component> tooltip, Component component) {
        try {
            // Any failure, such as the class being absent on a dedicated server, falls to the
            // catch block, which adds the line unwrapped.
            Class<?> helperClass = Class.forName("minelio.hundred_years_war.client.utils.TooltipHelper");
            Method method = helperClass.getMethod("addToTooltip", List.class, Component.class);
            method.invoke(null, tooltip, component);
        } catch (Exception e) {
            tooltip.add(component);
        }
    }

    private static Component garbledComponent(int salt, int length) {
        return Component.literal(garbledText(salt, length))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.OBFUSCATED);
    }

    // Pseudo-random glyph string that changes over time and differs per salt.
    private static String garbledText(int salt, int length) {
        // The seed moves forward every 60 milliseconds, and the salt offsets it by multiples of
        // 9973, so lines with different salts start apart. Each glyph then steps the seed with
        // fixed constants plus the glyph index.
        long seed = System.currentTimeMillis() / 60L + salt * 9973L;
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            seed = seed * 1103515245L + 12345L + i * 31L;
            // floorMod keeps the index between 0 and GLYPHS.length - 1 even after the seed
            // overflows into negative values.
            int index = (int) Math.floorMod(seed, (long) GLYPHS.length);
            builder.append(GLYPHS[index]);
        }
        return builder.toString();
    }
}
