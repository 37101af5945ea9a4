/*
 * Loads a ship's face mesh from a schema-2 JSON resource and draws it in three texture layers.
 * Loading runs in a fixed order. First, an optional material-layout file rewrites face materials
 * and UVs in the parsed JSON. Next, an optional animation file moves cannon and sail faces out of
 * the static face lists into animation parts. Then the remaining fixed, raised and furled faces
 * and the oar and rudder joints are parsed, and the visual bounds are gathered. Each frame,
 * setupAnim stores sail state, wind, cloth phase, recoil, batten offsets and joint angles in
 * instance fields, which renderMaterial then reads to pick and transform the batches. Any load
 * failure becomes an IllegalStateException, so a partly built model is never returned.
 */
package minelio.hundred_years_war.client.models.navy;

import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import minelio.hundred_years_war.client.render.mesh.CachedEntityMesh;
import minelio.hundred_years_war.client.render.mesh.MeshVertices;
import minelio.hundred_years_war.client.render.mesh.VisualBounds;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;
import minelio.hundred_years_war.main.entity.entities.navy.ShipAppearancePresets;

/** Renders a ship from a JSON face mesh with optional animated joints, cannons and sail cloth. */
public class NavyMeshModel<T extends AbstractGalleyEntity> extends EntityModel<T> {
    /** Upper limit on the total number of faces loaded for one ship. */
    private static final int MAX_FACES = 24_000;

    /**
     * Geometry drawn in every sail state; of the two batches below, only the one matching
     * sailRaised is drawn each frame.
     */
    private final Batch fixed;
    private final Batch raised;
    private final Batch furled;
    /**
     * Cannon and sail parts pulled out of the batches by readAnimations during construction, so
     * their faces never also appear in fixed, raised or furled.
     */
    private final List<AnimationPart> animations = new ArrayList<>();
    /**
     * Immutable after construction; the yaw and roll inside each joint are rewritten by every
     * setupAnim call.
     */
    private final List<Joint> joints;
    /**
     * Per-frame state written by setupAnim and read by renderMaterial, so setupAnim must run for
     * an entity before that entity is rendered with this instance.
     */
    private float wind;
    private double clothPhase;
    /**
     * Starts true, so the raised batch is drawn if rendering happens before any setupAnim call.
     */
    private boolean sailRaised = true;
    /**
     * Running total over every readBatch call, including animation, batten and joint batches,
     * checked against MAX_FACES.
     */
    private int loadedFaces;
    /**
     * Filled only during construction: static vertices are added as points, and moving parts are
     * added as spheres.
     */
    private final VisualBounds visualBounds = new VisualBounds();
    /**
     * Indexed by Material.ordinal; the BASE entry is never used by the overload that picks a type
     * from this array, because it passes null for BASE.
     */
    private final RenderType[] materialTypes;
    /**
     * SHA-256 of the raw file bytes; normalizedMeshHash is the hash of the text with CRLF turned
     * into LF, and equals meshHash when the file has no carriage return.
     */
    private final String meshHash;
    private final String normalizedMeshHash;
    /**
     * Taken from the mesh's own sourceSha256 field; material and animation files are checked
     * against these three hashes.
     */
    private final String sourceHash;

    /**
     * Returns the live bounds object built at load time, not a copy.
     */
    public VisualBounds visualBounds() {
        return visualBounds;
    }

    /** Checks whether an appearance was built for this exact mesh and source. */
    public boolean matchesAppearanceMesh(String meshHash, String sourceHash) {
        // Either mesh hash is accepted, so data keyed to the LF-normalized text still matches a
        // CRLF copy of the file; the source hash must always match exactly.
        return this.sourceHash.equals(sourceHash)
                && (this.meshHash.equals(meshHash) || normalizedMeshHash.equals(meshHash));
    }

    /** Builds a banner mesh that follows the sail cloth visible in the given sail state. */
    public NavyBannerMesh createHeraldryMesh(float[] bounds, boolean animated) {
        // The flag goes straight to visible(), so true gathers fixed and raised sail parts and
        // false gathers fixed and furled ones. Cannon parts are skipped because their cloth is
        // null. Only the SAIL-layer cloth mesh of each part is used.
        List<NavySailMesh> carriers = new ArrayList<>();
        for (AnimationPart part : animations) {
            if (part.cloth != null && part.visible(animated))
                carriers.add(part.cloth[Material.SAIL.ordinal()]);
        }
        return new NavyBannerMesh(bounds, carriers);
    }

    /**
     * Delegates with requireSailStates true, so both raised and furled must have at least one face
     * before animation extraction.
     */
    protected NavyMeshModel(ModelPart ignored, String resourceName) {
        this(ignored, resourceName, true);
    }

