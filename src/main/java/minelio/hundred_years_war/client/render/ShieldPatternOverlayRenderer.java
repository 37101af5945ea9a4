/*
 * Draws a shield item's base colour and banner pattern layers onto the front faces of its baked
 * model. It clones the front quads, clips them to a pattern-area mask and rewrites their UVs to
 * sample the shield or banner pattern sprite. render is the entry point: it finds a ShieldLayout
 * by item path, gathers the front quads once, then calls renderLayer for the base and for each
 * pattern. renderLayer calls remapQuad, which uses findUvCorners, bilinearPosition and
 * PatternTransform. Layouts, per-pattern transforms and loaded masks live in static maps shared by
 * every call.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

import minelio.hundred_years_war.main.item.HywShieldHelper;

/**
 * 把盾牌底色和旗帜图案重新映射到盾牌模型正面的四边形上渲染。
 */
public final class ShieldPatternOverlayRenderer {
    /**
     * Model UVs run 0–16 while sprite-relative offsets run 0–1; values are multiplied by this on
     * read and divided by it in PatternTransform before being written back.
     */
    private static final float MODEL_UV_SCALE = 16.0F;
    /**
     * Tolerance in 16-unit UV space for isInsideArtwork, so a quad whose corner lands up to 0.05
     * outside the layout bounds (e.g. maxU 3.04 against a bound of 3.0) still counts as inside.
     */
    private static final float UV_EPSILON = 0.05F;
    /**
     * Distance each overlay vertex is pushed along its face normal, placing the overlay just in
     * front of the original face it copies.
     */
    private static final float SURFACE_OFFSET = 0.001F;
    /**
     * Added to offsetV for heater_shield only (see adjustPatternPosition); it is multiplied by the
     * source height, so with SHIELD_FRONT it moves sampling by 0.15 × 5 = 0.75 units in V.
     */
    private static final float HEATER_PATTERN_UP_SHIFT = 0.15F;
    /**
     * Region, in 16-unit space, of a shield-atlas pattern sprite that is stretched over the shield
     * front; its width 2.5 and height 5.0 feed the scale computed in PatternTransform.
     */
    private static final PatternSource SHIELD_FRONT = new PatternSource(0.5F, 0.5F, 3.0F, 5.5F);
    /**
     * Same role for sprites found only in the banner atlas: width 5.0, height 10.0.
     */
    private static final PatternSource BANNER_FRONT = new PatternSource(0.25F, 0.25F, 5.25F, 10.25F);
    /**
     * Scale 1 and no offset; the base layer always uses it, and pattern layers fall back to it
     * when no transform is registered.
     */
    private static final PatternTransform IDENTITY = new PatternTransform(1.0F, 1.0F, 0.0F, 0.0F);

    /**
     * Keyed by item path without namespace, so items with the same path in different namespaces
     * share a layout. Each layout gives the UV rectangle, in 16-unit space, that counts as the
     * decorated front and the face directions that qualify. A mutable HashMap so setShieldLayout
     * can add or replace entries.
     */
    private static final Map<String, ShieldLayout> LAYOUTS = new HashMap<>(Map.of(
            "desert_round_shield",
            new ShieldLayout(0.0F, 0.0F, 5.5F, 5.5F, Set.of(Direction.NORTH)),
            "pavise_shield",
            new ShieldLayout(0.0F, 0.0F, 4.5F, 5.5F, Set.of(
                    Direction.NORTH,
                    Direction.EAST,
                    Direction.WEST
            )),
            "bouched_shield",
            new ShieldLayout(0.0F, 0.0F, 3.25F, 4.5F, Set.of(Direction.NORTH)),
            "heater_shield",
            new ShieldLayout(0.0F, 0.0F, 3.0F, 4.0F, Set.of(Direction.NORTH))
    ));
    /**
     * Used instead of the pavise entry when remapping its NORTH quads; its 3.5 width matches the
     * right edge of the bands produced by PatternMask.paviseFrontProjection.
     */
    private static final ShieldLayout PAVISE_PROJECTED_FRONT =
            new ShieldLayout(0.0F, 0.0F, 3.5F, 5.5F, Set.of(Direction.NORTH));

