package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main config written at the first start holds every key the next start reads, so it is not rewritten again. */
class WiringTest {
    static final Path MAIN_CONFIG = Path.of("config/hundredyearswar/hyw_main.json5");
    static StartRun run;

    @BeforeAll
    static void start() throws Throwable {
        Files.deleteIfExists(MAIN_CONFIG);
        run = StartRun.start("tick 1");
    }

    @Test
    void mainConfigKeepsThePathfindingTaskBudget() throws Exception {
        assertTrue(run.output.contains("Saved main config"), run.output);
        assertTrue(Files.readString(MAIN_CONFIG).contains("\"pathfindingTasksPerTick\": 10,"), "pathfindingTasksPerTick is read but not written");
    }
}
