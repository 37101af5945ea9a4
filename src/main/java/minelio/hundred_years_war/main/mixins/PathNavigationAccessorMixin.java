/*
 * Gives every PathNavigation the PathNavigationAccessor view: install a path directly (replacing
 * the one being followed, without a new search) and reset the stuck timeout. getPath is the
 * navigation's own.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import minelio.hundred_years_war.main.entity.utils.PathNavigationAccessor;

@Mixin(PathNavigation.class)
public abstract class PathNavigationAccessorMixin implements PathNavigationAccessor {
    @Shadow protected Path path;

    @Shadow private void resetStuckTimeout() {throw new AssertionError();}

    @Override
    public void setPath(Path path) {
        this.path = path;
    }

    @Override
    public void resetPathTimeout() {
        resetStuckTimeout();
    }
}
