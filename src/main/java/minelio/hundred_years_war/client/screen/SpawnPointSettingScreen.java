/*
 * Edits a single spawn-point setting in a draft shared with the calling screen. A toggle field
 * gets an on/off button and a number field gets a text box. Confirm tests the new value by merging
 * a copy of the patch into the snapshot, and keeps the copy only if that merge does not throw. A
 * key that is not a settings field instead offers to copy the snapshot's spawn entries into the
 * patch. Undo removes the key from the patch.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.main.attribute.SpawnPointSettings;

public final class SpawnPointSettingScreen extends AttributeEditorScreen {
    private final AttributeEditDraft draft;
    private final String key;
    private final SpawnPointSettings.Field field;
    private String input;
    private boolean toggle;
    private Component error = Component.empty();
    private EditBox value;

    public SpawnPointSettingScreen(Screen parent, AttributeEditDraft draft, String key) {
        super(parent, tr("field." + key), false, 260, 170);
        this.draft = draft;
        this.key = key;
        // Null when the key is not a settings field, and init, confirm and contents all branch on
        // that.
        this.field = SpawnPointSettings.FIELDS.stream()
                .filter(entry -> entry.key().equals(key))
                .findFirst()
                .orElse(null);
        // Both the text and the toggle start from the same tag, whatever the field type.
        CompoundTag current = draft.patch.contains(key) ? draft.patch : draft.snapshot;
        input = AttributeEditDraft.number(current.getDouble(key));
        toggle = current.getBoolean(key);
    }

    @Override
    protected void init() {
        super.init();
        if (field == null) {
            button(left + 16, top + 63, panelWidth - 32, tr("copy_entries"), () -> {
                // The copy keeps later edits to the patch's list from changing the snapshot's
                // list.
                draft.patch.put("SpawnEntries", draft.snapshot.getList("SpawnEntries", Tag.TAG_COMPOUND).copy());
                onClose();
            });
        } else if (field.toggle()) {
            // rebuildWidgets runs init again so the button shows the new state. The flag itself
            // lives in a field and survives the rebuild.
            button(left + 16, top + 63, panelWidth - 32, state(), () -> {toggle = !toggle; rebuildWidgets();});
        } else {
            value = new EditBox(font, left + 16, top + 63, panelWidth - 32, 20, tr("value"));
            value.setMaxLength(40);
            value.setValue(input);
            // Typed text is kept in a field so a widget rebuild restores it.
            value.setResponder(text -> input = text);
            addRenderableWidget(value);
            setInitialFocus(value);
        }
        button(left + 16, top + panelHeight - 56, panelWidth - 32, tr("undo"), () -> {
            // Removing the key brings back the snapshot value.
            draft.patch.remove(key);
            onClose();
        });
        int half = (panelWidth - 36) / 2;
        button(left + 16, top + panelHeight - 28, half,
                Component.translatable("gui.hundred_years_war.common.confirm"), this::confirm);
        button(left + 20 + half, top + panelHeight - 28, half,
                Component.translatable("gui.hundred_years_war.common.cancel"), this::onClose);
    }

    private Component state() {
        return Component.translatable(toggle ? "options.on" : "options.off");
    }

    private void confirm() {
        try {
            if (field != null) {
                // The candidate is a copy, so a failed check leaves draft.patch as it was.
                CompoundTag candidate = draft.patch.copy();
                if (field.toggle()) {
                    candidate.putBoolean(key, toggle);
                } else {
                    // parseDouble throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so bad text reaches the catch below. trim lets
                    // surrounding spaces through.
                    candidate.putDouble(key, Double.parseDouble(input.trim()));
                }
                // The merge serves as the check: if it throws, the error text is set and the
                // screen stays open.
                SpawnPointSettings.merge(draft.snapshot, candidate, false);
                draft.patch = candidate;
            }
            onClose();
        } catch (IllegalArgumentException ex) {
            error = tr("error.invalid_value");
        }
    }

    @Override
    protected void contents(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        Component description = field == null
                ? tr("entries_count", draft.snapshot.getList("SpawnEntries", Tag.TAG_COMPOUND).size())
                : field.toggle() ? tr("setting_hint")
                : tr("range", AttributeEditDraft.number(field.min()), AttributeEditDraft.number(field.max()));
        label(graphics, description, left + 16, top + 36, panelWidth - 32, textColor());
        label(graphics, error, left + 16, top + 92, panelWidth - 32, 0xFFFF5555);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Enter confirms only while the number box exists and has focus. Other keys, or Enter
        // elsewhere, get the default handling.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && value != null && value.isFocused()) {
            confirm();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }
}
