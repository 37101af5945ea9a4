/*
 * Server-side sound driver of one siege engine. Each tick it keeps three sound lanes of the engine
 * in step through ServerPacketHandler.sendSiegeSound: lane 0 is the rolling loop while the engine
 * moves, lane 1 the winch loop while a thrown-shot engine reloads or a siege tower lets its troops
 * out, and lane 2 the one-shot sound when an attack swing starts. The moving loop is chosen by the
 * engine's width (light, medium or heavy carriage); winch and swing sounds only exist for
 * mangonels, trebuchets, springalds, siege towers and rams, since gunpowder engines play their
 * shots themselves. Looping lanes are refreshed every 10 ticks, well inside the client's 35-tick
 * fade, and each lane keeps its own listener set. stopAll ends every lane, as when the engine is
 * removed.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Mth;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SpringaldEntity;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.SiegeSoundPacket;
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;

public class SiegeAudioController {
    private static final int MOVE_LANE = 0;
    private static final int WINCH_LANE = 1;
    private static final int ACTION_LANE = 2;
    private static final int LANES = 3;
    private static final int LOOP_UPDATE_TICKS = 10;
    /**
     * Horizontal speed in blocks per tick above which the carriage counts as rolling.
     */
    private static final double MOVING_SPEED = 0.02D;

    private final BaseCombatEntity entity;
    @SuppressWarnings("unchecked")
    private final Set<UUID>[] listeners = new Set[LANES];
    private final SiegeSoundProfile[] playing = new SiegeSoundProfile[LANES];
    private final float[] pitch = new float[LANES];
    private int ticksSinceUpdate;
    private boolean wasStartingAttack;
    /**
     * Springald reloads are a one-shot, played once when the reload begins.
     */
    private boolean wasReloading;

    public SiegeAudioController(BaseCombatEntity entity) {
        this.entity = entity;
        for (int lane = 0; lane < LANES; lane++) {
            listeners[lane] = new HashSet<>();
        }
    }

    public void tick() {
        if (entity.level().isClientSide) {
            return;
        }
        if (!entity.isAlive() || entity.isSilent()) {
            stopAll();
            return;
        }
        boolean refresh = ++ticksSinceUpdate >= LOOP_UPDATE_TICKS;
        if (refresh) {
            ticksSinceUpdate = 0;
        }

        double speed = entity.getDeltaMovement().horizontalDistance();
        boolean moving = speed > MOVING_SPEED && !entity.isPassenger();
        // Louder with speed: a full-speed carriage (0.1 blocks per tick or more) plays at full
        // volume, a creeping one at 40 %.
        float moveVolume = (float) Mth.clamp(speed / 0.1D, 0.4D, 1.0D);
        updateLoop(MOVE_LANE, moving ? moveProfile() : null, moveVolume, refresh);

        boolean reloading = !entity.isAttacking() && entity.getAttackCoolDown() > 0;
        boolean winching = reloading || entity instanceof SiegeTowerEntity tower && tower.hasUnloadTarget();
        updateLoop(WINCH_LANE, winching ? winchProfile() : null, 1.0F, refresh);
        if (reloading && !wasReloading && entity instanceof SpringaldEntity) {
            playOnce(SiegeSoundProfile.SPRINGALD_RELOAD);
        }
        wasReloading = reloading;

        boolean startingAttack = entity.getStartAttacking();
        if (startingAttack && !wasStartingAttack) {
            SiegeSoundProfile swing = swingProfile();
            if (swing != null) {
                playOnce(swing);
            }
        }
        wasStartingAttack = startingAttack;
    }

    /**
     * Sends STOP on every lane that still has listeners; lanes nobody hears are skipped.
     */
    public void stopAll() {
        for (int lane = 0; lane < LANES; lane++) {
            if (playing[lane] != null || !listeners[lane].isEmpty()) {
                SiegeSoundProfile profile = playing[lane] != null ? playing[lane] : SiegeSoundProfile.MOVE_MEDIUM;
                ServerPacketHandler.sendSiegeSound(entity, lane, SiegeSoundPacket.Action.STOP, profile,
                        0.0F, pitch[lane], listeners[lane]);
            }
            playing[lane] = null;
        }
        wasStartingAttack = false;
        wasReloading = false;
    }

    /**
     * Starts, refreshes, swaps or stops one looping lane; a null profile means the lane should be
     * silent.
     */
    private void updateLoop(int lane, SiegeSoundProfile profile, float volume, boolean refresh) {
        SiegeSoundProfile current = playing[lane];
        if (profile == null) {
            if (current != null) {
                ServerPacketHandler.sendSiegeSound(entity, lane, SiegeSoundPacket.Action.STOP, current,
                        volume, pitch[lane], listeners[lane]);
                playing[lane] = null;
            }
            return;
        }
        if (current != profile) {
            playing[lane] = profile;
            pitch[lane] = roundPitch(profile.randomPitch(entity));
            ServerPacketHandler.sendSiegeSound(entity, lane, SiegeSoundPacket.Action.START, profile,
                    volume, pitch[lane], listeners[lane]);
        } else if (refresh) {
            ServerPacketHandler.sendSiegeSound(entity, lane, SiegeSoundPacket.Action.UPDATE, profile,
                    volume, pitch[lane], listeners[lane]);
        }
    }

    private void playOnce(SiegeSoundProfile profile) {
        pitch[ACTION_LANE] = roundPitch(profile.randomPitch(entity));
        ServerPacketHandler.sendSiegeSound(entity, ACTION_LANE, SiegeSoundPacket.Action.START, profile,
                1.0F, pitch[ACTION_LANE], listeners[ACTION_LANE]);
    }

    /**
     * Two decimals are enough for the client, and repeated updates then carry the same value.
     */
    private static float roundPitch(float value) {
        return Math.round(value * 100.0F) / 100.0F;
    }

    private SiegeSoundProfile moveProfile() {
        float width = entity.getBbWidth();
        if (width < 2.0F) {
            return SiegeSoundProfile.MOVE_LIGHT;
        }
        return width < 3.0F ? SiegeSoundProfile.MOVE_MEDIUM : SiegeSoundProfile.MOVE_HEAVY;
    }

    private SiegeSoundProfile winchProfile() {
        if (entity instanceof SiegeTowerEntity) {
            return SiegeSoundProfile.WINCH_TOWER;
        }
        if (entity instanceof TrebuchetsEntity) {
            return SiegeSoundProfile.WINCH_HEAVY;
        }
        if (entity instanceof MangonelsEntity) {
            return SiegeSoundProfile.WINCH_LIGHT;
        }
        return null;
    }

    private SiegeSoundProfile swingProfile() {
        if (entity instanceof TrebuchetsEntity) {
            return SiegeSoundProfile.TREBUCHET_SWING;
        }
        if (entity instanceof MangonelsEntity) {
            return SiegeSoundProfile.MANGONEL_LAUNCH;
        }
        if (entity instanceof BatteringRamEntity) {
            return SiegeSoundProfile.RAM_WINDUP;
        }
        return null;
    }
}
