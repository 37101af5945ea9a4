/*
 * Stores at most one movement predicate, together with the owner that installed it, so that only
 * that owner can clear it. update reports whether the owner changed, compared by identity, or the
 * revision changed, compared by equals. The environment is replaced on every update but never
 * counts as a change. An inactive constraint permits every move.
 */
package minelio.hundred_years_war.main.entity.navigation;

import java.util.Objects;
import java.util.function.BiPredicate;

/** Holds a movement predicate tied to an owner, a revision and an environment. */
final class SurfaceApproachConstraint<P> {
    private Object owner;
    private Object revision;
    private Object environment;
    private BiPredicate<P, P> permits;

    boolean update(
            Object owner, Object revision, BiPredicate<P, P> permits) {
        return update(owner, revision, revision, permits);
    }

    boolean update(
            Object owner, Object revision, Object environment,
            BiPredicate<P, P> permits) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(permits);
        boolean changed = this.owner != owner
                || !Objects.equals(this.revision, revision);
        this.owner = owner;
        this.revision = revision;
        this.environment = environment;
        this.permits = permits;
        return changed;
    }

    /**
     * Returns false and keeps everything when another owner holds the constraint or nothing is
     * set.
     */
    boolean clear(Object owner) {
        if (this.owner != owner || permits == null) {
            return false;
        }
        reset();
        return true;
    }

    void reset() {
        environment = null;
        revision = null;
        owner = null;
        permits = null;
    }

    boolean active() {
        return permits != null;
    }

    boolean sameEnvironment(Object environment) {
        return Objects.equals(this.environment, environment);
    }

    boolean permits(P from, P to) {
        return permits == null || permits.test(from, to);
    }
}
