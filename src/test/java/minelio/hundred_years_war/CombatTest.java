package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Combat of each unit family, navy switched off. Each family's unit is summoned for the
 * player ten blocks away, then a hostile militia that does not fight back at the player's spot.
 * A kill by a player's unit earns the player 5 recruitment reputation, so the reputation read after
 * each round tells whether the unit found, reached or shot, and killed its target. A finished unit
 * is put on cease-fire so it leaves the next round alone. Before the families, in the new world,
 * a lancer fights a militia 16 blocks to its side (east of its post) and must get back to its post.
 */
class CombatTest {
    static final String[][] FAMILIES = {
            {"melee", "spear_man", "10.5 -60 0.5"},
            {"archer", "archer", "-9.5 -60 0.5"},
            {"crossbow", "crossbowman", "0.5 -60 10.5"},
            {"gunpowder", "handgonne_man", "0.5 -60 -9.5"},
            {"cavalry", "mounted_lancer_rider", "8.5 -60 8.5"},
            {"undead", "hyw_zombie", "-7.5 -60 8.5"},
            {"boss", "desert_raider_boss", "8.5 -60 -7.5"},
            {"war hound", "bandit_war_hound", "-7.5 -60 -7.5"},
            {"mounted archer", "mounted_archer_rider", "-4.5 -60 -9.5"}, // holds its post seated above it
    };
    static final String LANCER_AT = "client $@e[type=hundred_years_war:mounted_lancer_rider,limit=1].position";
    static final String CAMEL_LANCER = "@e[type=hundred_years_war:desert_raider_camel_lancer,limit=1]";
    static final Path EXP_BLACKLIST = Path.of("config/hundredyearswar/target_lists/exp_blacklist.json5");
    static StartRun run;

    static List<String> round(String unit, String at, String dummyOwner, int ticks) {
        return List.of("walk " + at, "/hyw summon " + unit + " 1 2 Player", "walk 0.5 -60 0.5",
                "/hyw summon militia 1 1",
                "/hyw diplomacy assign @e[type=hundred_years_war:militia] " + dummyOwner,
                "/hyw strategy @e[type=hundred_years_war:militia] cease_fire",
                "tick " + ticks, "/hyw_recruitment reputation Player");
    }

    @BeforeAll
    static void start() throws Throwable {
        List<String> lines = new ArrayList<>(List.of("/hyw summon english_galley", "/give @s hundred_years_war:english_galley",
                "/hyw summon iron_mage"));
        // a fight to the side of a lancer's post
        lines.addAll(round("mounted_lancer_rider", "-15.5 -60 0.5", "hostile", 400));
        lines.addAll(List.of(LANCER_AT, "/hyw strategy @e[type=hundred_years_war:mounted_lancer_rider] cease_fire"));
        lines.add("/xp query Player points"); // the exp blacklist below lists the mod's entities, the militia among them
        for (String[] family : FAMILIES) {
            lines.addAll(round(family[1], family[2], "hostile", 500)); // ranged units may need several volleys
            lines.add("/hyw strategy @e[type=hundred_years_war:" + family[1] + "] cease_fire");
        }
        // Relations: a unit of England (neutral to the player) is left alone until war is declared.
        lines.addAll(round("english_longbowman", "12.5 -60 4.5", "england", 200));
        lines.addAll(List.of("/hyw diplomacy set Player england -1000", "tick 300", "/hyw_recruitment reputation Player",
                "/hyw strategy @e[type=hundred_years_war:english_longbowman] cease_fire"));
        // A priest heals its side and never attacks.
        lines.addAll(round("priest", "-11.5 -60 4.5", "hostile", 300));
        // A camel lancer charges a militia 20 blocks off and is killed in mid-charge; its camel's speed modifiers are read before and after.
        lines.addAll(List.of("walk 30.5 -60 50.5", "/hyw summon militia 1 1",
                "/hyw diplomacy assign @e[type=hundred_years_war:militia] hostile", "/hyw strategy @e[type=hundred_years_war:militia] cease_fire",
                "walk 30.5 -60 30.5", "/hyw summon desert_raider_camel_lancer 1 2 Player", "walk 0.5 -60 0.5", "tick 50"));
        for (int i = 0; i < 32; i++) lines.add("client $@e[type=hundred_years_war:hyw_camel,limit=1].attributes.values." + i + ".getModifiers");
        lines.addAll(List.of("client $" + CAMEL_LANCER + ".kill", "tick 1"));
        for (int i = 0; i < 32; i++) lines.add("client $@e[type=hundred_years_war:hyw_camel,limit=1].attributes.values." + i + ".getModifiers");
        byte[] blacklist = Files.exists(EXP_BLACKLIST) ? Files.readAllBytes(EXP_BLACKLIST) : null;
        Files.createDirectories(EXP_BLACKLIST.getParent());
        Files.writeString(EXP_BLACKLIST, "[\"hundred_years_war:\"]\n");
        try {
            run = StartRun.start(lines.toArray(String[]::new));
        } finally {
            if (blacklist == null) Files.deleteIfExists(EXP_BLACKLIST);
            else Files.write(EXP_BLACKLIST, blacklist);
        }
    }

