/*
 * A KeyMapping that registers itself with HywInputRouter when constructed, and on each tick hands
 * itself to a per-key callback; reset asks the router to clear this key.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.texture.Tickable;

public class FreecamKeyMapping extends KeyMapping implements Tickable, HywOwnedKeyMapping {
	private final Consumer<FreecamKeyMapping> onTick;

	protected FreecamKeyMapping(String translationKey, String category, InputConstants.Type type, int code) {
		this(translationKey, category, type, code, null);
	}

	FreecamKeyMapping(String translationKey, String category, InputConstants.Type type, int code, Consumer<FreecamKeyMapping> onTick) {
		// KeyMapping takes the category last, after type and code, unlike this constructor's
		// order.
		super(translationKey, type, code, category);
		this.onTick = onTick;
		HywInputRouter.register(this);
	}

	@Override
	public void tick() {
		onTick.accept(this);
	}

	public void reset() {
		HywInputRouter.clear(this);
	}
}
