/*
 * Coordinates how units of one march column get onto and stay on a shared route. A Column holds
 * its members, the route with its lanes, and the layout and corridor sizes. Released members that
 * have not joined look for entry points, walk searched or direct joining routes, queue behind one
 * another, and are admitted onto a lane where no joined body blocks the spot. Joined members then
 * advance their progress along the route and drop back to entry if they stray too far. All of this
 * works through shared Member fields such as joined, onRoute, nearestEntry, entryProgress,
 * progress and movementSpeed, so each step relies on the ones before it having set these.
 */
package minelio.hundred_years_war.main.entity.pathing;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class MarchFormationManager {

	/**
	 * A lane a member may enter: its lateral offset, copied into member.lateral on admission, and
	 * the path that is projected onto and sampled to find entry points.
	 */
	private record EntryLane(double lateral, MarchLane path) {}

	/**
	 * A candidate spot on one entry lane: its progress, the world position sampled there, and the
	 * straight distance from the member's position, which is the sort key for candidate lists.
	 */
	private record EntryPoint(EntryLane lane, double progress, Vec3 position, double distance) {}

	/**
	 * Snapshot of a member's body for spacing tests: height gives the vertical range, width and
	 * depth give the footprint, and desired is the spacing passed to MarchSpacing.
	 */
	private record ParkingBody(Vec3 position, double width, double depth, double height, double desired) {}

	private static final class Column {
		private final ServerLevel level;
		private final UUID playerId;
		private final UUID formationId;
		private final List<Member> members = new ArrayList<>();
		/**
		 * Pending entry searches, keyed by member identity; updateEntryPosition starts no new
		 * approach for a member that has an entry here.
		 */
		private final Map<Member, MarchPathSearch> joinSearches = new IdentityHashMap<>();
		private MarchRoute route;
		private int width;
		private int height;
		private int corridorWidth;
		private MarchLayout layout;
		private MarchTraversalProfile traversalProfile;
		private MarchPhysicalAccess physicalAccess;
		/**
		 * Together with generalEntryTick and generalEntryProgress, caches the result of
		 * generalEntryFloor for one route object and one game tick; the route is compared by
		 * reference.
		 */
		private MarchRoute generalEntryRoute;

		/**
		 * Takes in a finished entry search: it records or clears the failure, adopts the resolved
		 * entry lane and progress when the target was reached, builds joiningRoute from the
		 * result, counts unusable results and sets when the next attempt may start.
		 */
		private void finishJoinSearch(
				Member member,
				MarchPathSearch search,
				long now) {
			// A new outcome replaces any earlier failure, so the earlier failure's watch is closed
			// before it is dropped.
			MarchPathSearch.Failure failure = search.takeFailure();
			if (member.entryFailure != null) {
				member.entryFailure.watch().close();
			}
			member.entryFailure = null;
			if (failure != null) {
				member.entryFailure = failure;
				// The origin, scene and traversal profile are kept as they were when the failure
				// happened.
				member.failedEntryOrigin = member.position();
				member.failedEntryScene = entryScene(member);
				member.failedEntryProfile = MarchPathSearch.traversalProfile(List.of(member.unit));
				failure.watch().ownedBy(member.unit);
			}
			List<Vec3> extension = search.result();
			MarchRoute extensionRoute = search.resultRoute();
			boolean reached = search.reachedTarget();
			// Entry data is only adopted when the search reached its target and resolved a finite
			// progress; otherwise the earlier approach lateral and entry progress are kept.
			if (reached
					&& Double.isFinite(search.resolvedEntryProgress())) {
				// A lateral change of more than 1e-6 clears lane and laneSource so that a lane
				// kept for the old lateral is not reused.
				if (Math.abs(member.approachLateral
						- search.resolvedEntryLateral()) > 1e-6) {
					member.lane = null;
					member.laneSource = null;
				}
				member.approachLateral = search.resolvedEntryLateral();
				member.navigationRoute = null;
				member.entryProgress = search.resolvedEntryProgress();
				debug("entry_connected owner={} formation={} unit={} progress={} target={}",
						playerId, formationId, member.unit.getUUID(),
						member.entryProgress, member.lane().sample(member.entryProgress));
			}
			debug("result owner={} kind=entry formation={} unit={} reached={} "
							+ "reason={} expanded={} nodes={} length={} details={}",
					playerId, formationId, member.unit.getUUID(), reached,
					search.stopReason(), search.expandedNodes(), extension.size(),
					extensionRoute == null ? 0.0 : extensionRoute.length(),
					HywLogger.ENABLE_MARCH_DEBUG && !reached ? search.debugSummary() : "");
			// Debug only: counts route nodes narrower than the preferred corridor width.
			if (HywLogger.ENABLE_MARCH_DEBUG && extensionRoute != null) {
				int narrow = 0;
				for (int i = 0; i < extensionRoute.size(); i++) {
					if (extensionRoute.width(i) < corridorWidth) {
						narrow++;
					}
				}
				debug("width owner={} preferred={} minimum={} narrowNodes={}",
						playerId, corridorWidth, width, narrow);
			}
			// The search is over, so it is cancelled and any old joining route is cleared before a
			// new one is built from its result.
			cancelJoinSearch(member);
			member.joiningRoute = null;
			member.joiningCorridorNodes = extension.size();
			if (extensionRoute != null) {
				// The entry point comes from entryProgress, which may have just been replaced by
				// the search result.
				Vec3 entry = member.lane().sample(member.entryProgress);
				if (reached) {
					MarchPhysicalAccess access = new MarchPhysicalAccess(
							level,
							List.of(member.unit),
							MarchPathSearch.traversalProfile(List.of(member.unit)));
					// The height used for surface placement is the collision target's height,
					// falling back to the unit's own height when there is none.
					Entity body = member.unit.getCollisionSizeTarget();
					double bodyHeight = body == null
							? member.unit.getBbHeight()
							: body.getBbHeight();
					// If the unit can move straight from where it stands to the entry, the
					// searched route is replaced by a two-point route with the unit's clearance
					// width at both ends; otherwise the searched route's end is aligned onto the
					// entry and its start is joined to the current position.
					if (access.connects(member.position(), entry)) {
						int clearance = GroupPathingManager.resolveClearanceWidth(member.unit);
						extensionRoute = new MarchRoute(
								List.of(member.position(), entry),
								List.of(clearance, clearance));
					} else {
						extensionRoute = MarchEntryPath.align(extensionRoute, entry,
								route.side(member.entryProgress),
								point -> MarchClearance.surfacePosition(level, member.unit,
										point, member.width(), bodyHeight),
								access::standable, access::connects);
						extensionRoute = MarchEntryPath.depart(extensionRoute,
								member.position(), access::connects);
					}
				}
				Vec3 last = extensionRoute.point(extensionRoute.size() - 1);
				// An unreached route is kept as partial progress; a reached one is kept if it ends
				// within 0.001 blocks of the entry (squared 1e-6), else a straight last-to-entry
				// leg is spliced on when that move connects, and otherwise joiningRoute stays
				// null.
				if (!reached || last.distanceToSqr(entry) < 1.0e-6) {
					member.joiningRoute = extensionRoute;
				} else if (new MarchPhysicalAccess(
						level, List.of(member.unit),
						MarchPathSearch.traversalProfile(List.of(member.unit)))
								.connects(last, entry)) {
					member.joiningRoute = extensionRoute.splice(
							extensionRoute.size() - 1,
							new MarchRoute(
									List.of(last, entry),
									List.of(GroupPathingManager.resolveClearanceWidth(member.unit),
											GroupPathingManager.resolveClearanceWidth(member.unit))));
				}
			}
			// A route shorter than 0.25 whose end is at least 0.25 blocks (squared 0.0625) from
			// the unit is rebuilt as a direct leg from the actual position; that leg is as long as
			// that distance, so it passes the length check below.
			if (member.joiningRoute != null
					&& member.joiningRoute.length() < 0.25) {
				Vec3 endpoint = member.joiningRoute.point(
						member.joiningRoute.size() - 1);
				Vec3 actual = member.position();
				if (actual.distanceToSqr(endpoint) >= 0.0625 && new MarchPhysicalAccess(
						level, List.of(member.unit),
						MarchPathSearch.traversalProfile(List.of(member.unit)))
								.connects(actual, endpoint)) {
					int clearance = GroupPathingManager.resolveClearanceWidth(member.unit);
					member.joiningRoute = new MarchRoute(
							List.of(actual, endpoint),
							List.of(clearance, clearance));
				}
			}
			// A missing or too short route counts as a failed entry; any usable route resets the
			// counter.
			if (member.joiningRoute == null
					|| member.joiningRoute.length() < 0.25) {
				member.joiningRoute = null;
				member.failedEntries++;
				debug("entry_retry owner={} unit={} failedEntries={} entry={} reason=empty_or_unusable",
						playerId, member.unit.getUUID(),
						member.failedEntries, member.entryProgress);
			} else {
				member.failedEntries = 0;
			}
			member.joiningProgress = 0.0;
			// The next attempt waits 40 after a reached search and 60 after an unreached one,
			// counted from now.
			member.nextJoinAttempt = now + (reached ? 40 : 60);
		}
		/**
		 * Whether the unit's collision body, with its clearance, fits at the given position.
		 */
		private boolean canStandAt(BaseCombatEntity unit, Vec3 position) {
			// Without a collision size target, the unit's own bounding box is tested.
			Entity body = unit.getCollisionSizeTarget();
			if (body == null) {
				body = unit;
			}
			return MarchClearance.fits(
					level,
					unit,
					position,
					GroupPathingManager.resolveClearanceWidth(unit),
					GroupPathingManager.resolveClearanceHeight(unit),
					body.getBbWidth(),
					body.getBbHeight());
		}

		/**
		 * Uses the column-wide physical access rather than a single unit's clearance.
		 */
		private boolean canStandAt(Vec3 position) {
			return physicalAccess().standable(position);
		}

		/**
		 * Gives every member the same speed, the lowest formation speed capped by followSpeedLimit
		 * and by each member's follow limit (0.01 before the caps when there are no members).
		 * Unjoined members only have their entry position refreshed; joined members advance
		 * progress and are checked against their lane.
		 */
		private void updateProgress() {
			double minSpeed = members.stream()
					.mapToDouble(m -> FormationManager.getEntityFormationSpeed(m.unit))
					.min()
					.orElse(0.01);
			minSpeed = Math.min(minSpeed, followSpeedLimit());
			for (Member member : members) {
				minSpeed = Math.min(minSpeed,
						MarchFollowConstraint.speedLimit(member.unit));
			}
			for (Member member : members) {
				double speed = minSpeed;
				member.movementSpeed = speed;
				// movementSpeed is set even for members that are skipped here.
				if (!member.participating() || !member.released) {
					continue;
				}
				if (!member.joined) {
					if (!member.entryPrepared) {
						member.entryReason = "await_column_prepare";
						continue;
					}
					updateEntryPosition(member);
					continue;
				}
				// The admission check projects within 3.0 of admissionProgress, clamped to the
				// route; 0.2025 is 0.45 squared.
				if (member.admissionTarget != null) {
					double actual = member.lane().project(member.position(),
							Math.max(0.0, member.admissionProgress - 3.0),
							Math.min(route.length(), member.admissionProgress + 3.0));
					// The admission target is dropped once the member is close to it or has moved past it.
					if (member.position().distanceToSqr(member.admissionTarget) <= 0.2025
							|| actual > member.admissionProgress + 0.45) {
						member.admissionTarget = null;
					}
				}
				// A member is tracking when its navigation path follows this very route; its
				// direction then comes from navigationBackwards, otherwise from whether its limit
				// lies behind its progress.
				boolean trackingRoute = member.joined
						&& member.navigationRoute == route
						&& member.navigationPath != null;
				boolean backwards = member.joined && (trackingRoute
						? member.navigationBackwards
						: member.limit < member.progress);
				if (trackingRoute) {
					// Progress only moves in the direction of travel: forwards it takes the larger
					// value, backwards the smaller, so consumed path never pulls it back.
					double consumed = MarchRoute.consumedProgress(
							member.navigationPath);
					member.progress = backwards
							? Math.min(member.progress, consumed)
							: Math.max(member.progress, consumed);
				}
				double center = member.joined
						? member.progress
						: member.entryProgress;
				// The projection window reaches 3.0 ahead and 0.25 behind in the direction of
				// travel; forwards from center 10 it is [9.75, 13], backwards [7, 10.25], clamped
				// to the route.
				double projected = member.lane().project(member.position(),
						Math.max(0.0, center - (backwards ? 3.0 : 0.25)),
						Math.min(route.length(), center + (backwards ? 0.25 : 3.0)));
				Vec3 entryPoint = member.lane().sample(projected);
				double separation = MarchRoute.arrivalDistanceSquared(
						member.position(), entryPoint,
						member.swimmingAt(entryPoint));
				// Within 0.45 blocks of its lane point the member's progress snaps to the
				// projection and it counts as joined.
				double allowedDistance = 0.45;
				if (separation <= allowedDistance * allowedDistance) {
					member.progress = projected;
					if (member.isGeneral() && !member.joined) {
						debug("leader_entered owner={} unit={} progress={}",
								playerId, member.unit.getUUID(), member.progress);
					}
					member.joined = true;
					member.joiningRoute = null;
					continue;
				}
				// A joined member that drifted too far from its lane leaves the column and
				// re-enters from its projected progress, keeping its lane.
				if (member.joined && separation > Math.max(2.5, allowedDistance)
						* Math.max(2.5, allowedDistance)) {
					member.preserveEntryLane = true;
					member.approachLateral = member.lateral;
					member.joined = false;
					// Long.MIN_VALUE makes updateEntryPosition start a fresh wait time on its next
					// run.
					member.entryWaitingSince = Long.MIN_VALUE;
					member.entryProgress = projected;
					member.progress = projected;
				}
			}
		}
		/**
		 * Finds the lowest progress at which the general may enter: 1.0 past the furthest
		 * commanded non-general member standing near the route, clamped to the route length. Near
		 * means within corridorWidth/2 + width + 1 horizontally and 2.5 vertically; with
		 * corridorWidth 4 and width 1 that reach is 4, so a member at progress 12 gives 13. With
		 * no such member the floor is 1.0.
		 */
		private double generalEntryFloor() {
		    long now = level.getGameTime();
		    if (generalEntryRoute == route && generalEntryTick == now) {
		        return generalEntryProgress;
		    }

		    double front = 0.0;
		    for (Member member : members) {
		        if (member.isGeneral() || !member.stillCommanded()) {
		            continue;
		        }
		        double actual = route.project(member.position(), 0.0, route.length());
		        Vec3 point = route.sample(actual);
		        double reach = corridorWidth * 0.5 + member.width() + 1.0;
		        if (member.position().subtract(point).horizontalDistanceSqr() <= reach * reach
		                && Math.abs(member.position().y - point.y) <= 2.5) {
		            front = Math.max(front, actual);
		        }
		    }

		    generalEntryRoute = route;
		    generalEntryTick = now;
		    generalEntryProgress = Math.min(route.length(), front + 1.0);
		    return generalEntryProgress;
		}

		/**
		 * Starts at Long.MIN_VALUE so the first call always computes.
		 */
		private long generalEntryTick = Long.MIN_VALUE;
		private double generalEntryProgress;

		/**
		 * Builds candidate entry points for each entry lane: the projection at or after the
		 * minimum, plus the route vertices one segment either side sampled on that lane, all
		 * sorted nearest first. Results are cached on the member, keyed by the lane list's
		 * identity, equal position and the same minimum, and a new mutable copy is returned each
		 * time so callers never change the cache.
		 */
		private List<EntryPoint> entryPoints(Member member, Vec3 position) {
		    List<EntryLane> lanes = member.entryLanes();
		    double minimum = member.isGeneral() ? generalEntryFloor() : 0.0;
		    if (member.entryPointCache != null
		            && member.entryPointLanes == lanes
		            && position.equals(member.entryPointPosition)
		            && minimum == member.entryPointMinimum) {
		        return new ArrayList<>(member.entryPointCache);
		    }
		    List<EntryPoint> points = new ArrayList<>();
		    for (EntryLane candidate : lanes) {
		        double progress = candidate.path().project(position, minimum, route.length());
		        Vec3 point = candidate.path().sample(progress);
		        points.add(new EntryPoint(candidate, progress, point,
		                position.distanceTo(point)));
		        // Neighbouring vertices are added so a spot near a bend is still offered; vertices
		        // below the minimum or equal to the projection are skipped.
		        int segment = route.indexAt(progress);
		        for (int node = Math.max(0, segment - 1);
		             node <= Math.min(route.size() - 1, segment + 1); node++) {
		            double vertexProgress = route.distance(node);
		            if (vertexProgress < minimum
		                    || Math.abs(vertexProgress - progress) < 1.0e-6) {
		                continue;
		            }
		            Vec3 vertex = candidate.path().sample(vertexProgress);
		            points.add(new EntryPoint(candidate, vertexProgress, vertex,
		                    position.distanceTo(vertex)));
		        }
		    }
		    points.sort(Comparator.comparingDouble(EntryPoint::distance));
		    member.entryPointCache = List.copyOf(points);
		    member.entryPointLanes = lanes;
		    member.entryPointPosition = position;
		    member.entryPointMinimum = minimum;
		    return points;
		}

		/**
		 * Relies on at least one entry point, since the nearest is taken from index 0.
		 */
		private void updateEntryPosition(Member member) {
		    List<EntryPoint> points = entryPoints(member, member.position());
		    member.nearestEntry = points.get(0);
		    member.onRoute = false;
		    member.entryReason = "off_path";
		    // The member counts as on route when any candidate lies within the arrival radius for
		    // the larger of its footprint and planned span, and the lane segment to it fits.
		    for (EntryPoint candidate : points) {
		        double radius = MarchAdmission.arrivalRadius(
		                Math.max(member.footprint(), member.plannedSpan));
		        if (member.position()
		                .subtract(candidate.position())
		                .horizontalDistanceSqr() <= radius * radius
		                && laneSegmentFits(member, member.position(), candidate.position())) {
		            member.onRoute = true;
		            member.entryReason = "ready";
		            break;
		        }
		    }
		    // Queue order value: entry progress minus distance, so progress 20 at distance 3 ranks
		    // as 17, behind a member at progress 18 and distance 0.
		    member.entryQueueProgress = member.nearestEntry.progress()
		        - member.nearestEntry.distance();
        if (member.entryWaitingSince == Long.MIN_VALUE) {
            member.entryWaitingSince = level.getGameTime();
        }
        // On route the member approaches the nearest entry directly; off route it only does so
        // when neither a joining route nor a pending search would take it there.
        if (member.onRoute) {
            cancelJoinSearch(member);
            member.joiningRoute = null;
            member.approach(member.nearestEntry);
        } else if (member.joiningRoute == null
                && !joinSearches.containsKey(member)) {
            member.approach(member.nearestEntry);
        }
    }

    /**
     * Rejects an entry spot if, for any other joined participating member, either its current
     * position or its admission target (a target admitted in this pass takes precedence) overlaps
     * vertically and the move to the spot crosses that body, or the spot or current position is
     * within the side span and closer than the desired spacing.
     */
    private boolean entrySpace(Member member, EntryPoint candidate,
            Map<Member, ParkingBody> bodies,
            Map<Member, Vec3> admitted) {
        ParkingBody own = bodies.get(member);
        Vec3 side = route.side(candidate.progress());
        for (Member other : members) {
            if (other == member || !other.joined || !other.participating()) {
                continue;
            }
            ParkingBody front = bodies.get(other);
            for (Vec3 occupied : List.of(front.position(),
                    admitted.getOrDefault(other,
                            other.admissionTarget == null
                                    ? front.position()
                                    : other.admissionTarget))) {
                // Vertical overlap of the ranges [y, y + height] for the target spot and for the
                // member's actual position.
                boolean targetLevel = candidate.position().y
                        < occupied.y + front.height()
                        && candidate.position().y + own.height() > occupied.y;
                boolean actualLevel = own.position().y
                        < occupied.y + front.height()
                        && own.position().y + own.height() > occupied.y;
                if (!targetLevel && !actualLevel) {
                    continue;
                }
                Vec3 targetDelta = candidate.position().subtract(occupied);
                Vec3 actualDelta = own.position().subtract(occupied);
                if ((actualLevel || targetLevel)
                        && MarchAdmission.crossesBody(
                                actualDelta.x, actualDelta.z,
                                targetDelta.x, targetDelta.z,
                                own.width(), own.depth(),
                                front.width(), front.depth())) {
                    return false;
                }
                // Half the summed widths projected on the side vector's x and half the summed
                // depths on its z; for side (1, 0, 0) it is (own width + other width) / 2.
                double span = Math.abs(side.x)
                        * (own.width() + front.width()) * 0.5
                        + Math.abs(side.z)
                        * (own.depth() + front.depth()) * 0.5;
                if (Math.abs(targetDelta.dot(side)) < span - 1e-4
                        && ((targetLevel && MarchSpacing.nearBodies(
                                targetDelta.x, targetDelta.z,
                                own.desired(), front.desired(), false))
                                || (actualLevel && MarchSpacing.nearBodies(
                                        actualDelta.x, actualDelta.z,
                                        own.desired(), front.desired(), false)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Admits waiting on-route members to a free entry point. Bodies are taken once for the pass;
     * waiting members are ordered generals first, then those keeping their entry lane, then higher
     * entryQueueProgress, then lower rank, and each admitted target is recorded so later members
     * in the same pass avoid it.
     */
    private void admitEntries() {
        Map<Member, ParkingBody> bodies = new IdentityHashMap<>();
        for (Member member : members) {
            bodies.put(member, member.parkingBody());
        }
        Map<Member, Vec3> admitted = new IdentityHashMap<>();
        List<Member> waiting = members.stream()
                .filter(Member::participating)
                .filter(member -> member.released && !member.joined && member.onRoute)
                .sorted(Comparator.comparing((Member member) -> !member.isGeneral())
                		.thenComparing(member -> !member.preserveEntryLane)
                        .thenComparingDouble(member -> -member.entryQueueProgress)
                        .thenComparingInt(member -> member.rank))
                .toList();
        for (Member member : waiting) {
            if (member.plannedLane < 0) {
                continue;
            }
            if (!leaderGate().allowsEntry(member.isGeneral())) {
                member.entryReason = "leader_not_entered";
                continue;
            }
            List<EntryPoint> choices = entryPoints(member, member.position());
            List<EntryPoint> available = new ArrayList<>();
            // Only points within 2.0 blocks are tried, and only the nearest point per lane that
            // passes the checks is kept; entryReason ends with the last rejection seen.
            for (EntryPoint choice : choices) {
                if (choice.distance() > 2.0
                        || available.stream().anyMatch(point -> point.lane() == choice.lane())) {
                    continue;
                }
                if (!laneSegmentFits(member, member.position(), choice.position())) {
                    member.entryReason = "connection_blocked";
                    continue;
                }
                if (!entrySpace(member, choice, bodies, admitted)) {
                    member.entryReason = "space_occupied";
                    continue;
                }
                available.add(choice);
            }
            if (available.isEmpty()) {
                continue;
            }
            available.sort(Comparator.comparingDouble(EntryPoint::distance));
            // The loop always takes the first, nearest spot and breaks; admission sets lane,
            // progress and admission target and clears parking, waiting and navigation state so
            // the member starts clean on its lane.
            for (EntryPoint choice : available) {
                member.lateral = choice.lane().lateral();
                member.lane = choice.lane().path();
                member.laneSource = route;
                member.laneIndex = member.plannedLane;
                member.progress = member.entryProgress = choice.progress();
                member.admissionTarget = choice.position();
                member.admissionProgress = choice.progress();
                member.joined = true;
                member.entryReason = "admitted";
                member.endpointAnchor = null;
                member.waitingForSpace = false;
                member.parked = false;
                member.parkingRequested = false;
                member.entryWaiting = false;
    			member.preserveEntryLane = false;
                			member.entryWaitingSince = Long.MIN_VALUE;
                member.joiningRoute = null;
                member.navigationRoute = null;
                member.lastAdvanceTick = -1;
                member.failedEntries = 0;
                cancelJoinSearch(member);
                admitted.put(member, choice.position());
                debug("entry_admitted owner={} formation={} unit={} lateral={} progress={}",
                        playerId, formationId, member.unit.getUUID(),
                        member.lateral, member.progress);
                break;
            }
        }
    }

    /**
     * Marks members that must wait for entry. All unjoined on-route members wait; then each other
     * waiting non-general, in queue order, waits too when a waiting member ahead in the same entry
     * column stands in its path. Because members ahead are handled first, a member marked here can
     * in turn hold up the ones behind it.
     */
    private void updateEntryQueue() {
        List<Member> waiting = members.stream()
                .filter(Member::participating)
                .filter(member -> member.released && !member.joined && member.nearestEntry != null)
                .sorted(Comparator
                        .comparingDouble((Member member) -> -member.entryQueueProgress)
                        .thenComparingInt(member -> member.rank))
                .toList();
        for (Member member : members) {
            member.entryWaiting = !member.joined && member.onRoute;
        }
        for (Member back : waiting) {
            if (back.entryWaiting || back.isGeneral()) {
                continue;
            }
            ParkingBody body = back.parkingBody();
            Vec3 direction = back.nearestEntry.position().subtract(body.position());
            // The direction is flattened to the horizontal; a member right above its entry point
            // gets a zero vector and is skipped.
            direction = new Vec3(direction.x, 0.0, direction.z).normalize();
            if (direction.horizontalDistanceSqr() < 1.0e-6) {
                continue;
            }
            for (Member front : waiting) {
                if (!front.entryWaiting || !back.sameEntryColumn(front)
                        || !MarchAdmission.ahead(back.entryQueueProgress,
                                front.entryQueueProgress)) {
                    continue;
                }
                ParkingBody other = front.parkingBody();
                Vec3 delta = other.position().subtract(body.position());
                // The front member must be within 2.0 blocks vertically and more than 0.05 ahead
                // along the heading.
                if (Math.abs(delta.y) > 2.0
                        || delta.dot(direction) <= 0.05) {
                    continue;
                }
                // cross is the front body's sideways distance from the back member's heading line,
                // compared with the half-summed footprint along that line.
                double cross = Math.abs(delta.x * direction.z
                        - delta.z * direction.x);
                double span = Math.abs(direction.z)
                        * (body.width() + other.width()) * 0.5
                        + Math.abs(direction.x)
                        * (body.depth() + other.depth()) * 0.5;
                if (cross < span
                        && Math.abs(back.nearestEntry.progress()
                                - front.nearestEntry.progress()) <= 4.0
                        && MarchSpacing.nearBodies(delta.x, delta.z,
                                body.desired(), other.desired(), true)) {
                    back.entryWaiting = true;
                    break;
                }
            }
        }
    }

    /**
     * Scales by 1.2 the speed of unjoined prepared members near their entry point. The range is
     * the larger of 48 times the formation speed and 1.5 times the diagonal of corridor width and
     * deepest activation; speed 0.25 gives 12, corridor 4 with depth 3 gives 7.5, so the range is
     * 12. It only has an effect on a movementSpeed already set by updateProgress.
     */
    private void applyEntrySpeed() {
        if (route == null || layout == null) {
            return;
        }
        double depth = Arrays.stream(layout.activation)
                .max()
                .orElse(0.0);
        double envelope = Math.hypot(corridorWidth,
                depth);
        for (Member member : members) {
            if (!member.participating() || !member.released
                    || member.joined || !member.entryPrepared) {
                continue;
            }
            double normal = FormationManager.getEntityFormationSpeed(member.unit);
            double range = Math.max(40.0 * normal * 1.2,
                    envelope * 1.5);
            Vec3 entry = member.lane().sample(member.entryProgress);
            if (member.position().subtract(entry).horizontalDistanceSqr()
                    <= range * range) {
                member.movementSpeed *= 1.2;
            }
        }
    }

		/**
		 * Releases participating members, starting their entry and progress at their projection
		 * onto the whole route; nextJoinAttempt 0 lets the first join attempt start without delay.
		 */
		private void releaseMembers() {
			for (Member member : members) {
				if (member.participating() && !member.released) {
					member.entryProgress = route.project(member.position(), 0.0, route.length());
					member.progress = member.entryProgress;
					member.released = true;
					member.nextJoinAttempt = 0;
					debug("release owner={} rank={} unit={} entry={}",
							playerId, member.rank, member.unit.getUUID(), member.entryProgress);
				}
			}
		}

		/**
		 * Whether a back member is close behind a joined front member: within 2.0 blocks
		 * vertically, the front no more than 0.4 behind in progress, the progress gap within
		 * parking reach plus 3.0, and the bodies near by the spacing rule.
		 */
		private boolean nearMember(Member member,
				Member front,
				ParkingBody backBody,
				ParkingBody frontBody,
				boolean retainingGap) {
			if (!front.released || !front.joined
					|| Math.abs(frontBody.position().y
							- backBody.position().y) > 2.0) {
				return false;
			}
			if (front.progress + 0.4 < member.progress) {
				return false;
			}
			double reach = MarchSpacing.parkingReach(
					backBody.width(), backBody.depth(),
					frontBody.width(), frontBody.depth(),
					backBody.desired(), frontBody.desired());
			if (Math.abs(front.progress - member.progress)
					> reach + 3.0) {
				return false;
			}
			Vec3 delta = backBody.position()
					.subtract(frontBody.position());
			return MarchSpacing.nearBodies(
					delta.x,
					delta.z,
					backBody.desired(),
					frontBody.desired(),
					retainingGap);
		}

		/**
		 * Uses the front member's own progress as the place to test for a merged section.
		 */
		private boolean sharesEffectiveLane(
				Member back,
				Member front,
				ParkingBody backBody,
				ParkingBody frontBody) {
			return sharesEffectiveLane(
					back, front, backBody, frontBody, front.progress);
		}

		/**
		 * Two members share a lane when their column footprints overlap sideways, using the
		 * approach lateral for members not yet joined, or else when their lanes merge at
		 * frontProgress for the given body sizes.
		 */
		private boolean sharesEffectiveLane(
				Member back,
				Member front,
				ParkingBody backBody,
				ParkingBody frontBody,
				double frontProgress) {
			if (MarchParking.overlapsColumns(
					back.joined
							? back.lateral
							: back.approachLateral,
					back.assignedFootprint,
					front.joined
							? front.lateral
							: front.approachLateral,
					front.assignedFootprint)) {
				return true;
			}
			return back.lane().sharesMergedSection(
					front.lane(),
					frontProgress,
					backBody.width(),
					backBody.depth(),
					frontBody.width(),
					frontBody.depth());
		}
	}
}
