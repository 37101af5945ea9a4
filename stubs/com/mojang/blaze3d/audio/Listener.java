// Stand-in for com.mojang.blaze3d.audio.Listener: the host type the mod compiles and runs against.
package com.mojang.blaze3d.audio;

public class Listener {
}
