/*
 * Runs per-level work at the end of every level tick, for server levels only. Navy connections,
 * the world tick counter, recruitment, group pathing, freecam tracking, placed-building capture
 * and supply run in every server level. Generation, materialization, chunk visibility, building
 * tasks, roads and building actions run only where GenerationScope accepts the level. Managers
 * that take a tick count all receive getTotalWorldTicks read after counter.tick(), so they see the
 * same value within one tick.
 */
package minelio.hundred_years_war.main.handler;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.generation.GenerationScope;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;
import minelio.hundred_years_war.main.road.RoadNetworkManager;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.template.BuildingActionTaskManager;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.WorldTickCounter;

/**
 * 世界Tick事件处理器
 * <p>
 * 处理世界级别的Tick事件，用于定时任务执行和生成管理
 * </p>
 */
@EventBusSubscriber(modid = "hundred_years_war")
public class WorldTickHandler {

    /**
     * 注册世界Tick事件处理器
     */
    public static void register() {
        // 事件处理器通过注解自动注册
    }

    /**
     * 世界Tick事件处理
     * <p>
     * 每tick调用RecruitmentOrderManager的tick方法，用于处理招募订单生成
     * 同时驱动生成、建筑与道路相关的管理器
     * </p>
     *
     * @param event LevelTickEvent.Post事件对象
     */
    @SubscribeEvent
    public static void onWorldTick(LevelTickEvent.Post event) {
        // 只在服务端世界执行
        if (event.getLevel() instanceof ServerLevel world) {
            // 海军连接处理
            NavyConnections.tick(world);

            // 获取世界Tick计数器并更新
            WorldTickCounter counter = WorldTickCounter.get(world);
            // Advanced before any reader, so recruitment and the generation-level managers all see
            // the value left by this call rather than the previous one.
            counter.tick();

            // 获取招募订单管理器实例并调用tick方法
            RecruitmentOrderManager manager = RecruitmentOrderManager.get(world);
            // Receives the level's own total tick count, not a server-wide tick, so recruitment
            // timing follows this level's counter.
            manager.tick(world, counter.getTotalWorldTicks());

            // 处理群组寻路队列
            GroupPathingManager.tickWorld(world);

            // 自由视角跟踪
            FreecamViewTracker.tick(world);

            // 已放置的模板建筑
            PlacedBuildingRegistry.get(world).tickCapture(world);

            // 补给管理
            SupplyManager.tick(world);

            // 以下生成相关管理器只在生成维度中运行
            if (GenerationScope.isGenerationLevel(world)) {
                // obtain the generation region manager for this level
                HYWGenerationRegionManager.get(world);
                // Nearby structure generation ticks before materialization, and chunk visibility
                // projections update after it, each through the manager that get returns for this
                // level.
                NearbyStructureGenerationManager.get(world).tick(world);
                StructureMaterializationManager materialization = StructureMaterializationManager.get(world);
                materialization.tick(world);
                ChunkVisibilityManager.get(world).tickPlayerProjections();
                BuildingTaskManager mgr = BuildingTaskManager.get(world);
                // Building tasks run between the two materialization passes, with the same total
                // tick value that recruitment received.
                mgr.tick(world, counter.getTotalWorldTicks());
                // materialization ticks a second time, after the building tasks
                materialization.tick(world);

                // 道路网络
                RoadNetworkManager roadMgr = RoadNetworkManager.get(world);
                // Roads tick after both materialization passes and the building tasks.
                roadMgr.tick(world, counter.getTotalWorldTicks());

                // building actions and damage checks
                BuildingActionTaskManager actionMgr = BuildingActionTaskManager.get(world);
                actionMgr.tick(world, counter.getTotalWorldTicks());
                // Damage checks follow the action tick within the same level tick and share its
                // tick value.
                actionMgr.tickDamageChecks(world, counter.getTotalWorldTicks());
            }
        }
    }
}
