package minelio.hundred_years_war.main.army;

import java.util.*;
import net.minecraft.nbt.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.core.HolderLookup;

public final class ArmyData extends SavedData {
    public enum Role { GENERAL, RESIDENT, RESERVE, UNASSIGNED }
    public enum Presence { WORLD, STORED, POSSESSED, DEAD }
    public enum Operation { NONE, RECALL, RELEASE, STORE, SWAP }
    public enum Deployment { IDLE, DEPLOYED, RECALLING, WITHDRAWING }
    public enum WorldPhase { VIRTUAL, MATERIALIZING, MATERIALIZED }
    public static ArmyData get(MinecraftServer server) { return null; }
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) { return tag; }
    public static final class Army {
        public Army(UUID id, UUID owner, String name, String dim, Vec3 pos) {}
    }
    public static final class Unit {
        public Unit(UUID id, UUID owner) {}
    }
}