    /**
     * Per item path, then per pattern asset id, the transforms stored by setPatternTransform;
     * inner maps are created on first use.
     */
    private static final Map<String, Map<ResourceLocation, PatternTransform>> PATTERN_TRANSFORMS = new HashMap<>();
    /**
     * Textures whose non-transparent pixels mark where patterns may appear; shields absent here
     * get no mask, so their whole layout area is drawn.
     */
    private static final Map<String, ResourceLocation> PATTERN_MASKS = Map.of(
            "pavise_shield",
            ResourceLocation.fromNamespaceAndPath(
                    "hundred_years_war",
                    "textures/item/pavise_shield_pattern_area.png"
            ),
            "bouched_shield",
            ResourceLocation.fromNamespaceAndPath(
                    "hundred_years_war",
                    "textures/item/bouched_shield_pattern_area.png"
            ),
            "heater_shield",
            ResourceLocation.fromNamespaceAndPath(
                    "hundred_years_war",
                    "textures/item/heater_shield_pattern_area.png"
            )
    );
    /**
     * Loaded masks per item path; entries are never removed, and a mask that failed to load is
     * stored as an empty mask and not retried.
     */
    private static final Map<String, PatternMask> PATTERN_MASK_CACHE = new HashMap<>();

    /**
     * Only static members; no instances.
     */
    private ShieldPatternOverlayRenderer() {
    }

    /**
     * Registers or replaces the layout for an item path; the new layout has exactly one front
     * direction, replacing any previous set such as the three of pavise_shield.
     */
    public static void setShieldLayout(
            ResourceLocation shieldItemId,
            float minU,
            float minV,
            float maxU,
            float maxV,
            Direction frontDirection
    ) {
        // Null arguments or an empty or inverted range are silently ignored, so a stored layout
        // always has positive width and height.
        if (shieldItemId == null || frontDirection == null || maxU <= minU || maxV <= minV) {
            return;
        }

        LAYOUTS.put(shieldItemId.getPath(), new ShieldLayout(minU, minV, maxU, maxV, Set.of(frontDirection)));
    }

    /**
     * Registers a transform for one pattern on one shield; a later call for the same pair
     * overwrites it, and null arguments are ignored.
     */
    public static void setPatternTransform(
            ResourceLocation shieldItemId,
            ResourceLocation patternId,
            PatternTransform transform
    ) {
        if (shieldItemId == null || patternId == null || transform == null) {
            return;
        }

        PATTERN_TRANSFORMS
                .computeIfAbsent(shieldItemId.getPath(), path -> new HashMap<>())
                .put(patternId, transform);
    }

    /**
     * True only for a non-empty decoratable stack that carries a base colour or banner patterns
     * component.
     */
    public static boolean isDecoratedShield(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && HywShieldHelper.isDecoratableShield(stack)
                && hasDecoration(stack);
    }

    /**
     * Draws the base colour first, then up to 16 pattern layers in list order, each a separate
     * pass over the same front quads, so later layers land over earlier ones. Returns without
     * drawing when the stack is not decoratable or undecorated, has no registered layout, or its
     * model has no qualifying front quads.
     */
    public static void render(
            ItemStack stack,
            BakedModel model,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        if (!HywShieldHelper.isDecoratableShield(stack) || model == null || !hasDecoration(stack)) {
            return;
        }

        // The layout, transform and mask maps are all keyed by this path alone.
        String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        ShieldLayout layout = LAYOUTS.get(itemPath);
        if (layout == null) {
            return;
        }

        // Gathered once and reused for every layer.
        List<BakedQuad> frontQuads = collectFrontQuads(model, layout);
        if (frontQuads.isEmpty()) {
            return;
        }

        // Stacks carrying only patterns are drawn on a white base.
        DyeColor baseColor = stack.getOrDefault(DataComponents.BASE_COLOR, DyeColor.WHITE);
        // Null for shields without a mask texture, in which case each front quad is drawn whole.
        PatternMask patternMask = loadPatternMask(itemPath);
        // The base layer samples the shield base sprite through SHIELD_FRONT with no transform,
        // tinted by the base colour.
        renderLayer(
                frontQuads,
                layout,
                poseStack,
                buffers,
                ModelBakery.SHIELD_BASE.sprite(),
                Sheets.shieldSheet(),
                SHIELD_FRONT,
                patternMask,
                baseColor,
                IDENTITY,
                SURFACE_OFFSET,
                stack.hasFoil(),
                packedLight,
                packedOverlay
        );

        // Shields with no registered transforms use IDENTITY for every pattern, before the heater
        // adjustment.
        Map<ResourceLocation, PatternTransform> transforms = PATTERN_TRANSFORMS.getOrDefault(itemPath, Collections.emptyMap());

        BannerPatternLayers patternLayers = stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        // Counts the base as the first layer; the check at 17 stops after 16 pattern layers, so a
        // stack with 20 layers draws only its first 16.
        int renderedLayers = 1;
        for (BannerPatternLayers.Layer layer : patternLayers.layers()) {
            if (renderedLayers >= 17) {
                break;
            }
            // Incremented before the sprite lookup, so a layer whose sprite is missing still uses
            // up one of the 16 slots.
            renderedLayers++;

            ResourceLocation patternId = layer.pattern().value().assetId();
            // Null when neither atlas has a sprite for this pattern; that layer is skipped.
            PatternSprite patternSprite = findPatternSprite(patternId, displayContext);
            if (patternSprite == null) {
                continue;
            }

            PatternTransform transform = transforms.getOrDefault(patternId, IDENTITY);
            // Applied after the lookup, so the heater shift is added on top of any registered
            // transform as well as on IDENTITY.
            transform = adjustPatternPosition(itemPath, transform);
            renderLayer(
                    frontQuads,
                    layout,
                    poseStack,
                    buffers,
                    patternSprite.sprite(),
                    patternSprite.renderType(),
                    patternSprite.source(),
                    patternMask,
                    layer.color(),
                    transform,
                    SURFACE_OFFSET,
                    false,
                    packedLight,
                    packedOverlay
            );
        }
    }

