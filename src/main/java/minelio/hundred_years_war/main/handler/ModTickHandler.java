/*
 * Drives mod-wide work once per server tick, after the tick: queued pathing tasks run first, then
 * two counter-gated jobs, then skin sync, the army, siege collapse and navy path managers and the
 * players' spoiler unlocks in a fixed order. The counters are static, so they carry over from one
 * tick event to the next.
 */
package minelio.hundred_years_war.main.handler;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.skin.EntitySkinSyncServerManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.siege.SiegeCollapseManager;
import minelio.hundred_years_war.main.spoiler.SpoilerProtectionRegistry;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 模组Tick事件处理器
 * <p>
 * 处理模组的周期性逻辑
 * </p>
 */
@EventBusSubscriber
public class ModTickHandler {
    // 伤害记录清理计数器
    private static int damageRecordCleanupCounter = 0;
    // 伤害记录清理间隔（每200tick清理一次）
    private static final int DAMAGE_RECORD_CLEANUP_INTERVAL = 200;

    // 膜拜效果检查计数器
    private static int worshipCheckCounter = 0;
    // 膜拜效果检查间隔（每180tick检查一次）
    private static final int WORSHIP_CHECK_INTERVAL = 180;

    /**
     * 服务器Tick事件
     * <p>
     * 在服务器Tick阶段执行路径规划任务
     * 同时处理伤害记录清理
     * 每180tick检查一次膜拜效果
     * </p>
     *
     * @param event ServerTickEvent.Post事件对象
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // 获取路径规划任务管理器
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        // 执行所有队列中的路径规划任务
        registry.executeAllTasks();

        damageRecordCleanupCounter++;
        // The counter resets only after cleanup returns, so the 200th tick runs cleanup; if
        // cleanup throws, the counter stays at 200 and cleanup is tried again next tick.
        if (damageRecordCleanupCounter >= DAMAGE_RECORD_CLEANUP_INTERVAL) {
            RelationSystem.cleanupExpiredDamageRecords();
            damageRecordCleanupCounter = 0;
        }

        // 每180tick检查一次膜拜效果
        worshipCheckCounter++;
        if (worshipCheckCounter >= WORSHIP_CHECK_INTERVAL) {
            // Reset before the scan, so the next scan comes 180 ticks later even if this one
            // throws; worship effects last 200 ticks, so each scan finds about 20 ticks left and
            // refreshes them.
            worshipCheckCounter = 0;
            checkWorshipEffectsForAllPlayers(event.getServer());
        }

        // 更新动态贴图同步
        EntitySkinSyncServerManager.tick(event.getServer());

        ArmyManager.tick(event.getServer());
        SiegeCollapseManager.tick(event.getServer());
        NavyPathPerf.tick(event.getServer());
        event.getServer().getPlayerList().getPlayers().forEach(SpoilerProtectionRegistry::sendUnlocks);
    }

    /**
     * 检查所有玩家的膜拜效果
     *
     * @param server Minecraft服务器实例
     */
    private static void checkWorshipEffectsForAllPlayers(net.minecraft.server.MinecraftServer server) {
        // Covers every online player on the server, in all levels.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            WorshipEffectHandler.checkPlayerWorshipEffect(player);
        }
    }
}
