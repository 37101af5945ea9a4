// Stand-in for com.mojang.brigadier.suggestion.Suggestions: the completions offered for a position in the input.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = list; }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }

    /** Joins several results, dropping repeated texts and keeping the first-seen order. */
    public static Suggestions merge(List<Suggestions> all) {
        Map<String, Suggestion> seen = new LinkedHashMap<>();
        for (Suggestions suggestions : all) for (Suggestion s : suggestions.list) seen.putIfAbsent(s.getText(), s);
        return new Suggestions(new ArrayList<>(seen.values()));
    }
}