    /**
     * 对没有可见图案遮罩的盾牌，移除位于图案区域内的正面原始 quad。
     */
    public static List<BakedQuad> filterOriginalFrontQuads(ItemStack stack, List<BakedQuad> quads) {
        // The list passed in is returned unchanged when there is nothing to remove: bad input, an
        // undecorated stack, no layout, or a mask with visible pixels, which keeps the original
        // faces around the clipped overlay.
        if (quads == null || quads.isEmpty()
                || stack == null || stack.isEmpty()
                || !HywShieldHelper.isDecoratableShield(stack)
                || !hasDecoration(stack)) {
            return quads;
        }

        String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        ShieldLayout layout = LAYOUTS.get(itemPath);
        if (layout == null) {
            return quads;
        }

        PatternMask mask = loadPatternMask(itemPath);
        if (mask != null && mask.hasVisibleArea()) {
            return quads;
        }

        // A copy is made only on the first match, so the caller's list is never modified and is
        // returned as-is when nothing matches.
        List<BakedQuad> result = null;
        for (BakedQuad quad : quads) {
            if (quad != null
                    && layout.frontDirections().contains(quad.getDirection())
                    && isInsideArtwork(quad, layout)) {
                if (result == null) {
                    result = new ArrayList<>(quads);
                }
                result.remove(quad);
            }
        }
        return result == null ? quads : result;
    }

    /**
     * Either component alone counts; a stack with only patterns is treated as decorated.
     */
    private static boolean hasDecoration(ItemStack stack) {
        return stack.has(DataComponents.BASE_COLOR) || stack.has(DataComponents.BANNER_PATTERNS);
    }

    /**
     * Reads the model's quads for every face direction and then its unculled quads, keeping those
     * that face a layout front direction and whose UVs lie inside the layout rectangle.
     */
    private static List<BakedQuad> collectFrontQuads(BakedModel model, ShieldLayout layout) {
        List<BakedQuad> quads = new ArrayList<>();
        // Identity-based, so one quad object returned by several lookups is added once, while
        // distinct quad objects are each kept.
        Set<BakedQuad> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        RandomSource random = RandomSource.create();

        for (Direction direction : Direction.values()) {
            // Reseeded before every lookup so each getQuads call sees the same random sequence and
            // the selection repeats from frame to frame.
            random.setSeed(42L);
            addFrontQuads(quads, seen, model.getQuads(null, direction, random), layout);
        }
        random.setSeed(42L);
        addFrontQuads(quads, seen, model.getQuads(null, null, random), layout);
        return quads;
    }

    private static void addFrontQuads(
            List<BakedQuad> result,
            Set<BakedQuad> seen,
            List<BakedQuad> candidates,
            ShieldLayout layout
    ) {
        for (BakedQuad quad : candidates) {
            // seen.add runs first, so every candidate is marked as seen even when it fails the
            // direction or UV test.
            if (seen.add(quad) && layout.frontDirections().contains(quad.getDirection()) && isInsideArtwork(quad, layout)) {
                result.add(quad);
            }
        }
    }

