/*
 * Server-to-client snapshot of one combat unit's control-screen state: name, follow status, attack
 * strategy, horse toggle state and cooldown, and dismount availability. send builds it from a live
 * entity and skips puppets. openScreen tells the client whether to open the screen or only refresh
 * it, and other packets pass false after a change. On receipt, handle queues client-only work that
 * passes the whole packet to ClientPacketHandler.onEntityControlScreen, which reads it through the
 * getters. The constructor clamps and normalizes its inputs, so encode and decode see bounded
 * values.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class EntityControlScreenPacket {
    /**
     * These limits are shared by writeUtf and readUtf. The constructor clamps the name to the same
     * 64 characters, so encode does not exceed the name limit.
     */
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_STRATEGY_ID_LENGTH = 32;

    private final int entityId;
    private final String customName;
    private final boolean following;
    private final String strategyId;
    private final boolean openScreen;
    private final boolean horseToggleAvailable;
    private final boolean horseEnabled;
    private final int horseToggleCooldownTicks;
    private final boolean dismountAvailable;

    public EntityControlScreenPacket(int entityId, String customName, boolean following, String strategyId, boolean openScreen) {
        // The short form describes a unit with no horse toggle, a cooldown of 0 and no dismount
        // action.
        this(entityId, customName, following, strategyId, openScreen, false, false, 0, false);
    }

    public EntityControlScreenPacket(
        int entityId,
        String customName,
        boolean following,
        String strategyId,
        boolean openScreen,
        boolean horseToggleAvailable,
        boolean horseEnabled,
        int horseToggleCooldownTicks,
        boolean dismountAvailable) {
        this.entityId = entityId;
        this.customName = clampName(customName);
        this.following = following;
        this.strategyId = AttackStrategy.fromId(strategyId).getId();
        this.openScreen = openScreen;
        this.horseToggleAvailable = horseToggleAvailable;
        this.horseEnabled = horseEnabled;
        // Negative cooldowns are raised to 0. For example, -5 is stored as 0.
        this.horseToggleCooldownTicks = Math.max(0, horseToggleCooldownTicks);
        this.dismountAvailable = dismountAvailable;
    }

    /**
     * The write order must match the argument order in decode exactly, because each field is read
     * back by position.
     */
    public static void encode(EntityControlScreenPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.customName, MAX_NAME_LENGTH);
        buf.writeBoolean(packet.following);
        buf.writeUtf(packet.strategyId, MAX_STRATEGY_ID_LENGTH);
        buf.writeBoolean(packet.openScreen);
        buf.writeBoolean(packet.horseToggleAvailable);
        buf.writeBoolean(packet.horseEnabled);
        buf.writeInt(packet.horseToggleCooldownTicks);
        buf.writeBoolean(packet.dismountAvailable);
    }

    public static EntityControlScreenPacket decode(FriendlyByteBuf buf) {
        return new EntityControlScreenPacket(
            buf.readInt(),
            buf.readUtf(MAX_NAME_LENGTH),
            buf.readBoolean(),
            buf.readUtf(MAX_STRATEGY_ID_LENGTH),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readInt(),
            buf.readBoolean());
    }

    public static void handle(EntityControlScreenPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() ->
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                handlePacket(packet)
            )
        );
        context.setPacketHandled(true);
    }

    private static void handlePacket(EntityControlScreenPacket packet) {
        ClientPacketHandler.onEntityControlScreen(packet);
    }

    /**
     * Fields that only cavalry units have default to false or 0 when the entity does not implement
     * CavalryMountToggleable. A unit without a custom name is sent as "".
     */
    public static void send(ServerPlayer player, BaseCombatEntity entity, boolean openScreen) {
        if (entity instanceof IPuppet) {
            return;
        }
        CavalryMountToggleable mountToggleable = entity instanceof CavalryMountToggleable toggleable ? toggleable : null;
        ServerPacketHandler.sendToPlayer(new EntityControlScreenPacket(
            entity.getId(),
            entity.getCustomName() != null ? entity.getCustomName().getString() : "",
            entity.getActiveFollowTargetEntity() != null,
            entity.getAttackStrategy().getId(),
            openScreen,
            mountToggleable != null,
            mountToggleable != null && mountToggleable.isHorseEnabled(),
            mountToggleable != null ? mountToggleable.getHorseToggleCooldownTicks() : 0,
            entity.hasEntityControlUiDismountAction()), player);
    }

    /**
     * A null name becomes "", and a 70-character name is cut to its first 64 characters.
     */
    private static String clampName(String customName) {
        if (customName == null) {
            return "";
        }
        return customName.length() > MAX_NAME_LENGTH ? customName.substring(0, MAX_NAME_LENGTH) : customName;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getCustomName() {
        return customName;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * The strategy is resolved from the stored id on each call rather than kept as an object.
     */
    public AttackStrategy getAttackStrategy() {
        return AttackStrategy.fromId(strategyId);
    }

    public boolean shouldOpenScreen() {
        return openScreen;
    }

    public boolean isHorseToggleAvailable() {
        return horseToggleAvailable;
    }

    public boolean isHorseEnabled() {
        return horseEnabled;
    }

    public int getHorseToggleCooldownTicks() {
        return horseToggleCooldownTicks;
    }

    public boolean isDismountAvailable() {
        return dismountAvailable;
    }
}
