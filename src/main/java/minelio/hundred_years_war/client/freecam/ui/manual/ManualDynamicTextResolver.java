/*
 * Replaces each [key|id] placeholder in manual text with the display name of the key currently
 * bound to that action. Ids are matched against a fixed set of bindings from ModBindings and
 * HotKeyManager, and the lookup is redone on every call.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;

import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;

public final class ManualDynamicTextResolver {
    /**
     * The id runs up to the first closing bracket and must not be empty.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("\\[key\\|([^\\]]+)]");

    private ManualDynamicTextResolver() {
    }

    public static String resolve(String text) {
        // Null or empty input gives an empty string.
        if (text == null || text.isEmpty()) return "";
        Matcher matcher = KEY_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Quoting keeps a "$" or "\" in a key name from being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(resolveKeyName(matcher.group(1))));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String resolveKeyName(String keyId) {
        KeyMapping keyMapping = switch (keyId) {
            case "freecam_toggle" -> ModBindings.KEY_TOGGLE.getKeyMapping();
            case "navy_sail" -> HotKeyManager.getNavySailToggleKey();
            case "navy_connect" -> HotKeyManager.getNavyConnectKey();
            case "navy_disconnect" -> HotKeyManager.getNavyDisconnectKey();
            case "formation_toggle" -> HotKeyManager.getFormationToggleKey();
            case "patrol_toggle" -> HotKeyManager.getPatrolToggleKey();
            case "ctrl_mode" -> HotKeyManager.getCtrlModeKey();
            case "queue_mode" -> HotKeyManager.getQueueModeCommandKey();
            case "camera_control" -> HotKeyManager.getCameraControlKey();
            case "team_color_toggle" -> HotKeyManager.getTeamColorToggleKey();
            case "command_wheel" -> HotKeyManager.getCommandWheelKey();
            case "transport_action" -> HotKeyManager.getTransportActionKey();
            case "summon_relation_toggle" -> HotKeyManager.getSummonRelationToggleKey();
            default -> null;
        };
        // Unknown ids and missing mappings both render as "?".
        return keyMapping == null ? "?" : keyMapping.getTranslatedKeyMessage().getString();
    }
}
