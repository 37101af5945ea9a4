/*
 * Maps a ship type id string to its sail marking texture and its pattern, sail and hull colours.
 * composed separates the listed English, Chinese and Japanese ids from all others, and every
 * colour choice branches on it and on the national flag.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/** Sail markings and hull and sail colours per ship type. */
public final class ShipAppearancePresets {
    private ShipAppearancePresets() {
    }

    public static boolean composed(String ship) {
        return switch (ship) {
            // Any id not listed here, including an unknown string, falls to false.
            case "english_transport_ship", "english_galley", "english_hulk", "english_carrack",
                "chinese_transport_ship", "chinese_junk", "chinese_war_junk", "chinese_baochuan",
                "japanese_transport_ship", "japanese_junk", "japanese_war_junk", "japanese_atakebune" -> true;
            default -> false;
        };
    }

    public static ResourceLocation pattern(String ship) {
        // Only the prefix is checked, so any id without one of the three prefixes gets the fleur
        // marking.
        String name = ship.startsWith("english_") ? "english_sail_markings"
            : ship.startsWith("chinese_") ? "chinese_sail_markings"
            : ship.startsWith("japanese_") ? "japanese_sail_markings"
            : "french_sail_fleur";
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", name);
    }

    public static DyeColor patternColor(String ship) {
        return composed(ship) ? DyeColor.WHITE : DyeColor.YELLOW;
    }

    /** Only national variants of non-composed ships get blue sails. */
    public static DyeColor sailColor(String ship, boolean national) {
        return national && !composed(ship) ? DyeColor.BLUE : DyeColor.WHITE;
    }

    public static int hullColor(String ship, boolean national) {
        if (!national) {
            // Non-national hulls get one fixed colour regardless of ship type.
            return 9990212;
        }
        return rgb(composed(ship) ? DyeColor.RED : DyeColor.BLUE);
    }

    public static int rgb(DyeColor color) {
        // Masks off the top byte to keep only the 24-bit RGB part.
        return color.getTextureDiffuseColor() & 0xffffff;
    }
}
