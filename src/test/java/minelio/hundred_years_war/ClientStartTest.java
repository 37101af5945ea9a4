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
 * The client side joined up to its host: client commands, key mappings, renderers and models (siege engines drawn from
 * the cached mesh); skin pack choices kept in a hand-edited file with a typo.
 */
class ClientStartTest {
    static final Path CLIENT_CONFIG = Path.of("config/hundredyearswar/hyw_client.json5");
    static String clientConfig; // the client config as it was before the run, put back afterwards
    static final Path SKIN_PACK_CONFIG = Path.of("config/hundredyearswar/client_data/entity_skin_packs_client.json5");
    static final String SKIN_PACK_TYPO = "{\n  \"skinPacks\": {\"knights\": false}\n  \"skinEntries\": {}\n}\n"; // a comma missing
    static String skinPackConfig;
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        clientConfig = Files.exists(CLIENT_CONFIG) ? Files.readString(CLIENT_CONFIG) : null;
        skinPackConfig = Files.exists(SKIN_PACK_CONFIG) ? Files.readString(SKIN_PACK_CONFIG) : null;
        Files.createDirectories(SKIN_PACK_CONFIG.getParent());
        Files.writeString(SKIN_PACK_CONFIG, SKIN_PACK_TYPO);
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out"); // the mesh cache's log among what the run prints
        run = StartRun.startClient("/hyw_client spoiler_protection status", "/hyw_client spoiler_protection toggle",
                "/hyw_client debug_render on", "/hyw summon light_cannon 1 1 @s", "tick 1");
    }

    @AfterAll
    static void restoreClientConfig() throws Exception {
        if (clientConfig == null) Files.deleteIfExists(CLIENT_CONFIG);
        else Files.writeString(CLIENT_CONFIG, clientConfig);
        if (skinPackConfig == null) Files.deleteIfExists(SKIN_PACK_CONFIG);
        else Files.writeString(SKIN_PACK_CONFIG, skinPackConfig);
    }

    @Test
    void aSkinPackConfigWithATypoNeitherStopsTheClientStartNorIsOverwritten() throws Exception {
        assertEquals(SKIN_PACK_TYPO, Files.readString(SKIN_PACK_CONFIG));
    }

    @Test
    void clientCommandsReadAndChangeTheClientSettings() {
        // The setting is kept in the client config file, so the toggle is checked against the status read first.
        boolean before = run.chatAfter("/hyw_client spoiler_protection status").get(0).endsWith("state.enabled]");
        assertEquals(List.of("command.hundred_years_war.client.spoiler.saved[command.hundred_years_war.client.state."
                + (before ? "disabled]" : "enabled]")), run.chatAfter("/hyw_client spoiler_protection toggle"));
        assertTrue(run.chatAfter("/hyw_client debug_render on").get(0).contains("state.enabled"), run.output);
    }

    @Test
    void everyEntityTypeGetsARendererAndTheModelLayersBake() {
        assertTrue(run.output.contains("[start] client: 35 key mappings, 13 menu screens, 100 model layers baked, 120 entity and 9 block entity renderers built"), run.output);
    }

    @Test
    void siegeEnginesRenderThroughTheCachedMesh() {
        assertTrue(run.output.contains("HYW rigid entity VBO: first cached mesh uploaded"), run.output);
        assertFalse(run.output.contains("HYW cached entity shader unavailable"), run.output);
    }
}
