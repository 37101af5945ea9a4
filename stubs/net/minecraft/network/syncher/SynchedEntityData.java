// Stand-in for net.minecraft.network.syncher.SynchedEntityData: the host type the mod compiles and runs against.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
