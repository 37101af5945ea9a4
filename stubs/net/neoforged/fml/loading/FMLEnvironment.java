// Stand-in for net.neoforged.fml.loading.FMLEnvironment: the side the game runs as, set by the launcher.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
