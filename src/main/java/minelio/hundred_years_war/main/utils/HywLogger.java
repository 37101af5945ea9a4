/*
 * Holds the mod's shared logger and a set of debug flags that can be switched at runtime. Each
 * flag is a volatile static boolean, so a change made on one thread is seen by the others. The
 * flags are also offered by string key through an ordered, read-only map of getter and setter
 * pairs, which lets code toggle them by name or switch them all off at once. Each Info helper
 * checks one flag before passing the message to the logger it is given, so categories that are off
 * skip the log call entirely.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;

public final class HywLogger {
    private HywLogger() {}

    /**
     * Shared by everything under the name HundredYearsWar, while the Info helpers log through
     * whichever Logger the caller passes in.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("HundredYearsWar");

    /**
     * All flags start false. Each one must also be registered in createDebugFlags to be reachable
     * by key and to be cleared by resetDebugFlags.
     */
    public static volatile boolean ENABLE_BUILDING_TASK_LOG = false; // 建筑任务日志
    public static volatile boolean ENABLE_BUILD_TEMPLATE_LOG = false; // 建筑模板日志
    public static volatile boolean ENABLE_NATURAL_GENERATION_DEBUG = false; // 自然生成调试日志
    public static volatile boolean ENABLE_BLOCK_CLEANUP_LOG = false; // 方块清理日志
    public static volatile boolean ENABLE_ROAD_LOG = false; // 道路调试日志

    // 视觉旋转调试日志
    public static volatile boolean ENABLE_VISUAL_ROTATION_DEBUG = false;

    // 攻城工程兵旋转诊断日志
    public static volatile boolean ENABLE_SIEGE_ENGINEER_ROTATION_DEBUG = false;

    /**
     * These three are switched by the keys tacz_npc_animation, tacz_npc_tracer and iron_mage.
     */
    public static volatile boolean ENABLE_TACZ_NPC_ANIMATION_DEBUG = false;
    public static volatile boolean ENABLE_TACZ_NPC_TRACER_DEBUG = false;
    public static volatile boolean ENABLE_IRON_MAGE_DEBUG = false;
    public static volatile boolean ENABLE_RELATION_TARGET_DEBUG = false; // 关系目标诊断
    public static volatile boolean ENABLE_RELATION_UI_DEBUG = false; // 关系界面诊断
    // 单位走向方块的到达诊断
    public static volatile boolean ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG = false;

    // 是否在命令标记日志里输出逐个实体的实际目标清单，默认关闭。
    public static volatile boolean ENABLE_COMMAND_MARKER_ACTUAL_TARGETS = false;

    /**
     * 追击-战斗-重新靠近导航诊断日志。
     */
    public static volatile boolean ENABLE_MOVE_ATTACK_NAV_DEBUG = false;
    /**
     * move_attack_nav 诊断日志的节流间隔（tick）。
     */
    public static final int MOVE_ATTACK_NAV_LOG_INTERVAL_TICKS = 10;
    /**
     * 行军诊断日志。
     */
    public static volatile boolean ENABLE_MARCH_DEBUG = false;

    /**
     * 群体路径自检日志，默认关闭。
     */
    public static volatile boolean ENABLE_GROUP_PATH_DEBUG = false;

    // 军团海上路径调试日志
    public static volatile boolean ENABLE_NAVY_DEBUG = false;
    // 导航路径生成耗时统计
    public static volatile boolean ENABLE_NAV_PATH_PERF = false;
    // 军团登船调试日志
    public static volatile boolean ENABLE_NAVY_BOARDING_DEBUG = false;
    // 军团卷轴调试日志
    public static volatile boolean ENABLE_NAVY_SCROLL_DEBUG = false;
    // 军团部署调试日志
    public static volatile boolean ENABLE_ARMY_DEPLOYMENT_DEBUG = false;

    /**
     * 组编队伍整体移动诊断日志。
     */
    public static volatile boolean ENABLE_FORM_MOVE_DEBUG = false;

    /**
     * 组编队伍卡住诊断日志。
     */
    public static volatile boolean ENABLE_FORM_MOVE_STUCK_DEBUG = false;

    /**
     * 编队整体转方向诊断日志。
     */
    public static volatile boolean ENABLE_SET_FACING_FORMATION_DEBUG = false;
    /**
     * 编队整体转方向：槽位日志的最大条数。
     */
    public static final int SET_FACING_FORMATION_SLOT_LOG_LIMIT = 4;
    /**
     * 编队整体转方向：目标方向日志的最小间隔（tick）。
     */
    public static final int SET_FACING_GOAL_LOG_INTERVAL_TICKS = 20;
    /**
     * 编队整体转方向：交错区日志的节流间隔（tick）。
     */
    public static final int SET_FACING_CROSSING_LOG_INTERVAL_TICKS = 20;

    /**
     * 合成/方阵编队诊断日志，默认关闭。
     */
    public static volatile boolean ENABLE_COMBINED_FORMATION_DEBUG = false;

    /**
     * combined_formation 详细日志条数上限。
     */
    public static final int COMBINED_FORMATION_DETAIL_LOG_LIMIT = 128;

    /**
     * 骆驼控制日志，默认关闭。
     */
    public static volatile boolean ENABLE_CAMEL_CONTROL_DEBUG = false;

    /**
     * 骆驼控制日志的节流间隔（tick）。
     */
    public static final int CAMEL_CONTROL_LOG_INTERVAL_TICKS = 20;

    /**
     * 骑乘骆驼的 NPC 转向日志，与 {@link #ENABLE_CAMEL_CONTROL_DEBUG} 是独立的开关，默认关闭。
     */
    public static volatile boolean ENABLE_CAMEL_RIDING_ROTATION_DEBUG = false;

    /**
     * 骑手转向日志的节流间隔（tick）。
     */
    public static final int CAMEL_RIDING_ROTATION_LOG_INTERVAL_TICKS = 1;

    // 运输命令调试日志
    public static volatile boolean ENABLE_TRANSPORT_ORDER_DEBUG = false;

    /**
     * Pairs a flag's reader and writer so the flag can be handled by name. The setter takes a
     * boxed Boolean, so it must be given a non-null value, since unboxing null into the boolean
     * field throws.
     */
    public record DebugFlag(BooleanSupplier enabled, Consumer<Boolean> setter) {}

    /**
     * Built once when the class initialises. Later code cannot add or remove keys; it can only
     * change values through each entry's setter.
     */
    private static final Map<String, DebugFlag> DEBUG_FLAGS = createDebugFlags();

    private static Map<String, DebugFlag> createDebugFlags() {
        // LinkedHashMap keeps registration order, so iterating debugFlags lists the keys in the
        // order they are written below.
        Map<String, DebugFlag> flags = new LinkedHashMap<>();
        // Each lambda reads or writes the static field directly, so a change made by key and a
        // direct assignment to the field act on the same state.
        flags.put("building_task", new DebugFlag(() -> ENABLE_BUILDING_TASK_LOG, value -> ENABLE_BUILDING_TASK_LOG = value));
        flags.put("build_template", new DebugFlag(() -> ENABLE_BUILD_TEMPLATE_LOG, value -> ENABLE_BUILD_TEMPLATE_LOG = value));
        flags.put("natural_generation", new DebugFlag(() -> ENABLE_NATURAL_GENERATION_DEBUG, value -> ENABLE_NATURAL_GENERATION_DEBUG = value));
        flags.put("block_cleanup", new DebugFlag(() -> ENABLE_BLOCK_CLEANUP_LOG, value -> ENABLE_BLOCK_CLEANUP_LOG = value));
        flags.put("road", new DebugFlag(() -> ENABLE_ROAD_LOG, value -> ENABLE_ROAD_LOG = value));
        flags.put("visual_rotation", new DebugFlag(() -> ENABLE_VISUAL_ROTATION_DEBUG, value -> ENABLE_VISUAL_ROTATION_DEBUG = value));
        flags.put("siege_engineer_rotation", new DebugFlag(() -> ENABLE_SIEGE_ENGINEER_ROTATION_DEBUG,
                value -> ENABLE_SIEGE_ENGINEER_ROTATION_DEBUG = value));
        flags.put("tacz_npc_animation", new DebugFlag(() -> ENABLE_TACZ_NPC_ANIMATION_DEBUG,
                value -> ENABLE_TACZ_NPC_ANIMATION_DEBUG = value));
        flags.put("tacz_npc_tracer", new DebugFlag(() -> ENABLE_TACZ_NPC_TRACER_DEBUG,
                value -> ENABLE_TACZ_NPC_TRACER_DEBUG = value));
        flags.put("iron_mage", new DebugFlag(() -> ENABLE_IRON_MAGE_DEBUG,
                value -> ENABLE_IRON_MAGE_DEBUG = value));
        flags.put("relation_target", new DebugFlag(() -> ENABLE_RELATION_TARGET_DEBUG,
                value -> ENABLE_RELATION_TARGET_DEBUG = value));
        flags.put("relation_ui", new DebugFlag(() -> ENABLE_RELATION_UI_DEBUG,
                value -> ENABLE_RELATION_UI_DEBUG = value));
        flags.put("move_to_block_arrival", new DebugFlag(() -> ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG,
                value -> ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG = value));
        flags.put("command_marker_actual_targets", new DebugFlag(() -> ENABLE_COMMAND_MARKER_ACTUAL_TARGETS,
                value -> ENABLE_COMMAND_MARKER_ACTUAL_TARGETS = value));
        flags.put("move_attack_nav", new DebugFlag(() -> ENABLE_MOVE_ATTACK_NAV_DEBUG,
                value -> ENABLE_MOVE_ATTACK_NAV_DEBUG = value));
        // 行军诊断日志
        flags.put("march", new DebugFlag(() -> ENABLE_MARCH_DEBUG,
                value -> ENABLE_MARCH_DEBUG = value));
        // 群体路径自检日志
        flags.put("group_path", new DebugFlag(() -> ENABLE_GROUP_PATH_DEBUG,
                value -> ENABLE_GROUP_PATH_DEBUG = value));
        // 军团海上路径调试日志
        flags.put("navy", new DebugFlag(() -> ENABLE_NAVY_DEBUG,
                value -> ENABLE_NAVY_DEBUG = value));
        // 导航路径生成耗时统计，切换时清空统计
        flags.put("nav_path_perf", new DebugFlag(() -> ENABLE_NAV_PATH_PERF,
                value -> {
                    ENABLE_NAV_PATH_PERF = value;
                    // Runs after the field is set, and on every write through this key, even one
                    // that leaves the value unchanged, including writes made by resetDebugFlags.
                    NavyPathPerf.reset();
                }));
        // 军团登船调试日志
        flags.put("navy_boarding", new DebugFlag(() -> ENABLE_NAVY_BOARDING_DEBUG,
                value -> ENABLE_NAVY_BOARDING_DEBUG = value));
        // 军团卷轴调试日志
        flags.put("navy_scroll", new DebugFlag(() -> ENABLE_NAVY_SCROLL_DEBUG,
                value -> ENABLE_NAVY_SCROLL_DEBUG = value));
        // 军团部署调试日志
        flags.put("army_deployment", new DebugFlag(() -> ENABLE_ARMY_DEPLOYMENT_DEBUG,
                value -> ENABLE_ARMY_DEPLOYMENT_DEBUG = value));
        // 组编队伍整体移动诊断日志
        flags.put("form_move", new DebugFlag(() -> ENABLE_FORM_MOVE_DEBUG,
                value -> ENABLE_FORM_MOVE_DEBUG = value));
        // Separate from form_move, so the stuck reports can be switched on without the general
        // movement log.
        flags.put("form_move_stuck", new DebugFlag(() -> ENABLE_FORM_MOVE_STUCK_DEBUG,
                value -> ENABLE_FORM_MOVE_STUCK_DEBUG = value));
        // Key for the formation-wide facing diagnostics, whose slot limit and interval constants
        // are fixed and cannot be switched.
        flags.put("set_facing_formation", new DebugFlag(() -> ENABLE_SET_FACING_FORMATION_DEBUG,
                value -> ENABLE_SET_FACING_FORMATION_DEBUG = value));
        // 合成队形诊断日志
        flags.put("combined_formation", new DebugFlag(() -> ENABLE_COMBINED_FORMATION_DEBUG,
                value -> ENABLE_COMBINED_FORMATION_DEBUG = value));
        // 骆驼控制日志
        flags.put("camel_control", new DebugFlag(() -> ENABLE_CAMEL_CONTROL_DEBUG,
                value -> ENABLE_CAMEL_CONTROL_DEBUG = value));
        // 骑手转向日志
        flags.put("camel_riding_rotation", new DebugFlag(() -> ENABLE_CAMEL_RIDING_ROTATION_DEBUG,
                value -> ENABLE_CAMEL_RIDING_ROTATION_DEBUG = value));
        // Writes the same field that isTransportOrderDebugEnabled reads, so toggling by key
        // changes what transportOrderInfo does.
        flags.put("transport_order", new DebugFlag(() -> ENABLE_TRANSPORT_ORDER_DEBUG,
                value -> ENABLE_TRANSPORT_ORDER_DEBUG = value));
        // The read-only wrapper exposes the same DebugFlag entries that were put in above.
        return Collections.unmodifiableMap(flags);
    }

    /**
     * Returns the shared read-only map itself, not a copy. Callers look up a key and call
     * enabled() or setter() on that entry.
     */
    public static Map<String, DebugFlag> debugFlags() {
        return DEBUG_FLAGS;
    }

    /**
     * Switches every registered flag off through its own setter, so the nav_path_perf reset also
     * runs as part of this.
     */
    public static void resetDebugFlags() {
        DEBUG_FLAGS.values().forEach(flag -> flag.setter().accept(false));
    }

    /**
     * Logs at info level only while the road key is on. When it is off nothing is formatted,
     * though the caller has still built the varargs array.
     */
    public static void roadInfo(Logger logger, String message, Object... args) {
        if (ENABLE_ROAD_LOG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the natural_generation key is on.
     */
    public static void naturalGenerationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_NATURAL_GENERATION_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the visual_rotation key is on.
     */
    public static void visualRotationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_VISUAL_ROTATION_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the siege_engineer_rotation key is on.
     */
    public static void siegeEngineerRotationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_SIEGE_ENGINEER_ROTATION_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the tacz_npc_animation key is on.
     */
    public static void taczNpcAnimationInfo(Logger logger, String message, Object... args) {
        if (ENABLE_TACZ_NPC_ANIMATION_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the tacz_npc_tracer key is on.
     */
    public static void taczNpcTracerInfo(Logger logger, String message, Object... args) {
        if (ENABLE_TACZ_NPC_TRACER_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the iron_mage key is on.
     */
    public static void ironMageInfo(Logger logger, String message, Object... args) {
        if (ENABLE_IRON_MAGE_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the relation_target key is on.
     */
    public static void relationTargetInfo(Logger logger, String message, Object... args) {
        if (ENABLE_RELATION_TARGET_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the relation_ui key is on.
     */
    public static void relationUiInfo(Logger logger, String message, Object... args) {
        if (ENABLE_RELATION_UI_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the move_to_block_arrival key is on.
     */
    public static void moveToBlockArrivalInfo(Logger logger, String message, Object... args) {
        if (ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the move_attack_nav key is on; any throttling by tick interval is left to
     * the caller.
     */
    public static void moveAttackNavInfo(Logger logger, String message, Object... args) {
        if (ENABLE_MOVE_ATTACK_NAV_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the group_path key is on.
     */
    public static void groupPathInfo(Logger logger, String message, Object... args) {
        if (ENABLE_GROUP_PATH_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the form_move key is on.
     */
    public static void formMoveInfo(Logger logger, String message, Object... args) {
        if (ENABLE_FORM_MOVE_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * Logs only while the form_move_stuck key is on, independent of form_move.
     */
    public static void formMoveStuckInfo(Logger logger, String message, Object... args) {
        if (ENABLE_FORM_MOVE_STUCK_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * 编队整体转方向诊断日志写入入口。
     * <p>仅在 {@link #ENABLE_SET_FACING_FORMATION_DEBUG} 为真时输出。
     */
    public static void setFacingFormationInfo(Logger logger, String message, Object... args) {
        // Switched by the set_facing_formation key.
        if (ENABLE_SET_FACING_FORMATION_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * 合成/方阵编队诊断日志写入入口。
     * <p>仅在 {@link #ENABLE_COMBINED_FORMATION_DEBUG} 为真时输出。
     */
    public static void combinedFormationInfo(Logger logger, String message, Object... args) {
        // Switched by the combined_formation key.
        if (ENABLE_COMBINED_FORMATION_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * 骆驼控制日志写入入口。
     * <p>仅在 {@link #ENABLE_CAMEL_CONTROL_DEBUG} 为真时输出。
     */
    public static void camelControlInfo(Logger logger, String message, Object... args) {
        // Switched by the camel_control key.
        if (ENABLE_CAMEL_CONTROL_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * 骑手转向日志写入入口。
     * <p>仅在 {@link #ENABLE_CAMEL_RIDING_ROTATION_DEBUG} 为真时输出，与 {@link #camelControlInfo} 的开关分离。
     */
    public static void camelRidingRotationInfo(Logger logger, String message, Object... args) {
        // Switched by the camel_riding_rotation key.
        if (ENABLE_CAMEL_RIDING_ROTATION_DEBUG) {
            logger.info(message, args);
        }
    }

    /**
     * The only helper that checks its flag through an accessor method rather than reading the
     * field directly.
     */
    public static void transportOrderInfo(Logger logger, String message, Object... args) {
        if (isTransportOrderDebugEnabled()) {
            logger.info(message, args);
        }
    }

    public static boolean isTransportOrderDebugEnabled() {
        return ENABLE_TRANSPORT_ORDER_DEBUG;
    }
}
