// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector: a parsed @a/@e/@p/@r/@s/@n selector, player name or UUID, resolved against the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public enum Sort { ARBITRARY, NEAREST, FURTHEST, RANDOM }

    private static final Random RANDOM = new Random();

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final List<Predicate<Entity>> filters;
    private final Double minDistance;
    private final Double maxDistance;
    private final Sort order;
    private Double x, y, z; // x=, y=, z= options: the origin of distance and sort, the source's own coordinate where left out

    private EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, String playerName, UUID entityUUID,
                           List<Predicate<Entity>> filters, Double minDistance, Double maxDistance, Sort order) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.filters = filters;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.order = order;
    }

    public int getMaxResults() { return maxResults; }
    public boolean includesEntities() { return includesEntities; }
    public boolean isSelfSelector() { return currentEntity; }

    // ---- resolving ----

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        // No permission check happens here. In Minecraft, resolving an @ selector fails with
        // "Selector not allowed" for a source below permission level 2.
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) return List.of(entity);
            }
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        Vec3 at = source.getPosition();
        Vec3 origin = new Vec3(x != null ? x : at.x, y != null ? y : at.y, z != null ? z : at.z);
        Predicate<Entity> predicate = e -> matches(e, source, origin);
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && predicate.test(self) ? List.of(self) : List.of();
        }
        Set<Entity> found = new LinkedHashSet<>();
        if (includesEntities) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                if (isWorldLimited() && level != source.getLevel()) continue;
                for (Entity entity : level.getAllEntities()) if (predicate.test(entity)) found.add(entity);
            }
        }
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if (predicate.test(player)) found.add(player);
        }
        return sortAndLimit(new ArrayList<>(found), origin);
    }

    private boolean isWorldLimited() { return minDistance != null || maxDistance != null; }

    private boolean matches(Entity entity, CommandSourceStack source, Vec3 origin) {
        if (!includesEntities && !(entity instanceof ServerPlayer)) return false;
        if (!currentEntity && !entity.isAlive()) return false;
        if (isWorldLimited()) {
            if (entity.level() != source.getLevel()) return false;
            double distanceSqr = entity.distanceToSqr(origin);
            if (minDistance != null && distanceSqr < minDistance * minDistance) return false;
            if (maxDistance != null && distanceSqr > maxDistance * maxDistance) return false;
        }
        for (Predicate<Entity> filter : filters) if (!filter.test(entity)) return false;
        return true;
    }

    private List<Entity> sortAndLimit(List<Entity> entities, Vec3 origin) {
        switch (order) {
            case NEAREST -> entities.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
            case FURTHEST -> entities.sort(Comparator.comparingDouble((Entity e) -> e.distanceToSqr(origin)).reversed());
            case RANDOM -> Collections.shuffle(entities, RANDOM);
            case ARBITRARY -> { }
        }
        return entities.size() > maxResults ? new ArrayList<>(entities.subList(0, maxResults)) : entities;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (entities.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return entities.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw new CommandSyntaxException("No player was found");
        return players.get(0);
    }

    // ---- parsing ----

    /** Reads a selector ("@e[type=...,limit=2]"), a UUID, or a player name. */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected name or UUID");
        if (reader.peek() != '@') {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String text = reader.getString().substring(start, reader.getCursor());
            // Minecraft accepts a player name of at most 16 characters. This stub takes any
            // non-UUID text of up to 36 characters as a name.
            if (text.isEmpty() || text.length() > 36) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Invalid name or UUID");
            }
            try {
                UUID uuid = UUID.fromString(text);
                return new EntitySelector(1, true, false, null, uuid, List.of(), null, null, Sort.ARBITRARY);
            } catch (IllegalArgumentException notUuid) {
                return new EntitySelector(1, false, false, text, null, List.of(), null, null, Sort.ARBITRARY);
            }
        }
        reader.skip();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Missing selector type");
        int typeStart = reader.getCursor();
        char kind = reader.read();
        int limit;
        boolean entities;
        boolean self = false;
        Sort sort;
        switch (kind) {
            case 'p' -> { limit = 1; entities = false; sort = Sort.NEAREST; }
            case 'a' -> { limit = Integer.MAX_VALUE; entities = false; sort = Sort.ARBITRARY; }
            case 'r' -> { limit = 1; entities = false; sort = Sort.RANDOM; }
            case 's' -> { limit = 1; entities = true; self = true; sort = Sort.ARBITRARY; }
            case 'e' -> { limit = Integer.MAX_VALUE; entities = true; sort = Sort.ARBITRARY; }
            case 'n' -> { limit = 1; entities = true; sort = Sort.NEAREST; }
            default -> {
                reader.setCursor(typeStart);
                throw CommandSyntaxException.at(reader, "Unknown selector type '@" + kind + "'");
            }
        }
        List<Predicate<Entity>> filters = new ArrayList<>();
        Double min = null;
        Double max = null;
        Double[] xyz = new Double[3];
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                String option = reader.readUnquotedString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                boolean negated = reader.canRead() && reader.peek() == '!';
                if (negated) reader.skip();
                String value = option.equals("nbt") ? readCompound(reader) : readOptionValue(reader);
                switch (option) {
                    case "nbt" -> {
                        net.minecraft.nbt.CompoundTag expected = net.minecraft.nbt.TagParser.parseTag(value);
                        Predicate<Entity> hasNbt = e -> net.minecraft.nbt.NbtUtils.compareNbt(expected, e.saveWithoutId(new net.minecraft.nbt.CompoundTag()), true);
                        filters.add(negated ? hasNbt.negate() : hasNbt);
                    }
                    // A repeated limit here simply replaces the earlier one. Minecraft rejects a
                    // second limit or sort, and either option on @s, as not applicable.
                    case "limit" -> {
                        limit = parseInt(reader, value);
                        if (limit < 1) throw CommandSyntaxException.at(reader, "Limit must be at least 1");
                    }
                    case "sort" -> {
                        try { sort = Sort.valueOf(value.toUpperCase(java.util.Locale.ROOT)); }
                        catch (IllegalArgumentException e) { throw CommandSyntaxException.at(reader, "Invalid or unknown sort type '" + value + "'"); }
                    }
                    // Negative bounds and a low bound above the high one are accepted here.
                    // Minecraft rejects them with "Distance cannot be negative" and "Min cannot be
                    // bigger than max".
                    case "distance" -> {
                        int dots = value.indexOf("..");
                        if (dots < 0) { min = max = parseDouble(reader, value); }
                        else {
                            String low = value.substring(0, dots), high = value.substring(dots + 2);
                            if (!low.isEmpty()) min = parseDouble(reader, low);
                            if (!high.isEmpty()) max = parseDouble(reader, high);
                        }
                    }
                    case "x", "y", "z" -> xyz["xyz".indexOf(option)] = parseDouble(reader, value);
                    case "type" -> {
                        ResourceLocation id = ResourceLocation.tryParse(value);
                        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                            throw CommandSyntaxException.at(reader, "Unknown entity type '" + value + "'");
                        }
                        Predicate<Entity> isType = e -> id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
                        filters.add(negated ? isType.negate() : isType);
                        // Any non-negated type, player included, marks the selector as including
                        // entities, so players-only arguments reject @e[type=player]. Minecraft
                        // clears that flag for a non-negated type=player.
                        if (!negated) entities = true;
                    }
                    case "tag" -> {
                        Predicate<Entity> hasTag = e -> value.isEmpty() ? e.getTags().isEmpty() : e.getTags().contains(value);
                        filters.add(negated ? hasTag.negate() : hasTag);
                    }
                    case "name" -> {
                        Predicate<Entity> named = e -> e.getName().getString().equals(value);
                        filters.add(negated ? named.negate() : named);
                    }
                    // Options such as gamemode, level, team, scores, dx, dy and dz fail here as
                    // unknown, though Minecraft supports them.
                    default -> {
                        reader.setCursor(optionStart);
                        throw CommandSyntaxException.at(reader, "Unknown option '" + option + "'");
                    }
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); }
                else if (!reader.canRead() || reader.peek() != ']') throw CommandSyntaxException.at(reader, "Expected end of options");
            }
            reader.expect(']');
        }
        EntitySelector selector = new EntitySelector(limit, entities, self, null, null, filters, min, max, sort);
        selector.x = xyz[0];
        selector.y = xyz[1];
        selector.z = xyz[2];
        return selector;
    }

    /** The SNBT compound of an nbt= option, up to its closing brace (braces inside quotes do not count). */
    private static String readCompound(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor(), depth = 0;
        char quote = 0;
        do {
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Unterminated compound");
            char c = reader.read();
            if (quote != 0) { if (c == '\\') reader.skip(); else if (c == quote) quote = 0; }
            else if (c == '"' || c == '\'') quote = c;
            else if (c == '{') depth++;
            else if (c == '}') depth--;
        } while (depth > 0);
        return reader.getString().substring(start, reader.getCursor());
    }

    private static String readOptionValue(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'')) return reader.readQuotedString();
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static int parseInt(StringReader reader, String value) throws CommandSyntaxException {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException e) { throw CommandSyntaxException.at(reader, "Invalid integer '" + value + "'"); }
    }

    private static double parseDouble(StringReader reader, String value) throws CommandSyntaxException {
        try { return Double.parseDouble(value); }
        catch (NumberFormatException e) { throw CommandSyntaxException.at(reader, "Invalid double '" + value + "'"); }
    }
}
