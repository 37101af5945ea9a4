/*
 * Edits a spawn point block entity at a given position, in one of four modes. UPDATE carries a
 * full ConfigData snapshot including its spawn entries. UPDATE_EXTRAS carries an NBT patch.
 * SAVE_DEFAULTS and RESTORE_DEFAULTS carry only the position and mode. encode writes the position,
 * then the mode, then that mode's payload, and decode reads the same layout, picking the
 * constructor by mode. handle queues handlePacket, which checks the sender's rights and distance,
 * finds the block entity and dispatches on the mode.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.attribute.SpawnPointSettings;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;

public class SpawnPointConfigPacket {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "spawn_point_config");

    private final BlockPos pos;
    private final Mode mode;
    private final ConfigData configData;
    /**
     * Only the NBT constructor sets this, after delegating to the mode constructor, which is why
     * it is not final; in every other mode it stays null.
     */
    private CompoundTag extraOptions;

    /**
     * writeEnum sends the constant's ordinal, so sender and receiver must list these constants in
     * the same order.
     */
    public enum Mode {UPDATE, SAVE_DEFAULTS, RESTORE_DEFAULTS, UPDATE_EXTRAS}

    /**
     * One weighted spawn choice as it travels over the network; the strategy travels as a string
     * id and is turned into an AttackStrategy only on the server.
     */
    public record SpawnEntryData(
            ResourceLocation id,
            int weight,
            int level,
            int equipmentLevel,
            boolean hold,
            String attackStrategyId
    ) {}

    /**
     * Component order matches both the wire order in encode and decode and the argument order of
     * applyConfiguration.
     */
    public record ConfigData(
            double activationDistance,
            int minimumActivationDuration,
            double horizontalRange,
            double verticalRange,
            int perSpawnCount,
            int remainingCount,
            int minInterval,
            int maxInterval,
            int currentInterval,
            int maxActive,
            boolean infinite,
            boolean showActivationRange,
            boolean paused,
            boolean periodicReset,
            boolean survivalOrAdventureOnlyActivation,
            boolean useFacing,
            double extraFacingOffset,
            long resetInterval,
            long currentResetCooldown,
            List<SpawnEntryData> entries
    ) {}

    /**
     * The patch is copied, so later edits to the caller's tag do not change what this packet
     * sends.
     */
    public SpawnPointConfigPacket(BlockPos pos, CompoundTag patch) {
        this(pos, Mode.UPDATE_EXTRAS);
        this.extraOptions = patch.copy();
    }

    public SpawnPointConfigPacket(BlockPos pos, ConfigData configData) {
        this.pos = pos;
        this.mode = Mode.UPDATE;
        this.configData = configData;
    }

    public SpawnPointConfigPacket(BlockPos pos, Mode mode) {
        this.pos = pos;
        this.mode = mode;
        this.configData = null;
    }

    /**
     * Lets decode rebuild a packet of any mode together with its decoded data.
     */
    private SpawnPointConfigPacket(BlockPos pos, Mode mode, ConfigData data) {
        this.pos = pos;
        this.mode = mode;
        this.configData = data;
    }

    public static void encode(SpawnPointConfigPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        buf.writeEnum(packet.mode);

        if (packet.mode == Mode.UPDATE_EXTRAS) {
            buf.writeNbt(packet.extraOptions);
        }

        // The fields are written in exactly the order decode reads them; a field added here must
        // be added at the same point there.
        if (packet.mode == Mode.UPDATE && packet.configData != null) {
            ConfigData data = packet.configData;
            buf.writeDouble(data.activationDistance());
            buf.writeInt(data.minimumActivationDuration());
            buf.writeDouble(data.horizontalRange());
            buf.writeDouble(data.verticalRange());
            buf.writeInt(data.perSpawnCount());
            buf.writeInt(data.remainingCount());
            buf.writeInt(data.minInterval());
            buf.writeInt(data.maxInterval());
            buf.writeInt(data.currentInterval());
            buf.writeInt(data.maxActive());
            buf.writeBoolean(data.infinite());
            buf.writeBoolean(data.showActivationRange());
            buf.writeBoolean(data.paused());
            buf.writeBoolean(data.periodicReset());
            buf.writeBoolean(data.survivalOrAdventureOnlyActivation());
            buf.writeBoolean(data.useFacing());
            buf.writeDouble(data.extraFacingOffset());
            buf.writeLong(data.resetInterval());
            buf.writeLong(data.currentResetCooldown());
            // The entry count goes first as a VarInt, so decode knows how many entries follow.
            buf.writeVarInt(data.entries().size());

            for (SpawnEntryData entry : data.entries()) {
                buf.writeResourceLocation(entry.id());
                buf.writeVarInt(entry.weight());
                buf.writeVarInt(entry.level());
                buf.writeVarInt(entry.equipmentLevel());
                buf.writeBoolean(entry.hold());
                buf.writeUtf(entry.attackStrategyId());
            }
        }
    }

    public static SpawnPointConfigPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        Mode mode = buf.readEnum(Mode.class);

        if (mode == Mode.UPDATE_EXTRAS) {
            // A null tag read from the buffer is replaced by an empty one, so the handler never
            // sees a null patch for this mode.
            CompoundTag patch = buf.readNbt();
            return new SpawnPointConfigPacket(pos, patch == null ? new CompoundTag() : patch);
        }

        if (mode == Mode.UPDATE) {
            double activation = buf.readDouble();
            int minimumActivationDuration = buf.readInt();
            double horizontal = buf.readDouble();
            double vertical = buf.readDouble();
            int perSpawn = buf.readInt();
            int remaining = buf.readInt();
            int minInterval = buf.readInt();
            int maxInterval = buf.readInt();
            int currentInterval = buf.readInt();
            int maxActive = buf.readInt();
            boolean infinite = buf.readBoolean();
            boolean showActivationRange = buf.readBoolean();
            boolean paused = buf.readBoolean();
            boolean periodicReset = buf.readBoolean();
            boolean survivalOrAdventureOnlyActivation = buf.readBoolean();
            boolean useFacing = buf.readBoolean();
            double extraFacingOffset = buf.readDouble();
            long resetInterval = buf.readLong();
            long currentResetCooldown = buf.readLong();

            // Reads back the count, then that many entries, each in the same field order encode
            // used.
            int size = buf.readVarInt();
            List<SpawnEntryData> entries = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                ResourceLocation id = buf.readResourceLocation();
                int weight = buf.readVarInt();
                int level = buf.readVarInt();
                int equipmentLevel = buf.readVarInt();
                boolean hold = buf.readBoolean();
                String strategyId = buf.readUtf();
                entries.add(new SpawnEntryData(id, weight, level, equipmentLevel, hold, strategyId));
            }

            ConfigData data = new ConfigData(
                    activation,
                    minimumActivationDuration,
                    horizontal,
                    vertical,
                    perSpawn,
                    remaining,
                    minInterval,
                    maxInterval,
                    currentInterval,
                    maxActive,
                    infinite,
                    showActivationRange,
                    paused,
                    periodicReset,
                    survivalOrAdventureOnlyActivation,
                    useFacing,
                    extraFacingOffset,
                    resetInterval,
                    currentResetCooldown,
                    entries
            );
            return new SpawnPointConfigPacket(pos, mode, data);
        }

        // SAVE_DEFAULTS and RESTORE_DEFAULTS have no payload, so only position and mode are
        // rebuilt.
        return new SpawnPointConfigPacket(pos, mode, null);
    }

    /**
     * Runs on the queued work of handle. UPDATE_EXTRAS must pass both gates above, while the other
     * modes need only the second.
     */
    private static void handlePacket(ServerPlayer player, SpawnPointConfigPacket packet) {
        ServerLevel level = player.serverLevel();

        // Extra options are only accepted from a creative player with this spawn point's menu open
        if (packet.mode == Mode.UPDATE_EXTRAS && !(
                player.isCreative()
                        && level.hasChunkAt(packet.pos)
                        && player.containerMenu instanceof SpawnPointScreenHandler menu
                        && menu.getBlockPos().equals(packet.pos)
                        && menu.stillValid(player)
                        && packet.extraOptions != null
        )) return;
        // Other changes need a player who may build within the menu's reach of this spawn point; the
        // screen sends its last values after its menu has closed, so an open menu is not required.
        if (!player.mayBuild() || player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5,
                packet.pos.getZ() + 0.5) > 64.0) return;

        // The limit 64.0 is a squared distance, so it means 8 blocks from the block's centre; for
        // example, a player 6 blocks off on both x and z is at 36 + 36 = 72 and is turned away.
        var blockEntity = level.getBlockEntity(packet.pos);
        // A missing block entity, or one of another type, makes the packet do nothing.
        if (!(blockEntity instanceof SpawnPointBlockEntity spawnPoint)) return;

        switch (packet.mode) {
            case UPDATE -> applyUpdate(spawnPoint, packet.configData);
            case SAVE_DEFAULTS -> spawnPoint.saveCurrentAsInitial();
            case RESTORE_DEFAULTS -> spawnPoint.restoreSavedState();
            case UPDATE_EXTRAS -> {
                CompoundTag patch = new CompoundTag();
                // Only these keys are taken from the patch, each as a copy; any other key the
                // client sent is dropped.
                for (String key : List.of("NpcFaction", "CampaignContact", "RemoveWhenExhausted", "AttributeOverrides", "RemovedAttributes")) {
                    if (packet.extraOptions.contains(key)) patch.put(key, packet.extraOptions.get(key).copy());
                }
                try {
                    // The filtered patch is merged into a snapshot of the spawn point's current
                    // settings, and the merged result is then written back through the setters.
                    CompoundTag data = SpawnPointSettings.merge(SpawnPointSettings.snapshot(spawnPoint), patch, false);
                    spawnPoint.setCampaignContact(data.getString("CampaignContact"));
                    spawnPoint.setExtraOptions(data.getString("NpcFaction"), data.getBoolean("RemoveWhenExhausted"), data.getCompound("AttributeOverrides"));
                    // Called after all setters so the block entity's new state is synced once.
                    spawnPoint.sync();
                } catch (IllegalArgumentException ex) {
                    // On an invalid value, nothing from the patch is applied, and the player sees
                    // an error message over the hotbar.
                    player.displayClientMessage(Component.translatable("attribute_tool.hundred_years_war.error.invalid_value"), true);
                }
            }
        }
    }

    /**
     * A null data makes this return without changes.
     */
    private static void applyUpdate(SpawnPointBlockEntity spawnPoint, ConfigData data) {
        if (data == null) return;

        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>();
        for (SpawnEntryData entry : data.entries()) {
            // Entries with zero or negative weight are dropped; for example, weights 3, 0 and -1
            // leave only the first entry.
            if (entry.weight() <= 0) continue;
            entries.add(new SpawnPointBlockEntity.SpawnEntry(
                    entry.id(),
                    entry.weight(),
                    entry.level(),
                    entry.equipmentLevel(),
                    entry.hold(),
                    AttackStrategy.fromId(entry.attackStrategyId())
            ));
        }

        // Values are handed over as they arrived, so any range checks are left to
        // applyConfiguration.
        spawnPoint.applyConfiguration(
                data.activationDistance(),
                data.minimumActivationDuration(),
                data.horizontalRange(),
                data.verticalRange(),
                data.perSpawnCount(),
                data.remainingCount(),
                data.minInterval(),
                data.maxInterval(),
                data.currentInterval(),
                data.maxActive(),
                data.infinite(),
                data.showActivationRange(),
                data.paused(),
                data.periodicReset(),
                data.survivalOrAdventureOnlyActivation(),
                data.useFacing(),
                data.extraFacingOffset(),
                data.resetInterval(),
                data.currentResetCooldown(),
                entries
        );
    }

    /**
     * The sender is read inside the queued work, and the packet is marked handled before that work
     * runs.
     */
    public static void handle(SpawnPointConfigPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public BlockPos pos() {
        return pos;
    }

    public Mode mode() {
        return mode;
    }

    /**
     * Non-null only for UPDATE packets that were built or decoded with data.
     */
    public ConfigData configData() {
        return configData;
    }
}
