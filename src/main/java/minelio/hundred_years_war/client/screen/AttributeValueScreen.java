/*
 * Opens a small panel that edits one attribute key of a shared draft and then returns to the
 * parent screen. The typed text is held in input rather than only in the edit box, so it survives
 * init rebuilding the widgets. Confirm, or Enter while the box has focus, parses the text as a
 * double and writes it into the draft. The remove or undo button deletes the key from the draft.
 * Cancel closes without changing anything.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class AttributeValueScreen extends AttributeEditorScreen {
    private final AttributeEditDraft draft;
    private final String key;
    private EditBox value;
    private String input;
    private Component error = Component.empty();

    public AttributeValueScreen(Screen parent, boolean legacy, AttributeEditDraft draft, String key) {
        super(parent, AttributeEditDraft.name(key), legacy, 280, 190);
        this.draft = draft;
        this.key = key;
        // Seeded with the draft's current number formatted by number, so the box opens showing the
        // existing value.
        this.input = AttributeEditDraft.number(draft.numericValue(key));
    }

    @Override
    protected void init() {
        super.init();
        value = new EditBox(font, left + 16, top + 85, panelWidth - 32, 20, tr("value"));
        value.setMaxLength(40);
        // Restores text typed before a rebuild instead of reloading the draft value.
        value.setValue(input);
        value.setResponder(text -> input = text);
        addRenderableWidget(value);
        button(left + 16, top + panelHeight - 55,
            panelWidth - 32, tr(draft.spawn ? "remove" : "undo"), () -> {
                draft.remove(key);
                onClose();
            });
        // Two buttons plus 16 px side margins and a 4 px gap fill the panel: at 280 px wide, half
        // is 122, giving buttons at 16 to 138 and 142 to 264.
        int half = (panelWidth - 36) / 2;
        button(left + 16, top + panelHeight - 28, half,
            net.minecraft.network.chat.Component.translatable("gui.hundred_years_war.common.confirm"), this::confirm);
        button(left + 20 + half, top + panelHeight - 28, half,
            net.minecraft.network.chat.Component.translatable("gui.hundred_years_war.common.cancel"), this::onClose);
        setInitialFocus(value);
    }

    private void confirm() {
        try {
            // A parse failure throws NumberFormatException, an IllegalArgumentException, as does
            // any rejection by draft.set; either way the panel stays open and shows the error.
            draft.set(key, Double.parseDouble(input.trim()));
            onClose();
        } catch (IllegalArgumentException ex) {
            error = tr("error.invalid_value");
        }
    }

    @Override
    protected void contents(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        label(graphics, Component.literal(key), left + 16, top + 29, panelWidth - 32, textColor());
        label(graphics, tr("current_value", draft.value(key)),
                left + 16, top + 45, panelWidth - 32, textColor());
        Attribute attribute = AttributeEditDraft.attribute(key);
        // The min and max line is drawn only for ranged attributes.
        if (attribute instanceof RangedAttribute ranged) {
            label(graphics, tr("range", AttributeEditDraft.number(ranged.getMinValue()),
                    AttributeEditDraft.number(ranged.getMaxValue())), left + 16, top + 61,
                    panelWidth - 32, textColor());
        }
        label(graphics, error, left + 16, top + 111, panelWidth - 32, 0xFFFF5555);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter; they are handled only while
        // the value box has focus.
        if ((key == 257 || key == 335) && value.isFocused()) {
            confirm();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }
}
