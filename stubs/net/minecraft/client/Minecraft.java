// Stand-in for net.minecraft.client.Minecraft: the client singleton; holds the client's objects (no window, no rendering loop), runs tasks at once.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Entity cameraEntity;
    public HitResult hitResult;
    public Screen screen;
    private final Window window = new Window(1L);
    private final Thread gameThread = Thread.currentThread();
    private final ResourceManager resourceManager = ResourceManager.fromClasspath("assets", Minecraft.class.getClassLoader());
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;
    private ServerData currentServer;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    /** The stand-in creates its client on first use, with the working directory as game directory. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public void execute(Runnable task) {
        task.run();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen == null) mouseHandler.grabMouse(); else mouseHandler.releaseMouse(); // a screen frees the cursor, the game takes it back
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Overlay getOverlay() {
        return null;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isWindowActive() {
        return false;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** As the client's login to its integrated server: it gets the connection (with the server's registries) and the server. */
    public void joinIntegratedServer(MinecraftServer server) {
        this.singleplayerServer = server;
        this.connection = new ClientPacketListener(new net.minecraft.network.Connection(), server.registryAccess());
        this.gameMode = new MultiPlayerGameMode(this, connection);
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public DeltaTracker getTimer() {
        return DeltaTracker.ZERO;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return atlases.computeIfAbsent(atlas, TextureAtlas::new)::getSprite;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.isCurrentlyGlowing();
    }

    /**
     * As the login's spawn of the client's own player: a LocalPlayer in the client level, at the
     * server player's place, also the camera entity; the connection takes the server's packets for it.
     */
    public void spawnLocalPlayer(net.minecraft.server.level.ServerPlayer serverPlayer) {
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        player.setId(serverPlayer.getId()); // the login packet gives the client the server's id of its player
        player.input = new net.minecraft.client.player.KeyboardInput(options);
        connection.handleLogin(level);
        serverPlayer.connection.client = connection; // what the server sends to its player reaches this client
        level.addFreshEntity(player);
        particleEngine.setLevel(level);
        cameraEntity = player;
        mouseHandler.grabMouse(); // in the world with no screen the game holds the mouse
        syncLocalPlayer();
    }

    /**
     * One client tick and frame (vanilla's runTick): the level's time and the own player take the
     * server's state (the time, position, rotation and inventory packets of a real connection), ClientTickEvent.Pre, the open
     * screen's tick, the client level's entity tick, the sounds' tick, ClientTickEvent.Post, then the HUD frame (RenderGuiEvent.Pre and Post) and one world
     * frame (GameRenderer.renderLevel); drawing does nothing here.
     */
    public void runTick() {
        syncLocalPlayer();
        trackEntities();
        if (player != null) player.input.tick(player.isShiftKeyDown(), 0.3F); // the local player's tick reads its movement keys
        gameRenderer.pick(1.0F); // what the camera looks at (Minecraft.hitResult), as the game picks each tick
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null) level.tickEntities(); // the client level ticks its copies (a passenger through its vehicle's ride tick); the next copy of the server's state follows
        soundManager.tick(isPaused());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
        if (player != null && cameraEntity == player && !player.isSpectator()) gameRenderer.itemInHandRenderer.renderHandsWithItems(0.0F, new com.mojang.blaze3d.vertex.PoseStack(), renderBuffers.bufferSource(), player, 0xF000F0); // the frame's first-person hands, before the HUD
        net.minecraft.client.gui.GuiGraphics graphics = new net.minecraft.client.gui.GuiGraphics(this, renderBuffers.bufferSource());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Pre(graphics, getTimer()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(graphics, getTimer()));
        mouseHandler.turnPlayer(0.05); // the world frame: the mouse turns the player, then the camera and the level's renderers follow
        if (level != null && cameraEntity != null) gameRenderer.renderLevel(getTimer());
    }

    /**
     * Vanilla's entity tracking with its add, move, entity data, equipment, passengers and remove
     * packets: the client level holds a copy of every entity of the server's level of the same
     * dimension, with the same id and UUID, created by its type on the client level.
     */
    private void trackEntities() {
        net.minecraft.server.level.ServerLevel source = level == null || singleplayerServer == null ? null : singleplayerServer.getLevel(level.dimension());
        if (source == null) return;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        java.util.List<Entity> pairs = new java.util.ArrayList<>();
        for (Entity entity : source.getAllEntities()) {
            if (entity instanceof net.minecraft.world.entity.player.Player) { // the own player, synced above, but for its vehicle
                if (player != null && entity.getId() == player.getId()) pairs.add(entity);
                continue;
            }
            Entity copy = level.getEntity(entity.getId());
            if (copy == null) {
                copy = entity.getType().create(level);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()); // the add packet's place
                level.addFreshEntity(copy);
                copy.getEntityData().assignValues(java.util.Objects.requireNonNullElse(entity.getEntityData().getNonDefaultValues(), java.util.List.of())); // the add packet's values
            }
            seen.add(entity.getId());
            pairs.add(entity);
            copy.lerpTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot(), 1); // the move packet, in one step: a living copy takes it in its tick (aiStep), another is put there at once
            copy.setYHeadRot(entity.getYHeadRot());
            copy.setDeltaMovement(entity.getDeltaMovement());
            java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> changed = entity.getEntityData().packDirty(); // every value set since the last tick
            if (changed != null) copy.getEntityData().assignValues(changed);
            copy.setCustomName(entity.getCustomName());
            if (entity instanceof net.minecraft.world.entity.LivingEntity living && copy instanceof net.minecraft.world.entity.LivingEntity livingCopy) {
                net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.holders() // the attributes packet: the client-syncable ones, before the health
                        .filter(a -> a.value().isClientSyncable() && living.getAttribute(a) != null && livingCopy.getAttribute(a) != null).forEach(a -> livingCopy.getAttribute(a).replaceFrom(living.getAttribute(a)));
                livingCopy.setHealth(living.getHealth());
                for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                    if (!net.minecraft.world.item.ItemStack.matches(living.getItemBySlot(slot), livingCopy.getItemBySlot(slot))) livingCopy.setItemSlot(slot, living.getItemBySlot(slot).copy());
                }
            }
        }
        for (Entity entity : pairs) {
            Entity copy = level.getEntity(entity.getId());
            Entity vehicle = entity.getVehicle() == null ? null : level.getEntity(entity.getVehicle().getId());
            if (copy.getVehicle() != vehicle) {
                copy.stopRiding();
                if (vehicle != null) copy.startRiding(vehicle, true);
            }
        }
        for (Entity copy : level.getAllEntities()) {
            if (copy != player && !seen.contains(copy.getId())) level.removeEntity(copy.getId(), Entity.RemovalReason.DISCARDED);
        }
    }

    /** The own player's rotation as last sent to or taken from the server. */
    private float sentYRot;
    private float sentXRot;
    /** The own player's inventory stacks as last sent by the server, by slot. */
    private final java.util.List<net.minecraft.world.item.ItemStack> sentItems = new java.util.ArrayList<>();

    private void syncLocalPlayer() {
        net.minecraft.server.level.ServerPlayer source = player == null || singleplayerServer == null ? null : singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (source == null) return;
        if (player.getYRot() != sentYRot || player.getXRot() != sentXRot) { // the client turned its player: its move packet gives the server the rotation
            source.setYRot(player.getYRot());
            source.setXRot(player.getXRot());
            source.setYHeadRot(player.getYRot());
        }
        ((net.minecraft.world.level.Level.Data) level.getLevelData()).setGameTime(source.level().getGameTime());
        player.moveTo(source.getX(), source.getY(), source.getZ(), source.getYRot(), source.getXRot());
        player.setYHeadRot(source.getYHeadRot());
        player.setShiftKeyDown(source.isShiftKeyDown());
        gameMode.setLocalMode(source.gameMode.getGameModeForPlayer()); // the game event packet of a game mode change
        net.minecraft.nbt.CompoundTag abilities = new net.minecraft.nbt.CompoundTag(); // the player-abilities packet (a creative player's bow needs no arrow on the client either)
        source.getAbilities().addSaveData(abilities);
        player.getAbilities().loadSaveData(abilities);
        player.getInventory().selected = source.getInventory().selected;
        for (int i = 0; i < source.getInventory().getContainerSize(); i++) { // as the container sync: a slot is sent only when the server's stack changed
            net.minecraft.world.item.ItemStack served = source.getInventory().getItem(i);
            if (i < sentItems.size() && net.minecraft.world.item.ItemStack.matches(served, sentItems.get(i))) continue;
            while (sentItems.size() <= i) sentItems.add(net.minecraft.world.item.ItemStack.EMPTY);
            sentItems.set(i, served.copy());
            player.getInventory().setItem(i, served.copy());
        }
        player.setHealth(source.getHealth()); // the set-health packet; the death opens the death screen, the respawn closes it
        if (player.isDeadOrDying() != screen instanceof net.minecraft.client.gui.screens.DeathScreen) setScreen(player.isDeadOrDying() ? new net.minecraft.client.gui.screens.DeathScreen() : null);
        net.minecraft.world.inventory.AbstractContainerMenu menu = player.containerMenu, served = source.containerMenu; // the open menu's slot contents
        if (menu != player.inventoryMenu && menu.containerId == served.containerId && menu.slots.size() == served.slots.size()) {
            for (int i = 0; i < menu.slots.size(); i++) if (!net.minecraft.world.item.ItemStack.matches(menu.getSlot(i).getItem(), served.getSlot(i).getItem())) menu.getSlot(i).set(served.getSlot(i).getItem().copy());
        }
        sentYRot = player.getYRot();
        sentXRot = player.getXRot();
    }

    public static boolean useShaderTransparency() {
        return false;
    }
}
