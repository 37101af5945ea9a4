/*
 * Holds, for each East Asian unit kind, the fixed appearance data the client model code reads: a
 * slim flag, a Role, a weapon pose style and a table of layer names. Every constant's table has
 * exactly four rows, and each row lists the layer names that apply at that index. The enum itself
 * never indexes the table or changes any state; the constructor only stores its four arguments in
 * public final fields that callers read directly. Rows are not all the same length, so any code
 * reading a row must use that row's own length rather than a fixed count.
 */
package minelio.hundred_years_war.client.models.eastasia;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting a constant in the
 * middle of a block shifts the ordinal of every constant after it.
 */
public enum EastAsianUnitAppearance {
    // 中华
    CHINESE_PALACE_GUARD(false, Role.WARRIOR, EastAsianWeaponPoses.Style.GUANDAO, new String[][] {
            {"chinese_palace_guard_iii_1", "chinese_palace_guard_iii_2", "chinese_palace_guard_iii_3"},
            {"chinese_palace_guard_iii_1", "chinese_palace_guard_iii_2", "chinese_palace_guard_iii_3"},
            {"chinese_palace_guard_iii_1", "chinese_palace_guard_iii_2", "chinese_palace_guard_iii_3"},
            {"chinese_palace_guard_iv_1", "chinese_palace_guard_iv_2", "chinese_palace_guard_iv_3"}
    }),
    /**
     * The only Chinese constant whose four rows are all different; most others repeat one row for
     * several indices, as the palace guard above does for rows 0 to 2.
     */
    CHINESE_SPEAR_MAN(false, Role.SPEAR, EastAsianWeaponPoses.Style.NONE, new String[][]{
            {"chinese_spearman_i_1", "chinese_spearman_i_2", "chinese_spearman_i_3"},
            {"chinese_spearman_ii_1", "chinese_spearman_ii_2", "chinese_spearman_ii_3"},
            {"chinese_spearman_iii_1", "chinese_spearman_iii_2", "chinese_spearman_iii_3"},
            {"chinese_spearman_iv_1", "chinese_spearman_iv_2", "chinese_spearman_iv_3"}
    }),
    /**
     * Rows 0 and 1 both hold the _ii_ names, so the first two indices draw the same layers.
     */
    CHINESE_ARCHER(false, Role.ARCHER, EastAsianWeaponPoses.Style.NONE, new String[][]{
            {"chinese_archer_ii_1", "chinese_archer_ii_2", "chinese_archer_ii_3"},
            {"chinese_archer_ii_1", "chinese_archer_ii_2", "chinese_archer_ii_3"},
            {"chinese_archer_iii_1", "chinese_archer_iii_2", "chinese_archer_iii_3"},
            {"chinese_archer_iv_1", "chinese_archer_iv_2", "chinese_archer_iv_3"}
    }),
    /**
     * The trailing comma after the last row is legal Java and adds no fifth row, so the table
     * still has four rows, three of them identical.
     */
    CHINESE_CROSSBOWMAN(false, Role.CROSSBOW, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"chinese_crossbow_iii_1", "chinese_crossbow_iii_2", "chinese_crossbow_iii_3"},
            {"chinese_crossbow_iii_1", "chinese_crossbow_iii_2", "chinese_crossbow_iii_3"},
            {"chinese_crossbow_iii_1", "chinese_crossbow_iii_2", "chinese_crossbow_iii_3"},
            {"chinese_crossbow_iv_1", "chinese_crossbow_iv_2", "chinese_crossbow_iv_3"},
    }),
    /**
     * Rows 0 and 1 reuse CHINESE_ARCHER's names and rows 2 and 3 reuse CHINESE_CROSSBOWMAN's,
     * while role stays CROSSBOW throughout, so the role is not implied by the layer names.
     */
    CHINESE_ZHUGE_CROSSBOWMAN(false, Role.CROSSBOW, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"chinese_archer_ii_1", "chinese_archer_ii_2", "chinese_archer_ii_3"},
            {"chinese_archer_ii_1", "chinese_archer_ii_2", "chinese_archer_ii_3"},
            {"chinese_crossbow_iii_1", "chinese_crossbow_iii_2", "chinese_crossbow_iii_3"},
            {"chinese_crossbow_iv_1", "chinese_crossbow_iv_2", "chinese_crossbow_iv_3"},
    }),
    /**
     * Shares Role.LANCER with CHINESE_LANCER and CHINESE_FIRE_LANCER; the three differ only in
     * their layer names.
     */
    CHINESE_LIGHT_CAVALRY(false, Role.LANCER, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"chinese_horseman_ii_1", "chinese_horseman_ii_2", "chinese_horseman_ii_3"},
            {"chinese_horseman_ii_1", "chinese_horseman_ii_2", "chinese_horseman_ii_3"},
            {"chinese_horseman_iii_1", "chinese_horseman_iii_2", "chinese_horseman_iii_3"},
            {"chinese_horseman_iv_1", "chinese_horseman_iv_2", "chinese_horseman_iv_3"},
    }),
    CHINESE_LANCER(false, Role.LANCER, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"chinese_knight_iii_1", "chinese_knight_iii_2", "chinese_knight_iii_3"},
            {"chinese_knight_iii_1", "chinese_knight_iii_2", "chinese_knight_iii_3"},
            {"chinese_knight_iii_1", "chinese_knight_iii_2", "chinese_knight_iii_3"},
            {"chinese_knight_iv_1", "chinese_knight_iv_2", "chinese_knight_iv_3"}
    }),
    /**
     * Rows 0 to 2 are identical, so only index 3 changes this unit's look.
     */
    CHINESE_FIRE_LANCER(false, Role.LANCER, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"chinese_firelancer_iii_1", "chinese_firelancer_iii_2", "chinese_firelancer_iii_3"},
            {"chinese_firelancer_iii_1", "chinese_firelancer_iii_2", "chinese_firelancer_iii_3"},
            {"chinese_firelancer_iii_1", "chinese_firelancer_iii_2", "chinese_firelancer_iii_3"},
            {"chinese_firelancer_iv_1", "chinese_firelancer_iv_2", "chinese_firelancer_iv_3"},
    }),
    /**
     * All four rows are the same, so the row index makes no visible difference for this unit; the
     * grenadier below works the same way.
     */
    CHINESE_HANDGONNE_MAN(false, Role.HANDGONNE, EastAsianWeaponPoses.Style.NONE, new String[][]{
            {"chinese_handcannoneer_iv_1", "chinese_handcannoneer_iv_2", "chinese_handcannoneer_iv_3"},
            {"chinese_handcannoneer_iv_1", "chinese_handcannoneer_iv_2", "chinese_handcannoneer_iv_3"},
            {"chinese_handcannoneer_iv_1", "chinese_handcannoneer_iv_2", "chinese_handcannoneer_iv_3"},
            {"chinese_handcannoneer_iv_1", "chinese_handcannoneer_iv_2", "chinese_handcannoneer_iv_3"}
    }),
    /**
     * The only constant with Role.GRENADIER.
     */
    CHINESE_GRENADIER(false, Role.GRENADIER, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"chinese_grenadier_iv_1", "chinese_grenadier_iv_2", "chinese_grenadier_iv_3"},
            {"chinese_grenadier_iv_1", "chinese_grenadier_iv_2", "chinese_grenadier_iv_3"},
            {"chinese_grenadier_iv_1", "chinese_grenadier_iv_2", "chinese_grenadier_iv_3"},
            {"chinese_grenadier_iv_1", "chinese_grenadier_iv_2", "chinese_grenadier_iv_3"},
    }),
    /**
     * Shares Role.PRIEST with the two Japanese clergy constants, and all four rows use the same
     * base names.
     */
    CHINESE_IMPERIAL_OFFICIAL(false, Role.PRIEST, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"chinese_official_base_1", "chinese_official_base_2", "chinese_official_base_3"},
            {"chinese_official_base_1", "chinese_official_base_2", "chinese_official_base_3"},
            {"chinese_official_base_1", "chinese_official_base_2", "chinese_official_base_3"},
            {"chinese_official_base_1", "chinese_official_base_2", "chinese_official_base_3"}
    }),
    // 日本
    JAPANESE_SPEAR_MAN(false, Role.SPEAR, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"japanese_spearman_age_1_1", "japanese_spearman_age_1_2"},
            {"japanese_spearman_age_2_1", "japanese_spearman_age_2_2"},
            {"japanese_spearman_age_3_1", "japanese_spearman_age_3_2"},
            {"japanese_spearman_age_4_1", "japanese_spearman_age_4_2"}
    }),
    /**
     * Japanese constants mostly carry two names per row against three for the Chinese ones, so no
     * fixed row length holds across constants.
     */
    JAPANESE_YUMI_ASHIGARU(false, Role.ARCHER, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"japanese_yumi_ashigaru_age_2_1", "japanese_yumi_ashigaru_age_2_2"},
            {"japanese_yumi_ashigaru_age_2_1", "japanese_yumi_ashigaru_age_2_2"},
            {"japanese_yumi_ashigaru_age_3_1", "japanese_yumi_ashigaru_age_3_2"},
            {"japanese_yumi_ashigaru_age_4_1", "japanese_yumi_ashigaru_age_4_2"}
    }),
    /**
     * Pose is KATANA while role is LANCER; the two fields are set independently and neither is
     * derived from the other.
     */
    JAPANESE_HORSEMAN(false, Role.LANCER, EastAsianWeaponPoses.Style.KATANA, new String[][]{
            {"japanese_horseman_age_2_1", "japanese_horseman_age_2_2"},
            {"japanese_horseman_age_2_1", "japanese_horseman_age_2_2"},
            {"japanese_horseman_age_3_1", "japanese_horseman_age_3_2"},
            {"japanese_horseman_age_4_1", "japanese_horseman_age_4_2"}
    }),
    /**
     * The only constant with Role.ORDINARY; its four rows are identical.
     */
    JAPANESE_SHINOBI(false, Role.ORDINARY, EastAsianWeaponPoses.Style.NONE, new String[][]{
            {"japanese_shinobi_1", "japanese_shinobi_2"},
            {"japanese_shinobi_1", "japanese_shinobi_2"},
            {"japanese_shinobi_1", "japanese_shinobi_2"},
            {"japanese_shinobi_1", "japanese_shinobi_2"}
    }),
    /**
     * Rows 0 to 2 all repeat the age_3 names, and only row 3 differs.
     */
    JAPANESE_BUDDHIST_MONK(false, Role.PRIEST, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"japanese_buddhist_monk_age_3_1", "japanese_buddhist_monk_age_3_2"},
            {"japanese_buddhist_monk_age_3_1", "japanese_buddhist_monk_age_3_2"},
            {"japanese_buddhist_monk_age_3_1", "japanese_buddhist_monk_age_3_2"},
            {"japanese_buddhist_monk_age_4_1", "japanese_buddhist_monk_age_4_2"},
    }),
    JAPANESE_SHINTO_PRIEST(false, Role.PRIEST, EastAsianWeaponPoses.Style.NONE, new String[][]{
            {"japanese_shinto_priest_age_3_1", "japanese_shinto_priest_age_3_2"},
            {"japanese_shinto_priest_age_3_1", "japanese_shinto_priest_age_3_2"},
            {"japanese_shinto_priest_age_3_1", "japanese_shinto_priest_age_3_2"},
            {"japanese_shinto_priest_age_4_1", "japanese_shinto_priest_age_4_2"},
    }),
    /**
     * The only constant with Role.MATCHLOCK; JAPANESE_OZUTSU below uses HANDGONNE, like
     * CHINESE_HANDGONNE_MAN.
     */
    JAPANESE_HANDCANNONEER(false, Role.MATCHLOCK, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"japanese_handcannoneer_age_4_1", "japanese_handcannoneer_age_4_2"},
            {"japanese_handcannoneer_age_4_1", "japanese_handcannoneer_age_4_2"},
            {"japanese_handcannoneer_age_4_1", "japanese_handcannoneer_age_4_2"},
            {"japanese_handcannoneer_age_4_1", "japanese_handcannoneer_age_4_2"}
    }),
    JAPANESE_OZUTSU(false, Role.HANDGONNE, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"japanese_ozutsu_age_4_1", "japanese_ozutsu_age_4_2"},
            {"japanese_ozutsu_age_4_1", "japanese_ozutsu_age_4_2"},
            {"japanese_ozutsu_age_4_1", "japanese_ozutsu_age_4_2"},
            {"japanese_ozutsu_age_4_1", "japanese_ozutsu_age_4_2"},
    }),
    /**
     * Row 2 holds a single name while the other rows hold two, so code that reads index 1 of every
     * row would throw ArrayIndexOutOfBoundsException for row 2 of this constant.
     */
    JAPANESE_SAMURAI(false, Role.WARRIOR, EastAsianWeaponPoses.Style.KATANA, new String[][]{
            {"japanese_samurai_age_1_1", "japanese_samurai_age_1_2"},
            {"japanese_samurai_age_2_1", "japanese_samurai_age_2_2"},
            {"japanese_samurai_age_3_1"},
            {"japanese_samurai_age_4_1", "japanese_samurai_age_4_2"}
    }),
    /**
     * Each row holds six names: three plain ones followed by three do_maru ones. Rows 0 to 2 are
     * identical, and row 3 switches to the age_4 names.
     */
    JAPANESE_MOUNTED_SAMURAI(false, Role.LANCER, EastAsianWeaponPoses.Style.KATANA, new String[][] {
            {
                    "japanese_mounted_samurai_age_3_1",
                    "japanese_mounted_samurai_age_3_2",
                    "japanese_mounted_samurai_age_3_3",
                    "japanese_mounted_samurai_age_3_do_maru_1",
                    "japanese_mounted_samurai_age_3_do_maru_2",
                    "japanese_mounted_samurai_age_3_do_maru_3"
            },
            {
                    "japanese_mounted_samurai_age_3_1",
                    "japanese_mounted_samurai_age_3_2",
                    "japanese_mounted_samurai_age_3_3",
                    "japanese_mounted_samurai_age_3_do_maru_1",
                    "japanese_mounted_samurai_age_3_do_maru_2",
                    "japanese_mounted_samurai_age_3_do_maru_3"
            },
            {
                    "japanese_mounted_samurai_age_3_1",
                    "japanese_mounted_samurai_age_3_2",
                    "japanese_mounted_samurai_age_3_3",
                    "japanese_mounted_samurai_age_3_do_maru_1",
                    "japanese_mounted_samurai_age_3_do_maru_2",
                    "japanese_mounted_samurai_age_3_do_maru_3"
            },
            {
                    "japanese_mounted_samurai_age_4_1",
                    "japanese_mounted_samurai_age_4_2",
                    "japanese_mounted_samurai_age_4_3",
                    "japanese_mounted_samurai_age_4_do_maru_1",
                    "japanese_mounted_samurai_age_4_do_maru_2",
                    "japanese_mounted_samurai_age_4_do_maru_3"
            },
    }),
    /**
     * Row 0 has two names while rows 1 to 3 have three, so the row length here also depends on the
     * index.
     */
    JAPANESE_ONNA_BUGEISHA(true, Role.WARRIOR, EastAsianWeaponPoses.Style.NAGINATA, new String[][] {
            {"japanese_onna_bugeisha_age_2_1", "japanese_onna_bugeisha_age_2_2"},
            {"japanese_onna_bugeisha_age_2_1", "japanese_onna_bugeisha_age_2_2", "japanese_onna_bugeisha_age_2_3"},
            {"japanese_onna_bugeisha_age_3_1", "japanese_onna_bugeisha_age_3_2", "japanese_onna_bugeisha_age_3_3"},
            {"japanese_onna_bugeisha_age_4_1", "japanese_onna_bugeisha_age_4_2", "japanese_onna_bugeisha_age_4_3"}
    }),
    /**
     * Like the constant above, passes true for slim; rows 0 to 2 are identical.
     */
    JAPANESE_ONNA_MUSHA(true, Role.ARCHER, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"japanese_onna_musha_age_3_1", "japanese_onna_musha_age_3_2"},
            {"japanese_onna_musha_age_3_1", "japanese_onna_musha_age_3_2"},
            {"japanese_onna_musha_age_3_1", "japanese_onna_musha_age_3_2"},
            {"japanese_onna_musha_age_4_1", "japanese_onna_musha_age_4_2"}
    }),
    /**
     * The bannerman constants hold the same three names in every row, so their look never varies
     * by row index.
     */
    JAPANESE_KATANA_BANNERMAN(false, Role.WARRIOR, EastAsianWeaponPoses.Style.KATANA, new String[][] {
            {"japanese_katana_bannerman_1", "japanese_katana_bannerman_2", "japanese_katana_bannerman_3"},
            {"japanese_katana_bannerman_1", "japanese_katana_bannerman_2", "japanese_katana_bannerman_3"},
            {"japanese_katana_bannerman_1", "japanese_katana_bannerman_2", "japanese_katana_bannerman_3"},
            {"japanese_katana_bannerman_1", "japanese_katana_bannerman_2", "japanese_katana_bannerman_3"}
    }),
    /**
     * Same layout as the katana bannerman, with role LANCER but the same KATANA pose.
     */
    JAPANESE_UMA_BANNERMAN(false, Role.LANCER, EastAsianWeaponPoses.Style.KATANA, new String[][] {
            {"japanese_uma_bannerman_1", "japanese_uma_bannerman_2", "japanese_uma_bannerman_3"},
            {"japanese_uma_bannerman_1", "japanese_uma_bannerman_2", "japanese_uma_bannerman_3"},
            {"japanese_uma_bannerman_1", "japanese_uma_bannerman_2", "japanese_uma_bannerman_3"},
            {"japanese_uma_bannerman_1", "japanese_uma_bannerman_2", "japanese_uma_bannerman_3"}
    }),
    JAPANESE_YUMI_BANNERMAN(false, Role.ARCHER, EastAsianWeaponPoses.Style.NONE, new String[][] {
            {"japanese_yumi_bannerman_1", "japanese_yumi_bannerman_2", "japanese_yumi_bannerman_3"},
            {"japanese_yumi_bannerman_1", "japanese_yumi_bannerman_2", "japanese_yumi_bannerman_3"},
            {"japanese_yumi_bannerman_1", "japanese_yumi_bannerman_2", "japanese_yumi_bannerman_3"},
            {"japanese_yumi_bannerman_1", "japanese_yumi_bannerman_2", "japanese_yumi_bannerman_3"}
    }),
    /**
     * The semicolon stands on its own line to end the constant list, so a new constant can be
     * added after the last comma without editing the line before it.
     */
    ;

    /**
     * Every value is used by at least one constant above; LANCER is the most shared, used by six
     * constants.
     */
    public enum Role {
        WARRIOR,
        SPEAR,
        ARCHER,
        CROSSBOW,
        LANCER,
        HANDGONNE,
        MATCHLOCK,
        GRENADIER,
        PRIEST,
        ORDINARY
    }

    /**
     * True only for JAPANESE_ONNA_BUGEISHA and JAPANESE_ONNA_MUSHA; every other constant passes
     * false.
     */
    public final boolean slim;
    public final Role role;
    /**
     * Seven constants pass a style other than NONE: GUANDAO for the palace guard, NAGINATA for
     * JAPANESE_ONNA_BUGEISHA, and KATANA for five Japanese constants.
     */
    public final EastAsianWeaponPoses.Style pose;

    /**
     * The outer index selects one of four rows, and each row holds only name strings. Final fixes
     * the reference, not the contents, so writing to an element changes it for every reader of
     * this constant for as long as the program runs.
     */
    public final String[][] layers;

    /**
     * Stores the arguments exactly as given, with no copy and no check, so a null or short layers
     * array would be kept as it is.
     */
    EastAsianUnitAppearance(boolean slim, Role role, EastAsianWeaponPoses.Style pose, String[][] layers) {
        this.slim = slim;
        this.role = role;
        this.pose = pose;
        this.layers = layers;
    }
}
