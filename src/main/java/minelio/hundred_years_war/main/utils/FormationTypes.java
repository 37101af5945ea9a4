/*
 * The formation type names shared by the server, the packets and the player settings: "none" for
 * no formation and the six shapes loose, tight, line, line_loose, circle and wedge that
 * FormationManager lays out. Names are compared trimmed and in lower case. sanitize keeps a known
 * name and turns anything else into "none"; sanitizeNonNone always yields a shape, falling back
 * to "tight", the players' default last shape.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Locale;
import java.util.Set;

public final class FormationTypes {
    public static final String NONE = "none";
    private static final String DEFAULT_SHAPE = "tight";
    private static final Set<String> SHAPES = Set.of("loose", "tight", "line", "line_loose", "circle", "wedge");

    private FormationTypes() {
    }

    /** True only for one of the six shapes, so "none", null and unknown names are inactive. */
    public static boolean isActive(String formationType) {
        return SHAPES.contains(normalize(formationType));
    }

    public static String sanitize(String formationType) {
        String normalized = normalize(formationType);
        return SHAPES.contains(normalized) ? normalized : NONE;
    }

    public static String sanitizeNonNone(String formationType) {
        String normalized = normalize(formationType);
        return SHAPES.contains(normalized) ? normalized : DEFAULT_SHAPE;
    }

    private static String normalize(String formationType) {
        return formationType == null ? "" : formationType.trim().toLowerCase(Locale.ROOT);
    }
}