    /** When requireSailStates is false, the raised and furled batches may be empty. */
    protected NavyMeshModel(ModelPart ignored, String resourceName, boolean requireSailStates) {
        // The render type passed to super is only the default; the per-layer textures are built
        // below.
        super(RenderType::entityCutoutNoCull);
        // Built in Material order: the plain texture, then the _hull and _sail variants of the
        // same resource name.
        materialTypes = new RenderType[] {
                RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/" + resourceName + ".png")),
                RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/" + resourceName + "_hull.png")),
                RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/" + resourceName + "_sail.png"))};
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
                "models/entity/navy/" + resourceName + "_mesh.json");

        // A missing mesh file throws here, and the catch below wraps it with the location.
        try (InputStream stream = Minecraft.getInstance().getResourceManager().getResourceOrThrow(location).open()) {
            byte[] bytes = stream.readAllBytes();
            // Hashed before decoding, so the hash covers the exact file bytes.
            meshHash = Hashing.sha256().hashBytes(bytes).toString();
            String text = new String(bytes, StandardCharsets.UTF_8);
            // Skips the second hash when there is no carriage return, because the normalized text
            // would then be identical.
            normalizedMeshHash = text.indexOf('\r') < 0
                    ? meshHash
                    : Hashing.sha256().hashString(text.replace("\r\n", "\n"), StandardCharsets.UTF_8).toString();
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            // A missing key makes get() return null and the call throw; that RuntimeException is
            // caught and wrapped below.
            sourceHash = root.get("sourceSha256").getAsString();

            if (root.get("schema").getAsInt() != 2) {
                throw new IOException("Unsupported ship mesh schema");
            }
            // The atlas must be two whole numbers from 1 to 4096. For example, [1024, 512] passes
            // and [1024.5, 512] fails the rint test. The values are only validated, never stored.
            float[] atlas = numbers(root.getAsJsonArray("atlas"), 2, 4_096.0F);
            if (atlas[0] < 1.0F || atlas[1] < 1.0F || atlas[0] != Math.rint(atlas[0])
                    || atlas[1] != Math.rint(atlas[1])) {
                throw new IOException("Invalid ship atlas dimensions");
            }

            JsonObject batches = root.getAsJsonObject("batches");
            // Counted before readAnimations replaces these arrays with filtered copies, so the
            // sail-state check below also counts faces that later move into animation parts.
            int raisedFaces = batches.getAsJsonArray("raised").size();
            int furledFaces = batches.getAsJsonArray("furled").size();
            // The layout must run first. Animation batches are parsed from the same JSON objects,
            // so their material and UV rewrites must already be in place. Both steps also use face
            // indices that are only valid before the arrays are filtered.
            readMaterialLayout(root, resourceName, meshHash, normalizedMeshHash);
            readAnimations(root, batches, resourceName, meshHash, normalizedMeshHash);
            // These read the arrays after filtering, so they hold only faces that no animation
            // group claimed.
            fixed = readBatch(batches.getAsJsonArray("fixed"));
            raised = readBatch(batches.getAsJsonArray("raised"));
            furled = readBatch(batches.getAsJsonArray("furled"));

            // The joints array is required, with at most 96 entries.
            JsonArray jointArray = root.getAsJsonArray("joints");
            if (jointArray == null || jointArray.size() > 96)
                throw new IOException("Invalid ship joint count");
            List<Joint> parsed = new ArrayList<>(jointArray.size());
            for (JsonElement element : jointArray) {
                JsonObject object = element.getAsJsonObject();
                String kind = object.get("kind").getAsString();
                if (!kind.equals("oar") && !kind.equals("rudder"))
                    throw new IOException("Unknown ship joint");
                float side = object.get("side").getAsFloat();
                // Oars must have a side of exactly +1 or -1 and rudders exactly 0. The side later
                // multiplies oar yaw and roll, so the two banks of oars mirror each other.
                if (!Float.isFinite(side) || (kind.equals("oar") ? Math.abs(side) != 1.0F : side != 0.0F))
                    throw new IOException("Invalid ship joint side");
                // The pivot is limited to ±256. Without a stroke object, the power angle is 0
                // degrees and the recovery angle is 4 degrees.
                parsed.add(new Joint(kind.equals("oar"), side, numbers(object.getAsJsonArray("pivot"), 3, 256.0F),
                        readBatch(object.getAsJsonArray("faces")),
                        strokeAngle(object, "powerDegrees", 0.0F),
                        strokeAngle(object, "recoveryDegrees", 4.0F)));
            }
            joints = List.copyOf(parsed);
            // Every static vertex is added with y mapped to 1.501 - y; for example, a model y of
            // 0.5 is added as 1.001.
            for (Batch batch : List.of(fixed, raised, furled)) {
                for (Material material : Material.values()) {
                    for (Face face : batch.faces(material)) {
                        for (float[] vertex : face.vertices)
                            visualBounds.include(vertex[0], 1.501 - vertex[1], vertex[2]);
                    }
                }
            }
            // Joints rotate about their pivot, so the bounds get a sphere whose radius is the
            // farthest vertex distance, which covers any angle. A vertex offset of (3, 4, 0) from
            // the pivot gives radius 5.
            for (Joint joint : joints) {
                double radius = 0.0D;
                for (Material material : Material.values()) {
                    for (Face face : joint.batch.faces(material)) {
                        for (float[] vertex : face.vertices) {
                            double dx = vertex[0] - joint.pivot[0];
                            double dy = vertex[1] - joint.pivot[1];
                            double dz = vertex[2] - joint.pivot[2];
                            radius = Math.max(radius, Math.sqrt(dx * dx + dy * dy + dz * dz));
                        }
                    }
                }
                visualBounds.includeSphere(joint.pivot[0], 1.501 - joint.pivot[1],
                        joint.pivot[2], radius);
            }
            // Fails when there are no fixed faces, when a required sail state had no faces before
            // extraction, or when the total face count is over the cap.
            if (fixed.size() == 0 || (requireSailStates && (raisedFaces == 0 || furledFaces == 0))
                    || loadedFaces > MAX_FACES) {
                throw new IOException("Incomplete or oversized ship mesh");
            }
        } catch (IOException | RuntimeException exception) {
            // Wraps both I/O errors and runtime errors from malformed JSON, missing keys or wrong
            // types, so callers see one exception type carrying the resource location.
            throw new IllegalStateException("Cannot load ship mesh: " + location, exception);
        }
    }

