// Stand-in for net.minecraft.client.resources.sounds.TickableSoundInstance: a sound updated every tick until it stops.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.renderer.texture.Tickable;

public interface TickableSoundInstance extends SoundInstance, Tickable {
    boolean isStopped();
}
