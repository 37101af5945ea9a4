// Stand-in for net.minecraft.client.sounds.SoundEngine: tracks playing instances on channels, ticks tickable sounds, ends one-shot ones at the next tick and keeps the listener at the camera; produces no audio.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Listener;
import com.mojang.blaze3d.audio.ListenerTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class SoundEngine {
    private final SoundManager soundManager;
    private final Listener listener = new Listener();
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /** The listener moves to the camera, facing its view. */
    public void updateSource(Camera camera) {
        listener.setTransform(new ListenerTransform(camera.getPosition(), new Vec3(camera.getLookVector()), new Vec3(camera.getUpVector())));
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (TickableSoundInstance sound : new ArrayList<>(tickingSounds)) {
            if (sound.canPlaySound()) sound.tick();
            if (sound.isStopped()) stop(sound);
        }
        instanceToChannel.forEach((sound, handle) -> { // with no audio a one-shot sample has no length: it has played by the next tick
            if (!sound.isLooping() && !(sound instanceof TickableSoundInstance)) handle.execute(Channel::stop);
        });
        instanceToChannel.values().removeIf(ChannelAccess.ChannelHandle::isStopped);
    }

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        if (sound.resolve(soundManager) == null) return;
        Sound sample = sound.getSound();
        if (sample == SoundManager.EMPTY_SOUND || sample == SoundManager.INTENTIONALLY_EMPTY_SOUND) return;
        float volume = sound.getVolume();
        if (calculateVolume(volume, sound.getSource()) == 0.0F && !sound.canStartSilent()) return;
        // The delay is not honored; the game queues delayed sounds until their tick comes.
        instanceToChannel.put(sound, channelAccess.createHandle());
        if (sound instanceof TickableSoundInstance tickable) tickingSounds.add(tickable);
    }

    private float calculateVolume(float volume, SoundSource source) {
        // The source is ignored, so category volume sliders never scale or mute a sound, unlike
        // the game.
        return Mth.clamp(volume, 0.0F, 1.0F);
    }

    public boolean isActive(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
        return handle != null && !handle.isStopped();
    }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) handle.execute(Channel::stop);
        tickingSounds.remove(sound);
    }
}
