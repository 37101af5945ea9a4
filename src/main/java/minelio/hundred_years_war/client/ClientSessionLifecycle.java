/*
 * Clears the mod's client-side caches and state once the client's network connection has actually
 * closed. onConnectionClosed filters out connections that are still open or have no client play
 * listener, then runs clear on the client thread, either directly or by queueing it there. The
 * queued task checks again that the closed listener is still the client's current connection
 * before anything is wiped.
 */
package minelio.hundred_years_war.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.render.HiddenChunkClientState;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.client.renderer.navy.ShipAppearanceTextures;
import minelio.hundred_years_war.client.sound.CombatSoundCooldowns;
import minelio.hundred_years_war.client.sound.GunpowderSounds;
import minelio.hundred_years_war.client.sound.SiegeSounds;
import minelio.hundred_years_war.client.sound.UnitChargeSounds;

/**
 * Clears client-side mod caches when the client's connection closes, so they
 * do not persist across servers or a return to the main menu.
 */
public final class ClientSessionLifecycle {

    private ClientSessionLifecycle() {
    }

    public static void onConnectionClosed(Connection connection) {
        // Returns early while the link is still up or when the listener is not a
        // ClientPacketListener, so only a real client play connection closing can trigger a wipe.
        if (connection.isConnected() || !(connection.getPacketListener() instanceof ClientPacketListener listener)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Runnable clear = () -> {
            // By the time a queued task runs, a new connection may already be live; comparing
            // against the captured listener keeps the new session's caches intact.
            if (minecraft.getConnection() == listener) {
                clear();
            }
        };
        // The cleared caches are static client state, so work is done on the client thread: run
        // now if already on it, otherwise queue it.
        if (minecraft.isSameThread()) {
            clear.run();
        } else {
            minecraft.execute(clear);
        }
    }

    public static void clear() {
        ShipAppearanceTextures.clear();
        Freecam.onDisconnect();
        ArmyClientState.clear();
        UnitChargeSounds.clear();
        SiegeSounds.clear();
        GunpowderSounds.clear();
        CombatSoundCooldowns.clear();
        PlacedBuildingRenderer.getInstance().clear();
        HiddenChunkClientState.getInstance().clearSyncedData();
    }
}
