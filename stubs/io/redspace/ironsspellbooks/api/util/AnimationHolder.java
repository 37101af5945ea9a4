// Stand-in for io.redspace.ironsspellbooks.api.util.AnimationHolder (Iron's Spells 'n Spellbooks): names one cast animation.
package io.redspace.ironsspellbooks.api.util;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class AnimationHolder {
    /** True for the holder meaning "keep playing the start animation". */
    public final boolean isPass;
    private final ResourceLocation animationId;

    /** A path without a namespace belongs to the mod's own. */
    public AnimationHolder(String path, boolean playOnce) {
        this.isPass = false;
        this.animationId = path.contains(":") ? ResourceLocation.parse(path)
                : ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path);
    }

    /** The player-animation id of this animation. */
    public Optional<ResourceLocation> getForPlayer() {
        return Optional.of(animationId);
    }
}
