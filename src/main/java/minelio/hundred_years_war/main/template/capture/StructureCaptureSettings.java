/*
 * Parses and clamps a structure's capture time in seconds, read from the capture_time template
 * attribute.
 */
package minelio.hundred_years_war.main.template.capture;

import com.google.gson.JsonElement;

public final class StructureCaptureSettings {
    public static final String DURATION_ATTRIBUTE = "capture_time";
    public static final int DEFAULT_SECONDS = 60;
    public static final int MAX_SECONDS = 9_999_999;
    public static final int MAX_TICKS = MAX_SECONDS * 20;

    private StructureCaptureSettings() {}

    /**
     * Values that are not primitives, not numeric or not finite fall back to 60 seconds. Others
     * are clamped to 1..9,999,999 and truncated, so 0.5 becomes 1 and 90.7 becomes 90.
     */
    public static int durationSeconds(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) return DEFAULT_SECONDS;
        try {
            double seconds = value.getAsDouble();
            if (!Double.isFinite(seconds)) return DEFAULT_SECONDS;
            return (int) Math.max(1, Math.min(MAX_SECONDS, seconds));
        } catch (NumberFormatException | UnsupportedOperationException ex) {
            return DEFAULT_SECONDS;
        }
    }

    public static int clampSeconds(int seconds) {
        return Math.max(1, Math.min(MAX_SECONDS, seconds));
    }
}
