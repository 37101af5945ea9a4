/*
 * Declares the freecam key mappings as enum constants, each built lazily through
 * FreecamKeyMappingBuilder the first time it is requested and then reused. The default key is read
 * from HywFreecamConfig.INSTANCE at that first build, so the config must be initialised before any
 * mapping is requested. updateKeyBindings copies the currently bound keys back into the config and
 * then calls save.
 */
package minelio.hundred_years_war.client.freecam.config;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.FreecamKeyMapping;
import minelio.hundred_years_war.client.freecam.config.keys.FreecamKeyMappingBuilder;
import minelio.hundred_years_war.client.freecam.mixins.KeyMappingAccessor;

public enum ModBindings {
    /**
     * A press runs Freecam::toggle and a hold runs the tripod activation, both on the same key.
     */
    KEY_TOGGLE(() -> FreecamKeyMappingBuilder
            .builder("toggle")
            .translationKey("key.hyw.freecamToggle")
            .category("hyw.commands")
            .action(Freecam::toggle)
            .holdAction(Freecam::activateTripodHandler)
            .defaultKey(HywFreecamConfig.INSTANCE.keyBindings.toggleKey)
            .build()
    ),
    KEY_TRIPOD_RESET(() -> FreecamKeyMappingBuilder
            .builder("tripodReset")
            .translationKey("key.hyw.freecamTripodReset")
            .category("hyw.commands")
            .holdAction(Freecam::resetTripodHandler)
            .defaultKey(HywFreecamConfig.INSTANCE.keyBindings.tripodResetKey)
            .build()
    );

    private final Supplier<FreecamKeyMapping> keyMapping;

    ModBindings(Supplier<FreecamKeyMapping> keyMapping) {
        // Memoizing makes the builder run at most once per constant, so each FreecamKeyMapping is
        // constructed, and registered with HywInputRouter, only once.
        this.keyMapping = Suppliers.memoize(keyMapping::get);
    }

    public FreecamKeyMapping getKeyMapping() {
        return keyMapping.get();
    }

    public static Stream<FreecamKeyMapping> stream() {
        // Iterating builds every mapping not yet built, in declaration order.
        return Arrays.stream(values()).map(ModBindings::getKeyMapping);
    }

    public static void forEach(Consumer<FreecamKeyMapping> consumer) {
        stream().forEach(consumer);
    }

    @NotNull
    public static Collection<FreecamKeyMapping> getAllKeyMappings() {
        return stream().toList();
    }

    public static void updateKeyBindings() {
        // Reads the key bound now, which differs from the configured default after the player
        // rebinds it.
        HywFreecamConfig.INSTANCE.keyBindings.toggleKey = ((KeyMappingAccessor) KEY_TOGGLE.getKeyMapping()).getKey().getValue();
        HywFreecamConfig.INSTANCE.keyBindings.tripodResetKey = ((KeyMappingAccessor) KEY_TRIPOD_RESET.getKeyMapping()).getKey().getValue();
        HywFreecamConfig.save();
    }

    public static int getToggleKeyCode() {
        return ((KeyMappingAccessor) KEY_TOGGLE.getKeyMapping()).getKey().getValue();
    }

    public static int getTripodResetKeyCode() {
        return ((KeyMappingAccessor) KEY_TRIPOD_RESET.getKeyMapping()).getKey().getValue();
    }
}