    /**
     * All four vertices must lie in the layout's UV rectangle widened by UV_EPSILON; a quad with
     * no sprite, fewer than six ints per vertex, or a non-finite UV is rejected.
     */
    private static boolean isInsideArtwork(BakedQuad quad, ShieldLayout layout) {
        TextureAtlasSprite quadSprite = quad.getSprite();
        int[] vertexData = quad.getVertices();
        // Four vertices per quad; within each vertex's stride, ints 0–2 hold the position and ints
        // 4–5 hold the atlas UV as float bits.
        int stride = vertexData.length / 4;
        if (quadSprite == null || stride < 6) {
            return false;
        }

        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            // getUOffset turns the atlas coordinate back into a 0–1 fraction of the sprite, and
            // the scale brings it into the layout's 16-unit space; e.g. a fraction of 0.1875
            // becomes 3.0.
            float u = quadSprite.getUOffset(Float.intBitsToFloat(vertexData[offset + 4])) * MODEL_UV_SCALE;
            float v = quadSprite.getVOffset(Float.intBitsToFloat(vertexData[offset + 5])) * MODEL_UV_SCALE;
            if (!Float.isFinite(u) || !Float.isFinite(v)
                    || u < layout.minU() - UV_EPSILON || u > layout.maxU() + UV_EPSILON
                    || v < layout.minV() - UV_EPSILON || v > layout.maxV() + UV_EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only heater_shield is changed: offsetV grows by HEATER_PATTERN_UP_SHIFT, so IDENTITY becomes
     * (1, 1, 0, 0.15). Other shields get the transform back untouched.
     */
    private static PatternTransform adjustPatternPosition(String shieldId, PatternTransform transform) {
        if ("heater_shield".equals(shieldId)) {
            return new PatternTransform(
                    transform.scaleX(),
                    transform.scaleY(),
                    transform.offsetU(),
                    transform.offsetV() + HEATER_PATTERN_UP_SHIFT
            );
        }
        return transform;
    }

    /**
     * Draws one layer: remapQuad cuts every front quad into its mask pieces, and each piece is
     * sent to a single consumer with the dye colour as tint.
     */
    private static void renderLayer(
            List<BakedQuad> quads,
            ShieldLayout layout,
            PoseStack poseStack,
            MultiBufferSource buffers,
            TextureAtlasSprite targetSprite,
            RenderType renderType,
            PatternSource patternSource,
            PatternMask patternMask,
            DyeColor dyeColor,
            PatternTransform transform,
            float offsetDistance,
            boolean hasFoil,
            int packedLight,
            int packedOverlay
    ) {
        // The low 24 bits hold red, green and blue; e.g. 0xFF8000 gives red 1.0, green 128/255 ≈
        // 0.502, blue 0. Alpha is fixed at 1.
        int color = dyeColor.getTextureDiffuseColor();
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;

        // wrap maps the 0–1 UVs written by PatternTransform into the target sprite's atlas region;
        // the foil buffer adds the enchantment glint when the stack has foil.
        VertexConsumer consumer = targetSprite.wrap(
                ItemRenderer.getFoilBufferDirect(buffers, renderType, true, hasFoil)
        );
        PoseStack.Pose pose = poseStack.last();

        for (BakedQuad quad : quads) {
            for (BakedQuad remapped : remapQuad(
                    quad,
                    layout,
                    targetSprite,
                    patternSource,
                    patternMask,
                    transform,
                    offsetDistance
            )) {
                consumer.putBulkData(pose, remapped, red, green, blue, 1.0F, packedLight, packedOverlay);
            }
        }
    }

    /**
     * Returns one new quad per visible mask piece overlapping the source quad's UV box. Returns an
     * empty list when the quad has no sprite, too short a stride, no direction, or corners that
     * cannot be matched. Each piece keeps the source face's direction and shade flag but
     * references the target sprite.
     */
    private static List<BakedQuad> remapQuad(
            BakedQuad sourceQuad,
            ShieldLayout layout,
            TextureAtlasSprite targetSprite,
            PatternSource patternSource,
            PatternMask patternMask,
            PatternTransform transform,
            float offsetDistance
    ) {
        // Cloned so edits never reach the model's own vertex array; each piece clones it again
        // below.
        int[] vertexData = sourceQuad.getVertices().clone();
        TextureAtlasSprite quadSprite = sourceQuad.getSprite();
        int stride = vertexData.length / 4;
        if (quadSprite == null || stride < 6 || sourceQuad.getDirection() == null) {
            return List.of();
        }

        // Bounding box of the quad's UVs in 16-unit space, plus each vertex's UV for corner
        // matching.
        float minU = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;
        float[] originalU = new float[4];
        float[] originalV = new float[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            originalU[vertex] = quadSprite.getUOffset(Float.intBitsToFloat(vertexData[offset + 4])) * MODEL_UV_SCALE;
            originalV[vertex] = quadSprite.getVOffset(Float.intBitsToFloat(vertexData[offset + 5])) * MODEL_UV_SCALE;
            minU = Math.min(minU, originalU[vertex]);
            maxU = Math.max(maxU, originalU[vertex]);
            minV = Math.min(minV, originalV[vertex]);
            maxV = Math.max(maxV, originalV[vertex]);
        }

        // Compared by reference to the stored pavise layout, and only NORTH faces qualify; the
        // EAST and WEST faces of the pavise take the normal path.
        boolean projectPavisePixels = layout == LAYOUTS.get("pavise_shield")
                && sourceQuad.getDirection() == Direction.NORTH;
        ShieldLayout usedLayout = projectPavisePixels ? PAVISE_PROJECTED_FRONT : layout;
        PatternMask usedMask = projectPavisePixels && patternMask != null
                ? patternMask.paviseFrontProjection()
                : patternMask;
        // The pieces are cut from patternMask in the quad's own UV space, while usedMask only
        // feeds the sampling bounds in PatternTransform. With no mask, the whole UV box is one
        // piece; a mask with no visible pixels also yields the whole box through intersections.
        List<MaskRect> visibleRects = patternMask == null
                ? List.of(new MaskRect(minU, minV, maxU, maxV))
                : patternMask.intersections(minU, maxU, minV, maxV);
        // Null when the four vertices do not fill four distinct corners of the UV box. That
        // includes a zero-width or zero-height box, so the divisions below never divide by zero.
        float[][] corners = findUvCorners(vertexData, stride, originalU, originalV, minU, maxU, minV, maxV);
        if (corners == null) {
            return List.of();
        }

        List<BakedQuad> result = new ArrayList<>();
        for (MaskRect rect : visibleRects) {
            int[] vertexDataCopy = vertexData.clone();
            // Corners in the order (minU,minV), (maxU,minV), (maxU,maxV), (minU,maxV), a loop
            // around the rectangle written to the four vertex slots.
            float[] clippedU = new float[]{rect.minU(), rect.maxU(), rect.maxU(), rect.minU()};
            float[] clippedV = new float[]{rect.minV(), rect.minV(), rect.maxV(), rect.maxV()};

            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * stride;
                // Position of the piece corner inside the source quad's UV box as 0–1 fractions;
                // e.g. box U 0–4 and a piece edge at 1 give 0.25.
                float originalUNormalized = (clippedU[vertex] - minU) / (maxU - minU);
                float originalVNormalized = (clippedV[vertex] - minV) / (maxV - minV);
                // The model-space position is interpolated from the quad's corner positions at
                // that fraction, so a piece covering part of the UV box covers the matching part
                // of the face.
                float[] position = bilinearPosition(corners, originalUNormalized, originalVNormalized);

                // The face normal's components are -1, 0 or 1, so the vertex moves exactly
                // offsetDistance along one axis.
                float offsetX = sourceQuad.getDirection().getNormal().getX() * offsetDistance;
                float offsetY = sourceQuad.getDirection().getNormal().getY() * offsetDistance;
                float offsetZ = sourceQuad.getDirection().getNormal().getZ() * offsetDistance;

                vertexDataCopy[offset] = Float.floatToIntBits(position[0] + offsetX);
                vertexDataCopy[offset + 1] = Float.floatToIntBits(position[1] + offsetY);
                vertexDataCopy[offset + 2] = Float.floatToIntBits(position[2] + offsetZ);

                // For the pavise front, the U to sample is computed from the vertex's model X as
                // 3.75 − 4·x rather than from its UV; e.g. x = 0.5 gives 1.75. All other faces
                // sample at the clipped UV.
                float samplingU = projectPavisePixels
                        ? 3.75F - position[0] * 4.0F
                        : clippedU[vertex];
                // Both axes use the mask bounds when the mask has visible pixels, otherwise the
                // layout bounds, so the pattern is centred on that area.
                float transformedU = transform.applyU(samplingU, usedLayout, patternSource, usedMask);
                float transformedV = transform.applyV(clippedV[vertex], usedLayout, patternSource, usedMask);
                vertexDataCopy[offset + 4] = Float.floatToIntBits(transformedU);
                vertexDataCopy[offset + 5] = Float.floatToIntBits(transformedV);
            }

            result.add(new BakedQuad(
                    vertexDataCopy,
                    -1,
                    sourceQuad.getDirection(),
                    targetSprite,
                    sourceQuad.isShade()
            ));
        }
        return result;
    }

    /**
     * Sorts the vertices into the four corners of the UV box by comparing each to the box
     * midpoint: bit 0 of the index is set when U is in the upper half, bit 1 when V is. E.g. box U
     * 0–4, V 0–6 and vertex UV (4, 0) give corner 1. Returns null if any corner stays empty, as
     * happens when two vertices fall in the same halves.
     */
    private static float[][] findUvCorners(
            int[] vertexData,
            int stride,
            float[] originalU,
            float[] originalV,
            float minU,
            float maxU,
            float minV,
            float maxV
    ) {
        float[][] corners = new float[4][3];
        boolean[] found = new boolean[4];

        for (int vertex = 0; vertex < 4; vertex++) {
            int corner = (originalU[vertex] < (minU + maxU) * 0.5F ? 0 : 1)
                    + (originalV[vertex] < (minV + maxV) * 0.5F ? 0 : 2);
            int offset = vertex * stride;
            corners[corner][0] = Float.intBitsToFloat(vertexData[offset]);
            corners[corner][1] = Float.intBitsToFloat(vertexData[offset + 1]);
            corners[corner][2] = Float.intBitsToFloat(vertexData[offset + 2]);
            found[corner] = true;
        }

        for (boolean value : found) {
            if (!value) {
                return null;
            }
        }
        return corners;
    }

    /**
     * Bilinear blend of the four corner positions per axis: u and v of 0 return corner 0, u and v
     * of 1 return corner 3, and 0.5 and 0.5 return the average of all four.
     */
    private static float[] bilinearPosition(float[][] corners, float u, float v) {
        float[] result = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            result[axis] = corners[0][axis] * (1.0F - u) * (1.0F - v)
                    + corners[1][axis] * u * (1.0F - v)
                    + corners[2][axis] * (1.0F - u) * v
                    + corners[3][axis] * u * v;
        }
        return result;
    }

