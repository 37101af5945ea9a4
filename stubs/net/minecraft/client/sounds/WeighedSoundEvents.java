// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents: the host type the mod compiles and runs against.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;

public class WeighedSoundEvents implements Weighted<Sound> {
}
