/*
 * The recruitment categories, in the order the command wheel shows them. Each id names the
 * category's table (/assets/hundred_years_war/recruitment/<id>.json) and the category part of
 * unit config keys; the translation key is recruitment.hundred_years_war.category.<id>.
 */
package minelio.hundred_years_war.main.recruitment;

public enum RecruitmentCategory {
    MELEE_INFANTRY("melee_infantry"),
    MELEE_CAVALRY("melee_cavalry"),
    RANGED_INFANTRY("ranged_infantry"),
    RANGED_CAVALRY("ranged_cavalry"),
    SIEGE("siege"),
    WORKER("worker"),
    SPECIAL("special");

    private final String id;

    RecruitmentCategory(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return "recruitment.hundred_years_war.category." + id;
    }

    /** The category with this id, or null for an unknown or null id. */
    public static RecruitmentCategory fromId(String id) {
        for (RecruitmentCategory category : values()) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }
}
