/*
 * Runs one client with the two optional mods and a scripted list of input lines, then checks the
 * values its probe lines recorded. Three equipment documents give three mage kinds a spellbook: a
 * fixed spell list, a random pool that draws exactly one spell, and an id the registry lacks. The
 * script places the iron mage from its scroll, summons the other mages and a hostile militia, and
 * samples the cast animation on each of 100 single ticks. It then recalls the iron mage into its
 * scroll and summons it again. The preset file saved at the start is deleted once the run ends.
 */
package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * With --mods irons_spellbooks,playeranimator: mages whose
 * equipment gives their spellbook a spell container cast its spells at a hostile, the client copy
 * plays the spell's cast animation to its end, a recalled mage's scroll lists its spells and the mage summoned
 * from it casts them again; a spell id the registry does not know is never cast.
 */
class IronsSpellbooksMagesTest {
    /**
     * The nanoTime suffix gives each run a preset name of its own, so no file left over from an
     * earlier run is reused.
     */
    static final String PRESET = "m" + System.nanoTime();
    /**
     * limit=1 makes each probe built on this prefix read a single iron mage, even after the recall
     * and second summon.
     */
    static final String IRON = "client $@e[type=hundred_years_war:iron_mage,limit=1]";
    static final String CAST = IRON + ".playerAnimator_getAnimation(hundred_years_war:irons_spell_cast)";

    /**
     * Builds a create request for one unit's equipment config, keyed by
     * hundred_years_war:hyw/npc/<unit>/equipment.json. The revision goes both into the packet
     * argument and into the JSON. Level 0 puts a stick with probability 1.0 into the spellbook
     * slot, so every mage of that unit gets it. The container text is inserted unescaped and must
     * already be valid JSON.
     */
    static String spellbook(String unit, int revision, String container) {
        return "packet UnitConfigRequestPacket " + revision + " {\"action\":\"create\",\"kind\":\"equipment\",\"key\":\"hundred_years_war:hyw/npc/" + unit
                + "/equipment.json\",\"revision\":\"" + revision + "\",\"document\":{\"levels\":{\"0\":{\"extra_slots\":{\"spellbook\":[{\"item\":\"minecraft:stick\",\"probability\":1.0,\"spell_container\":"
                + container + "}]}}}}}";
    }

