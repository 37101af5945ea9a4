/*
 * A button that runs its action once on click and then keeps repeating it while the mouse button
 * stays down on it: after a 400 ms delay, every 50 ms. Screens call tick from render, so repeats
 * follow wall-clock time rather than the frame rate.
 */
package minelio.hundred_years_war.client.screen.widgets;

import net.minecraft.Util;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class RepeatButton extends Button {
    private static final long INITIAL_DELAY_MS = 400L;
    private static final long REPEAT_INTERVAL_MS = 50L;

    private final Runnable action;
    private boolean held;
    private long nextRepeatAt;

    public RepeatButton(int x, int y, int width, int height, Component message, Runnable action) {
        super(x, y, width, height, message, button -> action.run(), DEFAULT_NARRATION);
        this.action = action;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        super.onClick(mouseX, mouseY);
        held = true;
        nextRepeatAt = Util.getMillis() + INITIAL_DELAY_MS;
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        held = false;
    }

    /**
     * Runs the action for every repeat interval that has passed, while still held over the button.
     */
    public void tick() {
        if (!held) {
            return;
        }
        if (!active || !visible || !isHovered()) {
            held = false;
            return;
        }
        long now = Util.getMillis();
        while (now >= nextRepeatAt) {
            action.run();
            nextRepeatAt += REPEAT_INTERVAL_MS;
        }
    }
}
