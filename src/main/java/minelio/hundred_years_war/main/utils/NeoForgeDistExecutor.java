/*
 * Runs or evaluates code only when the current NeoForge distribution equals the one requested. The
 * outer supplier is invoked only when they match.
 */
package minelio.hundred_years_war.main.utils;

import java.util.function.Supplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class NeoForgeDistExecutor {
    private NeoForgeDistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> runnableSupplier) {
        if (FMLEnvironment.dist == dist) {
            runnableSupplier.get().run();
        }
    }

    public static <T> T unsafeCallWhenOn(Dist dist, Supplier<Supplier<T>> callableSupplier) {
        if (FMLEnvironment.dist == dist) {
            return callableSupplier.get().get();
        }
        // Any other distribution gives null.
        return null;
    }
}
