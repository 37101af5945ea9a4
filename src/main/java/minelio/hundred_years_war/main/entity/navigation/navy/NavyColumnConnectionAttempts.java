/*
 * Keeps a rotation index and a bitmask of rejected indexes for up to seven candidates, which is
 * why reset refuses larger counts. next scans cyclically from the rotation point; reject sets a
 * bit and moves past the index, while defer only moves past it.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

/** Tracks which of up to seven connection candidates have been tried or rejected. */
final class NavyColumnConnectionAttempts {
    private int count;
    private int failed;
    private int next;

    void reset(int count) {
        if (count < 0 || count > 7) {
            throw new IllegalArgumentException("Expected at most seven connection candidates");
        }
        this.count = count;
        next = 0;
        failed = 0;
    }

    /** Returns the next unrejected candidate in a stable rotation, or -1. */
    int next() {
        // With count 0 the loop never runs, so next returns -1 and exhausted is true.
        for (int offset = 0; offset < count; offset++) {
            int index = (next + offset) % count;
            if ((failed & (1 << index)) == 0) {
                return index;
            }
        }
        return -1;
    }

    void reject(int index) {
        failed |= 1 << index;
        defer(index);
    }

    /** Rotates past a candidate without marking it as rejected. */
    void defer(int index) {
        next = (index + 1) % count;
    }

    boolean exhausted() {
        return next() < 0;
    }
}
