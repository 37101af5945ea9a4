/*
 * Draws a customizable ship's hull and sail from per-ship textures and its sail banner, then lays
 * each banner pattern as a decal over the sail faces. The constructor loads the sail faces from a
 * per-ship JSON and builds up to three geometry sets: the faces as read, a horizontally fitted set
 * for the fleur-de-lis pattern, and a UV-transformed set for the French fleur pattern. Each render
 * call draws the hull and the sail through the parent model's material rendering, with a tint
 * chosen from the entity's hull colour and banner. It then sends the pattern layers after any
 * preset one through renderPattern. Each geometry set lazily builds and caches one mesh per sail
 * state, and falls back to emitting faces vertex by vertex when that mesh is empty.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

import minelio.hundred_years_war.client.models.navy.NavyBannerMesh;
import minelio.hundred_years_war.client.models.navy.NavyMeshModel;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;
import minelio.hundred_years_war.main.entity.entities.navy.ShipAppearancePresets;

public class ShipAppearanceLayer<T extends CustomizableShipEntity, M extends NavyMeshModel<T>> extends RenderLayer<T, M> {
    private final String shipId;
    /**
     * True when the presets compose this ship; it enables the swap to pre-painted textures and the
     * native-pattern check in render.
     */
    private final boolean authoredPrint;
    private final ResourceLocation hullTexture;
    private final ResourceLocation defaultHullTexture;
    private final ResourceLocation nationalHullTexture;
    private final ResourceLocation nativeClothTexture;
    private final ResourceLocation defaultClothTexture;
    private final ResourceLocation defaultNativeClothTexture;
    private final ResourceLocation clothTexture;
    private final ResourceLocation sailMesh;
    /**
     * Gap between the sail surface and the first pattern layer, in model pixels; it is divided by
     * 16 when converted to blocks.
     */
    private static final float SURFACE_OFFSET = 0.02F;
    /**
     * Banner layers beyond this count are dropped by patternLayers.
     */
    private static final int MAX_LAYERS = 16;

    /**
     * order is the 1-based position in the banner and pushes later layers further off the sail.
     */
    private record PatternLayer(ResourceLocation id, ResourceLocation asset, int rgb, int order) {}

    /**
     * Maps banner UV as u*scaleU+offsetU and v*scaleV+offsetV; for example scaleU 2 with offsetU
     * -0.5 sends u 0.25 to 0 and u 0.75 to 1.
     */
    private record UvTransform(float scaleU, float scaleV, float offsetU, float offsetV) {
        private static final UvTransform IDENTITY = new UvTransform(1, 1, 0, 0);

        private boolean isIdentity() {
            return scaleU == 1 && scaleV == 1 && offsetU == 0 && offsetV == 0;
        }
    }

    /**
     * One sail face: state is fixed, raised or furled, the normal is unit length, and each of the
     * four vertices holds x, y, z in model pixels plus banner u, v in 0..1.
     */
    private record SailQuad(String state, float[] normal, float[][] vertices, float fitScale, UvTransform frenchFleurUvTransform) {
        /**
         * Used for derived faces whose UVs are already transformed, so they are not transformed
         * again.
         */
        private SailQuad(String state, float[] normal, float[][] vertices, float fitScale) {
            this(state, normal, vertices, fitScale, UvTransform.IDENTITY);
        }

        /**
         * Fixed faces show in both sail states; the others only when their state matches.
         */
        private boolean visible(boolean raised) {
            return state.equals("fixed") || state.equals(raised ? "raised" : "furled");
        }
    }

    /**
     * fittedPatterns serves fleur_de_lis and frenchFleurPatterns serves french_sail_fleur; each is
     * the same object as patterns when no face changes it.
     */
    private final PatternGeometry patterns;
    private final PatternGeometry fittedPatterns;
    private final PatternGeometry frenchFleurPatterns;

    /**
     * Sail geometry is read eagerly, so a missing or invalid sail JSON throws here and the layer
     * is never built.
     */
    public ShipAppearanceLayer(RenderLayerParent<T, M> parent, String shipId) {
        super(parent);
        this.shipId = shipId;
        this.authoredPrint = ShipAppearancePresets.composed(shipId);
        this.defaultHullTexture = resource("textures/entity/navy/" + shipId + "_hull_default.png");
        this.nationalHullTexture = resource("textures/entity/navy/" + shipId + "_hull_national.png");
        this.nativeClothTexture = resource("textures/entity/navy/" + shipId + "_sail_native.png");
        this.defaultClothTexture = resource("textures/entity/navy/" + shipId + "_sail_default.png");
        this.defaultNativeClothTexture = resource("textures/entity/navy/" + shipId + "_sail_native_default.png");
        this.hullTexture = resource("textures/entity/navy/" + shipId + "_hull.png");
        this.clothTexture = resource("textures/entity/navy/" + shipId + "_sail.png");
        this.sailMesh = resource("ship_appearance/" + shipId + "_sails.json");
        List<SailQuad> sailQuads = readSailQuads(sailMesh);
        patterns = new PatternGeometry(sailQuads);
        // Reusing patterns when nothing needs fitting avoids building and caching a second
        // identical mesh pair.
        fittedPatterns = sailQuads.stream().allMatch(quad -> quad.fitScale == 1)
                ? patterns : new PatternGeometry(fitHeraldry(sailQuads));
        frenchFleurPatterns = sailQuads.stream().allMatch(quad -> quad.frenchFleurUvTransform.isIdentity())
                ? patterns : new PatternGeometry(transformFrenchFleur(sailQuads));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Visible ships render opaque; invisible ships the local player can still see render at
        // alpha 0.15; otherwise only glowing ships are drawn, through the outline type.
        Minecraft client = Minecraft.getInstance();
        boolean visible = !entity.isInvisible();
        boolean translucent = !visible && client.player != null
                && !entity.isInvisibleTo(client.player);
        if (!visible && !translucent && !client.shouldEntityAppearGlowing(entity)) {
            return;
        }

        float alpha = translucent ? 0.15F : 1.0F;
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
        int dyeColor = entity.getHullColor();
        // The hull normally uses the tintable texture multiplied by the dye colour; the two preset
        // colours below swap in a pre-painted texture with a white, no-op tint.
        ResourceLocation hullTexture = this.hullTexture;
        int tint = dyeColor;
        // Preset hull colours use pre-painted textures instead of tinting
        if (authoredPrint && dyeColor == 0x987044) {
            hullTexture = defaultHullTexture;
            tint = 0xFFFFFF;
        } else if (authoredPrint && dyeColor == ShipAppearancePresets.hullColor(shipId, true)) {
            hullTexture = nationalHullTexture;
            tint = 0xFFFFFF;
        }
        renderMaterial(NavyMeshModel.Material.HULL, poseStack, buffer,
                packedLight, overlay, hullTexture, tint, entity, visible, translucent, alpha);
        ItemStack sail = entity.getSailBanner();
        // A non-banner item gives a white base.
        var bannerItem = sail.getItem() instanceof BannerItem item ? item : null;
        DyeColor baseDye = bannerItem == null ? DyeColor.WHITE : bannerItem.getColor();
        List<PatternLayer> layers = patternLayers(sail, baseDye);
        // Index of the layer matching this ship's preset pattern; the loop keeps the last match,
        // so with duplicates the latest one counts.
        int nativeLayer = -1;
        if (authoredPrint) {
            for (int i = 0; i < layers.size(); i++) {
                if (ShipAppearancePresets.pattern(shipId).equals(layers.get(i).id)) nativeLayer = i;
            }
        }
        // With a native layer, the sail uses the native print tinted by that layer's colour;
        // otherwise the plain cloth tinted by the banner base colour.
        ResourceLocation cloth = nativeLayer >= 0 ? nativeClothTexture : clothTexture;
        int clothColor = nativeLayer >= 0 ? layers.get(nativeLayer).rgb : dyeRgb(baseDye);
        // White cloth on a preset ship uses a pre-painted default texture instead of tinting.
        if (authoredPrint && clothColor == dyeRgb(DyeColor.WHITE)) {
            cloth = nativeLayer >= 0 ? defaultNativeClothTexture : defaultClothTexture;
            clothColor = 0xFFFFFF;
        }
        renderMaterial(NavyMeshModel.Material.SAIL, poseStack, buffer,
                packedLight, overlay, cloth, clothColor, entity, visible, translucent, alpha);
        // Layers up to the native pattern are baked into the cloth texture
        for (int i = nativeLayer + 1; i < layers.size(); i++) {
            // Each remaining layer is drawn on the current raised or furled geometry at its own
            // depth.
            PatternLayer layer = layers.get(i);
            renderPattern(poseStack, buffer, packedLight, overlay, entity, entity.isSailRaised(),
                    layer.asset, layer.rgb, layer.order, visible, translucent, alpha);
        }
    }

    /**
     * Builds layers in banner order; a stack without the component yields an empty list. Counting
     * starts at 1, so the 17th layer trips the check and ends the loop.
     */
    private static List<PatternLayer> patternLayers(ItemStack sail, DyeColor baseDye) {
        List<PatternLayer> layers = new ArrayList<>();
        BannerPatternLayers patterns = sail.getOrDefault(
                DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        int order = 0;
        for (BannerPatternLayers.Layer layer : patterns.layers()) {
            if (++order > MAX_LAYERS) break;
            // id is null when the pattern holder has no registry key; asset is what renderPattern
            // resolves into a texture.
            ResourceLocation id = layer.pattern().unwrapKey()
                    .map(key -> key.location()).orElse(null);
            layers.add(new PatternLayer(id, layer.pattern().value().assetId(),
                    dyeRgb(layer.color()), order));
        }
        return layers;
    }

    /**
     * The stealth helper takes precedence; then translucent, then outline for glowing but
     * invisible ships; offset picks a z-offset cutout type so pattern layers sit over the sail.
     */
    private static RenderType materialType(CustomizableShipEntity entity, ResourceLocation texture,
                                           boolean visible, boolean translucent, boolean offset) {
        if (StealthRenderHelper.shouldRenderTranslucent(entity))
            return StealthRenderHelper.translucentEntityRenderType(texture);
        if (translucent) return RenderType.itemEntityTranslucentCull(texture);
        if (!visible) return RenderType.outline(texture);
        return offset ? RenderType.entityCutoutNoCullZOffset(texture)
                : RenderType.entityCutoutNoCull(texture);
    }

    private void renderMaterial(NavyMeshModel.Material material, PoseStack poseStack,
                                MultiBufferSource buffer, int light, int overlay,
                                ResourceLocation texture, int rgb, T entity, boolean visible,
                                boolean translucent, float alpha) {
        var type = materialType(entity, texture, visible, translucent, false);
        // Unpacks 0xRRGGBB into 0..1 floats; 0xFF8000 gives 1.0, about 0.502 and 0.0.
        getParentModel().renderMaterial(material, poseStack, buffer.getBuffer(type), type, light, overlay,
                ((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, alpha);
    }

    private static int dyeRgb(DyeColor color) {
        return color.getTextureDiffuseColor();
    }

    private void renderPattern(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                               T entity, boolean raised, ResourceLocation pattern, int rgb, int layer,
                               boolean visible, boolean translucent, float alpha) {
        // A pattern whose texture resolves to the missing-texture sprite is skipped entirely.
        ResourceLocation texture = ShipAppearanceTextures.resolvePattern(pattern, entity);
        if (texture.equals(MissingTextureAtlasSprite.getLocation())) return;
        VertexConsumer consumer = buffer.getBuffer(materialType(entity, texture,
                visible, translucent, true));
        PoseStack.Pose pose = poseStack.last();
        // Each layer sits a further 0.002 pixels out; layer 3 gets 0.02+0.006=0.026 pixels, passed
        // to the mesh as 0.026/16 blocks.
        float offset = SURFACE_OFFSET + layer * 0.002F;
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        // Every pattern other than these two uses the faces as read.
        PatternGeometry geometry = pattern.equals(resource("fleur_de_lis"))
                ? fittedPatterns : patterns;
        if (pattern.equals(resource("french_sail_fleur"))) geometry = frenchFleurPatterns;
        // Prefers the parent model's cached mesh; the per-vertex loop below runs only when that
        // mesh is empty.
        NavyBannerMesh animated = geometry.mesh(raised);
        if (!animated.isEmpty()) {
            animated.render(poseStack, consumer, light, overlay, red, green, blue, offset / 16.0F, alpha);
            return;
        }
        for (SailQuad quad : geometry.quads) {
            if (!quad.visible(raised)) continue;
            // Positions flip x and y relative to the JSON, so the normal's x and y are negated to
            // match.
            float nx = -quad.normal[0];
            float ny = -quad.normal[1];
            float nz = quad.normal[2];
            for (float[] vertex : quad.vertices) {
                // Moves the vertex out along the normal by the layer offset, then converts pixels
                // to blocks, with y measured down from 24 pixels.
                float x = (-vertex[0] + nx * offset) / 16.0F;
                float y = (24.0F - vertex[1] + ny * offset) / 16.0F;
                float z = (vertex[2] + nz * offset) / 16.0F;
                // Banner UV maps to a 20 by 40 pixel area starting at pixel 1 of a 64 by 64
                // texture: u 0 gives 1/64, u 1 gives 21/64, v 1 gives 41/64.
                float u = (1.0F + vertex[3] * 20.0F) / 64.0F;
                float v = (1.0F + vertex[4] * 40.0F) / 64.0F;
                // Exactly four vertices per face are emitted, which is why split faces repeat
                // their last vertex.
                consumer.addVertex(pose.pose(), x, y, z).setColor(red, green, blue, alpha)
                        .setUv(u, v).setOverlay(overlay).setLight(light)
                        .setNormal(pose, nx, ny, nz);
            }
        }
    }

    /**
     * Flattens visible faces with the same axis flips, pixel-to-block scale and UV mapping as the
     * manual loop in renderPattern, but without the layer offset, which mesh rendering receives
     * separately.
     */
    private static float[] packVisible(List<SailQuad> quads, boolean raised) {
        // Visible faces are counted first to size the array exactly; 10 visible faces give
        // 10*4*8=320 floats.
        int count = (int) quads.stream().filter(quad -> quad.visible(raised)).count();
        // 4 vertices per quad, 8 floats per vertex: position, uv, normal
        float[] data = new float[count * 4 * 8];
        int at = 0;
        for (SailQuad quad : quads) {
            if (!quad.visible(raised)) continue;
            for (float[] v : quad.vertices) {
                data[at++] = -v[0] / 16.0F;
                data[at++] = (24.0F - v[1]) / 16.0F;
                data[at++] = v[2] / 16.0F;
                data[at++] = (1.0F + v[3] * 20.0F) / 64.0F;
                data[at++] = (1.0F + v[4] * 40.0F) / 64.0F;
                data[at++] = -quad.normal[0];
                data[at++] = -quad.normal[1];
                data[at++] = quad.normal[2];
            }
        }
        return data;
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", path);
    }

    /**
     * Inner class because building meshes needs getParentModel(). A mesh is built on the first
     * request for each sail state and reused afterwards.
     */
    private final class PatternGeometry {
        final List<SailQuad> quads;
        NavyBannerMesh raisedMesh;
        NavyBannerMesh furledMesh;

        PatternGeometry(List<SailQuad> quads) {
            this.quads = quads;
        }

        /**
         * quads never change after construction, so cached meshes stay in step with them.
         */
        NavyBannerMesh mesh(boolean raised) {
            if (raised) {
                if (raisedMesh == null) raisedMesh = getParentModel().createHeraldryMesh(
                        packVisible(quads, true), true);
                return raisedMesh;
            }
            if (furledMesh == null) furledMesh = getParentModel().createHeraldryMesh(
                    packVisible(quads, false), false);
            return furledMesh;
        }
    }

    /**
     * Any IO, parse or validation failure, including a missing key raised as a runtime exception,
     * is rethrown as IllegalStateException naming the resource.
     */
    private List<SailQuad> readSailQuads(ResourceLocation sailMesh) {
        try (var reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(sailMesh).openAsReader()) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            // Schema 1 marks faces raised or furled with a boolean; schema 2 adds fixed faces and
            // must carry hashes the parent model accepts, otherwise the geometry is rejected as
            // stale.
            int schema = root.get("schema").getAsInt();
            if (schema != 1 && schema != 2) throw new IOException("Unsupported sail mesh schema");
            if (schema == 2 && !getParentModel().matchesAppearanceMesh(
                    root.get("meshSha256").getAsString(), root.get("sourceSha256").getAsString()))
                throw new IOException("Stale sail appearance geometry");
            JsonArray input = root.getAsJsonArray("quads");
            // An absent or empty face list, or more than 8192 faces, is rejected.
            if (input == null || input.size() == 0 || input.size() > 8192)
                throw new IOException("Invalid sail mesh size");
            List<SailQuad> result = new ArrayList<>(input.size());
            boolean raised = false, furled = false;
            for (JsonElement element : input) {
                var object = element.getAsJsonObject();
                String state = schema == 1
                        ? object.get("raised").getAsBoolean() ? "raised" : "furled"
                        : object.get("state").getAsString();
                if (!state.equals("fixed") && !state.equals("raised") && !state.equals("furled"))
                    throw new IOException("Invalid sail appearance state");
                float[] normal = numbers(object.getAsJsonArray("normal"), 3);
                // Squared length; the 0.001 tolerance on the square accepts normals of length
                // about 0.9995 to 1.0005.
                float length = normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2];
                if (Math.abs(length - 1) > 0.001F)
                    throw new IOException("Sail normal is not normalized");
                JsonArray vertices = object.getAsJsonArray("vertices");
                if (vertices == null || vertices.size() != 4)
                    throw new IOException("Sail face needs four vertices");
                float[][] values = new float[4][];
                for (int i = 0; i < 4; i++) {
                    values[i] = numbers(vertices.get(i).getAsJsonArray(), 5);
                    // UVs must stay within 0..1 because the clipping and texture mapping work in
                    // the unit banner square.
                    if (values[i][3] < 0 || values[i][3] > 1 || values[i][4] < 0 || values[i][4] > 1)
                        throw new IOException("Sail UV outside banner");
                }
                raised |= state.equals("raised");
                furled |= state.equals("furled");
                // Optional; 1 means no widening and 8 is the largest accepted.
                float fitScale = object.has("heraldry_fit_u_scale")
                        ? object.get("heraldry_fit_u_scale").getAsFloat() : 1.0F;
                if (!Float.isFinite(fitScale) || fitScale < 1 || fitScale > 8)
                    throw new IOException("Invalid heraldry fit scale");
                result.add(new SailQuad(state, normal, values, fitScale,
                        readFrenchFleurUvTransform(object)));
            }
            // Schema 1 has no fixed faces, so both states need at least one face or that sail
            // state would show nothing.
            if (schema == 1 && (!raised || !furled))
                throw new IOException("Missing raised or furled sail faces");
            // Returned as an immutable list, since PatternGeometry caches meshes built from it.
            return List.copyOf(result);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Cannot load ship sail appearance: " + sailMesh, exception);
        }
    }

    /**
     * Reads exactly size numbers; each must be finite and within ±4096.
     */
    private static float[] numbers(JsonArray array, int size) throws IOException {
        if (array == null || array.size() != size)
            throw new IOException("Invalid sail vector");
        float[] result = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = array.get(i).getAsFloat();
            if (!Float.isFinite(result[i]) || Math.abs(result[i]) > 4096)
                throw new IOException("Non-finite or unbounded sail coordinate");
        }
        return result;
    }

    /**
     * A missing key means identity; otherwise scales must be 1..16 and offsets within ±16.
     */
    private static UvTransform readFrenchFleurUvTransform(JsonObject object) throws IOException {
        if (!object.has("french_fleur_uv_transform")) return UvTransform.IDENTITY;
        float[] values = numbers(object.getAsJsonArray("french_fleur_uv_transform"), 4);
        if (values[0] < 1 || values[0] > 16 || values[1] < 1 || values[1] > 16
                || Math.abs(values[2]) > 16 || Math.abs(values[3]) > 16)
            throw new IOException("Invalid French fleur UV transform");
        return new UvTransform(values[0], values[1], values[2], values[3]);
    }

    /**
     * Applies each face's UV transform, clips the result to the unit square and re-emits it as
     * faces; faces wholly outside are dropped and identity faces pass through unchanged.
     */
    private static List<SailQuad> transformFrenchFleur(List<SailQuad> source) {
        if (source.stream().allMatch(quad -> quad.frenchFleurUvTransform.isIdentity()))
            return source;
        List<SailQuad> transformed = new ArrayList<>(source.size());
        for (SailQuad quad : source) {
            UvTransform uv = quad.frenchFleurUvTransform;
            if (uv.isIdentity()) {
                transformed.add(quad);
                continue;
            }
            List<float[]> polygon = new ArrayList<>(4);
            for (float[] vertex : quad.vertices) {
                // Cloned so the source faces, still used by the unfitted geometry, keep their UVs.
                float[] scaled = vertex.clone();
                scaled[3] = scaled[3] * uv.scaleU + uv.offsetU;
                scaled[4] = scaled[4] * uv.scaleV + uv.offsetV;
                polygon.add(scaled);
            }
            // Clip the transformed face to the unit UV square
            polygon = clipUv(polygon, 3, 0.0F, true);
            polygon = clipUv(polygon, 3, 1.0F, false);
            polygon = clipUv(polygon, 4, 0.0F, true);
            polygon = clipUv(polygon, 4, 1.0F, false);
            // Fewer than three vertices means the face lies outside the square or only touches its
            // edge.
            if (polygon.size() < 3) continue;
            for (float[] vertex : polygon) {
                // Clamping removes small float overshoot left by the intersections.
                vertex[3] = Math.max(0.0F, Math.min(1.0F, vertex[3]));
                vertex[4] = Math.max(0.0F, Math.min(1.0F, vertex[4]));
            }
            // Four clipping lines can leave 3 to 8 vertices; a 4-vertex result stays a single
            // face.
            if (polygon.size() == 4) {
                transformed.add(new SailQuad(quad.state, quad.normal, polygon.toArray(new float[4][]), quad.fitScale));
                continue;
            }
            // Fan-triangulate; each triangle is stored as a quad with a repeated last vertex
            for (int index = 1; index + 1 < polygon.size(); index++) {
                transformed.add(new SailQuad(quad.state, quad.normal,
                        new float[][]{polygon.get(0), polygon.get(index), polygon.get(index + 1),
                                polygon.get(index + 1)}, quad.fitScale));
            }
        }
        return List.copyOf(transformed);
    }

    /**
     * Keeps only the middle 1/scale of each face's u range and stretches it to 0..1: with scale 2
     * the band is 0.25..0.75, and u 0.6 becomes (0.6-0.5)*2+0.5=0.7. Scale 1 keeps the whole face.
     */
    private static List<SailQuad> fitHeraldry(List<SailQuad> source) {
        List<SailQuad> fitted = new ArrayList<>();
        for (SailQuad quad : source) {
            float scale = quad.fitScale;
            float low = 0.5F - 0.5F / scale;
            float high = 0.5F + 0.5F / scale;
            // The list holds the original arrays, but clipUv returns clones or new intersections,
            // so the clamping below leaves the source faces untouched.
            List<float[]> polygon = new ArrayList<>(List.of(quad.vertices));
            polygon = clipU(polygon, low, true);
            polygon = clipU(polygon, high, false);
            if (polygon.size() < 3) continue;
            for (float[] vertex : polygon) {
                vertex[3] = Math.max(0, Math.min(1, (vertex[3] - 0.5F) * scale + 0.5F));
            }
            // Fan triangulation: a pentagon yields 0-1-2, 0-2-3 and 0-3-4, each stored with its
            // last vertex repeated; results carry fitScale 1 so they are not fitted twice.
            for (int i = 1; i + 1 < polygon.size(); i++) {
                fitted.add(new SailQuad(quad.state, quad.normal,
                        new float[][]{polygon.get(0), polygon.get(i), polygon.get(i + 1),
                                polygon.get(i + 1)}, 1.0F));
            }
        }
        return List.copyOf(fitted);
    }

    private static List<float[]> clipU(List<float[]> source, float boundary, boolean lower) {
        return clipUv(source, 3, boundary, lower);
    }

    /**
     * Clips against one line on axis 3 (u) or 4 (v), keeping the side at or above the boundary
     * when keepGreater, else at or below. Walks each edge starting from the last vertex, adds an
     * intersection where an edge crosses the line, and keeps inside vertices.
     */
    private static List<float[]> clipUv(List<float[]> source, int axis, float boundary,
                                        boolean keepGreater) {
        List<float[]> result = new ArrayList<>();
        if (source.isEmpty()) return result;
        float[] previous = source.get(source.size() - 1);
        boolean inside = keepGreater ? previous[axis] >= boundary : previous[axis] <= boundary;
        for (float[] current : source) {
            boolean currentInside = keepGreater
                    ? current[axis] >= boundary : current[axis] <= boundary;
            if (currentInside != inside) {
                // The denominator is nonzero because the ends lie on different sides. Previous u
                // 0.2, current u 0.8 and boundary 0.5 give r 0.5, so all five components take the
                // midpoint.
                float r = (boundary - previous[axis]) / (current[axis] - previous[axis]);
                float[] intersection = new float[5];
                for (int component = 0; component < 5; component++) {
                    intersection[component] = previous[component]
                            + r * (current[component] - previous[component]);
                }
                // Sets the clipped coordinate exactly to the boundary so rounding cannot leave it
                // just outside.
                intersection[axis] = boundary;
                result.add(intersection);
            }
            // Cloned so callers can change result vertices without touching the input.
            if (currentInside) result.add(current.clone());
            previous = current;
            inside = currentInside;
        }
        return result;
    }
}
