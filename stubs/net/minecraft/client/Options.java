// Stand-in for net.minecraft.client.Options: the client settings the mod reads (defaults only).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, "key.categories.inventory");
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }
}
