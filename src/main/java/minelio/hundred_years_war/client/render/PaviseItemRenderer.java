/*
 * Renders an item stack as a deployed pavise by raising a per-thread flag around an ordinary
 * static item render. Code that calls deployedProperty during that render sees 1; at any other
 * time it sees 0.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PaviseItemRenderer {

    private static final ThreadLocal<Boolean> DEPLOYED = ThreadLocal.withInitial(() -> false);

    private PaviseItemRenderer() {}

    public static float deployedProperty() {
        return DEPLOYED.get() ? 1.0f : 0.0f;
    }

    public static void renderDeployed(ItemStack stack, PoseStack pose, MultiBufferSource buffer,
                                      int light, int overlay, Level level, int seed) {
        // The earlier value is restored in finally, so nested calls and exceptions never leave the
        // flag stuck at true.
        boolean previous = DEPLOYED.get();
        DEPLOYED.set(true);
        try {
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    stack, ItemDisplayContext.NONE, light, overlay, pose, buffer, level, seed);
        } finally {
            DEPLOYED.set(previous);
        }
    }
}
