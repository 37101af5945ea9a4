/*
 * Implemented by the Iron's Spells mage mixin: told each time a mage's synced cast state changes,
 * with a tag naming where the change came from, so it can start or finish the cast animation.
 */
package minelio.hundred_years_war.client.utils;

public interface IronSpellVisualSyncAnimationBridge {
    void hyw$onIronSpellVisualSyncUpdated(String source);
}