    /**
     * An empty mesh with a 2048×2048 texture size, because all geometry comes from the JSON and
     * the constructor ignores its ModelPart.
     */
    public static LayerDefinition createBodyLayer() {
        return LayerDefinition.create(new MeshDefinition(), 2_048, 2_048);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Ships that are not customizable are always drawn with the sail raised.
        sailRaised = !(entity instanceof CustomizableShipEntity customizable) || customizable.isSailRaised();
        // The part of a tick since the last update, kept within 0 to 1; with ageInTicks 120.4 and
        // tickCount 120, it is 0.4.
        float partialTick = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        // Rowing and turning animate only when the sail is raised, the ship is in water and it is
        // not frozen; otherwise oars hold a neutral pose.
        boolean active = sailRaised && entity.isInWater() && !entity.isArmyRecallFrozen();
        float rowing = active ? entity.getRowingForward(partialTick) : 0.0F;
        float rowingTurn = active ? entity.getRowingTurn(partialTick) : 0.0F;
        // Wind uses forward rowing even when rowing is inactive, so cloth keeps responding while
        // the oars are still. The absolute value is kept within 0 to 1.
        wind = Mth.clamp(Math.abs(entity.getRowingForward(partialTick)), 0.0F, 1.0F);
        clothPhase = entity.getSailPhase(partialTick);
        for (AnimationPart part : animations) {
            // Queried for every part, including sail parts whose mount stays -1; the amount is
            // only applied when drawing parts without cloth.
            part.recoilAmount = entity.getCannonRecoil(part.mount, partialTick);
            if (part.cloth != null) {
                // All three layer meshes are updated, even for parts hidden in the current sail
                // state.
                for (NavySailMesh mesh : part.cloth) mesh.update(wind, clothPhase);
            }
            // Each batten moves by the same field displacement as the cloth at the batten's
            // height.
            for (Batten batten : part.battens)
                batten.displacement = part.field.displacement(batten.height, wind, clothPhase);
        }
        // The UUID offsets the stroke phase so ships do not row in sync.
        double time = entity.level().getGameTime() % 24_000L + partialTick;
        // The phase grows by 0.1309 per tick, about one full turn every 48 ticks. 24000 × 0.1309 ≈
        // 3141.6, a whole number of turns, so the modulo wrap causes no jump. The UUID's low 8
        // bits (0 to 255) times 0.02454 add an offset of up to about 6.26 rad.
        double phase = time * 0.130_899_693_899_574_7D + (entity.getUUID().getLeastSignificantBits() & 255L)
                * 0.024_543_692_606_170_259D;
        // Sine gives a horizontal sweep of ±0.2094 rad; the sign of the cosine chooses between the
        // power half and the recovery half of the stroke.
        float horizontal = (float) Math.sin(phase) * 0.20943952F;
        float vertical = (float) Math.cos(phase);
        for (Joint joint : joints) {
            if (joint.oar) {
                // Turning makes one bank pull harder. With rowing 0.5, turn 0.4 and side +1, the
                // stroke is 0.5 - 0.34 = 0.16; with side -1 it is 0.84.
                float stroke = Mth.clamp(rowing - joint.side * rowingTurn * 0.85F, -1.0F, 1.0F);
                joint.yaw = joint.side * horizontal * stroke;
                // The dip reaches full strength once |stroke| hits 0.05 (×20) and fades to zero
                // only as the stroke nears zero.
                float magnitude = Mth.clamp(Math.abs(stroke) * 20.0F, 0.0F, 1.0F);
                // A positive cosine scales powerRoll and a negative cosine scales the negated
                // recoveryRoll, all times side. With the default power angle of 0, the blade only
                // dips during recovery.
                float verticalPhase = joint.side * magnitude * (Math.max(0.0F, vertical) * joint.powerRoll
                        - Math.max(0.0F, -vertical) * joint.recoveryRoll);
                joint.roll = verticalPhase;
            } else {
                // The rudder yaws against the turn, at 0.38397244 rad per unit of turn, and never
                // rolls.
                joint.yaw = -rowingTurn * 0.38397244F;
                joint.roll = 0.0F;
            }
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        // Unpacks an ARGB int into 0 to 1 floats; 0xFF808080 gives about 0.502 for each colour and
        // alpha 1.0.
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        float alpha = ((color >>> 24) & 255) / 255.0F;
        // The default path draws only the BASE layer; hull and sail layers need explicit
        // renderMaterial calls.
        renderMaterial(Material.BASE, poseStack, buffer, light, overlay, red, green, blue, alpha);
    }

    public void renderMaterial(Material material, PoseStack poseStack, VertexConsumer buffer,
                               int light, int overlay, float red, float green, float blue, float alpha) {
        // BASE passes a null type, which the cached path replaces with its body type.
        renderMaterial(material,
                poseStack,
                buffer,
                material == Material.BASE ? null : materialTypes[material.ordinal()],
                light,
                overlay,
                red,
                green,
                blue,
                alpha);
    }

    public void renderMaterial(Material material, PoseStack poseStack, VertexConsumer buffer,
                               RenderType vanillaType, int light, int overlay,
                               float red, float green, float blue, float alpha) {
        // Cached drawing is used only when the buffer supports it, and in that case a null type
        // becomes the cached body type.
        boolean cached = CachedEntityMesh.available(buffer);
        if (cached && vanillaType == null) vanillaType = CachedEntityMesh.bodyType();
        // Uses the sail state stored by the last setupAnim call.
        Batch sail = sailRaised ? raised : furled;
        // Every batch that will be drawn is prepared before a single flush. Sail parts with cloth
        // are not prepared because their vertices go to a dynamic consumer instead.
        if (cached) {
            fixed.prepare(material);
            sail.prepare(material);
            for (Joint joint : joints) joint.batch.prepare(material);
            for (AnimationPart part : animations) {
                if (!part.visible(sailRaised)) continue;
                if (part.cloth == null) part.batch.prepare(material);
                for (Batten batten : part.battens) batten.batch.prepare(material);
            }
            CachedEntityMesh.flush();
        }
        // Draw order is fixed, then the active sail batch, then joints, cannons, battens and
        // cloth.
        renderBatch(fixed, material, poseStack, buffer, vanillaType, cached, light, overlay, red, green, blue, alpha);
        renderBatch(sail, material, poseStack, buffer, vanillaType, cached, light, overlay, red, green, blue, alpha);

        for (Joint joint : joints) {
            List<Face> faces = joint.batch.faces(material);
            if (faces.isEmpty()) continue;
            poseStack.pushPose();
            // Translating to the pivot, rotating and translating back makes the joint turn about
            // its pivot; push and pop keep this transform from leaking to later batches.
            poseStack.translate(joint.pivot[0], joint.pivot[1], joint.pivot[2]);
            // Roll dips the blade; yaw sweeps it fore and aft.
            poseStack.mulPose(Axis.ZP.rotation(joint.roll));
            // Pose matrices compose right to left, so each vertex is yawed first and then rolled.
            poseStack.mulPose(Axis.YP.rotation(joint.yaw));
            poseStack.translate(-joint.pivot[0], -joint.pivot[1], -joint.pivot[2]);
            renderBatch(joint.batch, material, poseStack, buffer, vanillaType, cached, light, overlay, red, green, blue, alpha);
            poseStack.popPose();
        }
        for (AnimationPart part : animations) {
            // Cannon parts are shifted along their recoil vector; recoil [0, 0, -0.5] with an
            // amount of 0.6 moves the part -0.3 along z.
            if (!part.visible(sailRaised) || part.cloth != null) continue;
            poseStack.pushPose();
            poseStack.translate(part.recoil[0] * part.recoilAmount, part.recoil[1] * part.recoilAmount,
                    part.recoil[2] * part.recoilAmount);
            renderBatch(part.batch, material, poseStack, buffer, vanillaType, cached, light, overlay, red, green, blue, alpha);
            poseStack.popPose();
        }
        for (AnimationPart part : animations) {
            // Battens of visible sail parts move only along z, by their displacement from
            // setupAnim.
            if (!part.visible(sailRaised)) continue;
            for (Batten batten : part.battens) {
                poseStack.pushPose();
                poseStack.translate(0.0F, 0.0F, batten.displacement);
                renderBatch(batten.batch, material, poseStack, buffer, vanillaType, cached, light, overlay, red, green, blue, alpha);
                poseStack.popPose();
            }
        }
        // Cloth vertices change every frame, so in cached mode they go to a dynamic consumer
        // rather than a baked mesh.
        VertexConsumer cloth = cached ? CachedEntityMesh.dynamicConsumer(vanillaType) : buffer;
        for (AnimationPart part : animations) {
            if (part.visible(sailRaised) && part.cloth != null) {
                part.cloth[material.ordinal()].render(poseStack, cloth, light, overlay, red, green, blue, alpha);
            }
        }
    }

    private void renderBatch(Batch batch, Material material, PoseStack poseStack, VertexConsumer buffer,
                             RenderType vanillaType, boolean cached, int light, int overlay,
                             float red, float green, float blue, float alpha) {
        // Empty layers are skipped, even though packed and cached meshes exist for every layer.
        if (batch.faces(material).isEmpty()) return;
        if (cached) {
            batch.meshes[material.ordinal()].draw(poseStack, vanillaType, light, overlay, red, green, blue, alpha);
        } else {
            batch.packed[material.ordinal()].render(poseStack, buffer, light, overlay, red, green, blue, alpha);
        }
    }

    /** Applies the static material layout to the mesh faces and rejects stale or incompatible layouts. */
    private static void readMaterialLayout(JsonObject meshRoot, String shipId, String meshHash,
                                           String normalizedMeshHash) throws IOException {
        // The layout file is optional for each ship and is looked up by the ship's resource name.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
                "ship_appearance/" + shipId + "_materials.json");
        Optional<Resource> optional = Minecraft.getInstance().getResourceManager().getResource(location);
        if (optional.isEmpty()) {
            // Only composed presets require a material layout.
            if (ShipAppearancePresets.composed(shipId))
                throw new IOException("Missing static ship materials: " + location);
            // A ship that is not a composed preset and has no layout keeps the materials and UVs
            // written in the mesh file.
            return;
        }
        try (Reader reader = optional.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // The layout must be schema 1 and tied to either mesh hash. A mismatch fails the whole
            // load, unlike a stale animation file, which is only skipped.
            if (root.get("schema").getAsInt() != 1
                    || (!meshHash.equals(root.get("meshSha256").getAsString())
                    && !normalizedMeshHash.equals(root.get("meshSha256").getAsString()))) {
                throw new IOException("Stale or unsupported static ship materials: " + location);
            }
            JsonObject sourceBatches = meshRoot.getAsJsonObject("batches");
            JsonObject materialBatches = root.getAsJsonObject("batches");
            // Faces are matched by position within each batch, and the counts must match exactly.
            for (String name : List.of("fixed", "raised", "furled")) {
                applyMaterialLayout(sourceBatches.getAsJsonArray(name), materialBatches.getAsJsonArray(name));
            }
            JsonArray sourceJoints = meshRoot.getAsJsonArray("joints");
            JsonArray materialJoints = root.getAsJsonArray("joints");
            if (sourceJoints.size() != materialJoints.size())
                throw new IOException("Ship joint material count differs");
            // Joints are matched by position, and each joint's face list is checked the same way.
            for (int index = 0; index < sourceJoints.size(); index++) {
                applyMaterialLayout(sourceJoints.get(index).getAsJsonObject().getAsJsonArray("faces"),
                        materialJoints.get(index).getAsJsonArray());
            }
        }
    }

