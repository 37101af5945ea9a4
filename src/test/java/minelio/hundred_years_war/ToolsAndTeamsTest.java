package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The screens' server halves, driven as the client's screens send them: J31 unit control screen,
 * J32 skins, J33 teams, J34 relations screen, J35 banner and heraldry, J37 building tool, J38 placed
 * buildings, J39 loot-table tool, J40 attribute tool, J41 unit config editor, J42 weapons and the
 * castle gate tool.
 */
class ToolsAndTeamsTest {
    static final String CPH = "client network.ClientPacketHandler.";
    static final String SCREEN = "client $net.minecraft.client.Minecraft.getInstance.screen.";
    static final String PLAYER = "client $net.neoforged.fml.loading.HywGameStart.player.";
    static final String MILITIA = "@e[type=hundred_years_war:militia,limit=1]";
    static final String RIDER = "@e[type=hundred_years_war:mounted_lancer_rider,limit=1]";
    static final String CANNON = "@e[type=hundred_years_war:cannon,limit=1]";
    static final String TEAM = "$network.ClientPacketHandler.getLatestTeamData.getTeamUUID";
    static final String BUILDINGS = "$render.PlacedBuildingRenderer.getInstance.";
    static final Path HUT = Path.of("config/hundredyearswar/templates/hut.hywt");
    static final String PRESET = "t" + System.nanoTime();
    /** The projectiles as the server has them right after the throw (they may be gone before a client tick). */
    static final String BULLET = StartRun.serverEntity("@e[type=hundred_years_war:bullet]") + ".getType";
    static final String KNIFE = StartRun.serverEntity("@e[type=hundred_years_war:throwing_knife_projectile]") + ".getType";
    static final Path PRESET_FILE = Path.of("config/hundredyearswar/unit_config/presets/" + PRESET + ".json");
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        Files.deleteIfExists(HUT); // only this run's capture may satisfy the check
        run = StartRun.startClient(
                "packet UnitConfigRequestPacket 1 {\"action\":\"save_as\",\"kind\":\"recruitment\",\"key\":\"x\",\"revision\":\"0\",\"name\":\"" + PRESET + "\"}",
                "/hyw summon militia 1 0 Player", "/hyw summon mounted_lancer_rider 1 0 Player", "/hyw summon cannon 1 0 Player",
                "/hyw summon french_shieldman 1 1 Player", "tick 20",
                // J31: the screen opens on a right click and shows each change the server made.
                "use " + MILITIA, SCREEN + "getClass.getSimpleName",
                CPH + "sendEntityNameUpdatePacket " + MILITIA + " Jean", SCREEN + "customName",
                CPH + "sendEntityFollowTogglePacket " + MILITIA, SCREEN + "following",
                CPH + "sendEntityAttackStrategyUpdatePacket " + MILITIA + " CEASE_FIRE", SCREEN + "syncedAttackStrategy",
                "use " + RIDER, SCREEN + "dismountAvailable", CPH + "sendEntityDismountPacket " + RIDER, SCREEN + "horseEnabled",
                // J32: keep the skin, hide the armour.
                CPH + "sendEntitySkinUpdatePacket " + MILITIA + " - false true true", "tick 1", "client $" + MILITIA + ".isCustomSkinHideArmor",
                // J33, J34
                CPH + "requestCreateTeam Alpha", CPH + "requestRelationData",
                "client $network.ClientPacketHandler.getLatestRelationData.getTeamInfoMap.values.0.getTeamName",
                CPH + "requestJoinTeam " + TEAM, CPH + "requestTeamManage " + TEAM + " promote @s", CPH + "requestLeaveTeam " + TEAM,
                // J35
                "/give @s minecraft:red_banner", "slot 2", CPH + "savePlayerBanner $net.neoforged.fml.loading.HywGameStart.player.getMainHandItem",
                "client $network.ClientPacketHandler.latestPlayerBanner",
                "client $@e[type=hundred_years_war:french_shieldman,limit=1].getOffhandItem.getComponents",
                // J37, J38: capture a supply point and a storage block, place them elsewhere, then demolish.
                "/give @s hundred_years_war:building_tool", "/give @s hundred_years_war:supply_point", "slot 4", "use 3 -61 3",
                "/give @s hundred_years_war:warehouse_storage", "use 4 -61 3", "slot 3",
                CPH + "sendBuildingToolSetPos SET_FIRST_POS 2,-60,2", CPH + "sendBuildingToolSetPos SET_SECOND_POS 5,-58,5",
                CPH + "sendBuildingToolSetPos SET_ENTRANCE_POS 2,-60,2", CPH + "sendBuildingToolSaveBuilding Hut {}", "tick 40",
                CPH + "sendBuildingToolPlaceBuilding 20,-60,20 hut", "tick 400", "use 21 -60 21",
                CPH + "sendBuildingStatusRequest " + BUILDINGS + "buildings.keySet.0", "client " + BUILDINGS + "buildingStatus.values",
                CPH + "sendBuildingActionPacket " + BUILDINGS + "buildings.keySet.0 DEMOLISH", "tick 400", "client " + BUILDINGS + "buildings",
                CPH + "sendBuildingToolPlaceholderOperation 30,-60,30 true",
                // J39
                "/give @s minecraft:chest", "slot 4", "use 10 -61 10", CPH + "sendLootTableToolInspectRequest 10,-60,10",
                "client $network.ClientPacketHandler.getLatestLootTableToolState.isContainer",
                CPH + "sendLootTableToolAction SET 10,-60,10 minecraft:chests/simple_dungeon",
                "client $network.ClientPacketHandler.getLatestLootTableToolState.getCurrentLootTableId",
                // J42: firearms, throwing knives and a gate between a corner and the top of a pillar.
                "/give @s hundred_years_war:handgonne", "/give @s hundred_years_war:bullet", "use", "client " + BULLET,
                "/give @s hundred_years_war:throwing_knife", "slot 5", "use", "client " + KNIFE,
                "/give @s hundred_years_war:castle_gate_tool", "/give @s hundred_years_war:warehouse_storage 4", "slot 7",
                "use 8 -61 -4", "use 8 -60 -4", "use 8 -59 -4", "use 8 -58 -4", "slot 6", "use 4 -61 -4", "use 8 -57 -4",
                // J40 (creative only)
                "/gamemode creative", "/give @s hundred_years_war:attribute_tool", "slot 7",
                "client screen.NpcAttributeToolScreen.openUnits " + MILITIA, SCREEN + "count",
                // J31 mount and operate last: the player stays on the cannon.
                CPH + "sendEntityMountRequestPacket " + CANNON, PLAYER + "getVehicle.getType",
                CPH + "sendEntityOperateRequestPacket " + CANNON, PLAYER + "getVehicle.getPlayerOperator.getName.getString");
    }

    @AfterAll
    static void forgetFiles() throws Exception {
        Files.deleteIfExists(HUT); // natural generation of other runs should not pick the test hut
        Files.deleteIfExists(PRESET_FILE);
    }

    /** The value a "client $..." line printed. */
    static String shown(String line) {
        String prefix = "[start] " + line + " = ";
        return run.output.lines().filter(l -> l.startsWith(prefix)).findFirst().map(l -> l.substring(prefix.length()))
                .orElseThrow(() -> new AssertionError("no value shown for " + line));
    }

    @Test
    void unitControlScreenRenamesFollowsSetsStrategyDismountsMountsAndOperates() {
        assertEquals("EntityControlScreen", shown(SCREEN + "getClass.getSimpleName"));
        assertEquals("Jean", shown(SCREEN + "customName"));
        assertEquals("true", shown(SCREEN + "following"));
        assertEquals("CEASE_FIRE", shown(SCREEN + "syncedAttackStrategy"));
        assertEquals("true", shown(SCREEN + "dismountAvailable"));
        assertEquals("false", shown(SCREEN + "horseEnabled"));
        assertEquals("hundred_years_war:cannon", shown(PLAYER + "getVehicle.getType"));
        assertEquals("Player", shown(PLAYER + "getVehicle.getPlayerOperator.getName.getString"));
    }

    @Test
    void skinUpdateKeepingTheSkinSetsTheFlags() {
        assertEquals("true", shown("client $" + MILITIA + ".isCustomSkinHideArmor"));
    }

    @Test
    void teamIsCreatedRefusesRejoinAndSelfPromotionAndIsLeft() {
        assertEquals(List.of("message.hundred_years_war.team_already_member[Alpha]"), run.chatAfter(CPH + "requestJoinTeam " + TEAM));
        assertEquals(List.of("message.hundred_years_war.team_action_failed[promote]"), run.chatAfter(CPH + "requestTeamManage " + TEAM + " promote @s"));
        assertEquals(List.of("message.hundred_years_war.team_left[Alpha]"), run.chatAfter(CPH + "requestLeaveTeam " + TEAM));
    }

    @Test
    void relationsScreenGetsTheTeams() {
        assertEquals("Alpha", shown("client $network.ClientPacketHandler.getLatestRelationData.getTeamInfoMap.values.0.getTeamName"));
    }

    @Test
    void bannerIsSavedAndFrenchShieldsBearTheFleurDeLis() {
        assertEquals("1 red_banner", shown("client $network.ClientPacketHandler.latestPlayerBanner"));
        assertTrue(Files.isRegularFile(run.world.resolve("data/hundred_years_war_player_banners.dat")));
        String shield = shown("client $@e[type=hundred_years_war:french_shieldman,limit=1].getOffhandItem.getComponents");
        assertTrue(shield.contains("minecraft:base_color=blue") && shield.contains("hundred_years_war:fleur_de_lis"), shield);
    }

    @Test
    void buildingToolCapturesSavesPlacesAndFills() {
        assertTrue(run.chatAfter("tick 40").contains("message.hundred_years_war.building_tool.saved[Hut]"), run.output);
        assertTrue(Files.isRegularFile(HUT));
        assertTrue(run.output.contains("[start] use block hundred_years_war:supply_point at 21, -60, 21"), run.output);
        assertTrue(run.chatAfter(CPH + "sendBuildingToolPlaceholderOperation 30,-60,30 true").stream()
                .anyMatch(l -> l.startsWith("message.hundred_years_war.building_tool.placeholders_filled[")));
        assertFalse(run.output.contains("client-side work of a packet failed"), run.output);
    }

    @Test
    void placedBuildingShowsItsStatusAndIsDemolished() {
        assertEquals("[NORMAL]", shown("client " + BUILDINGS + "buildingStatus.values"));
        assertEquals("{}", shown("client " + BUILDINGS + "buildings"));
    }

    @Test
    void lootTableToolSetsTheContainersTable() {
        assertEquals("true", shown("client $network.ClientPacketHandler.getLatestLootTableToolState.isContainer"));
        assertEquals("minecraft:chests/simple_dungeon", shown("client $network.ClientPacketHandler.getLatestLootTableToolState.getCurrentLootTableId"));
    }

    @Test
    void attributeToolQueriesTheSelectedUnits() {
        assertEquals("1", shown(SCREEN + "count"));
    }

    @Test
    void unitConfigPresetIsValidAndSavedAs() {
        assertFalse(run.output.contains("Unit config preset default is invalid"), run.output);
        assertTrue(Files.isRegularFile(PRESET_FILE));
    }

    @Test
    void firearmsThrowingKnivesAndTheCastleGateTool() {
        assertEquals("hundred_years_war:bullet", shown("client " + BULLET));
        assertEquals("hundred_years_war:throwing_knife_projectile", shown("client " + KNIFE));
        assertTrue(run.chatAfter("use 8 -57 -4").stream().anyMatch(l -> l.startsWith("gate.hundred_years_war.created[")), run.output);
    }
}
