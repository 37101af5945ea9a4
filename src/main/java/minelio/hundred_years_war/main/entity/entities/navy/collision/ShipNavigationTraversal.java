/*
 * Loads a prebaked traversal graph for one ship from a gzipped JSON resource, checking that it
 * fits the ship's current geometry before returning it. read checks the metadata version and
 * algorithm and verifies the compressed payload's SHA-256 against the metadata. It then
 * decompresses under a size cap and compares the payload's collision hash and navigation-region
 * hash with the live ones. Portals join two navigation regions by index, and each capability
 * profile holds nodes, per-portal node pairs and node-to-node edges. Every index, count and
 * coordinate is range-checked, so any mismatch throws instead of yielding a partial graph.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.world.phys.Vec3;

/** Fixed physical graph describing bounded traversal of deck primitives. */
public record ShipNavigationTraversal(
        List<ShipNavigationTraversal.Portal> portals,
        List<ShipNavigationTraversal.Profile> profiles
) {
    /**
     * Must equal the algorithm named in both the metadata and the payload root.
     */
    private static final String ALGORITHM = "deck-static-geometry-v2";
    /**
     * Graph with no portals and no profiles.
     */
    public static final ShipNavigationTraversal EMPTY = new ShipNavigationTraversal(List.of(), List.of());

    /**
     * a and b are indices of two distinct navigation regions; left and right are coordinates
     * within ±512.
     */
    public record Portal(int a, int b, Vec3 left, Vec3 right) {}

    public record Node(int area, Vec3 point) {}

    /**
     * Indices into the owning profile's node list; from lies in the portal's area a and to in area
     * b.
     */
    public record Pair(int from, int to) {}

    /**
     * Node indices within one profile; clear comes from a 0 or 1 flag in the payload.
     */
    public record Edge(int from, int to, boolean clear) {}

    /**
     * portalSamples holds exactly one list per portal, in portal order, each with at most three
     * pairs.
     */
    public record Profile(
            double width,
            double height,
            double step,
            double drop,
            List<Node> nodes,
            List<List<Pair>> portalSamples,
            List<Edge> edges
    ) {
    }

    static ShipNavigationTraversal read(String id, JsonObject metadata, String collisionHash, List<List<Vec3>> navigation)
            throws Exception {
        if (metadata.get("version").getAsInt() != 1
                || !ALGORITHM.equals(metadata.get("algorithm").getAsString())) {
            throw new IllegalArgumentException("Unsupported fixed ship traversal metadata");
        }
        String resource = "/assets/hundred_years_war/ship_navigation/" + id + ".traversal.json.gz";
        byte[] payload;
        try (InputStream input = ShipNavigationTraversal.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalArgumentException("Missing " + resource);
            }
            // Reading one byte past 16 MiB lets the length check tell an oversized resource from
            // one exactly at the cap.
            payload = input.readNBytes(16 * 1024 * 1024 + 1);
        }
        // The digest covers the compressed bytes and is compared as lowercase hex,
        // case-sensitively.
        if (payload.length > 16 * 1024 * 1024
                || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(payload))
                .equals(metadata.get("payloadSha256").getAsString())) {
            throw new IllegalArgumentException("Invalid fixed ship traversal payload");
        }
        JsonObject root;
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(payload))) {
            // The same one-extra-byte cap applies after decompression, at 64 MiB.
            byte[] decoded = gzip.readNBytes(64 * 1024 * 1024 + 1);
            if (decoded.length > 64 * 1024 * 1024) {
                throw new IllegalArgumentException("Oversized fixed ship traversal");
            }
            root = JsonParser.parseReader(new InputStreamReader(new ByteArrayInputStream(decoded), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        // Rejects payloads built against different collision geometry or different navigation
        // regions, whose hash is recomputed from the live list.
        if (root.get("version").getAsInt() != 1
                || !ALGORITHM.equals(root.get("algorithm").getAsString())
                || !collisionHash.equals(root.get("collisionGeometrySha256").getAsString())
                || !regionHash(navigation).equals(root.get("navigationRegionsSha256").getAsString())) {
            throw new IllegalArgumentException("Stale fixed ship traversal geometry");
        }
        List<Portal> portals = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("portals")) {
            JsonObject item = element.getAsJsonObject();
            int a = item.get("a").getAsInt();
            int b = item.get("b").getAsInt();
            // Portal areas must be valid, distinct region indices, and at most 32,768 portals are
            // accepted.
            if (a < 0 || b < 0 || a >= navigation.size() || b >= navigation.size()
                    || a == b || portals.size() >= 32_768) {
                throw new IllegalArgumentException("Invalid baked portal");
            }
            portals.add(new Portal(a, b, point(item.getAsJsonArray("left")), point(item.getAsJsonArray("right"))));
        }
        List<Profile> profiles = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("profiles")) {
            JsonObject item = element.getAsJsonObject();
            double width = item.get("width").getAsDouble();
            double height = item.get("height").getAsDouble();
            double step = item.get("step").getAsDouble();
            double drop = item.get("drop").getAsDouble();
            // Written positively so that NaN values are rejected as well.
            if (!(width > 0.0D && width <= 8.0D && height > 0.0D && height <= 16.0D
                    && step >= 0.0D && step <= 8.0D && drop >= 0.0D && drop <= 16.0D
                    && profiles.size() < 32)) {
                throw new IllegalArgumentException("Invalid baked capability");
            }
            List<Node> nodes = new ArrayList<>();
            for (JsonElement nodeElement : item.getAsJsonArray("nodes")) {
                JsonObject nodeItem = nodeElement.getAsJsonObject();
                int area = nodeItem.get("area").getAsInt();
                // Each node must name a valid region; at most 65,536 nodes per profile.
                if (area < 0 || area >= navigation.size() || nodes.size() >= 65_536) {
                    throw new IllegalArgumentException("Invalid baked node");
                }
                nodes.add(new Node(area, point(nodeItem.getAsJsonArray("point"))));
            }
            List<List<Pair>> samples = new ArrayList<>();
            for (JsonElement samplesElement : item.getAsJsonArray("portalSamples")) {
                // Sample lists are matched to portals by position, so the n-th list belongs to the
                // n-th portal.
                if (samples.size() >= portals.size()) {
                    throw new IllegalArgumentException("Excess baked portal samples");
                }
                Portal portal = portals.get(samples.size());
                List<Pair> pairs = new ArrayList<>();
                for (JsonElement pairElement : samplesElement.getAsJsonArray()) {
                    JsonArray pair = pairElement.getAsJsonArray();
                    if (pair.size() != 2 || pairs.size() >= 3) {
                        throw new IllegalArgumentException("Invalid baked sample");
                    }
                    int fromNode = index(pair, 0, nodes.size());
                    int toNode = index(pair, 1, nodes.size());
                    // Each pair must cross its portal from area a to area b.
                    if (nodes.get(fromNode).area != portal.a || nodes.get(toNode).area != portal.b) {
                        throw new IllegalArgumentException("Baked sample belongs to another area");
                    }
                    pairs.add(new Pair(fromNode, toNode));
                }
                samples.add(List.copyOf(pairs));
            }
            // Fewer sample lists than portals is also rejected.
            if (samples.size() != portals.size()) {
                throw new IllegalArgumentException("Missing baked portal samples");
            }
            List<Edge> edges = new ArrayList<>();
            for (JsonElement edgeElement : item.getAsJsonArray("edges")) {
                JsonArray edge = edgeElement.getAsJsonArray();
                // Each edge is [from, to, result] with result 0 or 1; at most one million edges
                // per profile.
                if (edge.size() != 3 || edges.size() >= 1_000_000) {
                    throw new IllegalArgumentException("Invalid baked edge count");
                }
                int result = edge.get(2).getAsInt();
                if (result != 0 && result != 1) {
                    throw new IllegalArgumentException("Invalid baked edge result");
                }
                edges.add(new Edge(index(edge, 0, nodes.size()), index(edge, 1, nodes.size()), result == 1));
            }
            profiles.add(new Profile(width, height, step, drop, List.copyOf(nodes), List.copyOf(samples), List.copyOf(edges)));
        }
        return new ShipNavigationTraversal(List.copyOf(portals), List.copyOf(profiles));
    }

    /**
     * Reads the int at position and accepts it only when 0 ≤ value < size.
     */
    private static int index(JsonArray array, int position, int size) {
        int value = array.get(position).getAsInt();
        if (value < 0 || value >= size) {
            throw new IllegalArgumentException("Invalid baked node index");
        }
        return value;
    }

    private static Vec3 point(JsonArray array) {
        if (array.size() != 3) {
            throw new IllegalArgumentException("Invalid baked coordinate");
        }
        double x = array.get(0).getAsDouble();
        double y = array.get(1).getAsDouble();
        double z = array.get(2).getAsDouble();
        // Written positively, like the capability check, so NaN and infinite coordinates fail and
        // throw.
        if (!(Math.abs(x) <= 512.0D && Math.abs(y) <= 512.0D && Math.abs(z) <= 512.0D)) {
            throw new IllegalArgumentException("Invalid baked coordinate");
        }
        return new Vec3(x, y, z);
    }

    /**
     * Hashes the live regions in a fixed layout. A prefix string ending in a NUL byte comes first,
     * then the region count. Each region follows as its vertex count and its vertices, three
     * big-endian doubles apiece. Any change in region order, vertex order or a coordinate bit
     * changes the hex result.
     */
    private static String regionHash(List<List<Vec3>> regions) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("HYW_NAV_REGIONS_1\0".getBytes(StandardCharsets.UTF_8));
        // Bytes pass only through the digest; the null stream discards them.
        try (var output = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
            output.writeInt(regions.size());
            for (List<Vec3> region : regions) {
                output.writeInt(region.size());
                for (Vec3 point : region) {
                    output.writeDouble(point.x);
                    output.writeDouble(point.y);
                    output.writeDouble(point.z);
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
