// Stand-in for net.minecraft.world.level.storage.loot.LootTable: a data-pack loot table of pools; each pool rolls its number of times and each roll picks one entry by weight (an item with its count, or nothing).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    /** A number provider: a constant, or {"type": "minecraft:uniform", "min", "max"}. */
    private record Range(float min, float max) {
        static Range of(JsonElement json, float fallback) {
            if (json == null) return new Range(fallback, fallback);
            if (json.isJsonPrimitive()) return new Range(json.getAsFloat(), json.getAsFloat());
            JsonObject o = json.getAsJsonObject();
            return new Range(o.get("min").getAsFloat(), o.get("max").getAsFloat());
        }

        int sample(RandomSource random) { return (int) min + random.nextInt((int) max - (int) min + 1); } // whole numbers from min to max, both included
    }

    /** An entry: an item (null for "minecraft:empty") with its weight and its set_count. */
    private record Entry(Item item, int weight, Range count) {}

    private record Pool(Range rolls, List<Entry> entries) {}

    /** The table as a data pack's JSON gives it: pools of rolls and weighted item or empty entries, counts by set_count. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                Range count = new Range(1, 1);
                if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                    if (f.getAsJsonObject().get("function").getAsString().endsWith("set_count")) count = Range.of(f.getAsJsonObject().get("count"), 1);
                }
                Item item = entry.get("type").getAsString().endsWith("item") ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())) : null;
                entries.add(new Entry(item, entry.has("weight") ? entry.get("weight").getAsInt() : 1, count));
            }
            pools.add(new Pool(Range.of(pool.get("rolls"), 1), entries));
        }
        return new LootTable(pools);
    }

    /** Rolls the table with the level's random source. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        RandomSource random = params.getLevel().getRandom();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int roll = pool.rolls().sample(random); roll > 0 && total > 0; roll--) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries()) {
                    if ((pick -= entry.weight()) >= 0) continue;
                    int count = entry.count().sample(random);
                    if (entry.item() != null && count > 0) items.add(new ItemStack(entry.item(), count));
                    break;
                }
            }
        }
        return items;
    }
}
