/*
 * Changes a player's recruitment reputation on the server. Kills of hostile mobs with no relation
 * owner, and of enemy-owned combat units, reward the player behind the kill; the player's own
 * death removes some reputation. A shared entity tag marks each victim as processed, so a death is
 * counted at most once. Rewards go to RecruitmentUnlockData.grantCombatReputation with the current
 * simulation time and a flag that marks ordinary monsters.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.warden.Warden;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

/** Server-side recruitment reputation gains from kills and losses on player death. */
public final class RecruitmentProgression {
    /**
     * Added to a victim before its reward is decided, so repeated death callbacks for the same
     * entity grant nothing.
     */
    private static final String REWARDED_TAG = "hyw_recruitment_rewarded";

    private RecruitmentProgression() {}

    public static void onHostileDeath(LivingEntity victim, DamageSource source) {
        // BaseCombatEntity victims are excluded here because onDeath handles them.
        if (victim instanceof BaseCombatEntity || victim.level().isClientSide
                || victim.getTags().contains(REWARDED_TAG)) return;
        // The tag is added before the enemy and owner checks, so a mob that earns nothing is still
        // marked as processed.
        victim.addTag(REWARDED_TAG);
        if (!(victim instanceof Enemy) || ServerRelationHelper.getRelationUUID(victim) != null) return;
        ServerPlayer player = responsiblePlayer(victim, source);
        if (player == null) return;

        boolean specialEnemy = victim instanceof EnderDragon || victim instanceof WitherBoss
                || victim instanceof ElderGuardian || victim instanceof Warden;
        int reward;
        // Ender dragon and wither give 50, elder guardian and warden give 15, a slime of size 1 or
        // smaller gives 1. Any other mob gives 5 if its max health is at least 40, otherwise 2.
        // The four bosses are passed as not ordinary.
        if (victim instanceof EnderDragon || victim instanceof WitherBoss) {
            reward = 50;
        } else if (victim instanceof ElderGuardian || victim instanceof Warden) {
            reward = 15;
        } else if (victim instanceof Slime slime && slime.getSize() <= 1) {
            reward = 1;
        } else {
            reward = victim.getMaxHealth() >= 40.0F ? 5 : 2;
        }
        award(player, reward, !specialEnemy);
    }

    public static boolean isReputationEnemy(BaseCombatEntity victim, DamageSource source) {
        // Only units owned by a hostile special subject or an NPC faction count, and only if the
        // responsible player is in an enemy relation with them. onDeath takes this answer as its
        // flag instead of checking again.
        if (victim.level().isClientSide || victim instanceof NonCombatUnit) return false;
        UUID owner = victim.getOwnerUUID();
        if (owner == null
                || (!SpecialRelationSubjects.isHostile(owner) && NpcFaction.byUUID(owner) == null)) return false;
        ServerPlayer player = responsiblePlayer(victim, source);
        return player != null && ServerRelationHelper.isEnemyRelation(player, victim);
    }

    public static void onDeath(
            BaseCombatEntity victim, DamageSource source, boolean enemyBeforeDeath
    ) {
        if (victim.level().isClientSide || victim.getTags().contains(REWARDED_TAG)) return;
        victim.addTag(REWARDED_TAG);
        if (!enemyBeforeDeath) return;
        ServerPlayer player = responsiblePlayer(victim, source);
        if (player == null) return;
        // The level is clamped to 0 to 4, and level 4 on a tier-1 unit counts as 0. So the reward
        // ranges from 5 to 13; for example, level 3 gives 5 + 6 = 11.
        int equipmentLevel = Math.max(0, Math.min(4, victim.getEquipmentLevel()));
        if (equipmentLevel == 4 && victim.getUnitTier() == 1) equipmentLevel = 0;
        award(player, 5 + equipmentLevel * 2, false);
    }

    public static void onPlayerDeath(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) return;
        RecruitmentUnlockData data = RecruitmentUnlockData.get(player.serverLevel());
        int current = data.reputation(player.getUUID());
        // The loss is a twentieth of current reputation rounded up, kept between 5 and 50 and
        // never more than the player has. For example, 100 loses 5, 3 loses 3, 2000 loses 50, and
        // 0 loses nothing and sends no message.
        int lost = Math.min(current, Math.min(50, Math.max(5, (current + 19) / 20)));
        if (lost == 0) return;
        data.addReputation(player.getUUID(), -lost);
        player.sendSystemMessage(Component.translatable(
                "recruitment.hundred_years_war.reputation_death_loss",
                lost, data.reputation(player.getUUID())));
    }

    private static void award(ServerPlayer player, int amount, boolean ordinaryMonster) {
        RecruitmentUnlockData.get(player.serverLevel()).grantCombatReputation(
                player.getUUID(), amount, ordinaryMonster, SimulationClock.now(player.serverLevel()));
    }

    /**
     * Credit goes to the direct damage source entity, or to the victim's kill credit when there is
     * none. It is then mapped through its relation UUID to an online player. Offline, creative and
     * spectator players get nothing.
     */
    private static ServerPlayer responsiblePlayer(LivingEntity victim, DamageSource source) {
        if (victim.getServer() == null) return null;
        Entity attacker = source.getEntity();
        if (attacker == null) attacker = victim.getKillCredit();
        UUID owner = ServerRelationHelper.getRelationUUID(attacker);
        if (owner == null) return null;
        ServerPlayer player = victim.getServer().getPlayerList().getPlayer(owner);
        return player == null || player.isCreative() || player.isSpectator() ? null : player;
    }
}
