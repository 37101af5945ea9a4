// Stand-in for io.redspace.ironsspellbooks.api.util.AnimationHolder (Iron's Spells 'n Spellbooks): names one cast animation, or none, or "pass" (keep the start animation playing).
package io.redspace.ironsspellbooks.api.util;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class AnimationHolder {
    private static final AnimationHolder NONE = new AnimationHolder((ResourceLocation) null, false);
    private static final AnimationHolder PASS = new AnimationHolder((ResourceLocation) null, true);

    /** True for the holder meaning "keep playing the start animation". */
    public final boolean isPass;
    private final ResourceLocation animationId;

    private AnimationHolder(ResourceLocation animationId, boolean isPass) {
        this.animationId = animationId;
        this.isPass = isPass;
    }

    /** A path without a namespace belongs to the mod's own. */
    public AnimationHolder(String path, boolean playOnce) {
        this(path.contains(":") ? ResourceLocation.parse(path) : ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path), false);
    }

    public static AnimationHolder none() {
        return NONE;
    }

    public static AnimationHolder pass() {
        return PASS;
    }

    /** The player-animation id of this animation; empty for none and pass. */
    public Optional<ResourceLocation> getForPlayer() {
        return Optional.ofNullable(animationId);
    }
}
