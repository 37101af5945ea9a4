/*
 * Reports whether a shader pack is active by calling a shader-pack API located through reflection,
 * so this code runs without that library present. The API is looked up once when the class loads.
 * The answer is re-queried at most every 5 ms and otherwise served from a cached field.
 */
package minelio.hundred_years_war.client.render;

import java.lang.reflect.Method;

public final class ShaderPackCompat {
    private static final long CHECK_INTERVAL_NANOS = 5_000_000L;

    private static final ApiAccess API = findApi();
    private static long lastCheckNanos = Long.MIN_VALUE;
    private static boolean shaderPackInUse;

    private ShaderPackCompat() {
    }

    public static boolean isShaderPackInUse() {
        if (API == null) return false;

        long now = System.nanoTime();
        // Long.MIN_VALUE marks that no check has run yet. It is tested directly because now minus
        // Long.MIN_VALUE would overflow. Any reflective or linkage failure counts as no shader
        // pack.
        if (lastCheckNanos == Long.MIN_VALUE || now - lastCheckNanos >= CHECK_INTERVAL_NANOS) {
            lastCheckNanos = now;
            try {
                shaderPackInUse = Boolean.TRUE.equals(API.isShaderPackInUse().invoke(API.instance()));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                shaderPackInUse = false;
            }
        }
        return shaderPackInUse;
    }

    private static ApiAccess findApi() {
        String[] classNames = {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        };
        // Each known class name is tried in turn, and the first one exposing both getInstance and
        // isShaderPackInUse is used. If none does, the result is null.
        for (String className : classNames) {
            try {
                Class<?> apiClass = Class.forName(className, false, ShaderPackCompat.class.getClassLoader());
                Object instance = apiClass.getMethod("getInstance").invoke(null);
                return new ApiAccess(instance, apiClass.getMethod("isShaderPackInUse"));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // try the next known API class name
            }
        }
        return null;
    }

    private record ApiAccess(Object instance, Method isShaderPackInUse) {
    }
}
