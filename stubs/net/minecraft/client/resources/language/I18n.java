// Stand-in for net.minecraft.client.resources.language.I18n: client translations (no language files are loaded, so keys are returned).
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class I18n {
    private static final Map<String, String> LANGUAGE = new HashMap<>();

    public static String get(String key, Object... args) {
        String format = LANGUAGE.getOrDefault(key, key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException exception) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return LANGUAGE.containsKey(key);
    }
}
