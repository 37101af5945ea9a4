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
 * The screens' server halves, driven as the client's screens send them: unit control screen,
 * skins, teams, relations screen, banner and heraldry, building tool, placed
 * buildings, loot-table tool (with the test data's loot table), attribute tool, unit
 * config editor, weapons, shields and armour and the castle gate tool, getting off an engine.
 */
class ToolsAndTeamsTest {
    static final String CPH = "client network.ClientPacketHandler.";
    static final String SCREEN = "client $net.minecraft.client.Minecraft.getInstance.screen.";
    static final String PLAYER = "client $net.neoforged.fml.loading.HywGameStart.player.";
    static final String MILITIA = "@e[type=hundred_years_war:militia,limit=1]";
    static final String RIDER = "@e[type=hundred_years_war:mounted_lancer_rider,limit=1]";
    static final String FOE = "@e[type=hundred_years_war:militia,sort=nearest,limit=1]";
    static final String BANDIT = "@e[type=hundred_years_war:bandit_soldier,limit=1]";
    static final String CANNON = "@e[type=hundred_years_war:cannon,limit=1]";
    static final String BOB = "@a[name=Bob,limit=1]";
    static final String TEAM = "$network.ClientPacketHandler.getLatestTeamData.getTeamUUID";
    static final String BUILDINGS = "$render.PlacedBuildingRenderer.getInstance.";
    static final String CHEST = "client $net.minecraft.client.Minecraft.getInstance.level.getBlockState(22,-60,19)";
    static final Path HUT = Path.of("config/hundredyearswar/templates/hut.hywt");
    static final String PRESET = "t" + System.nanoTime();
    /** The projectiles as the server has them right after the throw (they may be gone before a client tick). */
    static final String BULLET = StartRun.serverEntity("@e[type=hundred_years_war:bullet]") + ".getType";
    static final String KNIFE = StartRun.serverEntity("@e[type=hundred_years_war:throwing_knife_projectile]") + ".getType";
    static final String OWN_USE = "client $net.minecraft.client.Minecraft.getInstance.player.getUseItem";
    static final Path PRESET_FILE = Path.of("config/hundredyearswar/unit_config/presets/" + PRESET + ".json");
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        Files.deleteIfExists(HUT); // only this run's capture may satisfy the check
        run = StartRun.startClient(
                "packet UnitConfigRequestPacket 1 {\"action\":\"save_as\",\"kind\":\"recruitment\",\"key\":\"x\",\"revision\":\"0\",\"name\":\"" + PRESET + "\"}",
                "/hyw summon militia 1 0 Player", "/hyw summon mounted_lancer_rider 1 0 Player", "/hyw summon cannon 1 0 Player",
                "/hyw summon french_shieldman 1 1 Player", "tick 20",
                // the screen opens on a right click and shows each change the server made.
                "use " + MILITIA, SCREEN + "getClass.getSimpleName",
                CPH + "sendEntityNameUpdatePacket " + MILITIA + " Jean", SCREEN + "customName", "tick 1",
                "client $" + MILITIA + ".getCustomName.getString", "client $" + MILITIA + ".getHealth", "client $" + MILITIA + ".getArmorValue",
                CPH + "sendEntityFollowTogglePacket " + MILITIA, SCREEN + "following",
                CPH + "sendEntityAttackStrategyUpdatePacket " + MILITIA + " CEASE_FIRE", SCREEN + "syncedAttackStrategy",
                "use " + RIDER, SCREEN + "dismountAvailable", CPH + "sendEntityDismountPacket " + RIDER, SCREEN + "horseEnabled",
                // keep the skin, hide the armour.
                CPH + "sendEntitySkinUpdatePacket " + MILITIA + " - false true true", "tick 1", "client $" + MILITIA + ".isCustomSkinHideArmor",
                CPH + "requestCreateTeam Alpha", CPH + "requestRelationData",
                "client $network.ClientPacketHandler.getLatestRelationData.getTeamInfoMap.values.0.getTeamName",
                "login Bob", "as Bob " + CPH + "requestJoinTeam " + TEAM, CPH + "requestTeamManage " + TEAM + " accept " + BOB,
                CPH + "requestTeamManage " + TEAM + " promote " + BOB, "client $network.ClientPacketHandler.getLatestTeamMembersData.getMembers.1.getRole",
                "as Bob " + CPH + "requestLeaveTeam " + TEAM, "logout Bob",
                CPH + "requestJoinTeam " + TEAM, CPH + "requestTeamManage " + TEAM + " promote @s", CPH + "requestLeaveTeam " + TEAM,
                "/give @s minecraft:red_banner", "slot 2", CPH + "savePlayerBanner $net.neoforged.fml.loading.HywGameStart.player.getMainHandItem",
                "client $network.ClientPacketHandler.latestPlayerBanner",
                "client $@e[type=hundred_years_war:french_shieldman,limit=1].getOffhandItem.getComponents",
                // capture a supply point, a storage block and a chest, place them elsewhere a quarter turn round, then demolish.
                "/give @s hundred_years_war:building_tool", "/give @s hundred_years_war:supply_point", "slot 4", "use 3 -61 3",
                "/give @s hundred_years_war:warehouse_storage", "use 4 -61 3", "slot 3", "/setblock 3 -60 4 minecraft:chest",
                // the corners picked with the use key (the unit screen closed), looking down from on top of two logs
                "key ESCAPE", "/setblock 2 -60 2 minecraft:oak_log", "/setblock 5 -58 5 minecraft:oak_log", "walk 2.5 -59 2.5", "turn 0 600", "tick 1",
                "click right", "walk 5.5 -57 5.5", "tick 1", "click right", "turn 0 -600",
                CPH + "sendBuildingToolSetPos SET_ENTRANCE_POS 2,-60,2", CPH + "sendBuildingToolSaveBuilding Hut {}", "tick 40",
                // the template chosen in the place screen (the tool's middle-click mode switch, then its key), turned a quarter, is still there when clicking on a log ticks later
                "mouse 10 10 middle", "tick 1", "key V", "tick 1", SCREEN + "templateList.selectTemplateById(hut)", SCREEN + "rotationButton.onClick(0;0)", SCREEN + "confirmSelection",
                "/setblock 20 -60 20 minecraft:oak_log", "walk 20.5 -59 20.5", "turn 0 600", "tick 3", "click right", "turn 0 -600", "tick 400", "use 21 -60 19", CHEST,
                CPH + "sendBuildingStatusRequest " + BUILDINGS + "buildings.keySet.0", "client " + BUILDINGS + "buildingStatus.values",
                CPH + "sendBuildingActionPacket " + BUILDINGS + "buildings.keySet.0 DEMOLISH", "tick 400", "client " + BUILDINGS + "buildings",
                CPH + "sendBuildingToolPlaceholderOperation 30,-60,30 true",
                "/give @s minecraft:chest", "slot 4", "use 10 -61 10", CPH + "sendLootTableToolInspectRequest 10,-60,10",
                "client $network.ClientPacketHandler.getLatestLootTableToolState.isContainer",
                "client $network.ClientPacketHandler.getLatestLootTableToolState.getAvailableLootTables",
                CPH + "sendLootTableToolAction SET 10,-60,10 hyw_test:chests/supply_cache",
                "client $network.ClientPacketHandler.getLatestLootTableToolState.getCurrentLootTableId",
                CPH + "sendLootTableToolDetailsRequest 10,-60,10 hyw_test:chests/supply_cache", "client $network.ClientPacketHandler.getLatestLootTableToolDetails.getEntries",
                // firearms, throwing knives and a gate between a corner and the top of a pillar.
                "/give @s hundred_years_war:handgonne", "/give @s hundred_years_war:bullet", "use", "client " + BULLET,
                "/give @s hundred_years_war:throwing_knife", "slot 5", "use", "client " + KNIFE,
                "/give @s hundred_years_war:castle_gate_tool", "/give @s hundred_years_war:warehouse_storage 4", "slot 7",
                "use 8 -61 -4", "use 8 -60 -4", "use 8 -59 -4", "use 8 -58 -4", "slot 6", "use 4 -61 -4", "use 8 -57 -4",
                // iron camel armour counts; a raised shield takes a hostile militia's blows, lowered they hurt (its blows come up to 24 ticks apart).
                "/give @s hundred_years_war:scroll_camel_2", "slot 7", "walk -40.5 -60 -30.5", "use -41 -61 -28", "tick 1", "client " + StartRun.serverEntity("@e[type=hundred_years_war:hyw_camel]") + ".getArmorValue",
                "/give @s hundred_years_war:heater_shield", "walk -40.5 -60 -36.5", "/hyw summon militia 1 1", "/hyw diplomacy assign " + FOE + " hostile",
                "walk -40.5 -60 -40.5", "use -41 -61 -38", "tick 100", PLAYER + "getHealth", "release", "tick 25", PLAYER + "getHealth", "/hyw strategy " + FOE + " cease_fire",
                "tick 20", // the last blow's knockback dies down before the player walks on and aims
                // the attribute tool (creative only)
                "/gamemode creative", "/give @s hundred_years_war:attribute_tool", "slot 8",
                "client screen.NpcAttributeToolScreen.openUnits " + MILITIA, SCREEN + "count",
                // a longbow drawn for 10 ticks (the first at once after the raised shield was put away) hits a militia in leather armour less hard than a bandit without armour.
                "/give @s hundred_years_war:longbow", "slot 9", "walk -40.5 -60 -50.5", "/hyw summon bandit_soldier 1 1", "walk -40.5 -60 -56.5", "/hyw summon militia 1 1",
                "/hyw diplomacy assign @e[z=-57,distance=..3] hostile", "/hyw strategy @e[z=-57,distance=..9] cease_fire", "walk -40.5 -60 -53.5",
                "slot 7", "use", "slot 9", "use -41 -61 -48", "tick 10", "release", "use -41 -61 -60", "tick 10", "release", "tick 10",
                "client $" + BANDIT + ".getHealth", "client $" + FOE + ".getHealth",
                "client " + StartRun.serverEntity(FOE) + ".getArmorValue",
                // with the client's keys, looking down: shield raised, then the longbow drawn at once, let go; drawn, then the shield raised at once, let go
                "key ESCAPE", "turn 0 600", "tick 1", "slot 7", "click right", "slot 9", "click right", PLAYER + "getUseItem", OWN_USE, "release", PLAYER + "getUseItem", OWN_USE,
                "click right", "slot 7", "click right", PLAYER + "getUseItem", OWN_USE, "release", PLAYER + "getUseItem", OWN_USE, "turn 0 -600", "walk 0.5 -60 0.5",
                // mount and operate last, then sneaking gets the player off the cannon.
                CPH + "sendEntityMountRequestPacket " + CANNON, PLAYER + "getVehicle.getType",
                CPH + "sendEntityOperateRequestPacket " + CANNON, PLAYER + "getVehicle.getPlayerOperator.getName.getString",
                "sneak on", "tick 1", PLAYER + "isPassenger");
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
        // the client's copy: its name, and its health above the default maximum and armour as the server's attributes make them
        assertEquals(List.of("Jean", "22.0", "7"), List.of(shown("client $" + MILITIA + ".getCustomName.getString"),
                shown("client $" + MILITIA + ".getHealth"), shown("client $" + MILITIA + ".getArmorValue")));
        assertEquals("true", shown(SCREEN + "following"));
        assertEquals("CEASE_FIRE", shown(SCREEN + "syncedAttackStrategy"));
        assertEquals("true", shown(SCREEN + "dismountAvailable"));
        assertEquals("false", shown(SCREEN + "horseEnabled"));
        assertEquals("hundred_years_war:cannon", shown(PLAYER + "getVehicle.getType"));
        assertEquals("Player", shown(PLAYER + "getVehicle.getPlayerOperator.getName.getString"));
    }

    @Test
    void sneakingGetsThePlayerOffTheCannon() {
        assertEquals("false", shown(PLAYER + "isPassenger"));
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
    void anotherPlayerAppliesIsAcceptedPromotedAndLeaves() {
        assertEquals(List.of("message.hundred_years_war.team_application_received[Bob, Alpha]"), run.chatAfter("as Bob " + CPH + "requestJoinTeam " + TEAM));
        assertEquals("ADMIN", shown("client $network.ClientPacketHandler.getLatestTeamMembersData.getMembers.1.getRole"));
        assertTrue(run.output.contains("[chat Bob] message.hundred_years_war.team_left[Alpha]"), run.output);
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
        assertTrue(run.output.contains("[actionbar] message.hundred_years_war.building_tool.set_second_pos[5, -58, 5]"), run.output);
        assertTrue(run.chatAfter("tick 40").contains("message.hundred_years_war.building_tool.saved[Hut]"), run.output);
        assertTrue(Files.isRegularFile(HUT));
        // placed a quarter turn anticlockwise: the supply point and the chest facing north move and turn with it
        assertTrue(run.output.contains("[start] use block hundred_years_war:supply_point at 21, -60, 19"), run.output);
        assertTrue(shown(CHEST).startsWith("Block{minecraft:chest}[facing=west"), run.output);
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
        assertEquals("hyw_test:chests/supply_cache", shown("client $network.ClientPacketHandler.getLatestLootTableToolState.getCurrentLootTableId"));
        assertEquals("[hyw_test:chests/supply_cache]", shown("client $network.ClientPacketHandler.getLatestLootTableToolState.getAvailableLootTables"));
        // 2 to 4 picks a roll: bread 1 to 3 each, arrows 8 each, or nothing.
        java.util.regex.Matcher entry = java.util.regex.Pattern.compile("itemId=minecraft:(\\w+), rollsWithItem=\\d+, minCount=(\\d+), maxCount=(\\d+)")
                .matcher(shown("client $network.ClientPacketHandler.getLatestLootTableToolDetails.getEntries"));
        java.util.Map<String, int[]> counts = new java.util.HashMap<>();
        while (entry.find()) counts.put(entry.group(1), new int[] {Integer.parseInt(entry.group(2)), Integer.parseInt(entry.group(3))});
        assertEquals(java.util.Set.of("bread", "arrow"), counts.keySet());
        assertTrue(counts.get("bread")[0] >= 1 && counts.get("bread")[1] <= 12, run.output);
        assertTrue(counts.get("arrow")[0] >= 8 && counts.get("arrow")[1] <= 32 && counts.get("arrow")[1] % 8 == 0, run.output);
    }

    @Test
    void heldLootTableToolOutlinesTheContainersNearby() throws Throwable {
        StartRun held = StartRun.startClient("/give @s minecraft:chest", "slot 2", "use 3 -61 3",
                "/give @s hundred_years_war:loot_table_tool", "tick 2", "client $renderer.LootTableToolRenderer.renderTargets");
        assertTrue(held.output.contains("renderTargets = [RenderTarget[pos=BlockPos{x=3, y=-60, z=3}, hasLootTable=false]]"), held.output);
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

    @Test
    void longbowShootsShieldBlocksAndArmourLowersTheDamage() {
        assertEquals("5", shown("client " + StartRun.serverEntity("@e[type=hundred_years_war:hyw_camel]") + ".getArmorValue"));
        assertEquals("7", shown("client " + StartRun.serverEntity(FOE) + ".getArmorValue"));
        List<Float> health = run.output.lines().filter(l -> l.startsWith("[start] " + PLAYER + "getHealth = ")).map(l -> Float.parseFloat(l.substring(l.indexOf("= ") + 2))).toList();
        assertEquals(20.0F, health.get(0), "the raised shield let a blow through");
        assertTrue(health.get(1) < 20.0F, "the lowered shield still blocked: " + health);
        // Both have 22 health; the 3 damage of the arrow is lowered by the militia's 7 armour.
        assertEquals("19.0", shown("client $" + BANDIT + ".getHealth"));
        assertEquals("19.66", shown("client $" + FOE + ".getHealth"));
        // the item in use on the server and on the client, each time: drawn bow, nothing after the release, raised shield, nothing
        List<String> uses = List.of("1 longbow", "0 air", "1 heater_shield", "0 air");
        assertEquals(List.of(uses, uses), List.of(run.values(PLAYER + "getUseItem"), run.values(OWN_USE)), run.output);
    }

    @Test
    void anotherPlayerCannotDemolishThePlacersBuilding() throws Throwable {
        StartRun placed = StartRun.startClient("/give @s hundred_years_war:building_tool", "slot 2",
                "packet BuildingToolActionPacket PLACE_BUILDING 20,-60,20 hut|0", "tick 200", "login Bob",
                "as Bob " + CPH + "sendBuildingActionPacket " + BUILDINGS + "buildings.keySet.0 DEMOLISH", "tick 400",
                "client " + BUILDINGS + "buildings.size");
        assertTrue(placed.output.contains("buildings.size = 1"), placed.output);
    }

    @Test
    void areaFillLargerThanTheLargestShapeIsRefused() throws Throwable {
        String fill = "packet BuildingToolActionPacket APPLY_PLACEHOLDER_OPERATION null fill";
        StartRun area = StartRun.start("/give @s hundred_years_war:building_tool", "slot 2",
                "packet BuildingToolActionPacket SET_FILL_FIRST_POS 0,-60,0 null", "packet BuildingToolActionPacket SET_FILL_SECOND_POS 100,-30,100 null", fill);
        assertEquals(List.of("message.hundred_years_war.building_tool.area_too_large"), area.chatAfter(fill), area.output);
    }

    @Test
    void lootTableSearchTakesMoreThanOneLetter() throws Throwable {
        // The launcher has no character input: each letter goes to the screen's focused widget, as a typed character does.
        StartRun typed = StartRun.startClient("/give @s minecraft:chest", "slot 2", "use 0 -61 2", "/give @s hundred_years_war:loot_table_tool",
                "turn 0 300", "tick 1", "key V", "tick 1", "mouse 200 160 left", SCREEN + "getFocused.insertText(h)", SCREEN + "getFocused.insertText(y)", SCREEN + "filter");
        assertEquals(List.of("hy"), typed.values(SCREEN + "filter"), typed.output);
    }
}
