/*
 * Loads, validates and caches collision geometry for each ship type, built from oriented boxes in
 * a bundled JSON resource, plus navigation data from a companion resource. get keys the cache by
 * entity type path and calls load once per type. load scales the boxes into world units, checks
 * their axes, derives a horizontal radius and a vertical span from every box corner, and then
 * calls navigation. navigation accepts the companion file only when its recorded SHA-256 matches
 * geometryHash of the collision JSON, so edited geometry makes the navigation data fail to load
 * rather than fall out of sync. Any validation failure surfaces as an IllegalStateException naming
 * the resource path.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.GalleyLayout;

/** Physical ship collision geometry. */
public record ShipCollisionProfile(List<ShipPart> parts, List<ShipPart> deckParts, List<ShipPart> vesselParts,
                                   List<List<Vec3>> navigationRegions,
                                    double horizontalRadius, double minY, double maxY,
                                    List<NavigationClearance> navigationClearance,
                                    ShipNavigationTraversal navigationTraversal) {
    /**
     * Box limit for ship ids that none of the special cases in load match.
     */
    public static final int MAX_PARTS = 128;

    /**
     * Builds a profile with no clearance certificates and the empty traversal, for callers that
     * have only geometry and plain regions.
     */
    public ShipCollisionProfile(List<ShipPart> parts, List<ShipPart> deckParts, List<ShipPart> vesselParts,
                                List<List<Vec3>> navigationRegions,
                                double horizontalRadius, double minY, double maxY) {
        this(parts, deckParts, vesselParts, navigationRegions, horizontalRadius, minY, maxY,
                List.of(), ShipNavigationTraversal.EMPTY);
    }

    /** Flat convex support regions certified for entities up to the given size and tilt. */
    public record NavigationClearance(
            double maxWidth,
            double maxHeight,
            double maxTiltRadians,
            List<List<Vec3>> regions) {}

    /**
     * Bundles what navigation reads so load can pass it to the canonical constructor in one piece.
     */
    private record NavigationData(
            List<List<Vec3>> regions,
            List<NavigationClearance> clearance,
            ShipNavigationTraversal traversal) {}

    /**
     * Returns the smallest axis-aligned box holding both minimum and a square-footprint box around
     * the ship at position. For example, radius 3, minY -1 and maxY 4 at (10, 64, 0) span x 7..13,
     * y 63..68 and z -3..3, widened further wherever minimum reaches past that. The radius comes
     * from corner distances to the vertical axis, so the box holds the ship under any rotation
     * about that axis.
     */
    public AABB envelope(Vec3 position, AABB minimum) {
        return new AABB(
                Math.min(minimum.minX, position.x - horizontalRadius), Math.min(minimum.minY, position.y + minY),
                Math.min(minimum.minZ, position.z - horizontalRadius), Math.max(minimum.maxX, position.x + horizontalRadius),
                Math.max(minimum.maxY, position.y + maxY), Math.max(minimum.maxZ, position.z + horizontalRadius));
    }

    /**
     * Shared across threads and holds one immutable profile per entity type path.
     */
    private static final Map<String, ShipCollisionProfile> CACHE = new ConcurrentHashMap<>();

    public static ShipCollisionProfile get(AbstractGalleyEntity ship) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(ship.getType()).getPath();
        // The model scale of whichever ship first asks for a type is baked in, and later ships of
        // that type get the same profile whatever their own scale. If load throws, computeIfAbsent
        // records nothing, so the next call tries again.
        return CACHE.computeIfAbsent(id, key -> load(key, ship.getModelScale()));
    }

    private static ShipCollisionProfile load(String id, float modelScale) {
        // The resource is found on the class path by registry path; for example, type path
        // "chinese_junk" reads ship_collision/chinese_junk.json.
        String path = "/assets/hundred_years_war/ship_collision/" + id + ".json";
        try (InputStream input = ShipCollisionProfile.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalArgumentException("Missing " + path);
            JsonObject data = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("version").getAsInt() != 1) throw new IllegalArgumentException("Unsupported ship collision version");
            JsonArray boxes = data.getAsJsonArray("boxes");
            // Sets the box ceiling for each id: "chinese_baochuan" 2112, "chinese_junk" 2048, ids
            // that GalleyLayout.isPlayerScale accepts 1024, and otherwise MAX_PARTS. An empty box
            // list is rejected as well.
            int limit = id.equals("chinese_baochuan") ? 2112
                    : id.equals("chinese_junk") ? 2048
                    : GalleyLayout.isPlayerScale(id) ? 1024 : MAX_PARTS;
            if (boxes.isEmpty() || boxes.size() > limit) throw new IllegalArgumentException("Expected 1.." + limit + " ship boxes");
            List<ShipPart> result = new ArrayList<>(boxes.size());
            // An optional modelScale in the file must agree with the ship's scale to within 1e-6.
            if (data.has("modelScale") && Math.abs(data.get("modelScale").getAsDouble() - modelScale) > 1.0E-6) {
                throw new IllegalArgumentException("Collision/model scale mismatch");
            }
            // JSON coordinates are divided by 16 and multiplied by the model scale. With
            // modelScale 2, a center of (16, 8, 0) becomes (2, 1, 0) and then gets a 0.002
            // vertical lift.
            double scale = modelScale / 16.0;
            for (JsonElement element : boxes) {
                JsonObject box = element.getAsJsonObject();
                // Each center is raised by one thousandth of the model scale after scaling; half
                // extents are not lifted.
                Vec3 center = vector(box.getAsJsonArray("center")).scale(scale).add(
                        0.0, 0.001 * modelScale, 0.0);
                Vec3 half = vector(box.getAsJsonArray("halfExtents")).scale(scale);
                // Each half extent must be positive after scaling, and the half diagonal may not
                // exceed 100.
                if (half.x <= 0 || half.y <= 0 || half.z <= 0 || half.length() > 100) {
                    throw new IllegalArgumentException("Invalid ship extents");
                }
                JsonArray axes = box.getAsJsonArray("axes");
                if (axes.size() != 3) throw new IllegalArgumentException("Expected three ship axes");
                Vec3 x = unit(vector(axes.get(0).getAsJsonArray()));
                Vec3 y = unit(vector(axes.get(1).getAsJsonArray()));
                Vec3 z = unit(vector(axes.get(2).getAsJsonArray()));
                // Axes must be pairwise perpendicular within 1e-5 and form a right-handed frame. x
                // cross y must point along z, so a mirrored frame, which gives -1, fails.
                if (Math.abs(x.dot(y)) > 1.0E-5 || Math.abs(x.dot(z)) > 1.0E-5
                        || Math.abs(y.dot(z)) > 1.0E-5 || x.cross(y).dot(z) < 0.9999) {
                    throw new IllegalArgumentException("Non-orthonormal ship axes");
                }
                result.add(new ShipPart(center, half, x, y, z));
            }
            // Radius starts at zero and the Y bounds start at opposite infinities, so the first
            // corner always sets them; boxes is already known to be non-empty here.
            double radius = 0.0;
            double minimumY = Double.POSITIVE_INFINITY;
            double maximumY = Double.NEGATIVE_INFINITY;
            for (ShipPart part : result) {
                // Bits 0, 1 and 2 of corner pick the sign along x, y and z, so corner 5 (binary
                // 101) is center + x*hx - y*hy + z*hz. All eight corners of every box feed the
                // radius, measured from the local vertical axis, and the Y span.
                for (int corner = 0; corner < 8; corner++) {
                    Vec3 point = part.center()
                            .add(part.x().scale(part.half().x * ((corner & 1) == 0 ? -1 : 1)))
                            .add(part.y().scale(part.half().y * ((corner & 2) == 0 ? -1 : 1)))
                            .add(part.z().scale(part.half().z * ((corner & 4) == 0 ? -1 : 1)));
                    radius = Math.max(radius, Math.hypot(point.x, point.z));
                    minimumY = Math.min(minimumY, point.y);
                    maximumY = Math.max(maximumY, point.y);
                }
            }
            // navigation runs after the boxes are validated, so its geometry hash covers only
            // input that already passed these checks.
            NavigationData navigation = navigation(id, data);
            // When clearance or traversal data is present, the file's modelScale must equal the
            // ship's scale exactly under Double.compare, which is stricter than the 1e-6 check
            // above.
            if ((!navigation.clearance().isEmpty() || !navigation.traversal().profiles().isEmpty())
                    && Double.compare(
                    data.get("modelScale").getAsDouble(), modelScale) != 0) {
                throw new IllegalArgumentException(
                        "Certified navigation requires the exact physical model scale");
            }
            // The deck and vessel lists hold the same ShipPart instances as parts, picked by index
            // rather than copied.
            return new ShipCollisionProfile(List.copyOf(result),
                    selected(data, "deckPartIndices", result), selected(data, "vesselPartIndices", result),
                        navigation.regions(), radius, minimumY, maximumY,
                        navigation.clearance(), navigation.traversal());
        } catch (Exception exception) {
            // Any parse, missing-member or validation error, including those from navigation and
            // selected, ends here and is rethrown with the resource path.
            throw new IllegalStateException("Invalid bundled naval collision profile: " + path, exception);
        }
    }

    /**
     * Digests the raw, unscaled JSON values in order: a tag string ending in a null byte, the box
     * count, modelScale, then for each box 3 center, 3 half-extent and 9 axis doubles, then the
     * deck index count and the indices. DataOutputStream writes them big-endian into a null
     * stream, so only the digest keeps anything. vesselPartIndices and the navigation data itself
     * are not hashed, so changing vessel indices leaves existing navigation files accepted.
     */
    private static String geometryHash(JsonObject collision) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("HYW_NAV_COLLISION_1\0".getBytes(StandardCharsets.UTF_8));
        try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
            JsonArray boxes = collision.getAsJsonArray("boxes");
            out.writeInt(boxes.size()); out.writeDouble(collision.get("modelScale").getAsDouble());
            for (JsonElement element : boxes) {
                JsonObject box = element.getAsJsonObject();
                for (String key : List.of("center", "halfExtents"))
                    for (JsonElement value : box.getAsJsonArray(key)) out.writeDouble(value.getAsDouble());
                for (JsonElement axis : box.getAsJsonArray("axes"))
                    for (JsonElement value : axis.getAsJsonArray()) out.writeDouble(value.getAsDouble());
            }
            JsonArray deck = collision.getAsJsonArray("deckPartIndices");
            out.writeInt(deck.size());
            for (JsonElement value : deck) out.writeInt(value.getAsInt());
        }
        // digest() runs after try-with-resources has closed the stream, so every written byte has
        // reached it; the result is lowercase hex.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Reads the navigation resource for the same id and returns its plain regions, optional
     * clearance certificates and optional traversal, each tied to the collision JSON through
     * geometryHash.
     */
    private static NavigationData navigation(
            String id, JsonObject collision) throws Exception {
        String path = "/assets/hundred_years_war/ship_navigation/" + id + ".json";
        try (InputStream input = ShipCollisionProfile.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalArgumentException("Missing " + path);
            JsonObject data = JsonParser.parseReader(
                            new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Rejects the file unless version is 1, its recorded hash matches the current
            // collision geometry, and coordinateSpace is "ship_local_blocks".
            if (data.get("version").getAsInt() != 1
                    || !geometryHash(collision).equals(data.get("collisionGeometrySha256").getAsString())
                    || !"ship_local_blocks".equals(data.get("coordinateSpace").getAsString())) {
                throw new IllegalArgumentException("Stale or unsupported ship navigation: " + path);
            }
            List<List<Vec3>> regions = new ArrayList<>();
            // Plain regions are kept as read, without the model scaling applied to boxes. Each
            // needs 3 to 64 vertices, and there must be 1 to 8192 regions.
            for (JsonElement region : data.getAsJsonArray("regions")) {
                List<Vec3> vertices = new ArrayList<>();
                for (JsonElement point : region.getAsJsonArray()) vertices.add(vector(point.getAsJsonArray()));
                if (vertices.size() < 3 || vertices.size() > 64) {
                    throw new IllegalArgumentException("Invalid navigation polygon");
                }
                regions.add(List.copyOf(vertices));
            }
            if (regions.isEmpty() || regions.size() > 8192) {
                throw new IllegalArgumentException("Invalid navigation region count");
            }
            List<NavigationClearance> clearance = new ArrayList<>();
            if (data.has("staticClearance")) {
                JsonObject certificate = data.getAsJsonObject("staticClearance");
                // The certificate carries its own version, algorithm name and hash, which are
                // checked separately from the file header.
                if (certificate.get("version").getAsInt() != 1
                        || !"flat-support-envelope-v1".equals(certificate.get("algorithm").getAsString())
                        || !geometryHash(collision).equals(certificate.get("collisionGeometrySha256").getAsString())) {
                    throw new IllegalArgumentException("Unsupported or stale static clearance: " + path);
                }
                JsonArray profiles = certificate.getAsJsonArray("profiles");
                // At most 16 profiles are allowed. regionCount runs across all of them, capping
                // total certified regions at 65536.
                if (profiles.size() > 16) throw new IllegalArgumentException("Too many static clearance profiles");
                int regionCount = 0;
                for (JsonElement entry : profiles) {
                    JsonObject profile = entry.getAsJsonObject();
                    double width = profile.get("maxWidth").getAsDouble();
                    double height = profile.get("maxHeight").getAsDouble();
                    double tilt = profile.get("maxTiltDegrees").getAsDouble();
                    // Width must lie in (0, 8], height in (0, 16] and tilt in [0, 1] degrees; tilt
                    // is stored in radians.
                    if (width <= 0.0 || width > 8.0 || height <= 0.0 || height > 16.0
                            || tilt < 0.0 || tilt > 1.0) {
                        throw new IllegalArgumentException("Invalid static clearance capability");
                    }
                    List<List<Vec3>> domains = new ArrayList<>();
                    for (JsonElement domain : profile.getAsJsonArray("regions")) {
                        List<Vec3> vertices = new ArrayList<>();
                        for (JsonElement point : domain.getAsJsonArray()) {
                            vertices.add(vector(point.getAsJsonArray()));
                        }
                        if (vertices.size() < 3 || vertices.size() > 256 || ++regionCount > 65536) {
                            throw new IllegalArgumentException("Invalid static clearance region count");
                        }
                        // Every vertex must share the first vertex's y within 1e-8, be finite, and
                        // lie within 512 on every axis.
                        double y = vertices.get(0).y;
                        double signedArea = 0.0;
                        for (int i = 0; i < vertices.size(); i++) {
                            Vec3 a = vertices.get(i);
                            Vec3 b = vertices.get((i + 1) % vertices.size());
                            if (!Double.isFinite(a.x) || !Double.isFinite(a.y) || !Double.isFinite(a.z)
                                    || Math.abs(a.x) > 512.0 || Math.abs(a.z) > 512.0
                                    || Math.abs(a.y) > 512.0 || Math.abs(a.y - y) > 1.0e-8) {
                                throw new IllegalArgumentException("Non-flat static clearance region");
                            }
                            // Shoelace sum in the x-z plane, giving twice the signed area. The
                            // square (0,0), (1,0), (1,1), (0,1) sums to 0+1+1+0 = 2, so its
                            // orientation is +1.
                            signedArea += a.x * b.z - b.x * a.z;
                        }
                        // A near-zero area means collinear or repeated points, which are rejected.
                        if (Math.abs(signedArea) < 1.0e-8) {
                            throw new IllegalArgumentException("Empty static clearance region");
                        }
                        double orientation = Math.signum(signedArea);
                        // For each edge from a to b, every vertex c must sit on the side given by
                        // the winding orientation, with -1e-7 allowed for rounding; a reflex
                        // vertex puts some c on the wrong side. The test is quadratic, at most 256
                        // x 256 checks per region.
                        for (int i = 0; i < vertices.size(); i++) {
                            Vec3 a = vertices.get(i);
                            Vec3 b = vertices.get((i + 1) % vertices.size());
                            for (Vec3 c : vertices) {
                                double cross = (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x);
                                if (cross * orientation < -1.0e-7) {
                                    throw new IllegalArgumentException("Non-convex static clearance region");
                                }
                            }
                        }
                        domains.add(List.copyOf(vertices));
                    }
                    clearance.add(new NavigationClearance(width, height, Math.toRadians(tilt), List.copyOf(domains)));
                }
            }
            // Traversal is optional. When present, ShipNavigationTraversal.read parses it against
            // the same hash and the plain regions already read.
            ShipNavigationTraversal traversal = data.has("staticTraversal")
                    ? ShipNavigationTraversal.read(
                            id, data.getAsJsonObject("staticTraversal"),
                            geometryHash(collision), regions)
                    : ShipNavigationTraversal.EMPTY;
            // All three lists are copied as immutable lists, so the cached profile holds no lists
            // the parser can still change.
            return new NavigationData(List.copyOf(regions), List.copyOf(clearance), traversal);
        }
    }

    /**
     * Resolves a required, non-empty index array into parts in the listed order. Negative,
     * out-of-range or repeated indices throw.
     */
    private static List<ShipPart> selected(JsonObject data, String key, List<ShipPart> parts) {
        JsonArray indices = data.getAsJsonArray(key);
        if (indices == null || indices.isEmpty()) throw new IllegalArgumentException("Missing explicit ship region: " + key);
        List<ShipPart> selected = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (JsonElement value : indices) {
            int index = value.getAsInt();
            if (index < 0 || index >= parts.size() || !seen.add(index)) {
                throw new IllegalArgumentException("Invalid ship region index");
            }
            selected.add(parts.get(index));
        }
        return List.copyOf(selected);
    }

    /**
     * Requires exactly three finite numbers with length at most 1e4 (squared length 1e8); null,
     * from an absent member, is rejected as well.
     */
    private static Vec3 vector(JsonArray data) {
        if (data == null || data.size() != 3) throw new IllegalArgumentException("Expected finite ship vector");
        Vec3 result = new Vec3(data.get(0).getAsDouble(), data.get(1).getAsDouble(), data.get(2).getAsDouble());
        if (!Double.isFinite(result.x) || !Double.isFinite(result.y) || !Double.isFinite(result.z) || result.lengthSqr() > 1.0E8) {
            throw new IllegalArgumentException("Invalid ship vector");
        }
        return result;
    }

    /**
     * Accepts only vectors whose squared length is within 1e-4 of one, then normalizes away that
     * small drift so the axis checks in load see unit-length vectors.
     */
    private static Vec3 unit(Vec3 value) {
        if (Math.abs(value.lengthSqr() - 1.0) > 1.0E-4) throw new IllegalArgumentException("Non-unit ship axis");
        return value.normalize();
    }
}