    /**
     * Returns null when the item has no mask texture; otherwise the mask is read once and served
     * from the cache afterwards, including an empty mask after a failed read.
     */
    private static PatternMask loadPatternMask(String shieldId) {
        ResourceLocation path = PATTERN_MASKS.get(shieldId);
        if (path == null) {
            return null;
        }

        PatternMask cached = PATTERN_MASK_CACHE.get(shieldId);
        if (cached != null) {
            return cached;
        }

        PatternMask loaded = PatternMask.load(path);
        PATTERN_MASK_CACHE.put(shieldId, loaded);
        return loaded;
    }

    /**
     * Tries the shield atlas first and falls back to the banner atlas, pairing the sprite with the
     * PatternSource for its atlas so PatternTransform reads the matching region.
     */
    private static PatternSprite findPatternSprite(ResourceLocation patternId, ItemDisplayContext displayContext) {
        Minecraft minecraft = Minecraft.getInstance();

        Function<ResourceLocation, TextureAtlasSprite> shieldAtlas = minecraft.getTextureAtlas(Sheets.SHIELD_SHEET);
        TextureAtlasSprite shieldSprite = shieldAtlas.apply(patternId.withPrefix("entity/shield/"));
        // A lookup that misses yields the atlas's missing sprite rather than null, hence the
        // comparison in isMissing.
        if (!isMissing(shieldAtlas, shieldSprite)) {
            return new PatternSprite(shieldSprite, overlayRenderType(Sheets.SHIELD_SHEET, displayContext), SHIELD_FRONT);
        }

        Function<ResourceLocation, TextureAtlasSprite> bannerAtlas = minecraft.getTextureAtlas(Sheets.BANNER_SHEET);
        TextureAtlasSprite bannerSprite = bannerAtlas.apply(patternId.withPrefix("entity/banner/"));
        if (!isMissing(bannerAtlas, bannerSprite)) {
            return new PatternSprite(bannerSprite, overlayRenderType(Sheets.BANNER_SHEET, displayContext), BANNER_FRONT);
        }

        return null;
    }

