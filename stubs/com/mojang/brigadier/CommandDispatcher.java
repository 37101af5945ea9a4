// Stand-in for com.mojang.brigadier.CommandDispatcher: holds the command tree, parses input against it, runs the matched handler and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {}

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds a top-level command; a second registration of the same literal is merged into the first. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /** A parse result: the executable node reached and the arguments read on the way. */
    public static final class Parsed<S> {
        public final CommandNode<S> node;
        public final Map<String, Object> arguments;

        Parsed(CommandNode<S> node, Map<String, Object> arguments) {
            this.node = node;
            this.arguments = arguments;
        }
    }

    /** Parses the input and runs the handler of the node it ends on; returns the handler's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(input, source);
        // The context holds only source, input and arguments; unlike the real dispatcher, there
        // are no node ranges, child contexts, redirects or forks.
        return parsed.node.getCommand().run(new CommandContext<>(source, input, parsed.arguments));
    }

    /** Finds the first (in registration order) way to read the whole input that ends on an executable node the source may use. */
    public Parsed<S> parse(String input, S source) throws CommandSyntaxException {
        // The real dispatcher's parse returns results that hold the errors and leaves throwing to
        // execute; this parse throws, keeping only the error whose cursor got furthest.
        CommandSyntaxException[] best = new CommandSyntaxException[1];
        Parsed<S> parsed = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>(), best);
        if (parsed != null) return parsed;
        throw best[0] != null ? best[0] : new CommandSyntaxException("Unknown or incomplete command", input, input.length());
    }

    private Parsed<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, CommandSyntaxException[] best) {
        int start = reader.getCursor();
        // The real dispatcher parses every relevant child and keeps the best-ranked outcome, so
        // overlapping branches may resolve differently here.
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                remember(best, e);
                continue;
            } catch (RuntimeException e) {
                remember(best, CommandSyntaxException.at(reader, "Incorrect argument for command: " + e.getMessage()));
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) return new Parsed<>(child, childArguments);
                remember(best, CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error"));
                continue;
            }
            reader.skip();
            if (!reader.canRead()) {
                remember(best, CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error"));
                continue;
            }
            Parsed<S> deeper = parseNodes(child, reader, source, childArguments, best);
            if (deeper != null) return deeper;
        }
        // Nothing fitted here: report it at this word unless a branch got further.
        reader.setCursor(start);
        remember(best, CommandSyntaxException.at(reader, node == root ? "Unknown command" : "Incorrect argument for command"));
        return null;
    }

    private static void remember(CommandSyntaxException[] best, CommandSyntaxException e) {
        if (best[0] == null || e.getCursor() > best[0].getCursor()) best[0] = e;
    }

    private void collect(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, List<Suggestions> found) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            boolean parsed;
            try {
                child.parse(reader, childArguments);
                parsed = reader.canRead() && reader.peek() == ' ';
            } catch (CommandSyntaxException | RuntimeException e) {
                parsed = false;
            }
            if (parsed) {
                reader.skip();
                collect(child, reader, source, childArguments, found);
            } else if (reader.getString().indexOf(' ', start) < 0) {
                try {
                    CommandContext<S> context = new CommandContext<>(source, reader.getString(), childArguments);
                    found.add(child.listSuggestions(context, new SuggestionsBuilder(reader.getString(), start)).join());
                } catch (CommandSyntaxException | RuntimeException ignored) {
                    // A provider that fails offers nothing.
                }
            }
        }
    }
}
