/*
 * Cast state of an Iron's Spellbooks mage for the players tracking it: whether it is casting, the
 * spell id, spell level, cast slot and a cast sequence number that tells consecutive casts of the
 * same spell apart. The client writes it back into the local mage entity.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class IronMageCastVisualSyncPacket {
    private final int entityId;
    private final boolean casting;
    private final String spellId;
    private final int spellLevel;
    private final String spellSlot;
    private final int castSequence;

    public IronMageCastVisualSyncPacket(int entityId, boolean casting, String spellId, int spellLevel,
                                        String spellSlot, int castSequence) {
        this.entityId = entityId;
        this.casting = casting;
        // Null strings travel as empty ones.
        this.spellId = spellId == null ? "" : spellId;
        this.spellLevel = spellLevel;
        this.spellSlot = spellSlot == null ? "" : spellSlot;
        this.castSequence = castSequence;
    }

    public static void encode(IronMageCastVisualSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeBoolean(packet.casting);
        buf.writeUtf(packet.spellId);
        buf.writeVarInt(packet.spellLevel);
        buf.writeUtf(packet.spellSlot);
        buf.writeVarInt(packet.castSequence);
    }

    public static IronMageCastVisualSyncPacket decode(FriendlyByteBuf buf) {
        return new IronMageCastVisualSyncPacket(buf.readInt(), buf.readBoolean(), buf.readUtf(), buf.readVarInt(),
                buf.readUtf(), buf.readVarInt());
    }

    public static void handle(IronMageCastVisualSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> ClientPacketHandler.onIronMageCastVisualSync(packet));
        });
        context.setPacketHandled(true);
    }

    public int getEntityId() { return entityId; }
    public boolean isCasting() { return casting; }
    public String getSpellId() { return spellId; }
    public int getSpellLevel() { return spellLevel; }
    public String getSpellSlot() { return spellSlot; }
    public int getCastSequence() { return castSequence; }
}