    /**
     * The shield and banner sheets map to their own render types; any other atlas gets a generic
     * entity render type for that texture.
     */
    private static RenderType overlayRenderType(ResourceLocation atlas, ItemDisplayContext displayContext) {
        if (atlas.equals(Sheets.SHIELD_SHEET)) {
            return Sheets.shieldSheet();
        }
        if (atlas.equals(Sheets.BANNER_SHEET)) {
            return Sheets.bannerSheet();
        }
        return RenderType.entityNoOutline(atlas);
    }

    private static boolean isMissing(
            Function<ResourceLocation, TextureAtlasSprite> atlas,
            TextureAtlasSprite sprite
    ) {
        // Reference comparison against the sprite the same atlas returns for the missing-texture
        // location.
        return sprite == atlas.apply(MissingTextureAtlasSprite.getLocation());
    }

    /**
     * Public so callers can build transforms for setPatternTransform. scaleX and scaleY multiply
     * the sampled span (1 keeps it, 2 doubles it), and offsetU and offsetV shift sampling by that
     * fraction of the source width or height.
     */
    public record PatternTransform(float scaleX, float scaleY, float offsetU, float offsetV) {
        /**
         * Maps a face U in 16-unit space to a 0–1 U inside the source sprite: the area's centre
         * maps to the source centre, and distances are divided by baseScale. Taking the larger
         * ratio means one axis spans the full source region and the other only part of it. Example
         * without a mask on a 0–3 by 0–4 layout with SHIELD_FRONT: baseScale = max(3/2.5, 4/5) =
         * 1.2, so u = 3.0 gives 1.75 + 1.5/1.2 = 3.0, returned as 0.1875.
         */
        private float applyU(float u, ShieldLayout layout, PatternSource source, PatternMask mask) {
            float minU = mask != null && mask.hasVisibleArea() ? mask.minU() : layout.minU();
            float maxU = mask != null && mask.hasVisibleArea() ? mask.maxU() : layout.maxU();
            float minV = mask != null && mask.hasVisibleArea() ? mask.minV() : layout.minV();
            float maxV = mask != null && mask.hasVisibleArea() ? mask.maxV() : layout.maxV();
            // 两个方向使用同一缩放比例，保持图案宽高比。
            float baseScale = Math.max((maxU - minU) / source.width(), (maxV - minV) / source.height());
            float sampledU = source.centerU() + (u - (minU + maxU) * 0.5F) / baseScale * scaleX
                    + offsetU * source.width();
            return sampledU / MODEL_UV_SCALE;
        }

