/*
 * Gives each attack strategy a fixed string id and builds its translation key from that id. fromId
 * turns an id back into a constant and falls back to FREE_FIGHT.
 */
package minelio.hundred_years_war.main.entity.utils;

/**
 * 攻击策略。
 */
public enum AttackStrategy {
    /** 停火 */
    CEASE_FIRE("cease_fire"),
    /** 默认 */
    DEFAULT("default"),
    /** 自由战斗 */
    FREE_FIGHT("free_fight"),
    /** 自由移动 */
    FREE_ROAM("free_roam"),
    /** 不分敌我 */
    INDISCRIMINATE("indiscriminate");

    private final String id;

    AttackStrategy(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        // For example, CEASE_FIRE yields "wheel.hundred_years_war.attack_strategy.cease_fire".
        return "wheel.hundred_years_war.attack_strategy." + id;
    }

    /** 未知或为空的 id 回退为 FREE_FIGHT。 */
    public static AttackStrategy fromId(String id) {
        if (id == null) return FREE_FIGHT;
        // Linear scan with case-sensitive equals, so "Default" does not match DEFAULT.
        for (AttackStrategy s : values()) {
            if (s.id.equals(id)) return s;
        }
        return FREE_FIGHT;
    }
}
