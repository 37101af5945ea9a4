/*
 * Turns off two optional external camera features while freecam is active and restores them
 * afterwards. onFreecamEnable records which features were on and disables them.
 * keepDisabledDuringFreecam disables them again if anything turned them back on, and
 * onFreecamDisable restores only those that were on before. Both features are reached through
 * reflection resolved once, and any failure reads as off or does nothing, so freecam keeps
 * working.
 */
package minelio.hundred_years_war.client.utils;

import java.lang.reflect.Method;

public final class FreecamExternalCameraCompat {
    /**
     * True between enable and disable; makes a repeated enable a no-op, so the saved states are
     * not overwritten by the already-disabled ones.
     */
    private static boolean compatibilityLockActive = false;
    private static boolean firstPersonWasEnabled = false;
    private static boolean realCameraWasEnabled = false;

    private static boolean firstPersonApiResolved = false;
    private static Method firstPersonIsEnabledMethod;
    private static Method firstPersonSetEnabledMethod;

    private static boolean realCameraApiResolved = false;
    private static Method realCameraConfigMethod;
    private static Method realCameraEnabledMethod;
    private static Method realCameraSetEnabledMethod;
    private static Method realCameraResetMethod;

    private FreecamExternalCameraCompat() {}

    public static void onFreecamEnable() {
        if (compatibilityLockActive) {
            return;
        }

        compatibilityLockActive = true;
        firstPersonWasEnabled = isFirstPersonEnabled();
        if (firstPersonWasEnabled) {
            setFirstPersonEnabled(false);
        }

        realCameraWasEnabled = isRealCameraEnabled();
        if (realCameraWasEnabled) {
            setRealCameraEnabled(false);
        }
    }

    /**
     * Does nothing unless enable ran first; otherwise it disables whichever feature reports
     * enabled, leaving the saved states untouched.
     */
    public static void keepDisabledDuringFreecam() {
        if (!compatibilityLockActive) {
            return;
        }

        if (isFirstPersonEnabled()) {
            setFirstPersonEnabled(false);
        }
        if (isRealCameraEnabled()) {
            setRealCameraEnabled(false);
        }
    }

    public static void onFreecamDisable() {
        if (!compatibilityLockActive) {
            return;
        }

        // The lock is cleared first so a later enable starts fresh; the saved flags are reset
        // after restoring.
        compatibilityLockActive = false;
        if (firstPersonWasEnabled) {
            setFirstPersonEnabled(true);
        }
        if (realCameraWasEnabled) {
            setRealCameraEnabled(true);
        }
        firstPersonWasEnabled = false;
        realCameraWasEnabled = false;
    }

    private static boolean resolveFirstPersonApi() {
        if (firstPersonApiResolved) {
            return firstPersonIsEnabledMethod != null && firstPersonSetEnabledMethod != null;
        }

        // Marked resolved before the lookup, so a missing class is looked up only once; later
        // calls just report whether both methods were found.
        firstPersonApiResolved = true;
        try {
            Class<?> apiClass = Class.forName("dev.tr7zw.firstperson.api.FirstPersonAPI");
            firstPersonIsEnabledMethod = apiClass.getMethod("isEnabled");
            firstPersonSetEnabledMethod = apiClass.getMethod("setEnabled", boolean.class);
        } catch (Throwable ignored) {
            // 外部摄像头模组不一定安装。缺少 API 时不影响自由视角本体。
        }
        return firstPersonIsEnabledMethod != null && firstPersonSetEnabledMethod != null;
    }

    private static boolean isFirstPersonEnabled() {
        if (!resolveFirstPersonApi()) {
            return false;
        }
        try {
            // A reflection failure reads as disabled, so that feature is neither switched off nor
            // restored later.
            return (boolean) firstPersonIsEnabledMethod.invoke(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void setFirstPersonEnabled(boolean enabled) {
        if (!resolveFirstPersonApi()) {
            return;
        }
        try {
            firstPersonSetEnabledMethod.invoke(null, enabled);
        } catch (Throwable ignored) {
            // API 调用失败时静默降级，保持自由视角可用。
        }
    }

    private static boolean resolveRealCameraApi() {
        if (realCameraApiResolved) {
            return realCameraConfigMethod != null
                    && realCameraEnabledMethod != null
                    && realCameraSetEnabledMethod != null;
        }

        realCameraApiResolved = true;
        try {
            Class<?> configFileClass = Class.forName("com.xtracr.realcamera.config.ConfigFile");
            Class<?> modConfigClass = Class.forName("com.xtracr.realcamera.config.ModConfig");
            realCameraConfigMethod = configFileClass.getMethod("config");
            realCameraEnabledMethod = modConfigClass.getMethod("enabled");
            realCameraSetEnabledMethod = modConfigClass.getMethod("setEnabled", boolean.class);

            // A missing reset method leaves the rest usable; only the three config methods decide
            // whether the API counts as available.
            try {
                Class<?> coreClass = Class.forName("com.xtracr.realcamera.RealCameraCore");
                realCameraResetMethod = coreClass.getMethod("reset");
            } catch (Throwable ignored) {
                realCameraResetMethod = null;
            }
        } catch (Throwable ignored) {
            // Real Camera 不是硬依赖；缺少时跳过。
        }
        return realCameraConfigMethod != null
                && realCameraEnabledMethod != null
                && realCameraSetEnabledMethod != null;
    }

    /**
     * The config object is fetched again on every call rather than cached.
     */
    private static Object getRealCameraConfig() {
        if (!resolveRealCameraApi()) {
            return null;
        }
        try {
            return realCameraConfigMethod.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isRealCameraEnabled() {
        Object config = getRealCameraConfig();
        if (config == null) {
            return false;
        }
        try {
            // Reflection failures read as disabled, matching the first-person path.
            return (boolean) realCameraEnabledMethod.invoke(config);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void setRealCameraEnabled(boolean enabled) {
        Object config = getRealCameraConfig();
        if (config == null) {
            return;
        }
        try {
            realCameraSetEnabledMethod.invoke(config, enabled);
            // reset 为可选方法，存在时在切换后调用。
            if (realCameraResetMethod != null) {
                realCameraResetMethod.invoke(null);
            }
        } catch (Throwable ignored) {
            // Real Camera 配置不可写时，不能阻断自由视角的进入或退出。
        }
    }
}
