package minelio.hundred_years_war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

/**
 * An equipment document created through the unit config editor's request gives the militia of its
 * level (tier 2) the main hand by id, a helmet from a pool of two, 16 arrows in the offhand and a chest piece with
 * custom data; an id that is no item leaves the legs empty with a warning. After a server-only restart the units keep
 * their sword with its sharpness 3 and the arrows, and a unit summoned then wears the saved document's items.
 */
class UnitEquipmentTest {
    static final Path PRESET = Path.of("config/hundredyearswar/unit_config/presets/default.json");
    static final String DOCUMENT = "{\"levels\":{\"1\":{\"main_hand\":[{\"id\":\"minecraft:iron_sword\",\"probability\":1.0,\"enchantments\":[{\"enchantment\":\"minecraft:sharpness\",\"level\":3}]}],"
            + "\"head\":[{\"item\":\"minecraft:air\",\"item_pool\":[{\"item\":\"minecraft:iron_helmet\"},{\"id\":\"minecraft:chainmail_helmet\",\"weight\":1}],\"probability\":1.0}],"
            + "\"off_hand\":[{\"item\":\"minecraft:arrow\",\"count\":16,\"probability\":1.0}],"
            + "\"chest\":[{\"item\":\"minecraft:leather_chestplate\",\"nbt\":\"{hyw_test:7b}\",\"probability\":1.0}],"
            + "\"legs\":[{\"id\":\"hundred_years_war:militia\",\"probability\":1.0}]}}}";

    @Test
    void summonedUnitsCarryEveryFieldOfTheSavedOptions() throws Throwable {
        byte[] preset = Files.exists(PRESET) ? Files.readAllBytes(PRESET) : null;
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out"); // the mod's warnings among what the run prints
        List<String> lines = new ArrayList<>(List.of("packet UnitConfigRequestPacket 1 {\"action\":\"create\",\"kind\":\"equipment\","
                + "\"key\":\"hundred_years_war:hyw/npc/militia/equipment.json\",\"revision\":\"0\",\"document\":" + DOCUMENT + "}", "tick 1"));
        lines.addAll(Collections.nCopies(16, "/hyw summon militia 1 2 Player"));
        StartRun run;
        try {
            run = StartRun.start(lines.toArray(String[]::new));
            StartRun.startIn(run.world, "/hyw summon militia 1 2 Player");
        } finally {
            if (preset == null) Files.deleteIfExists(PRESET);
            else Files.write(PRESET, preset);
        }
        assertTrue(run.output.contains("WARN HundredYearsWar - Unknown equipment item hundred_years_war:militia for hundred_years_war:militia"), run.output);
        ListTag entities = NbtIo.readCompressed(run.world.resolve("entities.dat"), NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND);
        Set<String> helmets = new TreeSet<>();
        int units = 0;
        for (Tag entity : entities) {
            CompoundTag unit = (CompoundTag) entity;
            if (!unit.getString("id").equals("hundred_years_war:militia")) continue;
            units++;
            ListTag hands = unit.getList("HandItems", Tag.TAG_COMPOUND);
            ListTag armor = unit.getList("ArmorItems", Tag.TAG_COMPOUND); // feet, legs, chest, head
            assertEquals("minecraft:iron_sword", hands.getCompound(0).getString("id"), unit.toString());
            assertEquals(3, hands.getCompound(0).getCompound("components").getCompound("minecraft:enchantments").getCompound("levels").getInt("minecraft:sharpness"), unit.toString());
            assertEquals("minecraft:arrow", hands.getCompound(1).getString("id"), unit.toString());
            assertEquals(16, hands.getCompound(1).getInt("count"), unit.toString());
            assertTrue(armor.getCompound(1).isEmpty(), unit.toString());
            assertEquals(7, armor.getCompound(2).getCompound("components").getCompound("minecraft:custom_data").getByte("hyw_test"), unit.toString());
            helmets.add(armor.getCompound(3).getString("id"));
        }
        assertEquals(17, units, run.output);
        assertEquals(Set.of("minecraft:chainmail_helmet", "minecraft:iron_helmet"), helmets); // 17 picks miss one of the two 1 time in 2^16
    }
}
