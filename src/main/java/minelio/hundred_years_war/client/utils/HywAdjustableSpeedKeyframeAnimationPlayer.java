/*
 * Plays a keyframe animation at an adjustable speed, forward or in reverse. tick() and setupAnim()
 * turn elapsed time into a delta: setupAnim adds the growth in partial tick since its last call,
 * and tick adds whatever part of the tick setupAnim has not already used. hyw$step scales that
 * delta by the speed and adds the carried fraction. It then runs whole ticks forward through
 * super.tick or backward through hyw$reverseTick, and hands the remaining fraction to
 * super.setupAnim. Reverse stepping writes the superclass's private fields through reflection; if
 * a field could not be found, those writes are skipped.
 */
package minelio.hundred_years_war.client.utils;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.lang.reflect.Field;

public class HywAdjustableSpeedKeyframeAnimationPlayer extends KeyframeAnimationPlayer {
    private static final float MIN_ABSOLUTE_PLAYBACK_SPEED = 0.01F;
    /**
     * Looked up once when the class loads; null when the field cannot be found or made accessible.
     */
    private static final Field CURRENT_TICK_FIELD = hyw$resolveKeyframeAnimationPlayerField("currentTick");
    private static final Field LOOP_STARTED_FIELD = hyw$resolveKeyframeAnimationPlayerField("isLoopStarted");
    private float hyw$playbackSpeed = 1.0F;
    /**
     * Partial tick that setupAnim has already used within the current tick.
     */
    private float hyw$previousTickDelta = 0.0F;
    /**
     * Fractional tick position carried from one step to the next.
     */
    private float hyw$shiftedTickDelta = 0.0F;

    public HywAdjustableSpeedKeyframeAnimationPlayer(KeyframeAnimation animation) {
        super(animation);
    }

    /**
     * Rejects NaN and infinite values. Zero becomes 0.01 forward, and other values keep their sign
     * with a magnitude of at least 0.01, so -0.001 becomes -0.01. Returns this so calls can be
     * chained.
     */
    public HywAdjustableSpeedKeyframeAnimationPlayer hyw$setPlaybackSpeed(float playbackSpeed) {
        if (!Float.isFinite(playbackSpeed)) {
            throw new IllegalArgumentException("Playback speed must be finite");
        }
        if (playbackSpeed == 0.0F) {
            this.hyw$playbackSpeed = 0.01F;
        } else {
            float playbackSign = Math.signum(playbackSpeed);
            this.hyw$playbackSpeed = playbackSign * Math.max(0.01F, Math.abs(playbackSpeed));
        }
        return this;
    }

    public float hyw$getPlaybackSpeed() {
        return this.hyw$playbackSpeed;
    }

    @Override
    public void tick() {
        // Example: setupAnim(0.3), then setupAnim(0.7), then tick gives deltas of 0.3, 0.4 and
        // 0.3, so exactly one tick of time passes per game tick.
        float delta = 1.0F - this.hyw$previousTickDelta;
        this.hyw$previousTickDelta = 0.0F;
        this.hyw$step(delta);
    }

    @Override
    public void setupAnim(float tickDelta) {
        // A partial tick smaller than the last one adds no time instead of a negative delta.
        float delta = Math.max(0.0F, tickDelta - this.hyw$previousTickDelta);
        this.hyw$previousTickDelta = tickDelta;
        this.hyw$step(delta);
    }

    // Scales elapsed time by the playback speed, advancing or reversing whole ticks and keeping the fractional rest.
    private void hyw$step(float delta) {
        delta *= this.hyw$playbackSpeed;
        delta += this.hyw$shiftedTickDelta;
        // Example at speed 2: a delta of 0.8 plus a carry of 0.5 gives 2.1, so two forward ticks
        // run and 0.1 remains. A result of exactly 1.0 is not ticked; it is passed to setupAnim as
        // is.
        while (delta > 1.0F) {
            delta -= 1.0F;
            super.tick();
        }
        // Example at speed -1: a delta of 0.3 plus a carry of 0.1 gives -0.2, so one reverse tick
        // runs and 0.8 remains.
        while (delta < 0.0F) {
            delta += 1.0F;
            this.hyw$reverseTick();
        }
        super.setupAnim(delta);
        this.hyw$shiftedTickDelta = delta;
    }

    /**
     * Infinite animations wrap from returnToTick, or from past endTick, back to endTick and mark
     * the loop as started. Finite animations step down until beginTick and then stop.
     */
    private void hyw$reverseTick() {
        KeyframeAnimation data = this.getData();
        int currentTick = this.getCurrentTick();
        if (data.isInfinite) {
            int nextTick;
            if (currentTick <= data.returnToTick) {
                nextTick = data.endTick;
                this.hyw$setLoopStarted(true);
            } else if (currentTick > data.endTick) {
                nextTick = data.endTick;
                this.hyw$setLoopStarted(true);
            } else {
                nextTick = currentTick - 1;
            }
            this.hyw$setCurrentTick(nextTick);
            return;
        }
        if (currentTick <= data.beginTick) {
            this.hyw$setCurrentTick(data.beginTick);
            this.stop();
        } else {
            this.hyw$setCurrentTick(currentTick - 1);
        }
    }

    private void hyw$setCurrentTick(int currentTick) {
        if (CURRENT_TICK_FIELD == null) {
            return;
        }
        try {
            CURRENT_TICK_FIELD.setInt(this, currentTick);
        } catch (Exception ignored) {
        }
    }

    private void hyw$setLoopStarted(boolean loopStarted) {
        if (LOOP_STARTED_FIELD == null) {
            return;
        }
        try {
            LOOP_STARTED_FIELD.setBoolean(this, loopStarted);
        } catch (Exception ignored) {
        }
    }

    private static Field hyw$resolveKeyframeAnimationPlayerField(String fieldName) {
        try {
            Field field = KeyframeAnimationPlayer.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (Exception ignored) {
            return null;
        }
    }
}
