/*
 * Marks a key mapping the mod owns. Events bound to such a mapping are routed by HywInputRouter,
 * which picks one owner when several mod mappings share a default key.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

public interface HywOwnedKeyMapping {
}
