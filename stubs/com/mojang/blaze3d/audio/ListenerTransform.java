// Stand-in for com.mojang.blaze3d.audio.ListenerTransform: the listener's position and orientation.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public record ListenerTransform(Vec3 position, Vec3 forward, Vec3 up) {
}
