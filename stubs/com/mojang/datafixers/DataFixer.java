// Stand-in for com.mojang.datafixers.DataFixer: upgrades saved data between versions (the stand-in has no fixes to apply).
package com.mojang.datafixers;

public interface DataFixer {
    /** Returns the input unchanged: no version-upgrade rules exist in the stand-in. */
    default <T> T update(Object type, T input, int fromVersion, int toVersion) { return input; }
}
