/*
 * What a creative player's unit scrolls apply to the units they release: the owner (the player,
 * the hostile subject, another owner, or none), the unit level, whether the unit holds position,
 * and its attack strategy. A player's default is owned by the player at level 1, not holding,
 * with the default strategy. Instances are mutable, so holders keep copies. The wire format is an
 * owner presence flag and UUID, the level as a VarInt, the hold flag and the strategy id.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.main.entity.utils.AttackStrategy;

public final class ScrollSummonConfig {
    private UUID ownerUUID;
    private int level;
    private boolean hold;
    private AttackStrategy attackStrategy;

    /** A level below 1 becomes 1 and a null strategy DEFAULT. */
    public ScrollSummonConfig(UUID ownerUUID, int level, boolean hold, AttackStrategy attackStrategy) {
        this.ownerUUID = ownerUUID;
        this.level = Math.max(1, level);
        this.hold = hold;
        this.attackStrategy = attackStrategy == null ? AttackStrategy.DEFAULT : attackStrategy;
    }

    public static ScrollSummonConfig defaultFor(UUID playerUUID) {
        return new ScrollSummonConfig(playerUUID, 1, false, AttackStrategy.DEFAULT);
    }

    public ScrollSummonConfig copy() {
        return new ScrollSummonConfig(ownerUUID, level, hold, attackStrategy);
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }
    public int getLevel() { return level; }
    public boolean isHold() { return hold; }
    public AttackStrategy getAttackStrategy() { return attackStrategy; }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ownerUUID != null);
        if (ownerUUID != null) {
            buf.writeUUID(ownerUUID);
        }
        buf.writeVarInt(level);
        buf.writeBoolean(hold);
        buf.writeUtf(attackStrategy.getId());
    }

    /** An unknown strategy id decodes as FREE_FIGHT, as AttackStrategy.fromId does everywhere. */
    public static ScrollSummonConfig decode(FriendlyByteBuf buf) {
        UUID owner = buf.readBoolean() ? buf.readUUID() : null;
        int level = buf.readVarInt();
        boolean hold = buf.readBoolean();
        AttackStrategy strategy = AttackStrategy.fromId(buf.readUtf(64));
        return new ScrollSummonConfig(owner, level, hold, strategy);
    }
}
