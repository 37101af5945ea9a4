/*
 * Extra cast visual for the mod's Iron's Spells mages, drawn after the mage itself: while the
 * client-synced cast state says the mage is casting, a slowly turning rune ring (two squares
 * turned 45 degrees apart and a circle) lies on the ground around its feet, and grows in over the
 * first ticks of the cast. Nothing is drawn without Iron's Spellbooks or outside a cast.
 */
package minelio.hundred_years_war.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.render.NavyDebugRenderer;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;

public final class HywIronSpellNpcVisualCompat {
    private static final int CIRCLE_SEGMENTS = 24;
    private static final Map<LivingEntity, Integer> CAST_START_TICKS = new WeakHashMap<>();

    private HywIronSpellNpcVisualCompat() {
    }

    public static void renderSpellHelper(LivingEntity entity, PoseStack poseStack, MultiBufferSource buffer, float partialTicks) {
        if (!(entity instanceof IronMageEntity mage) || !mage.isClientCasting() || !IronsSpellbooksIntegration.isModLoaded()) {
            CAST_START_TICKS.remove(entity);
            return;
        }
        float age = entity.tickCount + partialTicks;
        int castStart = CAST_START_TICKS.computeIfAbsent(entity, e -> e.tickCount);
        float radius = 0.9F * Mth.clamp((entity.tickCount - castStart + partialTicks) / 6.0F, 0.35F, 1.0F);
        VertexConsumer consumer = buffer.getBuffer(RenderType.lines());
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.02F, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(age * 2.0F));
        float r = 0.65F;
        float g = 0.35F;
        float b = 1.0F;
        for (int square = 0; square < 2; square++) {
            double offset = square * Math.PI / 4.0D;
            for (int corner = 0; corner < 4; corner++) {
                NavyDebugRenderer.line(poseStack, consumer, ringPoint(radius, offset + corner * Math.PI / 2.0D),
                        ringPoint(radius, offset + (corner + 1) * Math.PI / 2.0D), r, g, b);
            }
        }
        for (int segment = 0; segment < CIRCLE_SEGMENTS; segment++) {
            NavyDebugRenderer.line(poseStack, consumer, ringPoint(radius, segment * Mth.TWO_PI / CIRCLE_SEGMENTS),
                    ringPoint(radius, (segment + 1) * Mth.TWO_PI / CIRCLE_SEGMENTS), r, g, b);
        }
        poseStack.popPose();
    }

    private static Vec3 ringPoint(double radius, double angle) {
        return new Vec3(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }
}
