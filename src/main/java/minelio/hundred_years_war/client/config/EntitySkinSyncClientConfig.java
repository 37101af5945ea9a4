/*
 * Answers whether remote skin downloads are allowed by reading the switch held in
 * ClientModConfig's shared instance.
 */
package minelio.hundred_years_war.client.config;

public final class EntitySkinSyncClientConfig {

    private EntitySkinSyncClientConfig() {
    }

    public static boolean isRemoteSkinDownloadEnabled() {
        return ClientModConfig.INSTANCE.enableRemoteSkinDownloads;
    }
}
