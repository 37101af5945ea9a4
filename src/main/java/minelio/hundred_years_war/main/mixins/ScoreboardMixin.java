/*
 * Mirrors vanilla scoreboard team membership into RelationSystem. After a player joins a team,
 * they are registered as a MEMBER of the UUID that VanillaTeamUuidCache gives for that team's
 * name. Before a player leaves, they are removed from that UUID. Both hooks first resolve the name
 * through ServerManager, and names that yield no ServerPlayer are ignored.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.ServerManager;
import minelio.hundred_years_war.main.utils.TeamRelationData;
import minelio.hundred_years_war.main.utils.VanillaTeamUuidCache;

@Mixin(Scoreboard.class)
public abstract class ScoreboardMixin {

    @Inject(
            method = "addPlayerToTeam(Ljava/lang/String;Lnet/minecraft/world/scores/PlayerTeam;)Z",
            at = @At("RETURN"),
            cancellable = false
    )
    private void hyw_onJoin(String playerName, PlayerTeam team, CallbackInfoReturnable<Boolean> cir) {
        // A false return means vanilla reported no change to the team, so nothing is recorded.
        if (!cir.getReturnValueZ()) return;

        net.minecraft.server.level.ServerPlayer player = ServerManager.getPlayerByName(playerName);
        if (player == null) return;

        // The relation system keys teams by this cached UUID, never by the vanilla team name, so
        // join and leave must resolve the same name to the same UUID.
        java.util.UUID teamUuid = VanillaTeamUuidCache.get(team.getName());
        RelationSystem.joinTeam(
                player.getUUID(),
                teamUuid,
                TeamRelationData.MemberType.MEMBER
        );
    }

    // The team has to be read before vanilla removes the player from it.
    @Inject(
            method = "removePlayerFromTeam(Ljava/lang/String;)Z",
            at = @At("HEAD")
    )
    private void hyw_onQuit(String playerName, CallbackInfoReturnable<Boolean> cir) {
        net.minecraft.server.level.ServerPlayer player = ServerManager.getPlayerByName(playerName);
        if (player == null) return;

        PlayerTeam team = ((Scoreboard) (Object) this).getPlayersTeam(playerName);
        // A null team means the name is on no team, so there is nothing to leave.
        if (team == null) return;

        java.util.UUID teamUuid = VanillaTeamUuidCache.get(team.getName());
        RelationSystem.leaveTeam(
                player.getUUID(),
                teamUuid
        );
    }
}
