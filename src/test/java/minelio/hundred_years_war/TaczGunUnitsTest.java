package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gun units and the tacz_gun builder, with TaCZ switched on (the property the start's --mods sets).
 * An equipment option gives the security guard a tacz:m1911 (from its gun pool) with one round and attachments, and the
 * mercenary a gun id no gun pack knows; a counter-terrorist comes from its scroll (tacz:m4a1).
 * The counter-terrorist shoots a hostile militia 25 blocks away past its own guard (holding fire) and mercenary; then the
 * guard, let fire, shoots a second one past the mercenary. Then the counter-terrorist is recalled into its scroll and
 * summoned from it again.
 */
class TaczGunUnitsTest {
    static final String PRESET = "tacz" + System.nanoTime();
    static final String GUARD = "client $@e[type=hundred_years_war:tacz_security_guard,limit=1]";
    static final String CT = "client $@e[type=hundred_years_war:tacz_ct,limit=1]";
    static final String MERCENARY = "client $@e[type=hundred_years_war:tacz_mercenary,limit=1]";
    static final String GUN = ".getMainHandItem.getComponents";
    static StartRun run;

    /** An editor write at the given revision of the unit config. */
    static String write(int revision, String action, String kind, String key, String fields) {
        return "packet UnitConfigRequestPacket " + (revision + 1) + " {\"action\":\"" + action + "\",\"kind\":\"" + kind + "\",\"key\":\"" + key
                + "\",\"revision\":\"" + revision + "\"," + fields + "}";
    }

    static String preset(int revision, String action, String name) {
        return write(revision, action, "recruitment", "x", "\"name\":\"" + name + "\"");
    }

    /** The unit's tier-0 main hand: one tacz_gun option. */
    static String mainHand(int revision, String unit, String option) {
        return write(revision, "create", "equipment", "hundred_years_war:hyw/npc/" + unit + "/equipment.json",
                "\"document\":{\"levels\":{\"0\":{\"main_hand\":[{\"builder\":\"tacz_gun\",\"probability\":1," + option + "}]}}}");
    }

    @BeforeAll
    static void start() throws Throwable {
        System.setProperty("hyw.mods", "tacz");
        List<String> lines = new ArrayList<>(List.of("walk 0.5 -60 0.5",
                preset(0, "save_as", PRESET),
                mainHand(1, "tacz_security_guard", "\"ammo_in_barrel\":false,\"attachments\":{\"grip\":\"tacz:grip_vertical\"},\"attachment_pools\":{\"muzzle\":[{\"id\":\"tacz:muzzle_brake\"}]},\"gun_pool\":[{\"id\":\"tacz:m1911\",\"ammo_count\":1,\"attachments\":{\"scope\":\"tacz:sight_rmr\"}}]"),
                mainHand(2, "tacz_mercenary", "\"id\":\"tacz:no_such_gun\""),
                "/hyw summon tacz_security_guard 1 0 Player cease_fire",
                "walk 0.5 -60 -2.5", "/give @s hundred_years_war:scroll_tacz_ct", "slot 2", "use 0 -61 -3",
                "walk 0.5 -60 24.5", "/hyw summon tacz_mercenary 1 0 Player", "/hyw strategy @e[type=hundred_years_war:tacz_mercenary] cease_fire",
                "walk 0.5 -60 25.5", "/hyw summon militia 1 1", "/hyw diplomacy assign @e[type=hundred_years_war:militia] hostile",
                "/hyw strategy @e[type=hundred_years_war:militia] cease_fire", "walk 5.5 -60 -10.5"));
        for (int i = 0; i < 40; i++) lines.addAll(List.of("tick 2", CT + ".attackAnimationState.isStarted"));
        lines.addAll(List.of("tick 200", "/hyw_recruitment reputation Player", GUARD + ".getHealth", "walk 0.5 -60 25.5", "/hyw summon militia 1 1",
                "/hyw diplomacy assign @e[type=hundred_years_war:militia] hostile", "/hyw strategy @e[type=hundred_years_war:militia] cease_fire",
                "/hyw strategy @e[type=hundred_years_war:tacz_ct] cease_fire", "/hyw strategy @e[type=hundred_years_war:tacz_security_guard] default", "walk 5.5 -60 -10.5"));
        for (int i = 0; i < 40; i++) lines.addAll(List.of("tick 2", GUARD + GUN));
        lines.addAll(List.of("tick 300", "/hyw_recruitment reputation Player", MERCENARY + ".getHealth", GUARD + ".getAttackReach", CT + ".getAttackReach",
                GUARD + GUN, CT + GUN, MERCENARY + GUN,
                "slot 3", "sneak on", "use @e[type=hundred_years_war:tacz_ct,limit=1]", "sneak off", "slot 2", "tooltip",
                "walk 10.5 -60 3.5", "use 10 -61 5", "tick 2", CT + GUN,
                preset(3, "activate", "default"), preset(4, "delete_preset", PRESET)));
        run = StartRun.startClient(lines.toArray(String[]::new));
    }

    @Test
    void gunUnitsShootReloadAndKeepTheirGunInTheScroll() {
        // Counter-terrorist, guard, mercenary and hostile stand in a row: the bullets pass the own units, each hostile is shot dead.
        assertTrue(run.output.contains("[chat] Player has 5 recruitment reputation."), "the counter-terrorist did not shoot the hostile dead: " + run.output);
        assertEquals(List.of("22.0"), run.values(GUARD + ".getHealth"));
        assertTrue(run.output.contains("[chat] Player has 10 recruitment reputation."), "the guard did not shoot the hostile dead: " + run.output);
        assertEquals(List.of("22.0"), run.values(MERCENARY + ".getHealth"));
        assertTrue(run.values(CT + ".attackAnimationState.isStarted").contains("true"), "no shot started the attack animation");
        // Reach is the bullet's speed (blocks per second) times its life: 220 x 0.25 and 360 x 0.25.
        assertEquals(List.of("55.0"), run.values(GUARD + ".getAttackReach"));
        assertEquals(List.of("90.0"), run.values(CT + ".getAttackReach"));
        // The guard's one round is spent and the magazine refilled (7); the rifle spent rounds of its 30.
        List<Integer> guardAmmo = run.values(GUARD + GUN).stream().map(gun -> Integer.parseInt(gun.replaceAll(".*GunCurrentAmmoCount:(\\d+).*", "$1"))).toList();
        assertTrue(guardAmmo.stream().anyMatch(ammo -> ammo > 1 && ammo <= 7), "the guard did not reload: " + guardAmmo);
        List<String> rifle = run.values(CT + GUN);
        assertTrue(rifle.get(0).matches(".*GunCurrentAmmoCount:([12]?\\d),.*GunId:\"tacz:m4a1\".*"), rifle.get(0));
        assertEquals(rifle.get(0), rifle.get(1), "the gun did not come back with the unit from its scroll");
        String tooltip = run.output.lines().filter(l -> l.startsWith("[start] tooltip: ")).findFirst().orElseThrow();
        assertTrue(tooltip.contains("| tacz.gun.m4a1.name | "), tooltip);
    }

    @Test
    void taczGunOptionGivesItsGunAndAnUnknownIdNone() {
        // The pool entry's attachments replace the option's; the option's attachment pool still fits its pick.
        assertTrue(run.values(GUARD + GUN).get(0).matches(".*GunAttachments:\\{muzzle:\"tacz:muzzle_brake\",scope:\"tacz:sight_rmr\"}.*GunFireMode:\"SEMI\",GunId:\"tacz:m1911\".*"), run.output);
        // No gun for the unknown id: the mercenary keeps the pistol every gun unit falls back on.
        assertTrue(run.values(MERCENARY + GUN).get(0).contains("GunId:\"tacz:glock_17\""), run.output);
    }
}
