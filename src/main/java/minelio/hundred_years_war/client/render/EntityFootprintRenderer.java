/*
 * Draws a flat rectangular footprint and an optional facing arrow on the ground under a selected
 * entity, using the margins below for different highlight states. The entity measured is the one
 * that physically occupies space: a collision carrier, a ridden horse, or the entity itself.
 * Positions are interpolated with partialTick plus any naval render offset, and the footprint is
 * lifted onto the ground surface when terrain sits higher. captureFacing must run in the same
 * frame, with the same partialTick, before render, or no arrow is drawn. Ship-shaped bodies are
 * handed to the ship outline renderer first.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.utils.GroundMarkerSurface;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyEntityMotion;

public final class EntityFootprintRenderer {
    /**
     * Margins callers pass to render; each is added to every half-extent, so 0.08 widens a
     * 0.6-wide box to 0.76.
     */
    public static final double SELECTED_MARGIN = 0.08;
    public static final double TARGET_MARGIN = 0.13;
    public static final double FOLLOW_MARGIN = 0.18;

    private record Facing(int bodyId, int tick, float partialTick, float yaw) {}

    /**
     * Weak keys let entries for removed entities be collected without explicit cleanup; only the
     * latest capture per entity is kept.
     */
    private static final Map<Entity, Facing> FACING = new WeakHashMap<>();

    private EntityFootprintRenderer() {}

    /**
     * Prefers a combat entity's collision carrier, then a horse it rides, so the footprint matches
     * the shape that actually blocks movement.
     */
    public static Entity body(Entity selected) {
        if (selected instanceof BaseCombatEntity combatEntity) {
            Entity carrier = combatEntity.getCollisionSizeTarget();
            if (carrier != null) return carrier;
        }
        return selected.getVehicle() instanceof AbstractHorse horse ? horse : selected;
    }

    public static Vec3 anchor(Entity selected, float partialTick) {
        Entity body = body(selected);
        Vec3 pos = renderPosition(body, partialTick);
        // Galleys skip the ground search and sit just above their interpolated origin.
        if (body instanceof AbstractGalleyEntity) return pos.add(0.0, 0.05, 0.0);
        return anchor(body, body.getBoundingBox(), pos);
    }

    private static Vec3 renderPosition(Entity entity, float partialTick) {
        return new Vec3(
                        Mth.lerp(partialTick, entity.xOld, entity.getX()),
                        Mth.lerp(partialTick, entity.yOld, entity.getY()),
                        Mth.lerp(partialTick, entity.zOld, entity.getZ()))
                .add(NavyEntityMotion.renderOffset(entity, partialTick));
    }

    private static Vec3 anchor(Entity body, AABB bounds, Vec3 renderPosition) {
        var center = bounds.getCenter();
        // Lerp the entity origin and add the raw AABB offsets separately.
        double x = renderPosition.x + center.x - body.getX();
        double z = renderPosition.z + center.z - body.getZ();
        double foundationY = renderPosition.y + bounds.minY - body.getY();
        if (body.level() instanceof ClientLevel level) {
            // The search window reaches 0.02 below and 0.25 above the box bottom, over a radius of
            // half the larger horizontal size.
            double footprintRadius = Math.max(bounds.getXsize(), bounds.getZsize()) * 0.5;
            double surfaceY = GroundMarkerSurface.findSurfaceHeight(
                    level, x, z, footprintRadius, foundationY - 0.02, foundationY + 0.25);
            // Use support only to avoid sinking below uneven ground.
            if (Double.isFinite(surfaceY)) foundationY = Math.max(foundationY, surfaceY);
        }
        // The 0.05 lift keeps the lines from z-fighting with the ground.
        return new Vec3(x, foundationY + 0.05, z);
    }

    public static void captureFacing(Entity selected, float partialTick) {
        Entity body = body(selected);
        // Non-living bodies and galleys record nothing, so render draws no arrow for them.
        if (!(body instanceof LivingEntity living) || body instanceof AbstractGalleyEntity) return;
        float yaw = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
        var navigationRotation = NavyEntityMotion.renderRotation(body, partialTick);
        // A naval body rotation, when present, overrides the interpolated body yaw.
        if (navigationRotation != null) yaw = navigationRotation.body();
        FACING.put(selected, new Facing(body.getId(), selected.tickCount, partialTick, yaw));
    }

    public static void render(Entity selected, PoseStack pose, VertexConsumer consumer,
                              float partialTick, double margin, float red, float green, float blue) {
        // A true return means the ship renderer already drew the outline, so nothing else is
        // drawn.
        if (NavyShipOutlineRenderer.render(selected, pose, consumer, partialTick, margin, red, green, blue)) return;

        Entity body = body(selected);
        // Coordinates are made relative to the selected entity's own render position, the origin
        // the pose stack is expected to use.
        Vec3 camera = renderPosition(selected, partialTick);
        Vec3 bodyPos = renderPosition(body, partialTick);
        AABB bounds = body.getBoundingBox();
        Vec3 localCenter = anchor(body, bounds, bodyPos).subtract(camera);
        double halfX = bounds.getXsize() * 0.5 + margin;
        double halfZ = bounds.getZsize() * 0.5 + margin;
        Vec3[] corners = {
                localCenter.add(-halfX, 0.0, -halfZ), localCenter.add(halfX, 0.0, -halfZ),
                localCenter.add(halfX, 0.0, halfZ), localCenter.add(-halfX, 0.0, halfZ)
        };
        // Connects corner i to i+1, wrapping 3 back to 0, to close the rectangle.
        for (int i = 0; i < corners.length; i++) {
            NavyDebugRenderer.line(
                    pose, consumer, corners[i], corners[(i + 1) % corners.length], red, green, blue);
        }

        // Only draw the facing arrow when it was captured for this body in the same frame.
        Facing facing = FACING.get(selected);
        if (facing == null || facing.bodyId != body.getId() || facing.tick != selected.tickCount
                || Float.compare(facing.partialTick, partialTick) != 0) return;
        // With halfX = halfZ = 0.38, arrowLength = min(0.25, 0.19) = 0.19.
        double arrowLength = Math.min(0.25, Math.min(halfX, halfZ) * 0.5);
        Vec3 forward = Vec3.directionFromRotation(0.0F, facing.yaw);
        // Distance from the centre to the rectangle edge along forward; the 1.0E-6 floor avoids
        // dividing by zero on an axis-aligned facing. For forward (0, 0, 1) this is halfZ.
        double footprintScale = Math.min(halfX / Math.max(1.0E-6, Math.abs(forward.x)),
                halfZ / Math.max(1.0E-6, Math.abs(forward.z)));
        Vec3 lateral = new Vec3(forward.z, 0.0, -forward.x).scale(arrowLength * 0.6);
        // The chevron straddles the edge: its tip lies 0.35 arrow lengths outside and its tail 0.6
        // inside, with 0.6-length wings to each side.
        Vec3 tip = localCenter.add(forward.scale(footprintScale + arrowLength * 0.35));
        Vec3 tail = localCenter.add(forward.scale(footprintScale - arrowLength * 0.6));
        NavyDebugRenderer.line(pose, consumer, tail.add(lateral), tip, red, green, blue);
        NavyDebugRenderer.line(pose, consumer, tail.subtract(lateral), tip, red, green, blue);
    }
}
