/*
 * Loads offline-baked traversal data and checks it against the runtime portal list, so crossing
 * and sample queries can be answered from precomputed tables. The constructor requires the baked
 * portals to match the runtime portals by index, connected ids and endpoints. On any mismatch it
 * logs a warning and leaves every map empty, so both lookups return null. For each baked profile
 * it builds a directed segment-to-clear map keyed by the full capability. It also builds
 * per-portal sample lists keyed by width, step and drop.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipNavigationTraversal;

final class DeckPrebakedGraph {
    private record Capability(double width, double height, double step, double drop) {
    }

    private record Samples(double width, double step, double drop) {
    }

    private record Segment(Vec3 from, Vec3 to) {
    }

    /**
     * Keyed by identity, so only the exact portal objects passed to the constructor find their
     * index; an equal but distinct portal gets null.
     */
    private final Map<DeckNavMesh.Portal, Integer> portalIds = new IdentityHashMap<>();
    private final Map<Capability, Map<Segment, Boolean>> edges = new HashMap<>();
    private final Map<Samples, List<List<DeckNavMesh.PortalSample>>> samples = new HashMap<>();

    DeckPrebakedGraph(ShipNavigationTraversal data, List<DeckNavMesh.Portal> portals) {
        if (data.profiles().isEmpty()) {
            return;
        }
        if (data.portals().size() != portals.size()) {
            unavailable("portal count");
            return;
        }
        for (int i = 0; i < portals.size(); ++i) {
            DeckNavMesh.Portal runtime = portals.get(i);
            ShipNavigationTraversal.Portal baked = data.portals().get(i);
            // A squared distance of 1.0E-16 means each endpoint must agree to within 1e-8 blocks.
            if (runtime.a() != baked.a()
                || runtime.b() != baked.b()
                || runtime.left().distanceToSqr(baked.left()) > 1.0E-16
                || runtime.right().distanceToSqr(baked.right()) > 1.0E-16) {
                // Drops the ids recorded for earlier portals so that samples() returns null for
                // every portal, not only the later ones.
                portalIds.clear();
                unavailable("portal geometry");
                return;
            }
            portalIds.put(runtime, i);
        }
        for (ShipNavigationTraversal.Profile profile : data.profiles()) {
            Capability capability = new Capability(profile.width(), profile.height(), profile.step(), profile.drop());
            Map<Segment, Boolean> directed = new HashMap<>();
            for (ShipNavigationTraversal.Edge edge : profile.edges()) {
                Segment segment = new Segment(
                    profile.nodes().get(edge.from()).point(),
                    profile.nodes().get(edge.to()).point()
                );
                // The same directed segment may appear in several baked edges; this is accepted
                // only when they agree on clear. A conflict throws, unlike a portal mismatch,
                // which only degrades to no data.
                Boolean previous = directed.put(segment, edge.clear());
                if (previous != null && previous != edge.clear()) {
                    throw new IllegalArgumentException("Conflicting baked edge");
                }
            }
            // Two profiles with identical width, height, step and drop are rejected rather than
            // merged.
            if (edges.put(capability, Map.copyOf(directed)) != null) {
                throw new IllegalArgumentException("Duplicate baked capability");
            }

            // Height is left out of this key, so profiles that differ only in height share one
            // sample table; the putIfAbsent and equals check below require their samples to be
            // identical.
            Samples key = new Samples(profile.width(), profile.step(), profile.drop());
            List<List<DeckNavMesh.PortalSample>> all = new ArrayList<>();
            for (int i = 0; i < portals.size(); ++i) {
                ShipNavigationTraversal.Portal portal = data.portals().get(i);
                Vec3 span = portal.right().subtract(portal.left());
                List<DeckNavMesh.PortalSample> values = new ArrayList<>();
                for (ShipNavigationTraversal.Pair pair : profile.portalSamples().get(i)) {
                    Vec3 from = profile.nodes().get(pair.from()).point();
                    Vec3 to = profile.nodes().get(pair.to()).point();
                    Vec3 offset = from.subtract(portal.left());
                    // t is the horizontal projection of the sample start onto the portal span,
                    // normalised so left is 0 and right is 1, with y ignored. Example: left
                    // (0,0,0), right (4,0,0) and from (1,5,2) give a dot product of 4 over 16, so
                    // t = 0.25.
                    double t = (offset.x * span.x + offset.z * span.z) / span.horizontalDistanceSqr();
                    values.add(new DeckNavMesh.PortalSample(t, from, to));
                }
                all.add(List.copyOf(values));
            }
            List<List<DeckNavMesh.PortalSample>> previous = samples.putIfAbsent(key, List.copyOf(all));
            if (previous != null && !previous.equals(all)) {
                throw new IllegalArgumentException("Conflicting baked samples");
            }
        }
    }

    private static void unavailable(String reason) {
        LoggerFactory.getLogger(DeckPrebakedGraph.class)
            .warn("Offline ship traversal {} mismatch; rebuilding shared static connections", reason);
    }

    /**
     * Uses exact double equality for all four values and both points; returns null when the
     * capability or the segment was not baked, otherwise the baked clear flag.
     */
    @Nullable Boolean crossing(Vec3 from, Vec3 to, double width, double height, double step, double drop) {
        Map<Segment, Boolean> profile = edges.get(new Capability(width, height, step, drop));
        return profile == null ? null : profile.get(new Segment(from, to));
    }

    @Nullable List<DeckNavMesh.PortalSample> samples(
        DeckNavMesh.Portal portal,
        double width,
        double step,
        double drop
    ) {
        // Null when the portal did not come from the constructor's list or no profile was baked
        // for this width, step and drop.
        Integer id = portalIds.get(portal);
        List<List<DeckNavMesh.PortalSample>> profile = samples.get(new Samples(width, step, drop));
        return id == null || profile == null ? null : profile.get(id);
    }
}
