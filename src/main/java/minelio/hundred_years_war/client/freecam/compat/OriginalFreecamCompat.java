/*
 * Lets the RTS camera share its toggle key with the separate "Freecam" mod (mod id freecam). When
 * that mod is loaded, a press of the shared toggle does not switch anything at once: it opens a
 * short prompt in the action bar, and the next left click picks the RTS camera while the next right
 * click picks the other mod's camera. The press that opened the prompt is captured until its
 * release, and a right click used to choose is kept from also sending a move command. The other
 * mod is reached by reflection only; any failure reads as "not enabled".
 */
package minelio.hundred_years_war.client.freecam.compat;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class OriginalFreecamCompat {
    private static final String MOD_ID = "freecam";
    private static final String FREECAM_CLASS = "net.xolt.freecam.Freecam";
    /**
     * The prompt lapses after five seconds without a choice.
     */
    private static final long CHOICE_TIMEOUT_MS = 5000L;

    private static final Set<InputConstants.Key> capturedToggleKeys = ConcurrentHashMap.newKeySet();
    private static long pendingSince = -1L;
    private static boolean suppressNextMoveCommand;
    private static boolean reflectionResolved;
    private static Method isEnabledMethod;
    private static Method toggleMethod;

    private OriginalFreecamCompat() {
    }

    public static boolean isPendingMouseChoice() {
        if (pendingSince >= 0 && Util.getMillis() - pendingSince > CHOICE_TIMEOUT_MS) {
            pendingSince = -1L;
        }
        return pendingSince >= 0;
    }

    /**
     * A press of the RTS toggle key while the other mod is loaded opens the choice prompt instead
     * of toggling. While the RTS camera is on, the press simply turns it off.
     */
    public static boolean handleSharedTogglePress(InputConstants.Key key) {
        if (!isOriginalFreecamLoaded() || !key.equals(ModBindings.KEY_TOGGLE.getKeyMapping().getKey())) {
            return false;
        }
        capturedToggleKeys.add(key);
        if (Freecam.isEnabled()) {
            Freecam.toggle();
        } else {
            beginChoice();
        }
        return true;
    }

    public static boolean shouldConsumeCapturedSharedToggle(InputConstants.Key key) {
        return capturedToggleKeys.contains(key);
    }

    public static void releaseCapturedSharedToggle(InputConstants.Key key) {
        capturedToggleKeys.remove(key);
    }

    /**
     * While the prompt is open, a left press chooses the RTS camera and a right press the other
     * mod's camera. Both press and release are consumed.
     */
    public static boolean handlePendingChoiceMousePress(int button, int action) {
        if (!isPendingMouseChoice()) {
            return false;
        }
        if (action != GLFW.GLFW_PRESS) {
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            pendingSince = -1L;
            if (isOriginalFreecamEnabled()) {
                invoke(toggleMethod);
            }
            if (!Freecam.isEnabled()) {
                Freecam.toggle();
            }
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            pendingSince = -1L;
            suppressNextMoveCommand = Freecam.isEnabled();
            if (!isOriginalFreecamEnabled()) {
                invoke(toggleMethod);
            }
            return true;
        }
        return true;
    }

    /**
     * True once after a right click chose the other mod's camera while RTS input was live.
     */
    public static boolean consumeSuppressNextMoveCommandOnRtsRightRelease() {
        boolean suppress = suppressNextMoveCommand;
        suppressNextMoveCommand = false;
        return suppress;
    }

    public static boolean isOriginalFreecamEnabled() {
        if (!isOriginalFreecamLoaded()) {
            return false;
        }
        resolve();
        Object result = invoke(isEnabledMethod);
        return result instanceof Boolean enabled && enabled;
    }

    /**
     * Opens the prompt; used by Freecam.toggle for the keyboard path as well.
     */
    public static boolean beginChoiceIfShared() {
        if (!isOriginalFreecamLoaded() || Freecam.isEnabled() || isPendingMouseChoice()) {
            return false;
        }
        beginChoice();
        return true;
    }

    private static void beginChoice() {
        pendingSince = Util.getMillis();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.shared_toggle_choice"), true);
        }
    }

    private static boolean isOriginalFreecamLoaded() {
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(MOD_ID);
    }

    private static Object invoke(Method method) {
        resolve();
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            HywLogger.LOGGER.debug("Original freecam call failed: {}", e.toString());
            return null;
        }
    }

    private static synchronized void resolve() {
        if (reflectionResolved) {
            return;
        }
        reflectionResolved = true;
        try {
            Class<?> freecam = Class.forName(FREECAM_CLASS);
            isEnabledMethod = freecam.getMethod("isEnabled");
            toggleMethod = freecam.getMethod("toggle");
        } catch (ReflectiveOperationException | LinkageError e) {
            HywLogger.LOGGER.debug("Original freecam not reachable: {}", e.toString());
        }
    }
}
