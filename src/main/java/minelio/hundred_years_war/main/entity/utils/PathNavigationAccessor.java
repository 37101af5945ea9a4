/*
 * Lets callers install or read a navigation's path and reset its path timeout.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.level.pathfinder.Path;

public interface PathNavigationAccessor {
    void setPath(Path path);
    void resetPathTimeout();
    Path getPath();
}
