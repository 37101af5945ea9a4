/*
 * The banner each player designed in the banner editor, shared by all dimensions through the
 * overworld's saved data. Players without one get the default banner; the stored stacks are
 * single banners, copied in and out so callers cannot change them.
 */
package minelio.hundred_years_war.main.banner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public class PlayerBannerData extends SavedData {
    private static final String DATA_NAME = "hundred_years_war_player_banners";

    private final Map<UUID, ItemStack> banners = new HashMap<>();

    public PlayerBannerData() {
    }

    public PlayerBannerData(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Banners", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("Player")) {
                ItemStack banner = ItemStack.parseOptional(registries, entry.getCompound("Banner"));
                if (!banner.isEmpty()) {
                    banners.put(entry.getUUID("Player"), banner);
                }
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        banners.forEach((player, banner) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", player);
            entry.put("Banner", banner.save(registries));
            list.add(entry);
        });
        tag.put("Banners", list);
        return tag;
    }

    public static PlayerBannerData get(ServerLevel level) {
        ServerLevel storageLevel = level.getServer() != null ? level.getServer().overworld() : level;
        return storageLevel.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlayerBannerData::new, PlayerBannerData::new, null), DATA_NAME);
    }

    /** A copy of the player's banner, or the default banner. */
    public ItemStack getBanner(UUID player) {
        ItemStack banner = player == null ? null : banners.get(player);
        return banner == null ? PlayerBannerHelper.createDefaultBanner() : banner.copy();
    }

    /** Stores one banner for the player; an empty stack forgets it. */
    public void setBanner(UUID player, ItemStack banner) {
        if (player == null) {
            return;
        }
        if (banner == null || banner.isEmpty()) {
            banners.remove(player);
        } else {
            banners.put(player, banner.copyWithCount(1));
        }
        setDirty();
    }
}
