/*
 * Reads and writes the static muzzle flash state of MuzzleFlashRender through reflection, so
 * callers can save and restore the timestamp, start flag, random rotation and transform matrices.
 * Field handles are resolved once at class load. A missing required field throws
 * IllegalStateException there, which makes the class fail to initialize, while a missing
 * start-mark field is tolerated. nowMillis supplies TACZ's gun clock when it exists. Every
 * accessor passes a null receiver, so each target must be a static field.
 */
package minelio.hundred_years_war.client.utils;

import com.tacz.guns.client.model.functional.MuzzleFlashRender;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class TaczMuzzleFlashStateBridge {
    private static final Field SHOOT_TIME_STAMP = findField("shootTimeStamp");
    /**
     * May be null when the field does not exist. The getter then reports false, and the setter
     * does nothing.
     */
    private static final Field MUZZLE_FLASH_START_MARK = findOptionalField("muzzleFlashStartMark");
    private static final Field MUZZLE_FLASH_RANDOM_ROTATE = findField("muzzleFlashRandomRotate");
    private static final Field MUZZLE_FLASH_NORMAL = findField("muzzleFlashNormal");
    private static final Field MUZZLE_FLASH_POSE = findField("muzzleFlashPose");
    /**
     * Null when the GunTime class or its public nowMillis method is absent, in which case
     * nowMillis falls back to the system clock.
     */
    private static final Method GUN_TIME_NOW = findGunTimeNow();

    private TaczMuzzleFlashStateBridge() {
    }

    static long getShootTimeStamp() {
        return getLong(SHOOT_TIME_STAMP);
    }

    static void setShootTimeStamp(long value) {
        setLong(SHOOT_TIME_STAMP, value);
    }

    static boolean getMuzzleFlashStartMark() {
        return MUZZLE_FLASH_START_MARK != null && getBoolean(MUZZLE_FLASH_START_MARK);
    }

    static void setMuzzleFlashStartMark(boolean value) {
        if (MUZZLE_FLASH_START_MARK != null) {
            setBoolean(MUZZLE_FLASH_START_MARK, value);
        }
    }

    static float getMuzzleFlashRandomRotate() {
        return getFloat(MUZZLE_FLASH_RANDOM_ROTATE);
    }

    static void setMuzzleFlashRandomRotate(float value) {
        setFloat(MUZZLE_FLASH_RANDOM_ROTATE, value);
    }

    static Matrix3f getMuzzleFlashNormal() {
        return getMatrix3f(MUZZLE_FLASH_NORMAL);
    }

    static void setMuzzleFlashNormal(Matrix3f value) {
        setObject(MUZZLE_FLASH_NORMAL, value);
    }

    static Matrix4f getMuzzleFlashPose() {
        return getMatrix4f(MUZZLE_FLASH_POSE);
    }

    static void setMuzzleFlashPose(Matrix4f value) {
        setObject(MUZZLE_FLASH_POSE, value);
    }

    private static Field findOptionalField(String name) {
        try {
            Field field = MuzzleFlashRender.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    private static Method findGunTimeNow() {
        try {
            Class<?> gunTime = Class.forName("com.tacz.guns.util.time.GunTime");
            return gunTime.getMethod("nowMillis");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Invoked with a null target, so the method must be static. The result is read through Number,
     * so any numeric return type converts to long.
     */
    static long nowMillis() {
        if (GUN_TIME_NOW == null) {
            return System.currentTimeMillis();
        }
        try {
            return ((Number) GUN_TIME_NOW.invoke(null)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to read TACZ gun clock", e);
        }
    }

    /**
     * Unlike findOptionalField, a missing field here is fatal rather than null.
     */
    private static Field findField(String name) {
        try {
            Field field = MuzzleFlashRender.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to access TACZ muzzle flash field: " + name, e);
        }
    }

    /**
     * This and every accessor below rethrow checked reflection failures as IllegalStateException,
     * so callers handle no checked exceptions.
     */
    private static long getLong(Field field) {
        try {
            return field.getLong(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setLong(Field field, long value) {
        try {
            field.setLong(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean getBoolean(Field field) {
        try {
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setBoolean(Field field, boolean value) {
        try {
            field.setBoolean(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static float getFloat(Field field) {
        try {
            return field.getFloat(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setFloat(Field field, float value) {
        try {
            field.setFloat(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a copy, so the caller's edits do not reach the stored matrix, and later changes to
     * it do not alter the returned value. Null stays null.
     */
    private static Matrix3f getMatrix3f(Field field) {
        try {
            Matrix3f value = (Matrix3f) field.get(null);
            return value == null ? null : new Matrix3f(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Matrix4f getMatrix4f(Field field) {
        try {
            Matrix4f value = (Matrix4f) field.get(null);
            return value == null ? null : new Matrix4f(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the reference as given, unlike the getters, which copy. Mutating a matrix after
     * setting it changes the stored state.
     */
    private static void setObject(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
