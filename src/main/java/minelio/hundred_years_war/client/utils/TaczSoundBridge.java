/*
 * Resolves a gun sound's ResourceLocation across two shapes of GunDisplayInstance.getSounds. One
 * returns the ResourceLocation directly, and the other returns a wrapper whose getSound yields it.
 * The shape is detected once in the static initializer, and if either method is missing, class
 * initialization fails with IllegalStateException.
 */
package minelio.hundred_years_war.client.utils;

import com.tacz.guns.client.resource.GunDisplayInstance;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;

final class TaczSoundBridge {
    private static final Method GET_SOUNDS;
    private static final Method GET_SOUND_ID;

    static {
        try {
            GET_SOUNDS = GunDisplayInstance.class.getMethod("getSounds", String.class);
            GET_SOUND_ID = GET_SOUNDS.getReturnType() == ResourceLocation.class
                    ? null
                    : GET_SOUNDS.getReturnType().getMethod("getSound");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unsupported TACZ sound API", e);
        }
    }

    private TaczSoundBridge() {
    }

    static ResourceLocation getSound(GunDisplayInstance display, String key) {
        try {
            Object sound = GET_SOUNDS.invoke(display, key);
            // A null from getSounds is passed through as null without calling getSound.
            if (sound == null) {
                return null;
            }
            return (ResourceLocation) (GET_SOUND_ID == null ? sound : GET_SOUND_ID.invoke(sound));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to read TACZ sound: " + key, e);
        }
    }
}
