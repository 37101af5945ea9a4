// Stand-in for net.minecraft.server.level.ServerPlayer: a logged-in player on the server; messages sent to it are printed as "[chat] <text>" (another player's as "[chat NAME] <text>").
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    /**
     * Every player starts at permission level 4 here, whatever the server's operator list says;
     * the game takes the level from the server for the player's profile.
     */
    private int permissionLevel = 4;
    private long lastActionTime;
    private java.util.Optional<net.minecraft.core.GlobalPos> lastDeathLocation = java.util.Optional.empty();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        moveTo(level.getSharedSpawnPos(), level.getSharedSpawnAngle(), 0.0F); // standing on the spawn block's floor, where the game's spawn adjustment puts a new player
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean setGameMode(GameType mode) { return gameMode.changeGameModeForPlayer(mode); }

    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        // Nothing goes to the connection: the text is only printed, and the overlay flag is
        // ignored. The game sends a system chat packet, which shows in the action bar when the
        // flag is set.
        System.out.println((server.isSingleplayerOwner(getGameProfile()) ? "[chat] " : "[chat " + getScoreboardName() + "] ") + message.getString()); // another player's chat is shown with its name
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), getPermissionLevel(), getName().getString(), getDisplayName(), server, this);
    }

    public void resetLastActionTime() { lastActionTime = System.currentTimeMillis(); }

    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }

    /** The client gets the open-screen packet with the extra data the writer puts in (none for the plain overload) and builds its menu and screen from it. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer(); // a new screen replaces the open one
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // the open-screen packet the client gets: menu type and title
        var type = menu.getType() == null ? null : net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(menu.getType());
        System.out.println("[menu] " + type + " " + provider.getDisplayName().getString() + menu.describeForClient(this)); // and its contents and data
        RegistryFriendlyByteBuf data = extraData == null ? null : new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), server.registryAccess());
        if (extraData != null) extraData.accept(data);
        connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName(), data));
        return OptionalInt.of(containerCounter);
    }

    /** Closes the menu here and on the client. */
    @Override
    public void closeContainer() {
        connection.send(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Closes the menu on the server only (the client closed its own). */
    public void doCloseContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level != level()) {
            serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
        } else {
            connection.teleport(x, y, z, yRot, xRot);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!containerMenu.stillValid(this)) closeContainer(); // a menu whose block is gone or out of reach closes
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        setLastDeathLocation(java.util.Optional.of(net.minecraft.core.GlobalPos.of(level().dimension(), blockPosition())));
    }

    public void setLastDeathLocation(java.util.Optional<net.minecraft.core.GlobalPos> location) { lastDeathLocation = location; }

    @Override
    public boolean acceptsSuccess() { return true; }
    @Override
    public boolean acceptsFailure() { return true; }
    @Override
    public boolean shouldInformAdmins() { return true; }

    /**
     * Only the player fields of the parent class are written; the game also saves the game mode,
     * the previous game mode and the last death location here.
     */
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { super.addAdditionalSaveData(tag); }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { super.readAdditionalSaveData(tag); }
}
