// Stand-in for com.mojang.brigadier.suggestion.SuggestionProvider: the host type the mod compiles and runs against.
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<S> {
}