    /**
     * A missing array on either side, or a length difference, rejects the layout.
     */
    private static void applyMaterialLayout(JsonArray sourceFaces, JsonArray materialFaces) throws IOException {
        if (sourceFaces == null || materialFaces == null || sourceFaces.size() != materialFaces.size())
            throw new IOException("Ship face material count differs");
        for (int index = 0; index < sourceFaces.size(); index++) {
            JsonObject sourceFace = sourceFaces.get(index).getAsJsonObject();
            JsonObject materialFace = materialFaces.get(index).getAsJsonObject();
            String material = materialFace.get("material").getAsString();
            if (!material.equals("base") && !material.equals("hull") && !material.equals("sail"))
                throw new IOException("Unknown static ship material");
            // Holds scaleU, scaleV, offsetU, offsetV, and maps u to u × scaleU + offsetU. Scales
            // must be non-negative and both zero or neither. With scale 0.5 and offset 0.25, u = 1
            // becomes 0.75.
            float[] atlas = numbers(materialFace.getAsJsonArray("uv"), 4, 8_192.0F);
            if (atlas[0] < 0.0F || atlas[1] < 0.0F
                    || (atlas[0] == 0.0F) != (atlas[1] == 0.0F))
                throw new IOException("Invalid ship atlas scale");
            // Changes the mesh JSON in place; readBatch later reads the new material and UVs from
            // these same objects.
            sourceFace.addProperty("material", material);
            for (JsonElement element : sourceFace.getAsJsonArray("vertices")) {
                JsonArray vertex = element.getAsJsonArray();
                float u = vertex.get(3).getAsFloat() * atlas[0] + atlas[2];
                float v = vertex.get(4).getAsFloat() * atlas[1] + atlas[3];
                // Allows 0.00001 of rounding beyond the atlas, then clamps, so readBatch's strict
                // 0 to 1 check passes; 1.000005 is stored as 1.0.
                if (!Float.isFinite(u) || !Float.isFinite(v)
                        || u < -0.00001F || u > 1.00001F || v < -0.00001F || v > 1.00001F) {
                    throw new IOException("Repacked ship UV outside atlas");
                }
                vertex.set(3, new JsonPrimitive(Mth.clamp(u, 0.0F, 1.0F)));
                vertex.set(4, new JsonPrimitive(Mth.clamp(v, 0.0F, 1.0F)));
            }
        }
    }

