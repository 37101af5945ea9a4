/*
 * The client asks for relation data with an empty packet. The server answers by first pushing a
 * relation sync to the player and then building a RelationResponsePacket. The response holds the
 * player's own entry and one entry for each other player and each team in the relation system,
 * with relations in both directions. It then adds any of the player's teams not already covered.
 * handle only forwards the context supplier to the server packet handler and always reports
 * success.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.PlayerRelationData;
import minelio.hundred_years_war.main.utils.RelationData;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * 客户端请求关系数据的包
 */
public class RelationRequestPacket {
    public static final ResourceLocation RELATION_REQUEST_PACKET_ID =
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "relation_request_packet");
    
    /**
     * 构造函数
     */
    public RelationRequestPacket() {
    }
    
    /**
     * 构造函数
     * @param buffer 数据缓冲区
     */
    public RelationRequestPacket(FriendlyByteBuf buffer) {
        // 包不携带数据
    }
    
    /**
     * 编码到网络包缓冲区
     * @param buffer 数据缓冲区
     */
    public void encode(FriendlyByteBuf buffer) {
        // 包不携带数据
    }
    
    /**
     * 从网络包缓冲区解码
     * @param buffer 数据缓冲区
     * @return 解码后的包
     */
    public static RelationRequestPacket decode(FriendlyByteBuf buffer) {
        // Nothing is read from the buffer, matching the empty encode.
        return new RelationRequestPacket(buffer);
    }
    
    /**
     * 处理包逻辑
     * @param msg 包实例
     * @param contextSupplier 网络上下文
     * @return 是否处理成功
     */
    public static boolean handle(RelationRequestPacket msg, Supplier<?> contextSupplier) {
        // Returns true whatever the handler does.
        ServerPacketHandler.handleRelationRequest(contextSupplier);
        return true;
    }

    public static void handlePacket(ServerPlayer player) {
        // The sync is sent before the response is built, so the client receives both packets for
        // one request.
        ServerPacketHandler.sendRelationSync(player);
        RelationResponsePacket responsePacket = new RelationResponsePacket();

        UUID playerUUID = player.getUUID();
        PlayerRelationData playerData =
                RelationSystem.getOrCreatePlayerRelationData(playerUUID, player.getName().getString());
        // The player's own entry uses CONTROL in both directions, and the loop below skips the
        // player's UUID so the player is not added a second time.
        responsePacket.addRelationInfo(
                playerUUID,
                playerData.getPlayerName(),
                RelationSystem.RelationType.CONTROL,
                RelationSystem.RelationType.CONTROL);

        // Fetched once and passed along with every team entry added below.
        List<UUID> playerTeams = RelationSystem.getPlayerTeams(playerUUID);

        for (Map.Entry<UUID, RelationData> entry : RelationSystem.getAllRelationData().entrySet()) {
            UUID targetUUID = entry.getKey();
            RelationData relationData = entry.getValue();

            if (relationData instanceof PlayerRelationData targetPlayerData) {
                if (targetUUID.equals(playerUUID)) {
                    continue;
                }

                // Relations are directional, so both are fetched: how the player treats the
                // target, and how the target treats the player.
                RelationSystem.RelationType myRelation = RelationSystem.getRelation(playerUUID, targetUUID);
                RelationSystem.RelationType theirRelation = RelationSystem.getRelation(targetUUID, playerUUID);
                responsePacket.addRelationInfo(
                        targetUUID,
                        targetPlayerData.getPlayerName(),
                        myRelation,
                        theirRelation);
            } else if (relationData instanceof TeamRelationData teamData) {
                RelationSystem.RelationType myRelation = RelationSystem.getRelation(playerUUID, targetUUID);
                RelationSystem.RelationType theirRelation = RelationSystem.getRelation(targetUUID, playerUUID);
                responsePacket.addTeamInfo(
                        targetUUID,
                        teamData.getTeamName(),
                        myRelation,
                        teamData.getAllMembers(),
                        playerTeams,
                        theirRelation);
            }
        }

        // Adds the player's own teams that the loop above did not report, checked through
        // getTeamInfoMap. Teams with no relation data are skipped.
        for (UUID teamUUID : playerTeams) {
            if (responsePacket.getTeamInfoMap().containsKey(teamUUID)) {
                continue;
            }
            TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
            if (teamData == null) {
                continue;
            }
            responsePacket.addTeamInfo(
                    teamUUID,
                    teamData.getTeamName(),
                    RelationSystem.getRelation(playerUUID, teamUUID),
                    teamData.getAllMembers(),
                    playerTeams,
                    RelationSystem.getRelation(teamUUID, playerUUID));
        }

        ServerPacketHandler.sendRelationResponse(player, responsePacket);
    }
}
