/*
 * Keeps one PathingTaskManager per owner UUID in a lazily created single instance and drives them
 * all each tick. executeWorldTasks takes a snapshot of the managers, rotates the starting point,
 * and lets each manager run its own capped share of tasks for the given world. Clearing by entity
 * goes to the manager of the entity's current owner.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.PathSearchPolicy;

/**
 * 寻路任务管理器注册表，负责管理所有玩家的寻路任务管理器
 */
public class PathingTaskManagerRegistry {
    
    /**
     * Created on the first getInstance call.
     */
    private static PathingTaskManagerRegistry instance = null;
    
    private Map<UUID, PathingTaskManager> playerTaskManagers;
    /**
     * Grows by one per executeWorldTasks call that finds managers; floorMod keeps the derived
     * offset non-negative even after the int wraps.
     */
    private int nextManager;
    
    private PathingTaskManagerRegistry() {
        this.playerTaskManagers = new HashMap<>();
    }
    
    public static PathingTaskManagerRegistry getInstance() {
        if (instance == null) {
            instance = new PathingTaskManagerRegistry();
        }
        return instance;
    }
    
    /**
     * 获取或创建玩家的寻路任务管理器
     * @param playerUUID 玩家UUID
     * @return 寻路任务管理器
     */
    public PathingTaskManager getTaskManager(UUID playerUUID) {
        return playerTaskManagers.computeIfAbsent(playerUUID, k -> {
            // The cap is read from config only when a manager is first created, so existing
            // managers keep their cap until they are removed or cleared.
            int maxTasksPerTick = PathSearchPolicy.localCallsPerTick(ServerModConfig.INSTANCE.getPathfindingTasksPerTick());
            return new PathingTaskManager(maxTasksPerTick);
        });
    }
    
    /**
     * 移除玩家的寻路任务管理器
     * @param playerUUID 玩家UUID
     */
    public void removeTaskManager(UUID playerUUID) {
        playerTaskManagers.remove(playerUUID);
    }
    
    /**
     * 清空所有玩家的寻路任务管理器
     */
    public void clearAllTaskManagers() {
        playerTaskManagers.clear();
    }
    
    /**
     * 执行所有玩家的寻路任务
     */
    public void executeAllTasks() {
        executeWorldTasks(null);
    }

    public void executeWorldTasks(Level world) {
        // Copying the values gives a list that can be rotated without touching the map.
        ArrayList<PathingTaskManager> managers = new ArrayList<>(playerTaskManagers.values());
        if (managers.isEmpty()) return;
        // Rotate the starting manager each call so the same manager is not always served last.
        Collections.rotate(managers, -Math.floorMod(nextManager++, managers.size()));
        for (PathingTaskManager manager : managers) {
            manager.executeTasks(world);
        }
    }
    
    /**
     * 为指定实体清除待处理的寻路任务
     * @param entity 要清除任务的实体
     */
    public void clearTasksForEntity(BaseCombatEntity entity) {
        // Looks only in the manager of the entity's current owner; if that owner has no manager,
        // there is nothing to clear.
        PathingTaskManager manager = playerTaskManagers.get(entity.getOwnerUUID());
        if (manager != null) {
            manager.clearTasksForEntity(entity);
        }
    }
    
    /**
     * 批量清除实体任务
     * @param entities 要清除任务的实体集合
     */
    public void clearTasksForEntities(Collection<BaseCombatEntity> entities) {
        if (entities == null || entities.isEmpty()) return;
        
        // 按Owner分组，批量处理
        Map<UUID, List<BaseCombatEntity>> ownerToEntities = new HashMap<>();
        for (BaseCombatEntity entity : entities) {
            UUID ownerUUID = entity.getOwnerUUID();
            ownerToEntities.computeIfAbsent(ownerUUID, k -> new ArrayList<>()).add(entity);
        }
        
        // 批量清除每个Owner的任务
        for (Map.Entry<UUID, List<BaseCombatEntity>> entry : ownerToEntities.entrySet()) {
            // getTaskManager creates a manager for an owner that has none, so this call can add
            // entries to the map.
            PathingTaskManager manager = getTaskManager(entry.getKey());
            manager.clearTasksForEntities(entry.getValue());
        }
    }
}
