package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client joined to its server: a menu the server opens shows its screen on the client and takes its clicks,
 * client refusals print and the client's game mode follows the server's, a client right click on an entity
 * reaches the server, and the client mixins find their targets.
 */
class ClientServerTest {
    static final String SCREEN = "client $net.minecraft.client.Minecraft.getInstance.screen";
    static final String MOUSE = "client handler.AttributeToolClientHandler.mouse 1 1";
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        run = StartRun.startClient(
                "/give @s hundred_years_war:lumber_workstation", "slot 2", "use 0 -61 4", "/give @s minecraft:oak_log 3", "tick 1",
                "use 0 -60 4", SCREEN, "click 55", "click 0", "tick 1", SCREEN + ".menu.slots.0.getItem", "inventory",
                "walk 20 -60 20", "tick 1", SCREEN,
                "/give @s hundred_years_war:attribute_tool", "tick 1", MOUSE, "/gamemode creative", "tick 1", MOUSE, "/gamemode survival",
                "/give @s hundred_years_war:scroll_archer", "slot 3", "use 22 -61 20", "tick 2", "slot 9", "sneak on",
                "use @e[type=hundred_years_war:archer,limit=1]");
    }

    /** The lines printed after the nth echo of the input line, up to the next input line. */
    static List<String> after(String line, int nth) {
        int from = -1;
        for (int i = 0; i < nth; i++) from = run.output.indexOf("> " + line + "\n", from + 1);
        assertTrue(from >= 0, "input not echoed: " + line);
        int next = run.output.indexOf("\n> ", from + 1);
        return run.output.substring(from, next < 0 ? run.output.length() : next).lines().skip(1).toList();
    }

    @Test
    void aWorkstationMenuOpensOnTheClientAndItsClicksMoveItems() {
        assertTrue(after(SCREEN, 1).get(0).matches(".*\\.LumberWorkstationScreen@\\w+"), run.output);
        assertEquals(List.of("[start] click: slot 55 holds 0 air, carried 3 oak_log"), after("click 55", 1));
        assertEquals(List.of("[start] " + SCREEN + ".menu.slots.0.getItem = 3 oak_log"), after(SCREEN + ".menu.slots.0.getItem", 1));
        assertFalse(after("inventory", 1).get(0).contains("oak_log"), run.output); // the server moved them into the store
        assertEquals(List.of("[start] " + SCREEN + " = null"), after(SCREEN, 2)); // out of reach, the server closed the menu
    }

    @Test
    void aClientRefusalPrintsAndTheGameModeFollowsTheServer() {
        assertEquals(List.of("[actionbar] attribute_tool.hundred_years_war.error.creative_only"), after(MOUSE, 1));
        assertFalse(after(MOUSE, 2).toString().contains("creative_only"), run.output);
    }

    @Test
    void aClientRightClickOnAnEntityReachesTheServer() {
        assertTrue(after("use @e[type=hundred_years_war:archer,limit=1]", 1).contains("[start] use on entity.hundred_years_war.archer: SUCCESS"), run.output);
    }

    @Test
    void clientMixinsFindTheirTargetsInTheStandIn() {
        for (String mixin : new String[] {"HumanoidArmorLayerMixin", "ChineseRepeatingCrossbowFirstPersonMixin", "BuildingMarkerChunkPacketInvalidationMixin",
                "BuildingMarkerClientPacketInvalidationMixin"}) assertFalse(run.output.contains("mixin skipped: " + mixin), run.output);
        assertFalse(run.output.contains("client-side handling of") || run.output.contains("client tick failed"), run.output);
    }
}
