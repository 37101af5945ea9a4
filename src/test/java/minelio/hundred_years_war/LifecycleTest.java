/*
 * Writes a relations.dat into a fresh temp world before the start, so the world begins with an
 * ownerless squad team. One client run, started once for all tests, scripts the death, respawn,
 * worship check and staff pickup. The tests then read the compressed NBT files that run saved and
 * the probe values it recorded.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Player login, death respawn and logout; server and level ticks with the worship buff.
 * The world starts with a "Player's Elite Squad" team that has no owner. A bandit kills the
 * player, who respawns by the client's death screen; then a unit of the player's stands by him for the worship check, and the
 * command staff he carries gets its id as his inventory ticks.
 */
class LifecycleTest {
    /**
     * Offline-mode Minecraft derives a player's UUID from "OfflinePlayer:" plus the name. This
     * gives the UUID of the player named "Player" and the name of his playerdata file.
     */
    static final String PLAYER = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)).toString();
    /**
     * CLIENT probes the client's own player, and SERVER probes the player through HywGameStart.
     * Comparing the two shows both sides agree after the respawn.
     */
    static final String CLIENT = "client $net.minecraft.client.Minecraft.getInstance.player.";
    static final String SERVER = "client $net.neoforged.fml.loading.HywGameStart.player.";
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        // The team holds one MEMBER and no OWNER, so an OWNER entry found later can only come from
        // the login.
        Path world = Files.createTempDirectory("hyw-world");
        CompoundTag member = new CompoundTag();
        member.putString("UUID", UUID.randomUUID().toString());
        member.putString("Type", "MEMBER");
        CompoundTag team = new CompoundTag();
        team.putString("DataType", "TeamRelationData");
        team.putString("UUID", UUID.randomUUID().toString());
        team.putString("TeamName", "Player's Elite Squad");
        team.put("Members", list(member));
        CompoundTag relations = new CompoundTag();
        relations.put("RelationData", list(team));
        // Written compressed, because read() decodes every file with readCompressed.
        NbtIo.writeCompressed(relations, world.resolve("relations.dat"));
        run = StartRun.startClientIn(world,
                "/hyw summon bandit_soldier",
                "/hyw diplomacy assign @e[type=hundred_years_war:bandit_soldier] bandits",
                "tick 300", CLIENT + "isDeadOrDying",
                "respawn",
                "/hyw strategy @e[type=hundred_years_war:bandit_soldier] cease_fire",
                "/hyw summon english_spear_man 1 0 Player cease_fire",
                "/give @s hundred_years_war:command_staff",
                "tick 200", CLIENT + "getHealth", SERVER + "getHealth");
    }

    static ListTag list(CompoundTag entry) {
        ListTag list = new ListTag();
        list.add(entry);
        return list;
    }

    /**
     * Resolves the file inside the run's world. The unlimited heap accounter puts no size cap on
     * the decoded tag.
     */
    static CompoundTag read(String file) throws Exception {
        return NbtIo.readCompressed(run.world.resolve(file), NbtAccounter.unlimitedHeap());
    }

    @Test
    void loginRegistersRelationsSupplyAndSquadOwner() throws Exception {
        String relations = read("relations.dat").toString();
        // The login recorded the player's name and UUID and made him OWNER of the preset squad.
        assertTrue(relations.contains("PlayerName:\"Player\",UUID:\"" + PLAYER + "\""), relations);
        assertTrue(relations.contains("{Type:\"OWNER\",UUID:\"" + PLAYER + "\"}"), relations);
        String supply = read("supply.dat").toString();
        assertTrue(supply.contains("Max:2000.0d") && supply.contains("Type:\"PLAYER\""), supply);
    }

    @Test
    void deathByAnEnemyUnitEndsInARespawnAndLogoutSavesThePlayer() throws Exception {
        // The script's respawn line must be echoed and followed by the respawn report.
        assertTrue(run.output.contains("> respawn\n[start] respawned at "), run.output);
        assertEquals(List.of("true"), run.values(CLIENT + "isDeadOrDying")); // the client's player died with the server's, the death screen's button respawned it
        // Both sides report full health, 20, after the respawn and 200 more ticks.
        assertEquals(List.of("20.0", "20.0"), List.of(run.values(CLIENT + "getHealth").get(0), run.values(SERVER + "getHealth").get(0)));
        CompoundTag player = read("playerdata/" + PLAYER + ".dat");
        assertTrue(player.getFloat("Health") > 0, player.toString());
    }

    @Test
    void ticksCountWorldTimeAndGrantTheWorshipBuff() throws Exception {
        // 500 = the 300 ticks before the death check plus the 200 after the summon.
        assertEquals(500L, read("data/hundred_years_war_world_tick_counter.dat").getCompound("data").getLong("TotalWorldTicks"));
        String effects = read("playerdata/" + PLAYER + ".dat").get("active_effects").toString();
        // The ambient flag together with resistance and regeneration marks the worship buff.
        assertTrue(effects.contains("ambient:1b") && effects.contains("minecraft:resistance") && effects.contains("minecraft:regeneration"), effects);
    }

    @Test
    void theCarriedCommandStaffGetsItsIdAsTheInventoryTicks() throws Exception {
        String inventory = read("playerdata/" + PLAYER + ".dat").get("Inventory").toString();
        // The staff's id is stored as an int array under ItemUUID in its custom data.
        assertTrue(inventory.contains("{\"minecraft:custom_data\":{ItemUUID:[I;") && inventory.contains("id:\"hundred_years_war:command_staff\""), inventory);
    }
}
