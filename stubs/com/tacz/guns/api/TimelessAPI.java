// Stand-in for com.tacz.guns.api.TimelessAPI (TaCZ): looks up the gun packs' data by gun id; its index holds the guns the mod names (the units' guns and the editor's example), with plain data of its own.
package com.tacz.guns.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.GunIndexPOJO;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final List<FireMode> PISTOL = List.of(FireMode.SEMI);
    private static final List<FireMode> RIFLE = List.of(FireMode.AUTO, FireMode.BURST, FireMode.SEMI);
    /** Per gun: rounds per minute, magazine, fire modes, draw seconds, then damage, speed (blocks per second) and life (seconds) of one bullet. */
    private static final Map<ResourceLocation, CommonGunIndex> INDEX = Map.of(
            id("glock_17"), gun("glock_17", 450, 17, PISTOL, 0.5F, 5.0F, 240.0F, 0.25F),
            id("m1911"), gun("m1911", 400, 7, PISTOL, 0.5F, 6.5F, 220.0F, 0.25F),
            id("hk_mp5a5"), gun("hk_mp5a5", 800, 30, RIFLE, 0.6F, 4.5F, 260.0F, 0.25F),
            id("m4a1"), gun("m4a1", 750, 30, RIFLE, 0.8F, 6.0F, 360.0F, 0.25F),
            id("ak47"), gun("ak47", 600, 30, List.of(FireMode.AUTO, FireMode.SEMI), 0.8F, 7.0F, 320.0F, 0.25F));

    private TimelessAPI() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    private static CommonGunIndex gun(String name, int rpm, int magazine, List<FireMode> modes, float drawTime,
                                      float damage, float speed, float life) {
        return new CommonGunIndex(new GunData(rpm, magazine, modes, 0.15F, 5.0F, drawTime, 0.0F),
                new BulletData(1, damage, speed, life), new GunIndexPOJO("tacz.gun." + name + ".name"));
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(INDEX.get(gunId));
    }
}
