/*
 * One concrete list for the attribute editor base screen. It shows every key from
 * AttributeEditDraft.attributeKeys with its name, its current draft value and whether it changed.
 * Choosing an entry opens AttributeValueScreen on the same draft, so edits made there show up here
 * on return. The footer decides how edits leave: with a save callback, confirm passes a copy of
 * the draft's patch to it; without one, only a done button is shown.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class RegisteredAttributeListScreen extends AttributeEditorListScreen {
    private final AttributeEditDraft draft;
    private final Consumer<CompoundTag> save;
    /**
     * The key list is fetched once, when the screen is built.
     */
    private final List<String> attributes = AttributeEditDraft.attributeKeys();

    public RegisteredAttributeListScreen(Screen parent, boolean legacy, AttributeEditDraft draft,
                                         Consumer<CompoundTag> save) {
        super(parent, tr("title.spawn_attributes"), legacy);
        this.draft = draft;
        this.save = save;
    }

    protected List<String> entries() {
        return attributes;
    }

    protected Component entryName(String key) {
        return AttributeEditDraft.name(key);
    }

    protected Component entryValue(String key) {
        return draft.value(key);
    }

    protected boolean changed(String key) {
        return draft.changed(key);
    }

    protected void openDetails(String key) {
        // Passes this screen as the parent and shares the same draft object, so value edits land
        // in the draft this list reads.
        minecraft.setScreen(new AttributeValueScreen(this, spawnPointStyle, draft, key));
    }

    protected Component status() {
        return tr("spawn_attribute_hint");
    }

    protected void addFooter() {
        if (save != null) {
            button(left + panelWidth - 144, top + panelHeight - 27, 64,
                    Component.translatable("gui.hundred_years_war.common.confirm"), () -> {
                        // The patch is copied before handing it over, so later edits to the draft
                        // do not change what was saved.
                        save.accept(draft.patch.copy());
                        onClose();
                    });
            button(left + panelWidth - 76, top + panelHeight - 27, 66,
                    Component.translatable("gui.hundred_years_war.common.cancel"), this::onClose);
        } else {
            // With no save callback, the draft is never handed anywhere; closing only returns to
            // the parent.
            button(left + panelWidth - 76, top + panelHeight - 27, 66,
                    Component.translatable("gui.done"), this::onClose);
        }
    }
}
