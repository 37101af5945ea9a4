package minelio.hundred_years_war;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.HywLauncher;

/**
 * Starts the mod the way the launcher does (mixins applied, registries filled, server with one
 * operator player), feeds it input lines and keeps what it printed. The launcher starts once per
 * JVM, so each test class makes one run (surefire forks a JVM per test class).
 */
public final class StartRun {
    public final String output;
    public final Path world;

    private StartRun(String output, Path world) {
        this.output = output;
        this.world = world;
    }

    public static StartRun start(String... lines) throws Throwable {
        return run(false, lines);
    }

    /** As {@link #start}, with this process also playing the client (client registrations, client commands). */
    public static StartRun startClient(String... lines) throws Throwable {
        return run(true, lines);
    }

    private static StartRun run(boolean client, String... lines) throws Throwable {
        return launch(Files.createTempDirectory("hyw-world"), client, lines);
    }

    /** As {@link #startClient}, with the optional mods (comma-separated ids) that the start's --mods switch reports loaded. */
    public static StartRun startClientWithMods(String mods, String... lines) throws Throwable {
        return launch(Files.createTempDirectory("hyw-world"), true, lines, "--mods", mods);
    }

    /** As {@link #start}, in a world folder the test has prepared (per-world files written before the start). */
    public static StartRun startIn(Path world, String... lines) throws Throwable {
        return launch(world, false, lines);
    }

    /** As {@link #startIn}, with this process also playing the client. */
    public static StartRun startClientIn(Path world, String... lines) throws Throwable {
        return launch(world, true, lines);
    }

    private static StartRun launch(Path world, boolean client, String[] lines, String... switches) throws Throwable {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(world.toFile()))); // the run's world folder goes with the test's JVM
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            HywLauncher.launch(java.util.stream.Stream.concat(java.util.stream.Stream.of(client ? new String[] {"--client", "--world", world.toString()} : new String[] {"--world", world.toString()}), java.util.stream.Stream.of(switches)).toArray(String[]::new));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        out.print(text);
        return new StartRun(text, world);
    }

    private static void delete(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) for (java.io.File child : children) delete(child);
        file.delete();
    }

    /** A "$…" expression for the server's entity that the selector finds (what the client holds is its copy). */
    public static String serverEntity(String selector) {
        return "$net.neoforged.fml.loading.HywGameStart.player.serverLevel.getEntity(" + selector + ")";
    }

    /** What the client held for a "client $…" expression, each time it was printed. */
    public List<String> values(String expression) {
        String prefix = "[start] " + expression + " = ";
        return output.lines().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).toList();
    }

    /** The messages the player received after the given input line, up to the next input line. */
    public List<String> chatAfter(String line) {
        int from = output.indexOf("> " + line + "\n");
        if (from < 0) throw new AssertionError("input not echoed: " + line);
        int next = output.indexOf("\n> ", from + 1);
        String part = output.substring(from, next < 0 ? output.length() : next);
        return part.lines().filter(l -> l.startsWith("[chat] ")).map(l -> l.substring(7)).toList();
    }
}
