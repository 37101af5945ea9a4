// Stand-in for net.minecraft.world.effect.MobEffectUtil: the host type the mod compiles and runs against.
package net.minecraft.world.effect;

public class MobEffectUtil {
}
