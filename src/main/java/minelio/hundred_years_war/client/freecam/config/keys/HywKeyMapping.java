/*
 * A plain mod hotkey. It registers itself with HywInputRouter when constructed, so its presses,
 * releases and queued clicks are tracked by the router instead of by the vanilla key map, which
 * keeps only one mapping per key.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public class HywKeyMapping extends KeyMapping implements HywOwnedKeyMapping {
    public HywKeyMapping(String translationKey, InputConstants.Type type, int code, String category) {
        super(translationKey, type, code, category);
        HywInputRouter.register(this);
    }
}
