/*
 * Chooses which path node an entity at a given position should attach to. Search ranks the nodes
 * once when it is built, producing a short list of (index, range) attempts. advance walks that
 * list through a caller's connection test, and a cursor lets the next call resume where the last
 * one stopped. A test may answer DEFERRED; advance then returns null with deferred() true, and the
 * same attempt is retried on the next call. find is the one-shot form that maps a boolean test
 * onto REACHABLE or UNREACHABLE.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class PathAttachmentSearch {
    /**
     * A node index plus the range handed to the connection test.
     */
    record Result(int index, int range) {
    }

    /**
     * horizontalSq is measured from the footprint centre; distanceSq also includes Y.
     */
    private record Candidate(int index, double horizontalSq, double distanceSq) {
    }

    static Result find(List<BlockPos> nodes, Vec3 position, int width, double range,
                       int maxCheckedRange, int maxChecks,
                       IntPredicate canUseCurrentNode,
                       BiPredicate<Integer, Integer> canConnectNode) {
        // The adapter never yields DEFERRED, so one advance call settles every attempt.
        return new Search(nodes, position, width, range, maxCheckedRange, maxChecks)
                .advance(canUseCurrentNode, (index, checkedRange) -> canConnectNode
                        .test(index, checkedRange) ? Connection.REACHABLE : Connection.UNREACHABLE);
    }

    enum Connection {
        REACHABLE,
        UNREACHABLE,
        DEFERRED
    }

    static final class Search {
        /**
         * Nodes whose footprint centre lies within half a block horizontally; advance tests them
         * first with canUseCurrentNode.
         */
        private final List<Candidate> occupied = new ArrayList<>();
        private final List<Result> attempts = new ArrayList<>();
        private final int localRange;
        /**
         * Persists across advance calls, so attempts already settled are never retested.
         */
        private int cursor;
        private boolean deferred;

        Search(List<BlockPos> nodes, Vec3 position, int width, double range,
               int maxCheckedRange, int maxChecks) {
            List<Candidate> nearby = new ArrayList<>();
            Candidate closest = null;
            // Node coordinates are footprint corners; the footprint centre lies
            // half its width further along positive X/Z.
            double offset = Math.max(1, width) * 0.5;
            // Nearest in 3D first; on ties the higher index, further along the path, wins.
            Comparator<Candidate> order = Comparator
                    .comparingDouble(Candidate::distanceSq)
                    .thenComparing(Comparator.comparingInt(Candidate::index).reversed());
            for (int index = 0; index < nodes.size(); index++) {
                BlockPos node = nodes.get(index);
                double dx = position.x - node.getX() - offset;
                double dz = position.z - node.getZ() - offset;
                double dy = position.y - node.getY();
                double horizontalSq = dx * dx + dz * dz;
                Candidate candidate = new Candidate(index, horizontalSq, horizontalSq + dy * dy);
                // closest is chosen over all nodes, not only those within range.
                if (closest == null || order.compare(candidate, closest) < 0) {
                    closest = candidate;
                }
                if (horizontalSq <= range * range) {
                    nearby.add(candidate);
                }
            }
            // Nodes close to the closest one are ranked by distance plus a penalty
            // for lying behind the entity along the path; all others get a flat penalty.
            Candidate anchor = closest;
            nearby.sort(Comparator.comparingDouble((Candidate candidate) -> {
                        double distance = Math.sqrt(candidate.distanceSq);
                        // The flat penalty applies when a node is more than 8 indices from the
                        // closest node or more than 4 blocks farther away. Example: closest at 3
                        // blocks and a node at 8 blocks costs 16.
                        if (anchor == null || Math.abs(candidate.index - anchor.index) > 8
                                || distance > Math.sqrt(anchor.distanceSq) + 4.0) {
                            return distance + 8.0;
                        }
                        // Path direction is estimated from the neighbours on either side, clamped
                        // at the path ends.
                        int next = Math.min(nodes.size() - 1, candidate.index + 1);
                        int previous = Math.max(0, candidate.index - 1);
                        BlockPos from = nodes.get(previous);
                        BlockPos to = nodes.get(next);
                        double tx = to.getX() - from.getX();
                        double tz = to.getZ() - from.getZ();
                        double length = Math.sqrt(tx * tx + tz * tz);
                        BlockPos node = nodes.get(candidate.index);
                        // This is how far the entity lies past the node along the path, charged at
                        // 2 per block. Example: an entity 3 blocks ahead of a node along a
                        // straight path scores 3+6=9.
                        double behind = length < 1.0E-6 ? 0.0 : Math.max(0.0,
                                ((position.x - node.getX() - offset) * tx
                                        + (position.z - node.getZ() - offset) * tz) / length);
                        return distance + behind * 2.0;
                    })
                    .thenComparing(order));
            localRange = (int) Math.ceil(range);
            for (Candidate candidate : nearby) {
                if (candidate.horizontalSq <= 0.25) {
                    occupied.add(candidate);
                }
                // At most maxChecks attempts are taken from the ranked nearby nodes.
                if (attempts.size() < maxChecks) {
                    attempts.add(new Result(candidate.index, localRange));
                }
            }
            // The closest node is forced in when it is within range. Record equality prevents
            // duplicates, and the lowest-ranked attempt is dropped if the list is full.
            if (closest != null && closest.horizontalSq <= range * range && maxChecks > 1) {
                Result fallback = new Result(closest.index, localRange);
                if (!attempts.contains(fallback)) {
                    if (attempts.size() >= maxChecks) {
                        attempts.remove(attempts.size() - 1);
                    }
                    attempts.add(fallback);
                }
            }
            // A wider retry on the closest node uses range max(localRange, Manhattan distance +
            // 4), capped at maxCheckedRange. Example: localRange 4 and a node 10 blocks away with
            // cap 32 give 14. It is added only while room remains, and only when nothing was
            // nearby or the range actually grows.
            if (closest != null && attempts.size() < maxChecks) {
                BlockPos node = nodes.get(closest.index);
                int manhattan = Math.abs(node.getX() - (int) Math.floor(position.x))
                        + Math.abs(node.getY() - (int) Math.floor(position.y))
                        + Math.abs(node.getZ() - (int) Math.floor(position.z));
                int expandedRange = Math.min(Math.max(localRange, manhattan + 4), maxCheckedRange);
                if (nearby.isEmpty() || expandedRange > localRange) {
                    attempts.add(new Result(closest.index, expandedRange));
                }
            }
        }

        Result advance(IntPredicate canUseCurrentNode,
                       BiFunction<Integer, Integer, Connection> canConnectNode) {
            deferred = false;
            // Occupied nodes are tried on every call, regardless of the cursor.
            for (Candidate candidate : occupied) {
                if (canUseCurrentNode.test(candidate.index)) {
                    return new Result(candidate.index, localRange);
                }
            }
            while (cursor < attempts.size()) {
                Result candidate = attempts.get(cursor);
                Connection result = canConnectNode.apply(candidate.index, candidate.range);
                // The cursor is not advanced, so this attempt is repeated on the next call.
                if (result == Connection.DEFERRED) {
                    deferred = true;
                    return null;
                }
                cursor++;
                if (result == Connection.REACHABLE) {
                    return candidate;
                }
            }
            // Null with deferred() false means every attempt was unreachable.
            return null;
        }

        boolean deferred() {
            return deferred;
        }
    }
}
