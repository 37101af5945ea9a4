/*
 * Value object for one command target: a type string, a block position or target entity, a command
 * id, optional formation and center anchor ids, an optional navy anchor and a march flag. The
 * public constructors all chain into one private constructor and fill missing parts with 0L, null
 * or false. No public constructor sets both the formation ids and a navy anchor. equals and
 * hashCode cover all eight fields, so two targets that differ only in command id are separate
 * members of a set.
 */
package minelio.hundred_years_war.client.freecam.selection;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;

public class TargetInfo {
    private final String type;
    private final BlockPos position;
    private final Entity target;
    private final long commandId;
    private final boolean marchCommand;
    private final UUID formationId;
    private final UUID centerAnchorId;
    private final NavyAnchor navyAnchor;

    public TargetInfo(String type, BlockPos position, Entity hywTarget) {
        this(type, position, hywTarget, 0L);
    }

    public TargetInfo(String type, BlockPos position, Entity hywTarget, long commandId) {
        this(type, position, hywTarget, commandId, null, null);
    }

    public TargetInfo(String type, BlockPos position, Entity hywTarget, long commandId, UUID formationId, UUID centerAnchorId) {
        this(type, position, hywTarget, commandId, formationId, centerAnchorId, null, false);
    }

    public TargetInfo(String type, BlockPos position, Entity hywTarget, long commandId, NavyAnchor navyAnchor) {
        this(type, position, hywTarget, commandId, navyAnchor, false);
    }

    public TargetInfo(String type, BlockPos position, Entity hywTarget, long commandId, NavyAnchor navyAnchor, boolean marchCommand) {
        this(type, position, hywTarget, commandId, null, null, navyAnchor, marchCommand);
    }

    private TargetInfo(String type, BlockPos position, Entity hywTarget, long commandId, UUID formationId, UUID centerAnchorId, NavyAnchor navyAnchor, boolean marchCommand) {
        this.marchCommand = marchCommand;
        this.navyAnchor = navyAnchor;
        this.centerAnchorId = centerAnchorId;
        this.formationId = formationId;
        this.commandId = commandId;
        this.type = type;
        this.position = position;
        this.target = hywTarget;
    }

    public boolean isMarchCommand() {
        return this.marchCommand;
    }

    public UUID getFormationId() {
        return this.formationId;
    }

    public UUID getCenterAnchorId() {
        return this.centerAnchorId;
    }

    public String getType() {
        return this.type;
    }

    /**
     * When a navy anchor is present, the stored position is ignored and the position is worked out
     * from the anchor's current world location on each call. The result is null if no level is
     * loaded or the anchor gives no location. BlockPos.containing floors each coordinate, so (3.7,
     * 64.2, -0.5) becomes (3, 64, -1).
     */
    public BlockPos getPosition() {
        if (this.navyAnchor != null) {
            ClientLevel level = Minecraft.getInstance().level;
            Vec3 world = level == null ? null : this.navyAnchor.world(level);
            return world == null ? null : BlockPos.containing(world);
        }
        return this.position;
    }

    public NavyAnchor getNavyAnchor() {
        return this.navyAnchor;
    }

    public Entity getHywTarget() {
        return this.target;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            TargetInfo that = (TargetInfo)o;
            // type is compared with equals directly, so it is expected to be non-null. position is
            // compared using the stored field, not the anchor-derived value that getPosition
            // returns.
            return this.commandId == that.commandId && this.marchCommand == that.marchCommand && this.type.equals(that.type) && Objects.equals(this.position, that.position) && Objects.equals(this.target, that.target) && Objects.equals(this.formationId, that.formationId) && Objects.equals(this.centerAnchorId, that.centerAnchorId) && Objects.equals(this.navyAnchor, that.navyAnchor);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent for
        // hashed and set use.
        return Objects.hash(this.type, this.position, this.target, this.commandId, this.formationId, this.centerAnchorId, this.navyAnchor, this.marchCommand);
    }
}
