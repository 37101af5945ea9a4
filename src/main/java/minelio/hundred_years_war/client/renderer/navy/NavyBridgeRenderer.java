/*
 * Draws the bridges a galley has to other ships as textured boxes, using vanilla block-atlas
 * sprites. For each connection this ship originates, it resolves start and end frames, asks
 * NavyConnections for the bridge surface, poses each part by deploy progress, and lets
 * NavyBridgeModel split it into planks, beams, irons and ropes. Boxes are written face by face
 * into one cutout buffer, tiled so sprites repeat per block.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBridgeAnimation;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;

final class NavyBridgeRenderer {
    private static final ResourceLocation WOOD =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/stripped_oak_log");
    private static final ResourceLocation END_GRAIN =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/stripped_oak_log_top");
    private static final ResourceLocation IRON =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/anvil");
    private static final ResourceLocation ROPE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "block/stripped_birch_log");

    /**
     * Pairs a connection value with the game tick at which it was first seen in that exact form;
     * any change to the record restarts its deploy animation.
     */
    private record Sample(NavyConnection edge, long receivedAt) {}

    /**
     * Weak keys drop a ship's entry once the entity is collected; inner maps are keyed by
     * connection id.
     */
    private static final Map<AbstractGalleyEntity, Map<UUID, Sample>> SAMPLES = new MapMaker().weakKeys().makeMap();

    private NavyBridgeRenderer() {}

    static void render(AbstractGalleyEntity ship, float partial, PoseStack stack, MultiBufferSource source, int light) {
        if (ship.getNavyConnections().isEmpty()) {
            return;
        }
        // camera holds the ship's interpolated position; box subtracts it so world-space parts
        // become offsets from the ship.
        Vec3 camera = new Vec3(Mth.lerp(partial, ship.xo, ship.getX()), Mth.lerp(partial, ship.yo, ship.getY()), Mth.lerp(partial, ship.zo, ship.getZ()));
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite wood = atlas.apply(WOOD);
        TextureAtlasSprite endGrain = atlas.apply(END_GRAIN);
        TextureAtlasSprite iron = atlas.apply(IRON);
        TextureAtlasSprite rope = atlas.apply(ROPE);
        Map<UUID, Sample> samples = SAMPLES.computeIfAbsent(ship, ignored -> new HashMap<>());
        samples.keySet().removeIf(id -> ship.getNavyConnections().stream().noneMatch(edge -> edge.id().equals(id)));
        for (NavyConnection link : ship.getNavyConnections()) {
            // Only the ship named as the connection's source draws it, so a bridge between two
            // ships is not drawn twice.
            if (!link.from().equals(ship.getUUID())) {
                continue;
            }
            long now = ship.level().getGameTime();
            Sample sample = samples.get(link.id());
            if (sample == null || !sample.edge().equals(link)) {
                sample = new Sample(link, now);
                samples.put(link.id(), sample);
            }
            // Progress over one tick, clamped to 0..1: first seen at tick 100, drawing at tick 100
            // with partial 0.4 gives 0.4, and from tick 101 on it stays 1.
            float deployPartial = Math.max(0f, Math.min(1f, now - sample.receivedAt() + partial));
            VertexConsumer consumer = source.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
            NavyFrame end = NavyConnections.endFrame(ship, link, partial);
            if (end == null) {
                continue;
            }
            NavyFrame start = ship.getNavyFrame(partial);
            NavySurface geometry = NavyConnections.bridgeGeometry(ship, link, start, end);
            if (geometry == null) {
                continue;
            }
            // Each template part is posed about the anchor point in world space, its full extents
            // (twice the half sizes) size the model, and each local box offset is mapped through
            // the part's axes.
            for (ShipPart template : geometry.bounds().parts()) {
                ShipPart part = NavyBridgeAnimation.pose(
                        template,
                        start.world(link.fromPoint()),
                        link.lowered(deployPartial)
                );
                Vec3[] axes = new Vec3[] {part.x(), part.y(), part.z()};
                NavyBridgeModel.emit(part.half().x * 2.0, part.half().y * 2.0, part.half().z * 2.0, (local, half, grain, phase, tint, material) -> {
                    Vec3 center = part.center().add(part.x().scale(local.x)).add(part.y().scale(local.y)).add(part.z().scale(local.z));
                    TextureAtlasSprite texture = switch (material) {
                        case WOOD -> wood;
                        case IRON -> iron;
                        case ROPE -> rope;
                    };
                    // Wood uses the end-grain sprite on its end faces; iron and rope use one
                    // sprite everywhere.
                    box(center, half, axes, grain, phase, tint, material, camera, stack, consumer, texture, material == NavyBridgeModel.Material.WOOD ? endGrain : texture, light);
                });
            }
        }
    }

    /**
     * Writes the six faces of an oriented box as tiled quads; axes gives its local x, y and z
     * directions and u the grain axis.
     */
    private static void box(Vec3 center, Vec3 half, Vec3[] axes, int u, double textureOffset, float tint, NavyBridgeModel.Material material, Vec3 camera, PoseStack stack, VertexConsumer consumer, TextureAtlasSprite side, TextureAtlasSprite end, int light) {
        double[] half3 = new double[] {half.x, half.y, half.z};
        for (int d = 0; d < 3; d++) {
            for (int normalSign : new int[] {-1, 1}) {
                boolean endFace = d == u;
                // Side faces run texture v along the grain (b = u); end faces take b = (d + 2) %
                // 3, and a is the remaining axis. With u = 0, the top face d = 1 gets b = 0, a =
                // 2.
                int b = endFace ? (d + 2) % 3 : u;
                int a = 3 - d - b;
                TextureAtlasSprite sprite = endFace ? end : side;
                double oa = 0.5;
                // A half-tile offset centres tiling across the face; along the grain of side faces
                // the caller's offset shifts it instead.
                double ob = endFace ? 0.5 : textureOffset;
                Vec3 normal = axes[d].scale(normalSign);
                Vec3 faceCenter = center.subtract(camera).add(normal.scale(half3[d]));
                // Reverses the corner order when a × b points inward, so quads wind consistently
                // around their outward normals.
                boolean ordered = axes[a].cross(axes[b]).dot(normal) > 0.0;
                // Faces get 78% of the tint, up to 100% facing up: tint 0.91 gives 0.91 on top and
                // about 0.71 on the sides.
                float brightness = tint * (float) (0.78 + Math.max(0.0, normal.y) * 0.22);
                float red = brightness * (material == NavyBridgeModel.Material.WOOD ? 0.74f : 1.0f);
                float green = brightness * (material == NavyBridgeModel.Material.WOOD ? 0.81f : 1.0f);
                // Split the face into one quad per texture tile so the sprite repeats instead of stretching.
                for (double minA = -half3[a]; minA < half3[a] - 1e-7; ) {
                    // Each segment ends at the next whole-tile boundary or the face edge: half
                    // 0.75 with offset 0.5 gives [-0.75, -0.5], [-0.5, 0.5] and [0.5, 0.75], and
                    // the 1e-7 slack stops rounding from adding a zero-width sliver.
                    double wholeA = Math.floor(minA + oa + 1e-7);
                    double maxA = Math.min(half3[a], wholeA + 1.0 - oa);
                    for (double minB = -half3[b]; minB < half3[b] - 1e-7; ) {
                        double wholeB = Math.floor(minB + ob + 1e-7);
                        double maxB = Math.min(half3[b], wholeB + 1.0 - ob);
                        for (int corner = 0; corner < 4; corner++) {
                            int orderedCorner = ordered ? corner : 3 - corner;
                            double va = orderedCorner == 0 || orderedCorner == 3 ? minA : maxA;
                            double vb = orderedCorner < 2 ? minB : maxB;
                            float x = (float) (faceCenter.x + axes[a].x * va + axes[b].x * vb);
                            float y = (float) (faceCenter.y + axes[a].y * va + axes[b].y * vb);
                            float z = (float) (faceCenter.z + axes[a].z * va + axes[b].z * vb);
                            // Texture coordinates are the position within the current tile, so the
                            // first segment above spans 0.75 to 1.0 of the sprite.
                            float u0 = Mth.lerp((float) (va + oa - wholeA), sprite.getU0(), sprite.getU1());
                            float v0 = Mth.lerp((float) (vb + ob - wholeB), sprite.getV0(), sprite.getV1());
                            consumer.addVertex(stack.last().pose(), x, y, z).setColor(red, green, brightness, 1f).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(stack.last(),
                                    (float) normal.x, (float) normal.y, (float) normal.z);
                        }
                        minB = maxB;
                    }
                    minA = maxA;
                }
            }
        }
    }
}
