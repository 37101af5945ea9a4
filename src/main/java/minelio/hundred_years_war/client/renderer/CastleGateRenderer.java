/*
 * Draws a castle gate entity as a fixed frame plus a panel that moves up, both built from textured
 * quads that are at most one block square. A mesh is built for each gate from a copy of its
 * geometry placed at the origin. The mesh is cached per entity and rebuilt only when the gate's
 * width, height, axis or UUID no longer match. Each frame, the frame quads are drawn where they
 * are, and the panel quads are drawn shifted up by the geometry's panel rise for the interpolated
 * opening progress. Atlas tile variants come from a seed built from the UUID, so a rebuilt mesh
 * looks the same as before.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateGeometry;
import minelio.hundred_years_war.main.entity.entities.gate.GateTextureLayout;

public class CastleGateRenderer extends EntityRenderer<CastleGateEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/entity/gate/upward_gate_atlas.png");

    /**
     * Weak keys let a cached mesh go once its entity is no longer referenced elsewhere; nothing
     * removes entries explicitly.
     */
    private final Map<CastleGateEntity, Mesh> meshes = new WeakHashMap<>();

    public CastleGateRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius turns off the ground shadow for gates.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(CastleGateEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(CastleGateEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        Mesh mesh = this.meshes.get(entity);
        // A cached mesh is reused until the entity's size, axis or UUID changes; position and
        // opening progress are not part of the check, so moving or opening never forces a rebuild.
        if (mesh == null || !mesh.matches(entity)) {
            mesh = buildMesh(entity);
            this.meshes.put(entity, mesh);
        }

        // With no culling, both sides of each quad are drawn, so faces seen from behind do not
        // vanish.
        VertexConsumer vertices = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        draw(mesh.frame(), poseStack, vertices, packedLight);

        // The panel is drawn raised according to the gate's opening progress
        poseStack.pushPose();
        // The translation is pushed and popped around the panel alone, so the frame stays put and
        // super.render gets the untouched pose.
        poseStack.translate(0.0D, entity.geometry().panelRise(entity.renderProgress(partialTick)), 0.0D);
        draw(mesh.panel(), poseStack, vertices, packedLight);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static Mesh buildMesh(CastleGateEntity entity) {
        GateGeometry actual = entity.geometry();
        // The mesh is built at the origin because the pose stack is already placed at the entity;
        // using the world origin would shift every vertex by the gate's position.
        GateGeometry local = new GateGeometry(Vec3.ZERO, actual.width(), actual.height(), actual.outside());
        // Texture variants are chosen deterministically per gate
        long seed = entity.getUUID().getMostSignificantBits() ^ entity.getUUID().getLeastSignificantBits();
        List<Quad> frame = new ArrayList<>();
        List<Quad> panel = new ArrayList<>();
        // Each box gets a part number that cuboid multiplies by 6 and adds a face index to; frame
        // boxes count up from 0, the panel uses 3 and the bars 4 to 6.
        int part = 0;

        for (AABB box : local.frame()) {
            cuboid(frame, box, 1, seed, part++);
        }
        // The panel is built in its closed state (progress 0); the rise is applied only at draw
        // time.
        cuboid(panel, local.panel(0.0F), 0, seed, 3);

        for (int row = 0; row < 3; row++) {
            // Bars sit at 0.2, 0.5 and 0.8 of (height - 0.5); for a height of 4 this gives y =
            // 0.7, 1.75 and 2.8, each 4/32 = 0.125 thick, 0.5 in from each side and 0.58 deep.
            double y = (local.height() - 0.5D) * (0.2D + row * 0.3D);
            cuboid(panel, local.box(
                    -local.width() / 2.0D + 0.5D, y, -0.29D,
                    local.width() / 2.0D - 0.5D, y + (4.0D / 32.0D), 0.29D
            ), 2, seed, 4 + row);
        }
        // Width, height, axis and UUID are stored only so matches can spot a change; the quad
        // lists are copied into immutable lists.
        return new Mesh(local.width(), local.height(), local.alongX(), entity.getUUID(), List.copyOf(frame), List.copyOf(panel));
    }

    /**
     * Emits the six faces of the box, each with an origin corner, a u direction along its width
     * and a v direction up its height; v is +Y for the four sides.
     */
    private static void cuboid(List<Quad> output, AABB b, int material, long seed, int part) {
        double x = b.getXsize();
        double y = b.getYsize();
        double z = b.getZsize();
        // The normal is u cross v, so the +X by +Y face at maxZ faces +Z; the other origins and
        // directions are picked so that each normal points out of the box.
        face(output, new Vec3(b.minX, b.minY, b.maxZ), new Vec3(1, 0, 0), new Vec3(0, 1, 0), x, y, material, seed, part * 6);
        face(output, new Vec3(b.maxX, b.minY, b.minZ), new Vec3(-1, 0, 0), new Vec3(0, 1, 0), x, y, material, seed, part * 6 + 1);
        face(output, new Vec3(b.maxX, b.minY, b.maxZ), new Vec3(0, 0, -1), new Vec3(0, 1, 0), z, y, material, seed, part * 6 + 2);
        face(output, new Vec3(b.minX, b.minY, b.minZ), new Vec3(0, 0, 1), new Vec3(0, 1, 0), z, y, material, seed, part * 6 + 3);
        // Top and bottom faces of material 0 use material 3 instead
        int ends = material == 0 ? 3 : material;
        face(output, new Vec3(b.minX, b.maxY, b.maxZ), new Vec3(1, 0, 0), new Vec3(0, 0, -1), x, z, ends, seed, part * 6 + 4);
        face(output, new Vec3(b.minX, b.minY, b.minZ), new Vec3(1, 0, 0), new Vec3(0, 0, 1), x, z, ends, seed, part * 6 + 5);
    }

    /**
     * Splits a face into a grid of ceil(width) by ceil(height) cells, each at most 1 x 1, and
     * picks a texture variant for every cell.
     */
    private static void face(List<Quad> output, Vec3 origin, Vec3 u, Vec3 v,
                             double width, double height, int material, long seed, int surface) {
        Vec3 normal = u.cross(v);
        for (int row = 0; row < Math.ceil(height); row++) {
            for (int column = 0; column < Math.ceil(width); column++) {
                // The last column or row is partial: a width of 2.5 gives three cells with widths
                // 1, 1 and 0.5, and the partial size goes to GateTextureLayout.uv.
                double w = Math.min(1.0D, width - column);
                double h = Math.min(1.0D, height - row);
                GateTextureLayout.Uv uv = GateTextureLayout.uv(
                        material, GateTextureLayout.variant(seed, surface, column, row), w, h);
                Vec3 p = origin.add(u.scale(column)).add(v.scale(row));
                // Corners go counterclockwise around the normal; the bottom corners take maxV and
                // the top corners take minV, so the texture stands upright along v.
                output.add(new Quad(List.of(
                        new Vertex(p, uv.minU(), uv.maxV()), new Vertex(p.add(u.scale(w)), uv.maxU(), uv.maxV()),
                        new Vertex(p.add(u.scale(w)).add(v.scale(h)), uv.maxU(), uv.minV()),
                        new Vertex(p.add(v.scale(h)), uv.minU(), uv.minV())), normal));
            }
        }
    }

    /**
     * Writes each quad's four vertices through the current pose, in untinted white, with no
     * overlay and one light value; normals are passed through the pose's normal transform.
     */
    private static void draw(List<Quad> quads, PoseStack poseStack, VertexConsumer vertices, int light) {
        PoseStack.Pose pose = poseStack.last();
        for (Quad quad : quads) {
            Vec3 n = quad.normal();
            for (Vertex vertex : quad.vertices()) {
                Vec3 p = vertex.position();
                vertices.addVertex(pose.pose(), (float) p.x, (float) p.y, (float) p.z)
                        .setColor(255, 255, 255, 255).setUv(vertex.u(), vertex.v())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
            }
        }
    }

    private record Vertex(Vec3 position, float u, float v) {
    }

    private record Quad(List<Vertex> vertices, Vec3 normal) {
    }

    /**
     * Holds the built quads together with the values that were used to build them; matches
     * compares those values against the entity's current geometry and UUID.
     */
    private record Mesh(int width, int height, boolean alongX, UUID id, List<Quad> frame, List<Quad> panel) {
        boolean matches(CastleGateEntity entity) {
            GateGeometry g = entity.geometry();
            return width == g.width() && height == g.height()
                    && alongX == g.alongX() && id.equals(entity.getUUID());
        }
    }
}
