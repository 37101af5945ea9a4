package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client side joined up to its host: J16 client commands, J49 key mappings, J50 renderers and models. */
class ClientStartTest {
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        run = StartRun.startClient("/hyw_client spoiler_protection status", "/hyw_client spoiler_protection toggle",
                "/hyw_client debug_render on");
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
}
