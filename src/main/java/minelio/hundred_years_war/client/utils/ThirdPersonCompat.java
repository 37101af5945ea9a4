/*
 * Resets the camera agent of the mod with id leawind_third_person when that mod is loaded, and
 * does nothing otherwise. It reflectively calls reset on the static CAMERA_AGENT field. Any
 * failure, including a missing class, field or method, is printed and swallowed, so the caller
 * always continues.
 */
package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

public final class ThirdPersonCompat {
    public static void killFadeIn() {
        if (!ModList.get().isLoaded("leawind_third_person")) {
            return;
        }

        try {
            // 1. Get ThirdPerson.CAMERA_AGENT
            Class<?> thirdPersonClass = Class.forName("com.github.leawind.thirdperson.ThirdPerson");
            Field field = thirdPersonClass.getField("CAMERA_AGENT");
            Object camAgent = field.get(null);

            // 2. Call camAgent.reset()
            Method resetMethod = camAgent.getClass().getMethod("reset");
            resetMethod.invoke(camAgent);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
