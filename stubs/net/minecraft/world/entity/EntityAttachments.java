// Stand-in for net.minecraft.world.entity.EntityAttachments: where passengers, vehicles and name tags attach to an entity of given size.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final float width;
    private final float height;

    private EntityAttachments(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static EntityAttachments createDefault(float width, float height) { return new EntityAttachments(width, height); }

    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        Vec3 point = switch (attachment) {
            case PASSENGER -> new Vec3(0.0D, height, 0.0D);
            case NAME_TAG -> new Vec3(0.0D, height + 0.5D, 0.0D);
            case WARDEN_CHEST -> new Vec3(0.0D, height / 2.0D, 0.0D);
            case VEHICLE -> Vec3.ZERO;
        };
        return point.yRot(-yRot * (float) (Math.PI / 180.0));
    }

    /** The attachment point, or null when the entity has no point with this index (each kind has one, index 0). */
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) { return index == 0 ? get(attachment, index, yRot) : null; }
}
