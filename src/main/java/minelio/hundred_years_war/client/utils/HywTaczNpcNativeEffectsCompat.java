/*
 * TaCZ draws a gun's muzzle flash from static state that belongs to the local player's last shot,
 * so an NPC's gun never flashes on its own. After TaCZ finishes its flash pass (both doRender
 * overloads are hooked), this replays the flash once more for the NPC being drawn: when the render
 * dispatcher is drawing a TaCZ NPC whose attack animation started within FLASH_WINDOW_MILLIS, the
 * shared flash state is swapped to that shot's time, doRender runs again, and the player's state
 * is put back. A reentrancy guard keeps the replay from replaying itself. State kept per NPC is
 * dropped by clearReloadFallbackSoundCache, which the resource reload listener calls.
 */
package minelio.hundred_years_war.client.utils;

import com.tacz.guns.client.model.functional.MuzzleFlashRender;
import com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class HywTaczNpcNativeEffectsCompat {
    private static final long FLASH_WINDOW_MILLIS = 120L;

    private static boolean initialized;
    private static boolean replaying;
    /**
     * Start time (gun clock) of the last shot mirrored per NPC entity id, so log lines are written
     * once per shot.
     */
    private static final Map<Integer, Long> MIRRORED_SHOTS = new ConcurrentHashMap<>();

    private HywTaczNpcNativeEffectsCompat() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        HywLogger.taczNpcTracerInfo(HywLogger.LOGGER, "TaCZ NPC muzzle flash mirroring enabled");
    }

    public static void clearReloadFallbackSoundCache() {
        MIRRORED_SHOTS.clear();
    }

    public static void renderMirroredNpcMuzzleFlash(int light, int overlay, MuzzleFlash muzzleFlash, long time) {
        renderMirroredNpcMuzzleFlash(light, overlay, muzzleFlash, time, null);
    }

    public static void renderMirroredNpcMuzzleFlash(int light, int overlay, MuzzleFlash muzzleFlash, long time, MultiBufferSource bufferSource) {
        if (!initialized || replaying || muzzleFlash == null) {
            return;
        }
        if (!(RenderingEntityTracker.getCurrentRenderingEntity() instanceof BaseTaczCombatEntity npc)
                || !npc.attackAnimationState.isStarted() || RenderingEntityTracker.isPreviewRendering()) {
            return;
        }
        long now = TaczMuzzleFlashStateBridge.nowMillis();
        long shotTime = now - npc.attackAnimationState.getAccumulatedTime();
        if (now - shotTime > FLASH_WINDOW_MILLIS) {
            return;
        }
        Long previousShot = MIRRORED_SHOTS.put(npc.getId(), shotTime);
        if (previousShot == null || Math.abs(previousShot - shotTime) > FLASH_WINDOW_MILLIS) {
            HywLogger.taczNpcTracerInfo(HywLogger.LOGGER, "Mirroring muzzle flash for NPC {} at {}", npc.getId(), shotTime);
        }

        long savedTimeStamp = TaczMuzzleFlashStateBridge.getShootTimeStamp();
        boolean savedStartMark = TaczMuzzleFlashStateBridge.getMuzzleFlashStartMark();
        float savedRotate = TaczMuzzleFlashStateBridge.getMuzzleFlashRandomRotate();
        Matrix3f savedNormal = TaczMuzzleFlashStateBridge.getMuzzleFlashNormal();
        Matrix4f savedPose = TaczMuzzleFlashStateBridge.getMuzzleFlashPose();
        replaying = true;
        try {
            TaczMuzzleFlashStateBridge.setShootTimeStamp(shotTime);
            TaczMuzzleFlashStateBridge.setMuzzleFlashStartMark(true);
            if (bufferSource != null) {
                MuzzleFlashRender.doRender(light, overlay, muzzleFlash, time, bufferSource);
            } else {
                MuzzleFlashRender.doRender(light, overlay, muzzleFlash, time);
            }
        } finally {
            replaying = false;
            TaczMuzzleFlashStateBridge.setShootTimeStamp(savedTimeStamp);
            TaczMuzzleFlashStateBridge.setMuzzleFlashStartMark(savedStartMark);
            TaczMuzzleFlashStateBridge.setMuzzleFlashRandomRotate(savedRotate);
            TaczMuzzleFlashStateBridge.setMuzzleFlashNormal(savedNormal);
            TaczMuzzleFlashStateBridge.setMuzzleFlashPose(savedPose);
        }
    }
}
