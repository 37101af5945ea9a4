/*
 * Picks the entity for one spawn point entry, as a searchable paged list. The choices are the two
 * campaign contact entries followed by every registered entity type that is a mob (any category
 * but MISC) or belongs to this mod, minus the player, sorted by id. Each row shows the display
 * name and the id, so both can be searched, and the entry being edited is marked. Choosing hands
 * the id to SpawnPointScreen.updateEntityEntry, where a negative index appends a new entry, and
 * returns to the spawn point screen. When an existing entry is edited, a remove button calls
 * removeEntityEntry instead.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import minelio.hundred_years_war.main.army.CampaignContacts;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public class EntitySelectionScreen extends SearchableChoiceScreen<ResourceLocation> {
    private static final String MOD_ID = "hundred_years_war";

    private final SpawnPointScreen spawnPointScreen;
    /**
     * -1 when a new entry is being added.
     */
    private final int entryIndex;

    public EntitySelectionScreen(SpawnPointScreen parent, int entryIndex, SpawnPointBlockEntity.SpawnEntry entry) {
        this(parent, entryIndex, entry == null ? null : entry.entityId(), choices());
    }

    private EntitySelectionScreen(SpawnPointScreen parent, int entryIndex, ResourceLocation current,
                                  List<ResourceLocation> choices) {
        super(parent,
                Component.translatable("gui.hundred_years_war.spawn_point.select_entity"),
                () -> choices,
                id -> name(id, current),
                id -> {
                    parent.updateEntityEntry(entryIndex, id);
                    Minecraft.getInstance().setScreen(parent);
                },
                () -> { },
                Component.translatable("gui.hundred_years_war.spawn_point.no_entities"));
        this.spawnPointScreen = parent;
        this.entryIndex = entryIndex;
    }

    @Override
    protected void init() {
        super.init();
        if (entryIndex >= 0) {
            // Sits left of the back button, clear of the page arrows and the page counter.
            button(left + panelWidth - 176, top + panelHeight - 32, 78,
                    Component.translatable("gui.hundred_years_war.spawn_point.remove_entity"), () -> {
                        spawnPointScreen.removeEntityEntry(entryIndex);
                        minecraft.setScreen(spawnPointScreen);
                    });
        }
    }

    /**
     * "Name (namespace:path)", with a leading marker on the entry being edited.
     */
    private static Component name(ResourceLocation id, ResourceLocation current) {
        Component name = CampaignContacts.entryName(id);
        return Component.literal((id.equals(current) ? "» " : "") + name.getString() + " (" + id + ")");
    }

    private static List<ResourceLocation> choices() {
        List<ResourceLocation> choices = new ArrayList<>();
        if (CampaignContacts.FRENCH_ENTRY != null) choices.add(CampaignContacts.FRENCH_ENTRY);
        if (CampaignContacts.ENGLISH_ENTRY != null) choices.add(CampaignContacts.ENGLISH_ENTRY);
        List<ResourceLocation> types = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type == EntityType.PLAYER) continue;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id == null) continue;
            if (type.getCategory() != MobCategory.MISC || MOD_ID.equals(id.getNamespace())) {
                types.add(id);
            }
        }
        types.sort(Comparator.comparing(ResourceLocation::toString));
        choices.addAll(types);
        return choices;
    }
}
