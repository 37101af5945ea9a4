package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sneak interactions and their hints, spoiler unlocks, two editor saves in a row, custom skins
 * uploaded and downloaded and a pack assignment, all from the editor behind the supporter check.
 */
class InteractionsUnlocksAndSkinsTest {
    static final String SCREEN = "client $net.minecraft.client.Minecraft.getInstance.screen";
    static final String NEAR = "@e[type=hundred_years_war:militia,sort=nearest,limit=1]";
    static final String FAR = "@e[type=hundred_years_war:militia,sort=furthest,limit=1]";
    static final Path SKINS = Path.of("config/hundredyearswar/textures");
    static final Path UNLOCKS = Path.of("config/hundredyearswar/spoiler_unlocks.json");
    static final Path PRESET = Path.of("config/hundredyearswar/unit_config/presets/default.json");
    static String preset; // the preset file as it was before the run, put back afterwards
    static byte[] skinA;
    static byte[] skinB;
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        Files.deleteIfExists(UNLOCKS);
        preset = Files.exists(PRESET) ? Files.readString(PRESET) : null;
        Files.createDirectories(SKINS);
        skinA = png(64, 0xFF0000FF);
        skinB = png(64, 0xFF00FF00);
        Files.write(SKINS.resolve("test_a.png"), skinA);
        Files.write(SKINS.resolve("test_b.png"), skinB);
        Files.write(SKINS.resolve("test_small.png"), png(32, 0xFFFF0000)); // not the unit's size: never offered
        run = StartRun.startClient(
                // two units of the player, each looked at while sneaking; the attack key gives the held helmet.
                "/hyw summon militia 1 0 Player", "walk 0.5 -60 -1.5", "/hyw summon militia 1 0 Player", "walk 0.5 -60 -3.5",
                "/give @s minecraft:iron_helmet", "slot 2", "sneak on", "tick 3", "client $utils.EquipmentReplacementClientHelper.cachedRecallHintResult",
                "click left", "/give @s minecraft:iron_helmet", "walk 0.5 -60 -0.9", "tick 2", "click left",
                "sneak off", "/give @s minecraft:iron_chestplate", "tick 2", "click left", "inventory",
                "client $" + NEAR + ".getItemBySlot(HEAD)", "client $" + FAR + ".getItemBySlot(HEAD)",
                // two protected items and one that is not.
                "/give @s hundred_years_war:memento_bandit", "/give @s hundred_years_war:classy_saber", "/give @s hundred_years_war:iron_saber",
                "tick 1", "client $spoiler.ClientSpoilerUnlocks.UNLOCKED",
                // the unit config editor from the main menu's settings: two saves of the first entry, then a broken one.
                "slot 1", "use", SCREEN + ".children.3.onPress()", SCREEN + ".children.4.onPress()", SCREEN + ".children.0.onPress()", "tick 1",
                SCREEN + ".save()", SCREEN + ".status", SCREEN + ".save()", SCREEN + ".status", SCREEN + ".revision",
                SCREEN + ".document.addProperty(raceId;BadRace)", SCREEN + ".save()", SCREEN + ".status",
                // the skin button shows the supporter screen until a test grants the permission.
                "use " + NEAR, SCREEN + ".openSupportScreen()", SCREEN + ".getClass.getSimpleName",
                "client skin.TestSupporter.grant", "use " + NEAR, SCREEN + ".openSupportScreen()", SCREEN + ".getClass.getSimpleName",
                SCREEN + ".children.0.onPress()", SCREEN + ".children.5.onPress()", SCREEN + ".children.7.onPress()", "tick 2",
                "use " + FAR, SCREEN + ".openSupportScreen()", SCREEN + ".children.0.onPress()", SCREEN + ".children.6.onPress()",
                SCREEN + ".children.7.onPress()", "tick 2",
                "client render.skin.EntitySkinTextureManager.resolveTexture $" + NEAR + ".getCustomSkinId $" + NEAR,
                "client render.skin.EntitySkinTextureManager.resolveTexture $" + FAR + ".getCustomSkinId $" + FAR, "tick 2",
                "client $render.skin.EntitySkinTextureManager.LOADED.keySet",
                // A built-in skin that a pack lists (in its folder) is assigned as that pack's entry.
                "use " + NEAR, SCREEN + ".openSupportScreen()", SCREEN + ".children.5.onPress()", SCREEN + ".children.5.onPress()", SCREEN + ".children.6.onPress()",
                "tick 1", "client $" + NEAR + ".getAssignedPackSkinId",
                // with an empty hand the use key while sneaking recalls the unit looked at into its scroll (the skin screen closed).
                "key ESCAPE", "walk 0.5 -60 -0.9", "slot 9", "sneak on", "tick 2", "click right", "tick 1", "inventory");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String name : List.of("test_a.png", "test_b.png", "test_small.png")) Files.deleteIfExists(SKINS.resolve(name));
        Files.deleteIfExists(UNLOCKS);
        if (preset == null) Files.deleteIfExists(PRESET);
        else Files.writeString(PRESET, preset);
    }

    static byte[] png(int size, int argb) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static List<String> values(String expression) {
        String prefix = "[start] " + expression + " = ";
        return run.output.lines().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).toList();
    }

    @Test
    void sneakAttackGivesTheHeldItemSneakUseRecallsAndTheRecallHintIsAsked() {
        assertEquals(List.of("true"), values("client $utils.EquipmentReplacementClientHelper.cachedRecallHintResult"), run.output);
        assertEquals(List.of("key.attack: taken by the mod", "key.attack: taken by the mod", "key.attack: passed on to the game"),
                run.output.lines().filter(l -> l.startsWith("[start] key.attack")).map(l -> l.substring(8)).toList(), run.output);
        assertEquals(List.of("1 iron_helmet", "1 iron_helmet"), List.of(values("client $" + NEAR + ".getItemBySlot(HEAD)").get(0),
                values("client $" + FAR + ".getItemBySlot(HEAD)").get(0)), run.output);
        assertTrue(run.output.contains("1 minecraft:iron_chestplate"), run.output); // not sneaking: the chestplate stays with the player
        assertTrue(run.output.contains("> click right\n[start] key.use: taken by the mod"), run.output);
        assertTrue(run.output.substring(run.output.lastIndexOf("[start] inventory:")).contains("hundred_years_war:scroll_militia"), run.output);
    }

    @Test
    void protectedItemsAreUnlockedOnTheClient() {
        assertEquals(List.of("[hundred_years_war:classy_saber, hundred_years_war:memento_bandit]"), values("client $spoiler.ClientSpoilerUnlocks.UNLOCKED"), run.output);
    }

    @Test
    void twoSavesInARowBothSaveAndABrokenDocumentIsRefused() {
        List<String> status = values(SCREEN + ".status");
        assertEquals(List.of("translation{key='unit_config.hundred_years_war.saved', args=[]}", "translation{key='unit_config.hundred_years_war.saved', args=[]}"),
                status.subList(0, 2), run.output);
        assertEquals(List.of("2"), values(SCREEN + ".revision"), run.output);
        assertTrue(status.get(2).contains("error.invalid"), run.output);
    }

    @Test
    void customSkinsAreUploadedStoredAndDownloaded() throws Exception {
        assertEquals(List.of("SupporterSkinScreen", "EntitySkinEditScreen"), values(SCREEN + ".getClass.getSimpleName"), run.output);
        String loaded = values("client $render.skin.EntitySkinTextureManager.LOADED.keySet").get(0); // built from the downloaded bytes
        for (byte[] skin : List.of(skinA, skinB)) {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(skin));
            assertTrue(Files.isRegularFile(run.world.resolve("hyw_synced_skins/" + hash + ".png")), hash);
            assertTrue(loaded.contains(":" + hash), loaded);
        }
        assertEquals(List.of("mercenary/mercenary1m.png"), values("client $" + NEAR + ".getAssignedPackSkinId"), run.output);
    }

    @Test
    void skinSearchTakesMoreThanOneLetter() throws Throwable {
        // The launcher has no character input: each letter goes to the screen's focused widget, as a typed character does.
        StartRun typed = StartRun.startClient("/hyw summon militia 1 0 Player", "walk 0.5 -60 -1.5", "client skin.TestSupporter.grant", "use " + NEAR,
                SCREEN + ".openSupportScreen()", "mouse 600 96 left", SCREEN + ".getFocused.insertText(t)", SCREEN + ".getFocused.insertText(e)", SCREEN + ".query");
        assertEquals(List.of("te"), typed.values(SCREEN + ".query"), typed.output);
    }
}
