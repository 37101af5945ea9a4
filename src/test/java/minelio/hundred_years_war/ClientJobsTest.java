package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Client jobs joined up to the host: the conqueror's manual, the main menu, settings and player
 * overview, key mappings, HUD and command markers, combat sounds and visuals sent by the server (unit voices too).
 * Screens are followed through Minecraft.screen, buttons pressed as a click would, keys typed by name.
 */
class ClientJobsTest {
    static final String SCREEN = "client $net.minecraft.client.Minecraft.getInstance.screen";
    static final String UNIT = "@e[type=hundred_years_war:spear_man]";
    static final String MILITIA = "@e[type=hundred_years_war:militia]";
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        run = StartRun.startClient(
                // the manual (hotbar slot 1) is used; its Back at the root leads to the main menu, then Settings, Back, Close.
                "slot 1", "use", SCREEN, SCREEN + ".children.size", SCREEN + ".children.3.onPress()", SCREEN,
                SCREEN + ".children.4.onPress()", SCREEN, SCREEN + ".children.0.active", SCREEN + ".children.2.onPress()", SCREEN,
                SCREEN + ".children.5.onPress()", SCREEN,
                // The wheel key (Left Alt) opens the command wheel, its Overview button the player overview, Escape closes it.
                "key LEFT_ALT", "tick 1", SCREEN, SCREEN + ".children.13.onPress()", SCREEN, "client $army.ArmyClientState.recruitment",
                "key ESCAPE", SCREEN,
                // C toggles team colours, F4 freecam, whose HUD hides the cursor for the crosshair of an armed command.
                "key C", "tick 1", "client $freecam.config.keys.HotKeyManager.getTeamColorMode", "key F4", "tick 2",
                "client $freecam.Freecam.isEnabled", "client freecam.config.keys.HotKeyManager.setCurrentActive attack", "tick 1",
                "client $freecam.ui.CustomCrosshairHandler.isCursorHidden", "key F4", "tick 2", "client $freecam.Freecam.isEnabled",
                // Command markers: a squad selected on the server is the client's selection; a move predicts its marker, the server acknowledges it.
                "/hyw summon spear_man 1 2 Player", "tick 1", "/hyw add_to_squad 1 " + UNIT, "packet SquadSelectPacket 1", "tick 1",
                "client network.ClientPacketHandler.sendMoveCommandPacket 6.5,-60,0.5 false",
                "client $freecam.selection.SelectionHandler.getInstance.getCombinedTargetMap.size", "tick 2",
                "client $freecam.selection.SelectionHandler.getInstance.markerRevisions",
                // a handgonne shot, a crewed bombard on the move, the spear man killing a militia.
                "/give @s hundred_years_war:handgonne", "/give @s hundred_years_war:bullet 4", "slot 2", "use",
                "client $particle.GunpowderMuzzleEffects.PENDING.size", "client $sound.GunpowderSounds.ACTIVE.size",
                "/hyw summon bombard 1 1 @s", "/hyw summon siege_engineer 1 1 @s", "tick 100", "packet SelectionPacket @e[type=hundred_years_war:bombard]",
                "packet MoveCommandPacket 10.5,-60,10.5 false false loose", "tick 5", "client $sound.SiegeSounds.ACTIVE",
                "client $sound.SiegeSounds.ACTIVE.values.0.age",
                "/hyw summon militia 1 1", "/hyw diplomacy assign " + MILITIA + " hostile", "/hyw strategy " + MILITIA + " cease_fire", "tick 300",
                "client $net.minecraft.client.Minecraft.getInstance.particleEngine.particles", "client $sound.CombatSoundCooldowns.NEXT_ALLOWED");
    }

    /** What the client held for the expression, each time it was printed. */
    static List<String> values(String expression) {
        return run.values(expression);
    }

    static List<String> screens() {
        return values(SCREEN).stream().map(s -> s.replaceAll("^.*\\.|@\\w+$", "")).toList();
    }

    @Test
    void theManualItemOpensTheManual() {
        assertEquals("ManualUI", screens().get(0), run.output);
        assertEquals(List.of("7"), values(SCREEN + ".children.size"), run.output); // index, search, article and four footer buttons
    }

    @Test
    void mainMenuSettingsAndPlayerOverviewOpen() {
        assertEquals(List.of("CustomUI", "HywSettingsScreen", "CustomUI", "null", "CommandWheelUI", "PlayerOverviewScreen", "null"),
                screens().subList(1, 8), run.output);
        assertEquals(List.of("true"), values(SCREEN + ".children.0.active"), run.output); // the unit config button, live with a player
        String overview = values("client $army.ArmyClientState.recruitment").get(0);
        assertTrue(overview.contains("Kind:\"recruitment\"") && overview.contains("Reputation:0"), overview);
    }

    @Test
    void keyMappingsReachTheirActionsAndTheHud() {
        assertEquals(List.of("true"), values("client $freecam.config.keys.HotKeyManager.getTeamColorMode"), run.output);
        assertEquals(List.of("true", "false"), values("client $freecam.Freecam.isEnabled"), run.output);
        assertEquals(List.of("true"), values("client $freecam.ui.CustomCrosshairHandler.isCursorHidden"), run.output);
    }

    @Test
    void aMoveOrderShowsItsMarkerAndTheServerAcknowledgesIt() {
        assertEquals(List.of("1"), values("client $freecam.selection.SelectionHandler.getInstance.getCombinedTargetMap.size"), run.output);
        assertTrue(values("client $freecam.selection.SelectionHandler.getInstance.markerRevisions").get(0).matches("\\{SpearManEntity.*=1}"), run.output);
    }

    @Test
    void combatSoundsAndVisualsReachTheClient() {
        assertEquals(List.of("1"), values("client $particle.GunpowderMuzzleEffects.PENDING.size"), run.output);
        assertEquals(List.of("1"), values("client $sound.GunpowderSounds.ACTIVE.size"), run.output);
        assertTrue(values("client $sound.SiegeSounds.ACTIVE").get(0).contains("lane=0]="), run.output); // the rolling loop
        assertTrue(Integer.parseInt(values("client $sound.SiegeSounds.ACTIVE.values.0.age").get(0)) > 0, run.output); // playing: ticked each frame
        assertTrue(values("client $net.minecraft.client.Minecraft.getInstance.particleEngine.particles").get(0).contains("BloodSprayParticle"), run.output);
        // the militia's hurt or death cry, played on the server, reached the client and passed the combat sounds' range check at the camera
        assertTrue(values("client $sound.CombatSoundCooldowns.NEXT_ALLOWED").get(0).contains("hundred_years_war:unit_hurt_"), run.output);
        assertFalse(run.output.contains("client tick failed") || run.output.contains("client-side work of a packet failed")
                || run.output.contains("client-side handling of"), run.output);
    }
}
