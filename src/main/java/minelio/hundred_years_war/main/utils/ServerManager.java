/*
 * Keeps a static handle to the running Minecraft server, set when the server has started and
 * cleared when it begins stopping, with debug flags reset at both points; getServer and
 * getPlayerByName return null outside that window.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "hundred_years_war")
public class ServerManager {
    private static MinecraftServer server;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        HywLogger.resetDebugFlags();
        server = event.getServer();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        HywLogger.resetDebugFlags();
        server = null;
    }

    public static MinecraftServer getServer() {
        return server;
    }

    /**
     * The running server's registries, or the built-in ones outside that window (a client reading
     * a tooltip); for code that has no level at hand.
     */
    public static HolderLookup.Provider getRegistries() {
        return server != null ? server.registryAccess() : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    public static ServerPlayer getPlayerByName(String name) {
        if (server == null) {
            return null;
        }
        // Also returns null when no online player has that name.
        return server.getPlayerList().getPlayerByName(name);
    }
}
