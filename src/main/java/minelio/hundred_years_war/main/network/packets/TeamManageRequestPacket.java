/*
 * A management action of a team owner or admin on one player: "accept" or "reject" an application,
 * "kick" a member, "promote" a member to admin, "demote" an admin, hand the team over with
 * "set_owner", or "disband" the team. Admins may accept, reject and kick plain members; everything
 * else is the owner's. After a change the sender gets the refreshed member, application and team
 * lists, and the affected online players get a relation sync.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamManageRequestPacket {
    private final UUID teamUUID;
    private final String action;
    private final UUID targetPlayerUUID;

    public TeamManageRequestPacket(UUID teamUUID, String action, UUID targetPlayerUUID) {
        this.teamUUID = teamUUID;
        this.action = action == null ? "" : action;
        this.targetPlayerUUID = targetPlayerUUID;
    }

    public static void encode(TeamManageRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
        // The action string is limited to 64 characters, and decode uses the same limit, so a
        // longer string fails to decode.
        buf.writeUtf(packet.action, 64);
        // The target is optional on the wire: a boolean flag comes first, and the UUID follows
        // only when the flag is true.
        buf.writeBoolean(packet.targetPlayerUUID != null);
        if (packet.targetPlayerUUID != null) {
            buf.writeUUID(packet.targetPlayerUUID);
        }
    }

    public static TeamManageRequestPacket decode(FriendlyByteBuf buf) {
        UUID teamUUID = buf.readUUID();
        String action = buf.readUtf(64);
        UUID target = buf.readBoolean() ? buf.readUUID() : null;
        return new TeamManageRequestPacket(teamUUID, action, target);
    }

    public static void handle(TeamManageRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamManageRequestPacket packet) {
        TeamRelationData team = RelationSystem.getTeamRelationData(packet.teamUUID);
        if (team == null) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_not_found"));
            return;
        }
        UUID sender = player.getUUID();
        // senderRole is null for a non-member; together with the MEMBER check below, this stops
        // everyone except the owner and admins before any action runs.
        TeamRelationData.MemberType senderRole = team.isMember(sender) ? team.getMemberType(sender) : null;
        if (senderRole == null || senderRole == TeamRelationData.MemberType.MEMBER) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_no_permission"));
            return;
        }
        boolean owner = senderRole == TeamRelationData.MemberType.OWNER;
        UUID target = packet.targetPlayerUUID;
        // targetRole is null when no target was sent or the target is not in the team, and several
        // cases below read that null as meaning the target is not a member.
        TeamRelationData.MemberType targetRole = target != null && team.isMember(target) ? team.getMemberType(target) : null;
        // Everyone whose relation view may change; synced after a successful action.
        List<UUID> affected = new ArrayList<>(team.getAllMembers().keySet());
        boolean done;

        // Matching ignores case and uses Locale.ROOT, so "KICK" and "kick" both match whatever the
        // server's default locale is; any other action falls to default and fails.
        switch (packet.action.toLowerCase(Locale.ROOT)) {
            case "accept" -> {
                // Because of short-circuiting, joinTeam runs only for a non-member who has an
                // application. The application is removed only after joinTeam succeeds, and the
                // new member is then added to the resync list.
                done = target != null && targetRole == null && team.getApplications().contains(target)
                        && RelationSystem.joinTeam(target, packet.teamUUID, TeamRelationData.MemberType.MEMBER);
                if (done) {
                    team.removeApplication(target);
                    affected.add(target);
                }
            }
            case "reject" -> {
                // Reject checks only that an application exists; it does not look at the target's
                // membership.
                done = target != null && team.getApplications().contains(target);
                if (done) {
                    team.removeApplication(target);
                }
            }
            case "kick" -> {
                // Nobody may kick themselves. The owner may kick any admin or member, while an
                // admin may kick only a plain member, so an admin kicking another admin fails. The
                // kicked player is still in affected, so their client is resynced as well.
                done = target != null && !target.equals(sender) && targetRole != null
                        && (owner ? targetRole != TeamRelationData.MemberType.OWNER
                                  : targetRole == TeamRelationData.MemberType.MEMBER)
                        && RelationSystem.leaveTeam(target, packet.teamUUID);
            }
            case "promote" -> {
                // A MEMBER targetRole means the target is non-null and in the team, so no separate
                // null check is needed; promote and demote only switch between MEMBER and ADMIN.
                done = owner && targetRole == TeamRelationData.MemberType.MEMBER;
                if (done) {
                    team.updateMemberType(target, TeamRelationData.MemberType.ADMIN);
                }
            }
            case "demote" -> {
                done = owner && targetRole == TeamRelationData.MemberType.ADMIN;
                if (done) {
                    team.updateMemberType(target, TeamRelationData.MemberType.MEMBER);
                }
            }
            case "set_owner" -> {
                // targetRole is checked first, so target is non-null by the time equals runs; the
                // new owner may be an admin or a plain member.
                done = owner && targetRole != null && !target.equals(sender);
                if (done) {
                    // The old owner stays in the team as an admin.
                    team.updateMemberType(target, TeamRelationData.MemberType.OWNER);
                    team.updateMemberType(sender, TeamRelationData.MemberType.ADMIN);
                }
            }
            case "disband" -> {
                // Only the owner reaches disbandTeam, and affected still holds every former
                // member, so they are all resynced afterwards.
                done = owner && RelationSystem.disbandTeam(packet.teamUUID, sender);
            }
            default -> done = false;
        }

        if (!done) {
            // The failure message echoes the action string exactly as it was sent, including its
            // original case.
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_action_failed", packet.action));
            return;
        }

        TeamMembersResponsePacket members = TeamMembersResponsePacket.create(packet.teamUUID);
        // When TeamMembersResponsePacket.create returns null, neither the member list nor the
        // application list is sent; the team info below is sent in every case.
        if (members != null) {
            ServerPacketHandler.sendToPlayer(members, player);
            ServerPacketHandler.sendToPlayer(TeamApplicationsResponsePacket.create(packet.teamUUID), player);
        }
        ServerPacketHandler.sendToPlayer(TeamInfoResponsePacket.create(sender), player);
        for (UUID uuid : affected) {
            // Resyncs every member from the copy taken before the action, plus an accepted
            // applicant.
            RelationSystem.syncRelationsToClient(uuid);
        }
    }
}
