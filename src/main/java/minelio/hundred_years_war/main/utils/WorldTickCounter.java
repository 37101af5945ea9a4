/*
 * Counts the ticks a level has run, saved with the level as "hundred_years_war_world_tick_counter".
 * Unlike the game time it is never changed by /time or by a daylight-cycle rule, so the recruitment
 * orders and building action tasks that store due times in it keep their timing across restarts.
 * WorldTickHandler advances it once per level tick, before any reader.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class WorldTickCounter extends SavedData {
    private static final String DATA_NAME = "hundred_years_war_world_tick_counter";

    private long totalWorldTicks;

    public static WorldTickCounter get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldTickCounter::new, WorldTickCounter::new, null),
                DATA_NAME);
    }

    public WorldTickCounter() {
    }

    public WorldTickCounter(CompoundTag tag, HolderLookup.Provider registries) {
        this.totalWorldTicks = tag.getLong("TotalWorldTicks");
    }

    public void tick() {
        totalWorldTicks++;
        setDirty();
    }

    public long getTotalWorldTicks() {
        return totalWorldTicks;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("TotalWorldTicks", totalWorldTicks);
        return tag;
    }
}
