/*
 * A record holding a unit's last commanded objective, built through factories for waiting, a
 * point, a naval anchor or an entity. save writes only one target form, in a fixed order: entity,
 * then finite anchor, then finite point, with coordinates rounded to sixteenths. load reverses
 * this, and falls back to waiting when the kind is unknown.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;

/**
 * Saveable description of a unit's last commanded objective: a point, a naval
 * anchor or an entity (stored by id and UUID).
 */
public record MarchIntent(Kind kind, Vec3 position, NavyAnchor anchor, int entityId, UUID entityUuid, boolean attack) {
    public enum Kind {
        WAIT,
        APPROACH,
        FOLLOW,
        DESTINATION,
        COMBAT
    }

    public static MarchIntent waiting() {
        return new MarchIntent(Kind.WAIT, null, null, -1, null, false);
    }

    public static MarchIntent point(Kind kind, Vec3 point, boolean attack) {
        return new MarchIntent(kind, point, null, -1, null, attack);
    }

    public static MarchIntent anchor(NavyAnchor anchor, boolean attack) {
        return new MarchIntent(Kind.APPROACH, null, anchor, -1, null, attack);
    }

    /**
     * A missing, dead or removed target gives a waiting intent instead of an entity intent.
     */
    public static MarchIntent entity(Kind kind, Entity target, boolean attack) {
        return target == null || !target.isAlive() || target.isRemoved()
                ? waiting()
                : new MarchIntent(kind, null, null, target.getId(), target.getUUID(), attack);
    }

    /**
     * The entity takes priority, so an intent that has both an entity and a point saves only the
     * entity.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", kind.name());
        tag.putBoolean("Attack", attack);
        if (entityUuid != null) {
            tag.putInt("Entity", entityId);
            tag.putUUID("EntityUUID", entityUuid);
        } else if (anchor != null && anchor.finite()) {
            tag.put("Anchor", anchor.save());
        } else if (finite(position)) {
            tag.putDouble("X", quantize(position.x));
            tag.putDouble("Y", quantize(position.y));
            tag.putDouble("Z", quantize(position.z));
        }
        return tag;
    }

    /**
     * A missing or unknown Kind string makes valueOf throw, and the whole intent loads as waiting.
     */
    public static MarchIntent load(CompoundTag tag) {
        Kind kind;
        try {
            kind = Kind.valueOf(tag.getString("Kind"));
        } catch (IllegalArgumentException ignored) {
            return waiting();
        }
        // The UUID counts only when the numeric id is also present; otherwise the id falls back to
        // -1.
        UUID target = tag.hasUUID("EntityUUID") && tag.contains("Entity") ? tag.getUUID("EntityUUID") : null;
        Vec3 point = tag.contains("X") && tag.contains("Y") && tag.contains("Z")
                ? new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"))
                : null;
        return new MarchIntent(kind, finite(point) ? point : null,
                NavyAnchor.load(tag.getCompound("Anchor")), target == null ? -1 : tag.getInt("Entity"),
                target, tag.getBoolean("Attack"));
    }

    /**
     * Rounds to the nearest 1/16: 10.03 gives 160.48, then 160, then 10.0; rint sends exact halves
     * to the even neighbour.
     */
    private static double quantize(double value) {
        return Math.rint(value * 16.0) / 16.0;
    }

    private static boolean finite(Vec3 point) {
        return point != null
                && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}
