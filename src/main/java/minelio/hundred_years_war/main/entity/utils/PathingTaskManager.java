/*
 * Holds one queue of pathing tasks and runs a limited number of them per tick. addTask keeps at
 * most one queued task per entity. executeTasks picks the tasks in the given world, runs the
 * nearest first until either the per-tick cap or the world's local pathing budget runs out, and
 * puts deferred tasks back at the tail.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;

/**
 * 寻路任务管理器，负责一一管理玩家军队的寻路任务
 * 限制每个tick执行的寻路任务数量，避免卡顿
 */
public class PathingTaskManager {
    private Queue<PathingTask> taskQueue;
    private int maxTasksPerTick;
    
    /**
     * 构造函数
     * @param maxTasksPerTick 每个tick最大执行的寻路任务数量
     */
    public PathingTaskManager(int maxTasksPerTick) {
        this.taskQueue = new LinkedList<>();
        this.maxTasksPerTick = maxTasksPerTick;
    }
    
    /**
     * 添加寻路任务
     * @param task 寻路任务
     */
    public void addTask(PathingTask task) {
        // 检查是否已经有该实体的任务，有则替换
        taskQueue.removeIf(t -> t.getEntity() == task.getEntity());
        // Replacement compares entities by identity, and the new task goes to the tail, so a
        // re-submitted entity loses its old place in the queue.
        taskQueue.offer(task);
    }
    
    /**
     * 执行寻路任务队列中的任务
     * 每个tick最多执行maxTasksPerTick个任务
     */
    public void executeTasks() {
        executeTasks(null);
    }

    public void executeTasks(Level world) {
        List<PathingTask> ready = new ArrayList<>();
        for (PathingTask task : taskQueue) {
            // A null world selects every task, and tasks whose entity is null are selected for any
            // world.
            if (world != null && task.getEntity() != null && task.getEntity().level() != world) continue;
            ready.add(task);
        }
        // 稳定的近距离优先；未执行的任务仍保留在队列中。
        ready.sort(Comparator.comparingDouble(PathingTask::distanceToTargetSquared));
        int tasksThisTick = 0;
        // A null world opens no budget, and try-with-resources skips closing a null resource, so
        // only the per-tick cap applies then. With a cap of 2 and three ready tasks that all
        // finish, the farthest stays queued for the next call. A cap of zero or less runs nothing.
        try (PathingBudget.Scope budget = world == null ? null : PathingBudget.open(world, PathingBudget.Lane.LOCAL)) {
            for (PathingTask task : ready) {
                if (tasksThisTick >= maxTasksPerTick || (budget != null && !budget.available())) break;
                // Skips a task that has left the queue since the snapshot was taken. Removing each
                // task before running it keeps a re-offered task from being queued twice.
                if (!taskQueue.remove(task)) continue;
                // A deferred task goes back to the tail and does not count toward the cap.
                if (task.execute()) tasksThisTick++;
                else taskQueue.offer(task);
            }
        }
    }
    
    /**
     * 清空任务队列
     */
    public void clearTasks() {
        taskQueue.clear();
    }
    
    /**
     * 为指定实体清除待处理的寻路任务
     * @param entity 要清除任务的实体
     */
    public void clearTasksForEntity(BaseCombatEntity entity) {
        taskQueue.removeIf(task -> Objects.equals(task.getEntity(), entity));
    }

    /**
     * 批量清除实体任务
     * @param entities 要清除任务的实体集合
     */
    public void clearTasksForEntities(Collection<BaseCombatEntity> entities) {
        if (entities == null || entities.isEmpty()) return;
        
        // 使用HashSet进行快速查找
        Set<BaseCombatEntity> entitySet = new HashSet<>(entities);
        taskQueue.removeIf(task -> entitySet.contains(task.getEntity()));
    }
}
