/*
 * Replaces the nameplate of quest-named entities with a camera-facing exclamation marker above two
 * lines of text: the custom name and a translated envoy position label. A true result tells the
 * caller this renderer took over, even when it drew nothing.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.CampaignContacts;

public final class QuestNpcNameplateRenderer {
    private static final ResourceLocation MARKER = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/gui/quest_exclamation.png");

    private QuestNpcNameplateRenderer() {
    }

    public static boolean render(Entity entity, PoseStack poses, MultiBufferSource buffers, int packedLight, float partialTick) {
        if (!CampaignContacts.hasQuestName(entity)) return false;
        Minecraft mc = Minecraft.getInstance();
        // 4096 is 64 squared, so invisible entities and those over 64 blocks away get no nameplate
        // at all.
        if (entity.isInvisible() || mc.getEntityRenderDispatcher().distanceToSqr(entity) > 4096.0) return true;

        poses.pushPose();
        // The finally block pops the pose even on the early return when there is no name tag
        // attachment.
        try {
            Vec3 attachment = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getViewYRot(partialTick));
            if (attachment == null) return true;
            poses.translate(attachment.x, attachment.y + 0.5, attachment.z);
            poses.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
            // The negative y scale makes coordinates grow downward, as the font expects.
            poses.scale(0.025f, -0.025f, 0.025f);

            VertexConsumer vertices = buffers.getBuffer(RenderType.text(MARKER));
            // At a scale of 0.025, this 24-unit quad is 0.6 blocks wide. It spans y -39 to -15,
            // above the name at -11 and the label at 1, and is lit full bright.
            vertex(vertices, poses, -12, -39, 0, 0);
            vertex(vertices, poses, -12, -15, 0, 1);
            vertex(vertices, poses, 12, -15, 1, 1);
            vertex(vertices, poses, 12, -39, 1, 0);

            drawLine(mc, entity.getCustomName(), -11, 0xFFFFFFFF, poses, buffers, packedLight);
            drawLine(mc, Component.translatable("campaign.hundred_years_war.envoy.position"), 1, 0xFFFFDD77,
                    poses, buffers, packedLight);
        } finally {
            poses.popPose();
        }
        return true;
    }

    private static void drawLine(Minecraft mc, Component text, int y, int color, PoseStack poses, MultiBufferSource buffers, int light) {
        // Opacity becomes the alpha byte: 0.25 gives 63, or 0x3F000000. Subtracting half the text
        // width centres the line.
        int background = (int) (mc.options.getBackgroundOpacity(0.25f) * 255.0f) << 24;
        mc.font.drawInBatch(text, -mc.font.width(text) / 2.0f, y, color, false, poses.last().pose(), buffers,
                Font.DisplayMode.NORMAL, background, light);
    }

    private static void vertex(VertexConsumer vertices, PoseStack poses, float x, float y, float u, float v) {
        vertices.addVertex(poses.last().pose(), x, y, 0).setColor(255, 255, 255, 255).setUv(u, v).setLight(LightTexture.FULL_BRIGHT);
    }
}
