/*
 * Stores a point relative to a ship surface, or a plain world point for shore anchors, and turns
 * it back into world coordinates on demand. Resolution looks the owning ship up through NavyIndex,
 * then either uses the ship's own frame or rebuilds a bridge surface from the matching connection.
 * The same five fields round-trip through NBT and network buffers, and loading from NBT drops
 * anchors that fail the range check.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/** A point given in the local frame of a ship surface, or in world coordinates when anchored to the shore. */
public record NavyAnchor(UUID ship, UUID surface, Vec3 local) {
    /**
     * Marker used as both ship and surface id of shore anchors; isWorld tests only the surface
     * field.
     */
    public static final UUID WORLD = new UUID(0L, 0L);

    public static NavyAnchor shore(Vec3 local) { return new NavyAnchor(WORLD, WORLD, local); }
    public boolean isWorld() { return surface.equals(WORLD); }
    /**
     * Rejects NaN or infinite coordinates first. Shore points must then lie within 3.0E7
     * horizontally and 2048 vertically, while surface points must stay within 200 units of the
     * surface origin, compared squared to avoid a square root.
     */
    public boolean finite() {
        if (!Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)) return false;
        return isWorld()
                ? Math.abs(local.x) <= 3.0E7 && Math.abs(local.z) <= 3.0E7 && Math.abs(local.y) <= 2048.0
                : local.lengthSqr() <= 200.0 * 200.0;
    }

    public @Nullable NavySurface resolve(Level level) {
        if (isWorld()) return null;
        AbstractGalleyEntity root = NavyIndex.get(level, ship);
        return root == null ? null : NavySurface.find(root, surface);
    }

    /** Resolves the anchor to a world point, or null when it cannot be resolved. */
    public @Nullable Vec3 world(Level level) {
        // Shore anchors need no lookup but still yield null when out of range.
        if (isWorld()) return finite() ? local : null;
        NavySurface surface = resolve(level);
        return surface == null ? null : surface.frame().world(local);
    }

    /** Same resolution using the ships' frames interpolated at the given partial tick. */
    public @Nullable Vec3 world(Level level, float partialTick) {
        if (isWorld()) return finite() ? local : null;
        AbstractGalleyEntity root = NavyIndex.get(level, ship);
        if (root == null) return null;
        // An anchor whose surface id equals its ship id sits in the ship's own frame.
        if (surface.equals(ship)) return root.getNavyFrame(partialTick).world(local);
        for (NavyConnection connection : root.getNavyConnections()) {
            // Only a connection owned by this ship and carrying the surface id can rebuild the
            // bridge, and the first such match decides the result.
            if (!connection.id().equals(surface) || !connection.from().equals(ship)) continue;
            AbstractGalleyEntity other = NavyIndex.get(level, connection.to());
            // A shore connection needs no second ship, so other may be null only in that case;
            // past this check it is non-null whenever the frame is read from it.
            if (other == null && !connection.shore()) return null;
            NavyFrame otherFrame = connection.shore() ? NavyFrame.WORLD : other.getNavyFrame(partialTick);
            NavySurface bridge = NavyConnections.bridge(root, connection, root.getNavyFrame(partialTick), otherFrame);
            return bridge == null ? null : bridge.frame().world(local);
        }
        // No matching connection means the surface can no longer be resolved.
        return null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Ship", ship); tag.putUUID("Surface", surface);
        tag.putDouble("X", local.x); tag.putDouble("Y", local.y); tag.putDouble("Z", local.z);
        return tag;
    }

    public static @Nullable NavyAnchor load(CompoundTag tag) {
        if (!tag.hasUUID("Ship") || !tag.hasUUID("Surface")) return null;
        NavyAnchor anchor = new NavyAnchor(
                tag.getUUID("Ship"),
                tag.getUUID("Surface"),
                new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")));
        // Anchors that fail finite() are discarded, so a bad tag yields null rather than an
        // unusable point.
        return anchor.finite() ? anchor : null;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeUUID(ship); buffer.writeUUID(surface);
        buffer.writeDouble(local.x); buffer.writeDouble(local.y); buffer.writeDouble(local.z);
    }

    /**
     * Reads fields in the order encode writes them: ship, surface, then x, y, z.
     */
    public static NavyAnchor decode(FriendlyByteBuf buffer) {
        return new NavyAnchor(buffer.readUUID(), buffer.readUUID(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }
}
