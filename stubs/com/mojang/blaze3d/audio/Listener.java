// Stand-in for com.mojang.blaze3d.audio.Listener: the sound listener's transform and gain.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public class Listener {
    private final float gain = 1.0F;
    private ListenerTransform transform = new ListenerTransform(new Vec3(0.0, 0.0, 0.0), new Vec3(0.0, 0.0, -1.0), new Vec3(0.0, 1.0, 0.0));

    /**
     * Only stores the transform; the game's Listener also passes it to OpenAL.
     */
    public void setTransform(ListenerTransform transform) {
        this.transform = transform;
    }

    public ListenerTransform getTransform() {
        return transform;
    }

    public float getGain() {
        return gain;
    }
}