    @Test
    void magesCastTheirSpellbooksSpellsAndKeepThemThroughTheirScroll() throws Throwable {
        // The list must stay mutable because the loops below append to it. The preset is saved
        // first, before the three equipment edits with revisions 1, 2 and 3.
        List<String> lines = new java.util.ArrayList<>(List.of(
                "packet UnitConfigRequestPacket 0 {\"action\":\"save_as\",\"kind\":\"recruitment\",\"key\":\"x\",\"revision\":\"0\",\"name\":\"" + PRESET + "\"}",
                spellbook("iron_mage", 1, "{\"spells\":[{\"id\":\"irons_spellbooks:magic_missile\",\"level\":2}]}"),
                spellbook("bandit_mage", 2, "{\"spell_count_min\":1,\"spell_count_max\":1,\"spell_pool\":[{\"id\":\"irons_spellbooks:firebolt\"}]}"),
                spellbook("wood_elf_mage", 3, "{\"spells\":[{\"id\":\"irons_spellbooks:no_such_spell\"}]}"),
                "walk -7.5 -60 -3.5", "/give @s hundred_years_war:scroll_iron_mage", "slot 2", "use -8 -61 -4",
                "walk -7.5 -60 3.5", "/hyw summon bandit_mage 1 0 Player", "walk -7.5 -60 0.5", "/hyw summon wood_elf_mage 1 0 Player",
                "walk 0.5 -60 0.5", "/hyw summon militia 1 1", "/hyw diplomacy assign @e[type=hundred_years_war:militia] hostile",
                "/hyw strategy @e[type=hundred_years_war:militia] cease_fire", "walk 0.5 -60 12.5"));
        // Each pass advances exactly one tick and then reads the tick and the active flag. Index i
        // of either probe's values therefore belongs to the i-th tick.
        for (int i = 0; i < 100; i++) lines.addAll(List.of("tick 1", CAST + ".getAnimation.getTick", CAST + ".isActive"));
        // After the sampling, the bandit mage gets a cease_fire order, so only the iron mage keeps
        // casting. The player sneaks and uses the iron mage while holding slot 9, then reads the
        // tooltip of inventory item 1. Selecting slot 2 again and using a block summons the mage
        // from the scroll.
        lines.addAll(List.of(IRON + ".getClientSpellId", "client $@e[type=hundred_years_war:bandit_mage,limit=1].getClientSpellId",
                "client $@e[type=hundred_years_war:wood_elf_mage,limit=1].getClientSpellId",
                IRON + ".playerAnimator_getAnimation(hundred_years_war:irons_spell_cast).getAnimation.getData.endTick",
                "client $@e[type=hundred_years_war:militia,limit=1].getHealth",
                // The iron mage alone fights on: recalled into its scroll and summoned from it again.
                "/hyw strategy @e[type=hundred_years_war:bandit_mage] cease_fire", "walk -6.5 -60 -4.5", "slot 9", "sneak on",
                "use @e[type=hundred_years_war:iron_mage,limit=1]", "sneak off",
                "client $net.neoforged.fml.loading.HywGameStart.player.getInventory.getItem(1).getTooltipLines(null;null;null)",
                "slot 2", "use -6 -61 -6", "walk 0.5 -60 12.5", "tick 100", IRON + ".getClientSpellId"));
        StartRun run = StartRun.startClientWithMods("irons_spellbooks,playeranimator", lines.toArray(String[]::new));
        // The next start finds the active preset gone and goes back to the default one.
        Files.deleteIfExists(Path.of("config/hundredyearswar/unit_config/presets/" + PRESET + ".json"));
        // Two entries, because the script runs this probe twice: once before the recall and once
        // after the second summon.
        assertEquals(List.of("irons_spellbooks:magic_missile", "irons_spellbooks:magic_missile"), run.values(IRON + ".getClientSpellId"),
                "the iron mage casts its spellbook's spell, summoned from its scroll and again after the recall");
        assertEquals(List.of("irons_spellbooks:firebolt"), run.values("client $@e[type=hundred_years_war:bandit_mage,limit=1].getClientSpellId"));
        // An empty spell id means the mage has no spell to cast.
        assertEquals(List.of(""), run.values("client $@e[type=hundred_years_war:wood_elf_mage,limit=1].getClientSpellId"), "an unknown spell is not cast");
        // 0.5 s at 20 ticks per second gives an end tick of 10.
        assertEquals(List.of("10"), run.values(IRON + ".playerAnimator_getAnimation(hundred_years_war:irons_spell_cast).getAnimation.getData.endTick"),
                "the cast layer plays the spell's start animation (instant_projectile, 0.5 s)");
        List<String> ticks = run.values(CAST + ".getAnimation.getTick"), active = run.values(CAST + ".isActive");
        // The first sample whose tick reads "1" marks the tick the cast began.
        int start = ticks.indexOf("1"); // the client tick the cast started in
        assertTrue(start >= 0, "the cast layer never ticked: " + ticks);
        // Nine samples after the start the tick should read 10 and the layer be inactive. For
        // example, a start at index 4 is checked at index 13. A start after index 90 would run
        // past the 100 samples.
        assertEquals(List.of("1", "true", "10", "false"), List.of(ticks.get(start), active.get(start), ticks.get(start + 9), active.get(start + 9)),
                "nine client ticks on, the cast animation has reached its end tick and stopped: " + ticks);
        // A militia starts at 20 health, so any lower value shows a hit.
        assertTrue(Float.parseFloat(run.values("client $@e[type=hundred_years_war:militia,limit=1].getHealth").get(0)) < 20.0F, "the hostile is hurt");
        String tooltip = run.values("client $net.neoforged.fml.loading.HywGameStart.player.getInventory.getItem(1).getTooltipLines(null;null;null)").get(0);
        StringBuilder text = new StringBuilder(); // the tooltip wraps its lines into literal pieces
        // The text inside every literal{...} piece is appended with no separator. That is why the
        // expected text runs the spell key and the level key together.
        for (Matcher m = Pattern.compile("literal\\{([^}]*)}").matcher(tooltip); m.find(); ) text.append(m.group(1));
        assertTrue(text.toString().contains("spell.irons_spellbooks.magic_missileui.irons_spellbooks.level[2]"), tooltip);
    }
}