    static List<Integer> reputations() {
        List<Integer> values = new ArrayList<>();
        Matcher m = Pattern.compile("\\[chat\\] Player has (\\d+) recruitment reputation\\.").matcher(run.output);
        while (m.find()) values.add(Integer.parseInt(m.group(1)));
        return values;
    }

    @Test
    void eachUnitFamilyKillsItsHostileTarget() {
        List<Integer> rep = reputations();
        for (int i = 0; i < FAMILIES.length; i++)
            assertEquals(5 * (i + 2), rep.get(i + 1), FAMILIES[i][0] + " (" + FAMILIES[i][1] + ") did not kill its target: " + rep);
    }

    @Test
    void targetsFollowTheRelationSystem() {
        List<Integer> rep = reputations();
        int before = 5 * FAMILIES.length + 5;
        assertEquals(before, rep.get(FAMILIES.length + 1), "a unit of a neutral faction was attacked: " + rep);
        assertEquals(before + 5, rep.get(FAMILIES.length + 2), "after war with England its unit was not attacked: " + rep);
    }

    @Test
    void priestDoesNotAttack() {
        List<Integer> rep = reputations();
        assertEquals(rep.get(FAMILIES.length + 2), rep.get(FAMILIES.length + 3), "the priest attacked: " + rep);
    }

    @Test
    void lancerGetsBackToItsPostAfterAFightToItsSide() {
        assertEquals(5, reputations().get(0), "the lancer did not kill the militia to its side");
        double[] at = UnitOrdersAndModesTest.numbers(run.values(LANCER_AT).get(0));
        // how far it stopped from its post's block (-16, 0), the block itself counting as 0
        assertTrue(Math.hypot(Math.max(0, Math.abs(at[0] + 15.5) - 0.5), Math.max(0, Math.abs(at[2] - 0.5) - 0.5)) <= 1.5, "lancer at " + Arrays.toString(at));
    }

    @Test
    void navyAndMagesAreNotRegistered() {
        assertEquals(List.of("Failed to summon entity"), run.chatAfter("/hyw summon english_galley"));
        assertEquals(List.of("argument.item.id.invalid[hundred_years_war:english_galley]"), run.chatAfter("/give @s hundred_years_war:english_galley"));
        assertEquals(List.of("Failed to summon entity"), run.chatAfter("/hyw summon iron_mage"));
    }

    @Test
    void aCamelLeftInMidChargeLosesTheChargeSpeedModifier() {
        String charge = "550e8400-e29b-41d4-a716-446655440010"; // Chargeable's speed modifier
        int kill = run.output.indexOf("> client $" + CAMEL_LANCER + ".kill");
        assertTrue(run.output.substring(0, kill).contains(charge), "the camel lancer was not charging when killed");
        assertFalse(run.output.substring(kill).contains(charge), "the camel kept the charge's speed modifier");
    }

    @Test
    void aBlacklistedKillGivesNoExperience() {
        assertEquals(5, reputations().get(0), "the lancer did not kill the militia to its side");
        assertEquals(List.of("commands.experience.query.points[Player, 0]"), run.chatAfter("/xp query Player points"));
    }
}
