// Stand-in for com.tacz.guns.api.TimelessAPI (TaCZ): looks up the gun packs' data by gun id; no gun pack is loaded here, so no id is known.
package com.tacz.guns.api;

import java.util.Optional;

import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.empty();
    }
}
