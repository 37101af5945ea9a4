// Stand-in for net.minecraft.world.level.GameRules: named boolean and int rules with vanilla defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<Key<?>, Object> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = bool("doEntityDrops", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", 3);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        DEFAULTS.forEach((k, v) -> rules.put(k, v instanceof Boolean b ? new BooleanValue(b) : new IntegerValue((Integer) v)));
    }

    private static Key<BooleanValue> bool(String id, boolean def) { Key<BooleanValue> k = new Key<>(id); DEFAULTS.put(k, def); return k; }

    private static Key<IntegerValue> integer(String id, int def) { Key<IntegerValue> k = new Key<>(id); DEFAULTS.put(k, def); return k; }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.get(key); }

    /** The rule of that name (as /gamerule takes it), or null. */
    public Value<?> getRule(String id) {
        for (Map.Entry<Key<?>, Value<?>> rule : rules.entrySet()) if (rule.getKey().getId().equals(id)) return rule.getValue();
        return null;
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public GameRules copy() {
        GameRules copy = new GameRules();
        rules.forEach((k, v) -> {
            if (v instanceof BooleanValue b) ((BooleanValue) copy.rules.get(k)).set(b.get(), null);
            else if (v instanceof IntegerValue i) ((IntegerValue) copy.rules.get(k)).set(i.get(), null);
        });
        return copy;
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        public String getId() { return id; }

        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();

        public abstract void deserialize(String value);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * The server argument is ignored, so no change callback runs, unlike Minecraft, where
         * setting a rule notifies its listener.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override public String serialize() { return Boolean.toString(value); }

        @Override public void deserialize(String value) { this.value = Boolean.parseBoolean(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public int get() { return value; }

        public void set(int value, net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override public String serialize() { return Integer.toString(value); }

        /**
         * A value that is not a number throws NumberFormatException here; Minecraft's parse gives
         * 0 instead.
         */
        @Override public void deserialize(String value) { this.value = Integer.parseInt(value); }
    }
}
