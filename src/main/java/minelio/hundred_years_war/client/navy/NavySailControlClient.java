/*
 * Toggles ship sails when the sail hotkey is pressed, as long as no screen, command wheel, pause,
 * possession or conflicting camera state blocks input. A packet flipping the current sail state
 * goes to the controllable ship the player rides. Without one, and only in freecam, a packet goes
 * to every selected controllable ship instead.
 */
package minelio.hundred_years_war.client.navy;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.client.army.ArmyPossessionClient;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.compat.OriginalFreecamCompat;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.mixins.ChatComponentInvoker;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;

public final class NavySailControlClient {
    private NavySailControlClient() {
    }

    /**
     * Returns true only if at least one sail packet was sent, so a press with no controllable ship
     * returns false.
     */
    public static boolean handleInput(Minecraft client, InputConstants.Key input, int action) {
        if (action != 1 || !HywInputRouter.isActiveEvent(HotKeyManager.getNavySailToggleKey(), input, action)) {
            return false;
        }
        if (client.player == null || client.level == null
                || client.screen != null || client.getOverlay() != null
                || client.isPaused() || !client.isWindowActive()
                || CommandWheelHandler.getInstance().isWheelOpen()
                || OriginalFreecamCompat.isPendingMouseChoice()
                || OriginalFreecamCompat.isOriginalFreecamEnabled()
                || ArmyPossessionClient.isPossessing(client.player.getUUID())) {
            return false;
        }
        boolean rtsEnabled = Freecam.isEnabled();
        if (rtsEnabled) {
            if (Freecam.isRotateCamera()
                    || Freecam.getCamRollButtonHoldTicks() > 0
                    || HotKeyManager.isBuildModeEnabled()
                    || ((ChatComponentInvoker) client.gui.getChat()).invokeIsChatFocused()) {
                return false;
            }
        } else if (client.getCameraEntity() != client.player || !client.mouseHandler.isMouseGrabbed()) {
            return false;
        }
        // The ridden ship takes priority. Selected ships are used only in freecam, when the ridden
        // ship is missing or not controllable.
        boolean queued = false;
        if (client.player.getVehicle() instanceof CustomizableShipEntity selected && canControl(client, selected)) {
            ClientPacketHandler.sendNavySail(selected, !selected.isSailRaised());
            queued = true;
        } else if (rtsEnabled) {
            for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
                if (entity instanceof CustomizableShipEntity ship && canControl(client, ship)) {
                    // Each ship gets the opposite of its own client-side sail state, so ships in
                    // mixed states each flip rather than all ending up the same.
                    ClientPacketHandler.sendNavySail(ship, !ship.isSailRaised());
                    queued = true;
                }
            }
        }
        return queued;
    }

    /**
     * Allows only live, unremoved ships in the client's level within 200 blocks (squared distance
     * at most 40000) that the selection handler reports as controlled.
     */
    private static boolean canControl(Minecraft client, CustomizableShipEntity ship) {
        return ship.isAlive()
                && !ship.isRemoved()
                && ship.level() == client.level
                && ship.distanceToSqr(client.player) <= 200.0D * 200.0D
                && SelectionHandler.getInstance().hasControl(ship);
    }
}
