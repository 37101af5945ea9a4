/*
 * Gives a player's connection the moving-platform hooks: shifting the movement check's baseline
 * positions by the platform's offset, and telling whether a server teleport still waits for the
 * client's confirmation.
 */
package minelio.hundred_years_war.main.mixins;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlayerMotionAccess;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin implements NavyPlayerMotionAccess {
    @Shadow private double firstGoodX;
    @Shadow private double firstGoodY;
    @Shadow private double firstGoodZ;
    @Shadow private double lastGoodX;
    @Shadow private double lastGoodY;
    @Shadow private double lastGoodZ;
    @Shadow private Vec3 awaitingPositionFromClient;

    @Override
    public void hyw$shiftPlatformBaseline(Vec3 offset) {
        firstGoodX += offset.x;
        firstGoodY += offset.y;
        firstGoodZ += offset.z;
        lastGoodX += offset.x;
        lastGoodY += offset.y;
        lastGoodZ += offset.z;
    }

    @Override
    public boolean hyw$awaitingPlatformTeleport() {
        return awaitingPositionFromClient != null;
    }
}
