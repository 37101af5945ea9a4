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
    private final GameProfileCache profileCache = new GameProfileCache();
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
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() { return playerList; }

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
    public void setStructureManager(StructureTemplateManager structureManager) { this.structureManager = structureManager; }
    public WorldData getWorldData() { return worldData; }
    public void setWorldData(WorldData worldData) { this.worldData = worldData; }
    public DataFixer getFixerUpper() { return fixerUpper; }
    public void setFixerUpper(DataFixer fixerUpper) { this.fixerUpper = fixerUpper; }

    // ---- life cycle ----

    /** Builds the command dispatcher (RegisterCommandsEvent), then fires ServerStartingEvent and ServerStartedEvent. */
    public void startServer() {
        serverThread = Thread.currentThread();
        commands = new Commands(Commands.CommandSelection.DEDICATED);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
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

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        playerList.saveAll();
        return saveAllChunks(suppressLog, flush, force);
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
    public Thread getRunningThread() { return serverThread; }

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

    public int getPendingTasksCount() { return pendingTasks.size(); }
}
