package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's view of the world: the client level follows the server's (entities, blocks, block entities), each frame
 * renders the units in view and moves the camera and the sound listener, and the mouse and keys drive the RTS freecam (box
 * and click selection, flight and its speed). Three spear men stand at x = 0, 2 and -8, z = 8, in front of the
 * player (who looks along +z), so on the 854x480 window the first two fall in the box and the third to its right.
 */
class ClientViewTest {
    static final String SELECTED = "client $freecam.selection.SelectionHandler.getInstance.getSelectedEntities";
    static final String CAMERA = "client $net.minecraft.client.Minecraft.getInstance.gameRenderer.getMainCamera.getPosition";
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        run = StartRun.startClient(
                "walk 0 -60 8", "/hyw summon spear_man 1 2 Player", "walk 2 -60 8", "/hyw summon spear_man 1 2 Player",
                "walk -8 -60 8", "/hyw summon spear_man 1 2 Player", "walk 0.5 -60 0.5",
                "turn 100 -20", "tick 20", "client $@s.getYRot", "client $@s.getXRot", "turn -100 20", "tick 1",
                "client $render.EntityFootprintRenderer.FACING.keySet", CAMERA,
                "client $net.minecraft.client.Minecraft.getInstance.getSoundManager.soundEngine.listener.getTransform.position",
                // F4, then a box drag over the first two units; W flies the camera, the wheel speeds it up; a click picks one unit.
                "key F4", "tick 2", "mouse 300 150 left press", "mouse 520 400", "tick 1", "mouse 520 400 left release", SELECTED,
                // a small box drawn within the nearer unit
                "mouse 444 250 left press", "mouse 456 295", "tick 1", "mouse 456 295 left release", SELECTED + ".size",
                "key W press", "tick 5", CAMERA, "scroll 3", "client $freecam.Freecam.getSpeedMultiplier", "tick 5", CAMERA,
                "key W release", "mouse 503 320 left", SELECTED, "key F4", "tick 2",
                // A block and its block entity placed on the server reach the client's level.
                "/give @s hundred_years_war:lumber_workstation", "slot 2", "use 5 -61 3", "tick 1",
                "client $net.minecraft.client.Minecraft.getInstance.level.getBlockState(5,-60,3)",
                "client $net.minecraft.client.Minecraft.getInstance.level.getBlockEntity(5,-60,3).getClass.getSimpleName",
                "client $@e[type=hundred_years_war:spear_man,limit=1].level");
    }

    static List<String> values(String expression) {
        return run.values(expression);
    }

    @Test
    void theMouseTurnsThePlayerAndTheFrameMovesCameraAndListener() {
        assertEquals(List.of("15.000001"), values("client $@s.getYRot"), run.output); // 100 pixels at the default sensitivity
        assertEquals(List.of("-3.0"), values("client $@s.getXRot"), run.output);
        String eyes = "(0.5, -58.37999999523163, 0.5)";
        assertEquals(eyes, values(CAMERA).get(0), run.output);
        assertEquals(List.of(eyes), values("client $net.minecraft.client.Minecraft.getInstance.getSoundManager.soundEngine.listener.getTransform.position"), run.output);
    }

    @Test
    void theFramesRunTheRenderersOfTheUnitsInView() {
        String rendered = values("client $render.EntityFootprintRenderer.FACING.keySet").get(0);
        assertEquals(3, rendered.split("SpearManEntity").length - 1, rendered);
        assertFalse(run.output.contains("client tick failed"), run.output);
    }

    @Test
    void aBoxDragSelectsTheUnitsInsideItAndAClickOneUnit() {
        List<String> selected = values(SELECTED);
        assertTrue(selected.get(0).contains("x=0.00") && selected.get(0).contains("x=2.00") && !selected.get(0).contains("x=-8.00"), selected.get(0));
        assertEquals(2, selected.get(0).split("SpearManEntity").length - 1, selected.get(0));
        assertEquals(1, selected.get(1).split("SpearManEntity").length - 1, selected.get(1));
        assertTrue(selected.get(1).contains("x=0.00"), selected.get(1));
    }

    @Test
    void aBoxDrawnWithinAUnitSelectsIt() {
        assertEquals(List.of("1"), values(SELECTED + ".size"), run.output);
    }

    @Test
    void wFliesTheFreecamAndTheWheelChangesItsSpeed() {
        assertEquals(List.of("1.3"), values("client $freecam.Freecam.getSpeedMultiplier"), run.output);
        // 0.4 blocks a tick at speed 1.0, then 0.52 at 1.3
        assertEquals(List.of("(0.5, -58.37999999523163, 0.5)", "(0.5, -58.37999999523163, 2.5)", "(0.5, -58.37999999523163, 5.6000000000000005)"), values(CAMERA), run.output);
    }

    @Test
    void theClientLevelHoldsTheServersBlocksBlockEntitiesAndEntities() {
        assertTrue(values("client $net.minecraft.client.Minecraft.getInstance.level.getBlockState(5,-60,3)").get(0).startsWith("Block{hundred_years_war:lumber_workstation}"), run.output);
        assertEquals(List.of("LumberWorkstationBlockEntity"), values("client $net.minecraft.client.Minecraft.getInstance.level.getBlockEntity(5,-60,3).getClass.getSimpleName"), run.output);
        assertEquals(List.of("ClientLevel[minecraft:overworld]"), values("client $@e[type=hundred_years_war:spear_man,limit=1].level"), run.output);
    }
}
