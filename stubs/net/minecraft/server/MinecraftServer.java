// Stand-in for net.minecraft.server.MinecraftServer: the server on one world folder: its levels, players, commands, queued tasks and the tick.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements Executor, CommandSource {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache(Path.of("usercache.json")); // in the server's folder, the working directory (as config/)
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private Commands commands;
    private StructureTemplateManager structureManager;
    private WorldData worldData;
    private DataFixer fixerUpper = new DataFixer() { };
    private int tickCount;
    private volatile boolean running;
    private volatile boolean stopped;

    /** A server whose world folder is worldPath; levels are added with addLevel, the overworld first. */
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        net.minecraft.world.level.levelgen.WorldOptions options = new net.minecraft.world.level.levelgen.WorldOptions(0L, true, false);
        this.worldData = () -> options;
    }

    // ---- levels ----

    public void addLevel(ResourceKey<Level> key, ServerLevel level) {
        levels.put(key, level);
        if (overworld == null) overworld = level;
    }

    public ServerLevel overworld() { return overworld; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() { return playerList; }

    private com.mojang.authlib.GameProfile singleplayerProfile;

    /** The player whose own game this is (the launcher plays that player's client); others joined from elsewhere. */
    public void setSingleplayerProfile(com.mojang.authlib.GameProfile profile) { singleplayerProfile = profile; }
    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) { return profile.equals(singleplayerProfile); }

    private final net.minecraft.core.RegistryAccess.Frozen registryAccess = net.minecraft.core.RegistryAccess.fromBuiltIn();

    /** The registries of this server: the in-memory built-in ones. */
    public net.minecraft.core.RegistryAccess.Frozen registryAccess() { return registryAccess; }

    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    /** The data-pack registries (loot tables); empty on the stand-in server. */
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public Commands getCommands() { return commands; }

    /** The console: permission 4, at the world origin of the overworld, output to the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        org.slf4j.LoggerFactory.getLogger(MinecraftServer.class).info(message.getString());
    }

    public StructureTemplateManager getStructureManager() { return structureManager; }
    public WorldData getWorldData() { return worldData; }
    public DataFixer getFixerUpper() { return fixerUpper; }

    // ---- life cycle ----

    /** Builds the command dispatcher (RegisterCommandsEvent), then fires ServerStartingEvent and ServerStartedEvent. */
    public void startServer() {
        serverThread = Thread.currentThread();
        commands = new Commands(Commands.CommandSelection.DEDICATED);
        loadBannerPatterns();
        if (net.minecraft.core.registries.BuiltInRegistries.ENCHANTMENT.size() == 0) net.minecraft.world.item.enchantment.Enchantments.bootstrap(net.minecraft.core.registries.BuiltInRegistries.ENCHANTMENT); // as the data pack load fills the enchantments, once per process
        loadDamageTypes();
        loadBlockTags();
        loadEntityTypeTags();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        for (ServerLevel level : levels.values()) level.loadEntities(); // as the first tick loads the entities of the loaded chunks
    }

    /**
     * As the server's data pack load fills the data-driven banner pattern registry: the vanilla patterns the stand-in names
     * (BannerPatterns) and every data/NAMESPACE/banner_pattern/NAME.json on the class path (asset_id, translation_key).
     */
    private static synchronized void loadBannerPatterns() {
        net.minecraft.core.Registry<net.minecraft.world.level.block.entity.BannerPattern> registry = net.minecraft.core.registries.BuiltInRegistries.BANNER_PATTERN;
        if (registry.size() > 0) return; // once per process, as the built-in registries
        for (ResourceKey<net.minecraft.world.level.block.entity.BannerPattern> key : List.of(net.minecraft.world.level.block.entity.BannerPatterns.BASE,
                net.minecraft.world.level.block.entity.BannerPatterns.STRAIGHT_CROSS, net.minecraft.world.level.block.entity.BannerPatterns.FLOWER)) {
            net.minecraft.core.Registry.register(registry, key, new net.minecraft.world.level.block.entity.BannerPattern(key.location(), "block.minecraft.banner." + key.location().getPath()));
        }
        try {
            for (java.net.URL root : java.util.Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                Path data = Path.of(root.toURI());
                try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(data)) {
                    for (Path file : files.filter(f -> data.relativize(f).getNameCount() == 3 && data.relativize(f).getName(1).toString().equals("banner_pattern") && f.toString().endsWith(".json")).toList()) {
                        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
                        String name = file.getFileName().toString();
                        net.minecraft.core.Registry.register(registry, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(data.relativize(file).getName(0).toString(), name.substring(0, name.length() - 5)),
                                new net.minecraft.world.level.block.entity.BannerPattern(net.minecraft.resources.ResourceLocation.parse(json.get("asset_id").getAsString()), json.get("translation_key").getAsString()));
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("banner patterns of the data packs", e);
        }
    }

    /**
     * As the server's data pack load fills the block tags: every data/NAMESPACE/tags/block/NAME.json on the class path adds its
     * blocks, and those of the #tags it names (another such file or a tag the stand-in's blocks carry), to that tag.
     */
    private static synchronized void loadBlockTags() {
        java.util.Map<net.minecraft.resources.ResourceLocation, List<String>> files = new java.util.LinkedHashMap<>();
        try {
            for (java.net.URL root : java.util.Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                Path data = Path.of(root.toURI());
                try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(data)) {
                    for (Path file : walk.filter(f -> data.relativize(f).getNameCount() >= 4 && data.relativize(f).getName(1).toString().equals("tags")
                            && data.relativize(f).getName(2).toString().equals("block") && f.toString().endsWith(".json")).toList()) {
                        Path rel = data.relativize(file);
                        String name = rel.subpath(3, rel.getNameCount()).toString().replace('\\', '/');
                        List<String> values = new java.util.ArrayList<>();
                        for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject().getAsJsonArray("values")) {
                            values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                        }
                        files.computeIfAbsent(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(), name.substring(0, name.length() - 5)), k -> new java.util.ArrayList<>()).addAll(values);
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("block tags of the data packs", e);
        }
        for (net.minecraft.resources.ResourceLocation id : files.keySet()) {
            net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> key = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, id);
            for (net.minecraft.world.level.block.Block block : tagBlocks(id, files, new java.util.HashSet<>())) block.tagged(key);
        }
    }

    /**
     * As the server's data pack load binds the entity type tags: every data/NAMESPACE/tags/entity_type/NAME.json on the class
     * path adds its registered types, and those of the #tags it names, to that tag beside the tags they already carry.
     */
    private static synchronized void loadEntityTypeTags() {
        Map<net.minecraft.resources.ResourceLocation, List<String>> files = new LinkedHashMap<>();
        try {
            for (java.net.URL root : java.util.Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                Path data = Path.of(root.toURI());
                try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(data)) {
                    for (Path file : walk.filter(f -> data.relativize(f).getNameCount() >= 4 && data.relativize(f).getName(1).toString().equals("tags")
                            && data.relativize(f).getName(2).toString().equals("entity_type") && f.toString().endsWith(".json")).toList()) {
                        Path rel = data.relativize(file);
                        String name = rel.subpath(3, rel.getNameCount()).toString().replace('\\', '/');
                        List<String> values = files.computeIfAbsent(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(), name.substring(0, name.length() - 5)), k -> new ArrayList<>());
                        for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject().getAsJsonArray("values")) {
                            values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                        }
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("entity type tags of the data packs", e);
        }
        for (net.minecraft.resources.ResourceLocation id : files.keySet()) {
            net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> key = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, id);
            for (net.minecraft.resources.ResourceLocation type : tagEntries(id, files, new java.util.HashSet<>())) {
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getHolder(type).ifPresent(holder ->
                        holder.bindTags(java.util.stream.Stream.concat(holder.tags(), java.util.stream.Stream.of(key)).toList())); // a type not registered is left out
            }
        }
    }

    /** The plain entries of a tag file, with those of the #tags it names. */
    private static Set<net.minecraft.resources.ResourceLocation> tagEntries(net.minecraft.resources.ResourceLocation id, Map<net.minecraft.resources.ResourceLocation, List<String>> files, Set<net.minecraft.resources.ResourceLocation> seen) {
        Set<net.minecraft.resources.ResourceLocation> entries = new java.util.LinkedHashSet<>();
        if (!seen.add(id)) return entries;
        for (String value : files.getOrDefault(id, List.of())) {
            net.minecraft.resources.ResourceLocation entry = net.minecraft.resources.ResourceLocation.parse(value.startsWith("#") ? value.substring(1) : value);
            if (value.startsWith("#")) entries.addAll(tagEntries(entry, files, seen));
            else entries.add(entry);
        }
        return entries;
    }

    private static java.util.Set<net.minecraft.world.level.block.Block> tagBlocks(net.minecraft.resources.ResourceLocation id, java.util.Map<net.minecraft.resources.ResourceLocation, List<String>> files, java.util.Set<net.minecraft.resources.ResourceLocation> seen) {
        java.util.Set<net.minecraft.world.level.block.Block> blocks = new java.util.LinkedHashSet<>();
        if (!seen.add(id)) return blocks;
        net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> key = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, id);
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) if (block.isInTag(key)) blocks.add(block);
        for (String value : files.getOrDefault(id, List.of())) {
            net.minecraft.resources.ResourceLocation entry = net.minecraft.resources.ResourceLocation.parse(value.startsWith("#") ? value.substring(1) : value);
            if (value.startsWith("#")) blocks.addAll(tagBlocks(entry, files, seen));
            else if (net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(entry)) blocks.add(net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(entry)); // a block the stand-in lacks is left out
        }
        return blocks;
    }

    /** As the server's data pack load fills the data-driven damage type registry: the vanilla damage types (DamageTypes) with their vanilla tags. */
    @SuppressWarnings("unchecked")
    private static synchronized void loadDamageTypes() {
        net.minecraft.core.MappedRegistry<net.minecraft.world.damagesource.DamageType> registry = (net.minecraft.core.MappedRegistry<net.minecraft.world.damagesource.DamageType>) net.minecraft.core.registries.BuiltInRegistries.DAMAGE_TYPE;
        if (registry.size() > 0) return; // once per process, as the built-in registries
        try {
            for (java.lang.reflect.Field field : net.minecraft.world.damagesource.DamageTypes.class.getFields()) {
                if (!(field.get(null) instanceof ResourceKey<?> key)) continue;
                net.minecraft.core.Holder<net.minecraft.world.damagesource.DamageType> holder = net.minecraft.world.damagesource.DamageTypes.holder((ResourceKey<net.minecraft.world.damagesource.DamageType>) key);
                registry.register((ResourceKey<net.minecraft.world.damagesource.DamageType>) key, holder.value()).bindTags(holder.tags().toList());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isRunning() { return running; }
    public boolean isStopped() { return stopped; }

    /** Fires ServerStoppingEvent, logs every player out and saves; the caller fires ServerStoppedEvent afterwards. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        running = false;
        runAllTasks();
        playerList.saveAll();
        playerList.removeAll();
        saveAllChunks(false, true, false);
        stopped = true;
    }

    /** Saves every level's data; returns whether anything was saved. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        boolean saved = false;
        for (ServerLevel level : levels.values()) {
            level.save(null, flush, false);
            saved = true;
        }
        return saved;
    }

    // ---- the tick ----

    public int getTickCount() { return tickCount; }

    /** One server tick: queued tasks, ServerTickEvent.Pre, each level's tick between LevelTickEvent.Pre and Post, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier haveTime) {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        tickCount++;
        tickChildren(haveTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    protected void tickChildren(BooleanSupplier haveTime) {
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
    }

    // ---- the server thread and its queue ----

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs at once on the server thread; from any other thread the task waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingTasks.add(task);
    }

    /** Queues the task for the server thread, even when called from it. */
    public void tell(Runnable task) { pendingTasks.add(task); }

    public <V> CompletableFuture<V> submit(Supplier<V> supplier) {
        if (isSameThread()) {
            try { return CompletableFuture.completedFuture(supplier.get()); }
            catch (Throwable t) { return CompletableFuture.failedFuture(t); }
        }
        CompletableFuture<V> future = new CompletableFuture<>();
        pendingTasks.add(() -> {
            try { future.complete(supplier.get()); }
            catch (Throwable t) { future.completeExceptionally(t); }
        });
        return future;
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> { task.run(); return null; });
    }

    /** Runs every queued task, including ones queued while running. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

}