        /**
         * Same mapping for V with the same baseScale; in the example above v = 4.0 gives 3.0 +
         * 2/1.2 ≈ 4.667, so only about 3.33 of the 5.0 source units in V are used.
         */
        private float applyV(float v, ShieldLayout layout, PatternSource source, PatternMask mask) {
            float minU = mask != null && mask.hasVisibleArea() ? mask.minU() : layout.minU();
            float maxU = mask != null && mask.hasVisibleArea() ? mask.maxU() : layout.maxU();
            float minV = mask != null && mask.hasVisibleArea() ? mask.minV() : layout.minV();
            float maxV = mask != null && mask.hasVisibleArea() ? mask.maxV() : layout.maxV();
            // 两个方向使用同一缩放比例，保持图案宽高比。
            float baseScale = Math.max((maxU - minU) / source.width(), (maxV - minV) / source.height());
            float sampledV = source.centerV() + (v - (minV + maxV) * 0.5F) / baseScale * scaleY
                    + offsetV * source.height();
            return sampledV / MODEL_UV_SCALE;
        }
    }

    /**
     * UV rectangle in 16-unit space, and the face directions whose quads count as the decorated
     * front.
     */
    private record ShieldLayout(float minU, float minV, float maxU, float maxV, Set<Direction> frontDirections) {
        private float centerU() {
            return (minU + maxU) * 0.5F;
        }

        private float centerV() {
            return (minV + maxV) * 0.5F;
        }
    }

    /**
     * Rectangle of the pattern sprite, in 16-unit space, that PatternTransform samples from.
     */
    private record PatternSource(float minU, float minV, float maxU, float maxV) {
        private float centerU() {
            return (minU + maxU) * 0.5F;
        }

        private float centerV() {
            return (minV + maxV) * 0.5F;
        }

        private float width() {
            return maxU - minU;
        }

        private float height() {
            return maxV - minV;
        }
    }

    private record PatternSprite(
            TextureAtlasSprite sprite,
            RenderType renderType,
            PatternSource source
    ) {
    }

    /**
     * Axis-aligned rectangle in 16-unit UV space.
     */
    private record MaskRect(float minU, float minV, float maxU, float maxV) {
    }

    /**
     * Rectangles covering the non-transparent pixels of a mask texture, plus their overall
     * bounding box; an empty set means no visible area.
     */
    private static final class PatternMask {
        private final List<MaskRect> rects;
        private final float minU;
        private final float minV;
        private final float maxU;
        private final float maxV;
        /**
         * Built on first call to paviseFrontProjection and reused afterwards.
         */
        private PatternMask paviseFrontProjection;

        /**
         * With an empty list the bounds stay at ±infinity; callers check hasVisibleArea before
         * reading them.
         */
        private PatternMask(List<MaskRect> rects) {
            this.rects = List.copyOf(rects);
            float left = Float.POSITIVE_INFINITY;
            float top = Float.POSITIVE_INFINITY;
            float right = Float.NEGATIVE_INFINITY;
            float bottom = Float.NEGATIVE_INFINITY;
            for (MaskRect rect : this.rects) {
                left = Math.min(left, rect.minU());
                top = Math.min(top, rect.minV());
                right = Math.max(right, rect.maxU());
                bottom = Math.max(bottom, rect.maxV());
            }
            this.minU = left;
            this.minV = top;
            this.maxU = right;
            this.maxV = bottom;
        }

