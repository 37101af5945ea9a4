// Stand-in for com.mojang.datafixers.DataFixer: the host type the mod compiles and runs against.
package com.mojang.datafixers;

public interface DataFixer {
}
