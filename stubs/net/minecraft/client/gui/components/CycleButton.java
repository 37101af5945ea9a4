// Stand-in for net.minecraft.client.gui.components.CycleButton: a button that steps through a list of values on each click.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
            Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name.copy().append(": ").append(valueStringifier.apply(value)));
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    /**
     * As in Minecraft, Shift steps back through the values, but the Screen stub never reports
     * Shift held, so each click here moves one value forward and wraps from the last value to the
     * first.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        index = Math.floorMod(index + (net.minecraft.client.gui.screens.Screen.hasShiftDown() ? -1 : 1), values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    private void updateValue(T newValue) {
        value = newValue;
        setMessage(name.copy().append(": ").append(valueStringifier.apply(newValue)));
    }

    public void setValue(T newValue) {
        int found = values.indexOf(newValue);
        if (found != -1) index = found;
        updateValue(newValue);
    }

    public T getValue() {
        return value;
    }

    /**
     * Draws nothing in this stub, where Minecraft's button draws its face and its name-and-value
     * text.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final List<T> values = new ArrayList<>();
        private T initialValue;

        Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values.clear();
            this.values.addAll(Arrays.asList(values));
            return this;
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> {
            });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T value = initialValue != null ? initialValue : values.get(0);
            int index = Math.max(0, values.indexOf(value));
            return new CycleButton<>(x, y, width, height, name, List.copyOf(values), index, value, valueStringifier, onValueChange);
        }
    }
}
