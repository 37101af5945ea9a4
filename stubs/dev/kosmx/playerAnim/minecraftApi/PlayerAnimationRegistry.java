// Stand-in for dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry (PlayerAnimator): loaded emotes by id (none in the stand-in).
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, KeyframeAnimation> ANIMATIONS = new HashMap<>();

    public static IPlayable getAnimation(ResourceLocation id) {
        return ANIMATIONS.get(id);
    }
}
