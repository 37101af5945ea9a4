/*
 * Ties SupplyManager to the server lifecycle. Every time saveAllChunks finishes, supply data is
 * written to supply.dat in the world root. When stopServer returns, the supply session is stopped.
 * Save failures are logged instead of thrown, so they never propagate into the vanilla save.
 */
package minelio.hundred_years_war.main.mixins;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.utils.HywLogger;

@Mixin(MinecraftServer.class)
public abstract class SupplyPersistenceMixin {
    @Inject(method = "stopServer()V", at = @At("RETURN"))
    private void hyw$stopSupplySession(CallbackInfo ci) {
        // Injected at RETURN, so the session is stopped only after vanilla's shutdown steps have
        // finished.
        SupplyManager.stop((MinecraftServer) (Object) this);
    }

    @Inject(method = "saveAllChunks(ZZZ)Z", at = @At("RETURN"))
    private void hyw$saveSupplyData(
            boolean suppressLog,
            boolean flush,
            boolean force,
            CallbackInfoReturnable<Boolean> cir
    ) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        // The path is resolved on every save from the server's current world root rather than
        // cached.
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("supply.dat");
        try {
            SupplyManager.saveData(server, path);
        } catch (IOException | RuntimeException failure) {
            HywLogger.LOGGER.error("Cannot save supply data to {}", path, failure);
        }
    }
}
