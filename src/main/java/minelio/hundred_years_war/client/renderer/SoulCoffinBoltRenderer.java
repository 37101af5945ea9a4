/*
 * Draws a glowing comet ribbon for the bolt: a rounded cap ahead of the interpolated position,
 * then a tail that follows the entity's trail positions and tapers to nothing. render builds
 * parallel arrays of centers, side vectors, widths and intensities. The head points come first,
 * then the tail points, and each neighbouring pair becomes eight colored quads across the ribbon.
 * Every ribbon edge is kept perpendicular to the view, so the comet faces the camera from any
 * angle. The quads go to a private render type with no texture.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import minelio.hundred_years_war.main.entity.entities.projectile.SoulCoffinBoltEntity;

public class SoulCoffinBoltRenderer extends EntityRenderer<SoulCoffinBoltEntity> {
    /**
     * Number of points on the quarter-circle cap in front of the head; with 6, the cap angles are
     * 0, 15, 30, 45, 60 and 75 degrees.
     */
    private static final int HEAD_STEPS = 6;
    /**
     * Upper bound on trail points added behind the head.
     */
    private static final int TAIL_SAMPLES = 16;
    private static final double HEAD_RADIUS = 0.65D;
    /**
     * Longest tail, measured along the trail in blocks; the last point is clipped to land exactly
     * at this distance.
     */
    private static final double TAIL_LENGTH = 6.5D;
    /**
     * Nine offsets across the ribbon from one edge to the other, giving eight strips; RED, GREEN
     * and ALPHA use the same index, so the centre is brightest and alpha falls to 0 at both edges.
     */
    private static final float[] ACROSS = {-1.0F, -0.80F, -0.45F, -0.18F, 0.0F, 0.18F, 0.45F, 0.80F, 1.0F};
    private static final float[] RED = {0.02F, 0.03F, 0.12F, 0.65F, 0.95F, 0.65F, 0.12F, 0.03F, 0.02F};
    private static final float[] GREEN = {0.45F, 0.65F, 0.90F, 1.0F, 1.0F, 1.0F, 0.90F, 0.65F, 0.45F};
    private static final float[] ALPHA = {0.0F, 0.12F, 0.45F, 0.80F, 0.95F, 0.80F, 0.45F, 0.12F, 0.0F};

    public SoulCoffinBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The comet render type uses only position and color, so this location is never sampled by
     * render.
     */
    @Override
    public ResourceLocation getTextureLocation(SoulCoffinBoltEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(SoulCoffinBoltEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        // Interpolates between the previous and current tick positions so the bolt moves smoothly
        // between ticks.
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        Vec3 cameraPos = this.entityRenderDispatcher.camera.getPosition();
        Vec3 toCamera = cameraPos.subtract(origin).normalize();
        Vec3 movement = entity.getDeltaMovement();
        // Removes the part of the velocity that points at the camera, leaving the direction the
        // tail appears to run on screen.
        Vec3 tail = movement.subtract(toCamera.scale(movement.dot(toCamera)));
        // When the bolt is still or flies straight along the view line, the camera's up vector is
        // used so the cap still has a direction.
        if (tail.lengthSqr() < 1.0E-6D) {
            Vector3f fallback = new Vector3f(0.0F, 1.0F, 0.0F)
                    .rotate(this.entityRenderDispatcher.cameraOrientation());
            tail = new Vec3(fallback.x(), fallback.y(), fallback.z());
        }
        tail = tail.normalize();
        // Sideways axis on screen, along which the ribbon gets its width.
        Vec3 side = toCamera.cross(tail).normalize();
        if (side.lengthSqr() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }

        // Pulses the head radius by ±4% over time; adding the entity id shifts the phase so bolts
        // do not pulse in step.
        double headRadius = HEAD_RADIUS * (1.0D + 0.04D
                * Mth.sin((entity.tickCount + partialTick) * 0.70F + entity.getId()));
        // 6 cap points + 1 origin + 16 tail points + 1 spare for the stub tail gives 24 slots.
        int maxPoints = 2 + HEAD_STEPS + TAIL_SAMPLES;
        Vec3[] centers = new Vec3[maxPoints];
        Vec3[] sides = new Vec3[maxPoints];
        double[] distances = new double[maxPoints];
        double[] widths = new double[maxPoints];
        float[] intensities = new float[maxPoints];
        // For i = 3 the angle is 45 degrees, so the point sits 0.707·r ahead of the origin with
        // half-width 0.707·r. At i = 0 the width is 0, which forms the tip of the cap.
        for (int i = 0; i < HEAD_STEPS; ++i) {
            double angle = i * Math.PI / (HEAD_STEPS * 2.0D);
            centers[i] = origin.add(tail.scale(headRadius * Math.cos(angle)));
            sides[i] = side;
            widths[i] = headRadius * Math.sin(angle);
            intensities[i] = (float) Math.sin(angle);
        }
        // Widest point of the ribbon; distances stay 0 for every head slot, so the tail is
        // measured from here.
        centers[HEAD_STEPS] = origin;
        sides[HEAD_STEPS] = side;
        widths[HEAD_STEPS] = headRadius;
        intensities[HEAD_STEPS] = 1.0F;

        // Walks back along the trail at arguments 0.6, 1.2, … and appends each point with its
        // distance measured along the path so far.
        int sampleCount = HEAD_STEPS + 1;
        for (int i = 1; i <= TAIL_SAMPLES; ++i) {
            Vec3 next = entity.getTrailPosition(i * 0.6F, partialTick);
            Vec3 step = next.subtract(centers[sampleCount - 1]);
            double segment = step.length();
            // Stops when a point repeats the last one or jumps more than 8 blocks, so a missing or
            // broken trail never stretches the ribbon.
            if (segment < 1.0E-4D || segment > 8.0D) {
                break;
            }
            // Example: with 6.0 blocks already covered and a 1.0 block segment, remaining is 0.5,
            // so the point is placed halfway along the segment at distance 6.5 and the loop ends.
            double remaining = TAIL_LENGTH - distances[sampleCount - 1];
            centers[sampleCount] = segment <= remaining
                    ? next
                    : centers[sampleCount - 1].add(step.scale(remaining / segment));
            distances[sampleCount] = distances[sampleCount - 1] + Math.min(segment, remaining);
            sampleCount++;
            if (segment >= remaining) {
                break;
            }
        }
        // With no usable trail, a stub one head radius long is placed behind the origin, so the
        // tail taper always has a non-zero length.
        if (sampleCount == HEAD_STEPS + 1) {
            centers[sampleCount] = origin.subtract(tail.scale(headRadius));
            distances[sampleCount++] = headRadius;
        }
        double cometLength = distances[sampleCount - 1];
        // Each tail point gets its own side vector; the direction comes from its neighbours on
        // both sides and is crossed with the view line to that point.
        for (int i = HEAD_STEPS + 1; i < sampleCount; ++i) {
            Vec3 direction = centers[Math.min(i + 1, sampleCount - 1)].subtract(centers[i - 1]);
            Vec3 currentSide = direction.cross(cameraPos.subtract(centers[i]));
            if (currentSide.lengthSqr() < 1.0E-8D) {
                currentSide = sides[i - 1];
            } else {
                currentSide = currentSide.normalize();
            }
            // Flips the side to agree with the previous one, so the ribbon does not twist into a
            // bow tie.
            if (currentSide.dot(sides[i - 1]) < 0.0D) currentSide = currentSide.scale(-1.0D);
            sides[i] = currentSide;
            // Example: halfway along, local = 0.5, which gives width ≈ 0.555·r and intensity ≈
            // 0.637; at the tail end both are 0.
            double local = Math.max(0.0D, 1.0D - distances[i] / cometLength);
            widths[i] = headRadius * Math.pow(local, 0.85D);
            intensities[i] = (float) Math.pow(local, 0.65D);
        }

        VertexConsumer consumer = bufferSource.getBuffer(CometRenderType.COMET);
        for (int i = 0; i < sampleCount - 1; ++i) {
            // Positions are taken relative to the origin, because the pose stack given to an
            // entity renderer is already placed at the entity.
            Vec3 start = centers[i].subtract(origin);
            Vec3 end = centers[i + 1].subtract(origin);
            // Each consecutive pair of points makes eight quads, one per strip between
            // neighbouring ACROSS offsets.
            for (int j = 0; j < ACROSS.length - 1; ++j) {
                ribbonVertex(poseStack.last(), consumer, start, sides[i], widths[i], intensities[i], j);
                ribbonVertex(poseStack.last(), consumer, end, sides[i + 1], widths[i + 1], intensities[i + 1], j);
                ribbonVertex(poseStack.last(), consumer, end, sides[i + 1], widths[i + 1], intensities[i + 1], j + 1);
                ribbonVertex(poseStack.last(), consumer, start, sides[i], widths[i], intensities[i], j + 1);
            }
        }
        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Offsets the center along side by width times the ACROSS value; red rises with intensity from
     * 25% to full, blue is always 1, and alpha fades with both position and intensity.
     */
    private static void ribbonVertex(PoseStack.Pose pose, VertexConsumer consumer, Vec3 center, Vec3 side,
            double width, float intensity, int sample) {
        Vec3 position = center.add(side.scale(width * ACROSS[sample]));
        consumer.addVertex(pose.pose(), (float) position.x, (float) position.y, (float) position.z)
                .setColor(RED[sample] * (0.25F + 0.75F * intensity),
                        GREEN[sample], 1.0F, ALPHA[sample] * intensity);
    }

    /**
     * Subclasses RenderType to reach its protected create and state constants. The result has no
     * culling, so the ribbon shows from both faces. It is depth tested but writes only color, so
     * it hides behind terrain without hiding what lies behind it.
     */
    private static final class CometRenderType extends RenderType {
        private static final RenderType COMET = create("hyw_soul_comet",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 16384, false, false,
                CompositeState.builder()
                        .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setOutputState(MAIN_TARGET)
                        .createCompositeState(false));

        private CometRenderType() {
            super("hyw_soul_comet", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    16384, false, false, () -> {}, () -> {});
        }
    }
}
