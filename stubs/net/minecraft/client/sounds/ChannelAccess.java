// Stand-in for net.minecraft.client.sounds.ChannelAccess: the host type the mod compiles and runs against.
package net.minecraft.client.sounds;

public class ChannelAccess {
}
