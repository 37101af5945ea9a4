/*
 * Holds all freecam settings in one mutable static instance, made of public nested groups of plain
 * fields with default values. Other code reads and writes these fields directly through INSTANCE.
 * init recreates the instance if it is null and fills in any null group. save runs the same step,
 * so it leaves existing values untouched.
 */
package minelio.hundred_years_war.client.freecam.config;

import java.util.ArrayList;
import java.util.List;

public class HywFreecamConfig {
    /**
     * Public and non-final, so other code can replace or null it; init and
     * shouldWheelRemoveEntityWithFormation both guard against null.
     */
    public static HywFreecamConfig INSTANCE = new HywFreecamConfig();

    public MovementConfig movement = new MovementConfig();
    public CollisionConfig collision = new CollisionConfig();
    public VisualConfig visual = new VisualConfig();
    public UtilityConfig utility = new UtilityConfig();
    public NotificationConfig notification = new NotificationConfig();
    public CommandWheelConfig commandWheel = new CommandWheelConfig();
    public KeyBindingsConfig keyBindings = new KeyBindingsConfig();

    public static void init() {
        if (INSTANCE == null) {
            INSTANCE = new HywFreecamConfig();
        }
        INSTANCE.ensureDefaults();
    }

    public static void save() {
        init();
    }

    /**
     * Replaces only groups that are null with fresh defaults, and keeps every existing group with
     * its values. Nulls nested inside a group, such as collision.whitelist, are not repaired.
     */
    private void ensureDefaults() {
        if (movement == null) {
            movement = new MovementConfig();
        }
        if (collision == null) {
            collision = new CollisionConfig();
        }
        if (visual == null) {
            visual = new VisualConfig();
        }
        if (utility == null) {
            utility = new UtilityConfig();
        }
        if (notification == null) {
            notification = new NotificationConfig();
        }
        if (commandWheel == null) {
            commandWheel = new CommandWheelConfig();
        }
        if (keyBindings == null) {
            keyBindings = new KeyBindingsConfig();
        }
    }

    /**
     * Falls back to true when the instance, the group or the boxed field is null, so only an
     * explicit FALSE turns the behaviour off.
     */
    public static boolean shouldWheelRemoveEntityWithFormation() {
        if (INSTANCE == null || INSTANCE.commandWheel == null) {
            return true;
        }
        return !Boolean.FALSE.equals(INSTANCE.commandWheel.removeEntityWithFormation);
    }

    public static class MovementConfig {
        public FlightMode flightMode = FlightMode.DEFAULT;
        public double horizontalSpeed = 1.0;
        public double verticalSpeed = 1.0;
    }

    public static class CollisionConfig {
        public boolean ignoreTransparent = true;
        public boolean ignoreOpenable = true;
        public boolean ignoreCustom = true;
        /**
         * Both lists start empty, so nothing is whitelisted until entries are added.
         */
        public CollisionWhitelist whitelist = new CollisionWhitelist();
        public boolean ignoreAll = false;
        public boolean alwaysCheck = true;
    }

    public static class CollisionWhitelist {
        public List<String> ids = new ArrayList<>();
        public List<String> patterns = new ArrayList<>();
    }

    public static class VisualConfig {
        public boolean showPlayer = true;
        public boolean showHand = false;
        public boolean fullBright = false;
        public boolean showSubmersion = true;
        public double playerRenderMinDistance = 1.0;
        public double unitRenderMinDistance = 1.0;
    }

    public static class UtilityConfig {
        public boolean disableOnDamage = false;
        public boolean freezePlayer = false;
        public boolean allowInteract = false;
        public InteractionMode interactionMode = InteractionMode.CAMERA;
    }

    public static class NotificationConfig {
        public boolean notifyFreecam = true;
        public boolean notifyTripod = true;
    }

    public static class CommandWheelConfig {
        /**
         * Boxed so the value can be null; shouldWheelRemoveEntityWithFormation treats null the
         * same as true.
         */
        public Boolean removeEntityWithFormation = true;
    }

    public static class KeyBindingsConfig {
        /**
         * Raw key codes that ModBindings uses as default keys when it first builds each mapping,
         * and that updateKeyBindings overwrites with the keys currently bound.
         */
        public int toggleKey = 293;
        public int tripodResetKey = -1;
    }

    public enum FlightMode {
        CREATIVE,
        DEFAULT
    }

    public enum InteractionMode {
        CAMERA,
        PLAYER
    }

    public enum Perspective {
        FIRST_PERSON,
        THIRD_PERSON,
        THIRD_PERSON_MIRROR,
        INSIDE
    }
}
