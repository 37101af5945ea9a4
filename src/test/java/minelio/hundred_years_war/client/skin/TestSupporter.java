package minelio.hundred_years_war.client.skin;

import java.lang.reflect.Field;

import net.neoforged.fml.loading.HywLauncher;

/**
 * Test code only: grants the skin permission that a supporter check would give a supporter, in the
 * game's copy of EntitySkinPermissionClientManager (run as the input line "client skin.TestSupporter.grant").
 */
public final class TestSupporter {
    private TestSupporter() {
    }

    public static void grant() throws ReflectiveOperationException {
        Field permission = Class.forName(TestSupporter.class.getPackageName() + ".EntitySkinPermissionClientManager", true, HywLauncher.loader)
                .getDeclaredField("skinPermission");
        permission.setAccessible(true);
        permission.setBoolean(null, true);
    }
}