    /** Reads optional cannon and sail animation groups and removes their faces from the static batches. */
    private void readAnimations(JsonObject meshRoot, JsonObject batches, String shipId,
                                String meshHash, String normalizedMeshHash) throws IOException {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
                "ship_animation/" + shipId + ".json");
        Optional<Resource> optional = Minecraft.getInstance().getResourceManager().getResource(location);
        // Without an animation file, every face stays in the static batches.
        if (optional.isEmpty()) return;

        try (Reader reader = optional.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A file whose source hash differs, or whose optional mesh hash matches neither mesh
            // hash, is logged and ignored instead of failing the load.
            if (!root.get("sourceSha256").getAsString().equals(meshRoot.get("sourceSha256").getAsString())
                    || (root.has("meshSha256") && !root.get("meshSha256").getAsString().equals(meshHash)
                    && !root.get("meshSha256").getAsString().equals(normalizedMeshHash))) {
                LogUtils.getLogger().warn("Ignoring stale ship animation selectors for {}", shipId);
                return;
            }
            JsonArray groups = root.getAsJsonArray("groups");
            // Checked only after the staleness test, so a stale file with a bad schema just logs a
            // warning.
            if (root.get("schema").getAsInt() != 1 || groups == null || groups.size() > 64) {
                throw new IOException("Invalid ship animation groups");
            }
            // One BitSet per batch marks claimed face indices. It is shared across groups and
            // battens, so no face can be claimed twice.
            Map<String, BitSet> removedByState = new HashMap<>();
            for (JsonElement element : groups) {
                JsonObject object = element.getAsJsonObject();
                String state = object.get("batch").getAsString();
                if (!state.equals("fixed") && !state.equals("raised") && !state.equals("furled")) {
                    throw new IOException("Invalid animation state");
                }
                JsonArray sourceBatch = batches.getAsJsonArray(state);
                BitSet removed = removedByState.computeIfAbsent(state, ignored -> new BitSet());
                // Indices refer to the original array positions, which stay valid because
                // filtering waits until every group is read.
                Batch batch = readAnimationBatch(sourceBatch, object.getAsJsonArray("faces"), removed);
                AnimationPart animation = new AnimationPart(state, batch);
                switch (object.get("kind").getAsString()) {
                    case "cannon" -> {
                        // A cannon mount index must be from 0 to 15, and it is passed to
                        // getCannonRecoil each frame.
                        animation.mount = object.get("mount").getAsInt();
                        if (animation.mount < 0 || animation.mount >= 16)
                            throw new IOException("Invalid cannon index");
                        // Recoil components are limited to ±1.001, and the vector is scaled by the
                        // per-frame recoil amount.
                        animation.recoil = numbers(object.getAsJsonArray("recoil"), 3, 1.001F);
                    }
                    case "sail" -> {
                        // Only axis 0 or 2 is accepted, and battens further require axis 0.
                        int axis = object.get("axis").getAsInt();
                        if (axis != 0 && axis != 2)
                            throw new IOException("Invalid cloth axis");
                        JsonArray perimeter = object.getAsJsonArray("boundary");
                        // The cloth boundary needs 3 to 128 two-number points, each within ±256.
                        if (perimeter.size() < 3 || perimeter.size() > 128)
                            throw new IOException("Invalid cloth perimeter");
                        float[][] boundary = new float[perimeter.size()][];
                        for (int index = 0; index < boundary.length; index++)
                            boundary[index] = numbers(perimeter.get(index).getAsJsonArray(), 2, 256.0F);
                        float[] bounds = numbers(object.getAsJsonArray("bounds"), 6, 256.0F);
                        JsonArray sourceBattens = object.getAsJsonArray("battens");
                        // When battens are present, they require axis 0 and must number from 1 to
                        // 32.
                        if (sourceBattens != null && (axis != 0 || sourceBattens.size() == 0
                                || sourceBattens.size() > 32)) {
                            throw new IOException("Invalid horizontal sail battens");
                        }
                        float[][] battenBands = new float[sourceBattens == null ? 0 : sourceBattens.size()][];
                        for (int index = 0; index < battenBands.length; index++) {
                            JsonObject battenObject = sourceBattens.get(index).getAsJsonObject();
                            float[] battenBounds = numbers(battenObject.getAsJsonArray("bounds"), 6, 256.0F);
                            float height = battenObject.get("height").getAsFloat();
                            // The height must lie inside its own band and within the sail's y
                            // range (bounds[1] to bounds[4]) with 0.001 slack. Each band's lower
                            // edge must be above the previous band's upper edge; lower edges of 0.2
                            // then 0.2 are rejected.
                            if (!Float.isFinite(height) || battenBounds[1] >= battenBounds[4]
                                    || height < battenBounds[1] || height > battenBounds[4]
                                    || height < bounds[1] - 0.001F || height > bounds[4] + 0.001F
                                    || index > 0 && battenBands[index - 1][1] >= battenBounds[1]) {
                                throw new IOException("Invalid sail batten height band");
                            }
                            // Stored as lower edge, upper edge and height, and passed to the cloth
                            // field.
                            battenBands[index] = new float[] {battenBounds[1], battenBounds[4], height};
                            // Batten faces use the same source batch and BitSet, so they can never
                            // overlap the sail's own faces.
                            Batch battenBatch = readAnimationBatch(sourceBatch, battenObject.getAsJsonArray("faces"), removed);
                            animation.battens.add(new Batten(battenBatch, height));
                            for (Material material : Material.values()) {
                                for (Face face : battenBatch.faces(material)) {
                                    for (float[] vertex : face.vertices) {
                                        // A 2.5 radius leaves room for the batten's displacement.
                                        visualBounds.includeSphere(vertex[0], 1.501 - vertex[1],
                                                vertex[2], 2.5D);
                                    }
                                }
                            }
                        }
                        // Built after all battens, because the field needs the complete band list.
                        animation.field = new NavySailMesh.Field(bounds, axis, boundary, battenBands);
                        animation.cloth = new NavySailMesh[3];
                        for (Material material : Material.values()) {
                            // Each layer's cloth mesh gets packed copies of that layer's faces
                            // from the part batch.
                            animation.cloth[material.ordinal()] = new NavySailMesh(pack(batch.faces(material)), animation.field);
                        }
                    }
                    default -> throw new IOException("Unknown ship animation kind");
                }
                animations.add(animation);
                for (Material material : Material.values()) {
                    for (Face face : batch.faces(material)) {
                        for (float[] vertex : face.vertices) {
                            // Cannons get a 0.5 sphere per vertex, and cloth parts get 2.5 to
                            // cover billowing.
                            visualBounds.includeSphere(vertex[0], 1.501 - vertex[1],
                                    vertex[2], animation.cloth == null ? 0.5D : 2.5D);
                        }
                    }
                }
            }
            // Runs once after all groups, so indices stayed stable until now. It replaces the
            // arrays inside batches that the constructor reads next.
            removedByState.forEach((state, removed) -> {
                JsonArray filtered = new JsonArray();
                JsonArray original = batches.getAsJsonArray(state);
                for (int index = 0; index < original.size(); index++)
                    if (!removed.get(index)) filtered.add(original.get(index));
                batches.add(state, filtered);
            });
        }
    }

    /**
     * Rejects an empty selection, out-of-range indices and any index already claimed in this
     * batch, including repeats within one group.
     */
    private Batch readAnimationBatch(JsonArray source, JsonArray indexArray, BitSet removed) throws IOException {
        if (indexArray == null || indexArray.size() == 0)
            throw new IOException("Empty animation selection");
        JsonArray extracted = new JsonArray();
        for (JsonElement indexElement : indexArray) {
            int index = indexElement.getAsInt();
            if (index < 0 || index >= source.size() || removed.get(index))
                throw new IOException("Invalid or duplicate animated face");
            removed.set(index);
            extracted.add(source.get(index));
        }
        // readBatch adds these faces to loadedFaces; they are gone from the filtered static
        // arrays, so each face is counted once.
        return readBatch(extracted);
    }

    /**
     * 32 floats per face: 4 vertices of 8 floats each (x, y, z, u, v, then the face normal
     * repeated).
     */
    private static float[] pack(List<Face> faces) {
        float[] packed = new float[faces.size() * 32];
        int cursor = 0;
        for (Face face : faces) {
            for (float[] vertex : face.vertices) {
                for (float value : vertex) packed[cursor++] = value;
                for (float value : face.normal) packed[cursor++] = value;
            }
        }
        return packed;
    }

    /**
     * Cannon parts set mount and recoil; sail parts set cloth, field and battens. Parts of any
     * other kind are rejected while loading.
     */
    private static final class AnimationPart {
        final String state;
        final Batch batch;
        int mount = -1;
        float[] recoil;
        float recoilAmount;
        NavySailMesh[] cloth;
        NavySailMesh.Field field;
        final List<Batten> battens = new ArrayList<>();

        AnimationPart(String state, Batch batch) {
            this.state = state;
            this.batch = batch;
        }

        /**
         * Fixed parts always show; other parts show only in their own sail state.
         */
        boolean visible(boolean raised) {
            return state.equals("fixed") || state.equals(raised ? "raised" : "furled");
        }
    }

    /**
     * displacement is rewritten by every setupAnim call from the sail field at this height.
     */
    private static final class Batten {
        final Batch batch;
        final float height;
        float displacement;

        Batten(Batch batch, float height) {
            this.batch = batch;
            this.height = height;
        }
    }

    private Batch readBatch(JsonArray faceArray) throws IOException {
        // A null array is rejected before the counter changes. Otherwise the count is added before
        // any face is checked, and the sum must stay within MAX_FACES.
        if (faceArray == null || faceArray.size() > MAX_FACES
                || (loadedFaces += faceArray.size()) > MAX_FACES) {
            throw new IOException("Invalid ship face count");
        }
        List<Face> base = new ArrayList<>();
        List<Face> hull = new ArrayList<>();
        List<Face> sail = new ArrayList<>();
        for (JsonElement element : faceArray) {
            JsonObject object = element.getAsJsonObject();
            float[] normal = numbers(object.getAsJsonArray("normal"), 3, 1.001F);
            // The squared length must be within 0.001 of 1, so a normal such as (0.6, 0.8, 0)
            // passes.
            float length = normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2];
            if (Math.abs(length - 1.0F) > 0.001F)
                throw new IOException("Invalid ship normal");
            JsonArray vertexArray = object.getAsJsonArray("vertices");
            // Every face must be a quad of exactly four vertices.
            if (vertexArray == null || vertexArray.size() != 4) {
                throw new IOException("Expected four ship face vertices");
            }
            float[][] vertices = new float[4][];
            for (int index = 0; index < 4; index++) {
                // Each vertex holds a position within ±256 plus u and v, and the UVs must lie in 0
                // to 1.
                vertices[index] = numbers(vertexArray.get(index).getAsJsonArray(), 5, 256.0F);
                if (vertices[index][3] < 0.0F || vertices[index][3] > 1.0F
                        || vertices[index][4] < 0.0F || vertices[index][4] > 1.0F) {
                    throw new IOException("Ship UV outside atlas");
                }
            }
            Face face = new Face(normal, vertices);
            switch (object.get("material").getAsString()) {
                case "base" -> base.add(face);
                case "hull" -> hull.add(face);
                case "sail" -> sail.add(face);
                default -> throw new IOException("Unknown ship material");
            }
        }
        // Faces are sorted into layers by their material string, and the lists are made immutable.
        return new Batch(List.copyOf(base), List.copyOf(hull), List.copyOf(sail));
    }

    /** Reads an oar stroke angle in degrees and returns it in radians. */
    private static float strokeAngle(JsonObject joint, String key, float normalDegrees) throws IOException {
        // Falls back to the default angle when the joint has no stroke object.
        float degrees = joint.has("stroke")
                ? joint.getAsJsonObject("stroke").get(key).getAsFloat()
                : normalDegrees;
        // Angles from 0 to 30 degrees are accepted; 4 degrees returns about 0.0698 rad.
        if (!Float.isFinite(degrees) || degrees < 0.0F || degrees > 30.0F)
            throw new IOException("Invalid oar stroke angle");
        return degrees * 0.017453292F;
    }

    /**
     * Requires exactly the expected count of finite numbers, each within ±limit.
     */
    private static float[] numbers(JsonArray array, int expected, float limit) throws IOException {
        if (array == null || array.size() != expected)
            throw new IOException("Invalid ship vector");
        float[] values = new float[expected];
        for (int index = 0; index < expected; index++) {
            values[index] = array.get(index).getAsFloat();
            if (!Float.isFinite(values[index]) || Math.abs(values[index]) > limit)
                throw new IOException("Invalid ship number");
        }
        return values;
    }

    private record Face(float[] normal, float[][] vertices) {}

    /**
     * Holds one face list per layer, with vertex data packed once at construction.
     */
    private static final class Batch {
        final List<Face> base;
        final List<Face> hull;
        final List<Face> sail;
        /**
         * Both arrays are indexed by Material.ordinal and filled for every layer, even empty ones.
         */
        final MeshVertices[] packed = new MeshVertices[3];
        final CachedEntityMesh[] meshes = new CachedEntityMesh[3];

        Batch(List<Face> base, List<Face> hull, List<Face> sail) {
            this.base = base;
            this.hull = hull;
            this.sail = sail;
            for (Material material : Material.values()) {
                List<Face> faces = faces(material);
                float[] data = pack(faces);
                int index = material.ordinal();
                packed[index] = new MeshVertices(data);
                // The cached mesh gets the bake method of the matching packed data, so baking is
                // deferred until it is prepared.
                meshes[index] = new CachedEntityMesh(packed[index]::bake);
            }
        }

        List<Face> faces(Material material) {
            return switch (material) {
                case BASE -> base;
                case HULL -> hull;
                case SAIL -> sail;
            };
        }

        void prepare(Material material) {
            // Empty layers are never prepared, which matches renderBatch skipping them.
            if (!faces(material).isEmpty()) meshes[material.ordinal()].prepare();
        }

        int size() {
            // The total faces across all three layers, used to reject a ship without fixed
            // geometry.
            return base.size() + hull.size() + sail.size();
        }
    }

    /**
     * The pivot, batch and roll limits come from the mesh; yaw and roll are rewritten by every
     * setupAnim call.
     */
    private static final class Joint {
        final boolean oar;
        final float side;
        final float[] pivot;
        final Batch batch;
        final float powerRoll;
        final float recoveryRoll;
        float yaw;
        float roll;

        Joint(boolean oar, float side, float[] pivot, Batch batch, float powerRoll, float recoveryRoll) {
            this.oar = oar;
            this.side = side;
            this.pivot = pivot;
            this.batch = batch;
            this.powerRoll = powerRoll;
            this.recoveryRoll = recoveryRoll;
        }
    }

    /** Texture layer a face is drawn with. */
    public enum Material {
        /**
         * The constant order indexes materialTypes, packed, meshes and cloth arrays, and it also
         * matches the suffix order of the textures.
         */
        BASE,
        HULL,
        SAIL
    }
}
