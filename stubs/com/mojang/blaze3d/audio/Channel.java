// Stand-in for com.mojang.blaze3d.audio.Channel: the host type the mod compiles and runs against.
package com.mojang.blaze3d.audio;

public class Channel {
}