        /**
         * Keeps the parts of the mask inside three U bands over V 0–5.5 and shifts each band left
         * by its third value so they sit side by side: 0–1.5 stays, 1.75–2.75 becomes 1.25–2.25,
         * and 3.0–4.5 becomes 2.0–3.5. An empty mask is returned as itself.
         */
        private PatternMask paviseFrontProjection() {
            if (!hasVisibleArea()) {
                return this;
            }
            if (paviseFrontProjection == null) {
                List<MaskRect> result = new ArrayList<>();
                float[][] projections = {
                        {0.0F, 1.5F, 0.0F},
                        {1.75F, 2.75F, 0.5F},
                        {3.0F, 4.5F, 1.0F}
                };
                for (float[] projection : projections) {
                    for (MaskRect rect : intersections(projection[0], projection[1], 0.0F, 5.5F)) {
                        float offset = projection[2];
                        result.add(new MaskRect(rect.minU() - offset, rect.minV(), rect.maxU() - offset, rect.maxV()));
                    }
                }
                paviseFrontProjection = new PatternMask(result);
            }
            return paviseFrontProjection;
        }

        private boolean hasVisibleArea() {
            return !rects.isEmpty();
        }

        private float minU() {
            return minU;
        }

        private float minV() {
            return minV;
        }

        private float maxU() {
            return maxU;
        }

        private float maxV() {
            return maxV;
        }

        /**
         * Never throws and never returns null: a missing resource or any IOException or
         * RuntimeException yields an empty mask.
         */
        private static PatternMask load(ResourceLocation path) {
            try {
                Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(path);
                if (resource.isEmpty()) {
                    return new PatternMask(List.of());
                }

                try (InputStream inputStream = resource.get().open();
                     NativeImage image = NativeImage.read(inputStream)) {
                    List<MaskRect> rects = new ArrayList<>();
                    Map<String, MaskRect> open = new HashMap<>();
                    // The image is stretched over 16 units, so a 32-pixel-wide image gives 0.5
                    // units per pixel.
                    float pixelWidth = MODEL_UV_SCALE / image.getWidth();
                    float pixelHeight = MODEL_UV_SCALE / image.getHeight();

                    // Scans rows top to bottom for runs of pixels with non-zero alpha. A run with
                    // the same start and end as one in the previous row extends that rectangle
                    // downward; any rectangle not continued is closed. E.g. in a 32×32 image,
                    // columns 4–9 opaque in rows 2–5 give one rectangle from (2, 1) to (5, 3).
                    for (int y = 0; y < image.getHeight(); y++) {
                        Map<String, MaskRect> next = new HashMap<>();
                        int x = 0;
                        while (x < image.getWidth()) {
                            while (x < image.getWidth() && (image.getPixelRGBA(x, y) >>> 24) == 0) {
                                x++;
                            }
                            int start = x;
                            while (x < image.getWidth() && (image.getPixelRGBA(x, y) >>> 24) != 0) {
                                x++;
                            }
                            // Reached only at the end of a row that finishes with transparent
                            // pixels; x already equals the width, so the loop ends.
                            if (start == x) {
                                continue;
                            }

                            String key = start + ":" + x;
                            MaskRect previous = open.remove(key);
                            next.put(key, previous == null
                                    ? new MaskRect(start * pixelWidth, y * pixelHeight, x * pixelWidth, (y + 1) * pixelHeight)
                                    : new MaskRect(previous.minU(), previous.minV(), previous.maxU(), (y + 1) * pixelHeight));
                        }
                        // Rectangles from the previous row with no matching run in this row are
                        // finished.
                        rects.addAll(open.values());
                        open = next;
                    }
                    // Rectangles still open after the last row are finished too.
                    rects.addAll(open.values());
                    return new PatternMask(rects);
                }
            } catch (IOException | RuntimeException ignored) {
                return new PatternMask(List.of());
            }
        }

        /**
         * Clips every mask rectangle to the query box and keeps those with positive area, so
         * rectangles that only touch its edge produce nothing. An empty mask returns the whole
         * query box as one piece.
         */
        private List<MaskRect> intersections(float minU, float maxU, float minV, float maxV) {
            if (rects.isEmpty()) {
                return List.of(new MaskRect(minU, minV, maxU, maxV));
            }

            List<MaskRect> result = new ArrayList<>();
            for (MaskRect rect : rects) {
                float left = Math.max(minU, rect.minU());
                float right = Math.min(maxU, rect.maxU());
                float top = Math.max(minV, rect.minV());
                float bottom = Math.min(maxV, rect.maxV());
                if (right > left && bottom > top) {
                    result.add(new MaskRect(left, top, right, bottom));
                }
            }
            return result;
        }
    }
}
