/*
 * Fluent builder for the freecam key mappings declared in ModBindings. The built mapping runs its
 * press action when the key is released before the hold threshold, and its hold action once when
 * the key has been held for HOLD_TICKS ticks. A hold action that returns false lets the press
 * action run on release instead.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

public final class FreecamKeyMappingBuilder {
    /**
     * Ten client ticks, half a second, separate a tap from a hold.
     */
    private static final int HOLD_TICKS = 10;

    private String translationKey;
    private String category = "hyw.commands";
    private Runnable action;
    private HoldAction holdAction;
    private int defaultKey = InputConstants.UNKNOWN.getValue();

    private FreecamKeyMappingBuilder(String id) {
        this.translationKey = "key.hyw.freecam." + id;
    }

    public static FreecamKeyMappingBuilder builder(String id) {
        return new FreecamKeyMappingBuilder(id);
    }

    public FreecamKeyMappingBuilder translationKey(String translationKey) {
        this.translationKey = translationKey;
        return this;
    }

    public FreecamKeyMappingBuilder category(String category) {
        this.category = category;
        return this;
    }

    public FreecamKeyMappingBuilder action(Runnable action) {
        this.action = action;
        return this;
    }

    public FreecamKeyMappingBuilder holdAction(HoldAction holdAction) {
        this.holdAction = holdAction;
        return this;
    }

    public FreecamKeyMappingBuilder defaultKey(int defaultKey) {
        this.defaultKey = defaultKey;
        return this;
    }

    public FreecamKeyMapping build() {
        final Runnable press = action;
        final HoldAction hold = holdAction;
        final int[] heldTicks = {0};
        final boolean[] holdConsumed = {false};
        return new FreecamKeyMapping(translationKey, category, InputConstants.Type.KEYSYM, defaultKey, mapping -> {
            if (HywInputRouter.isPhysicalDown(mapping)) {
                heldTicks[0]++;
                if (hold != null && !holdConsumed[0] && heldTicks[0] == HOLD_TICKS) {
                    holdConsumed[0] = hold.run();
                }
                return;
            }
            // Released: a tap (or a hold the hold action declined) runs the press action once;
            // further clicks queued in the same tick are dropped.
            boolean clicked = HywInputRouter.consumeClick(mapping);
            while (HywInputRouter.consumeClick(mapping)) {
                // drain
            }
            if (clicked && !holdConsumed[0] && press != null) {
                press.run();
            }
            heldTicks[0] = 0;
            holdConsumed[0] = false;
        });
    }
}
