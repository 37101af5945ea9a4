/*
 * Callback for a held key that runs and returns a boolean.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

@FunctionalInterface
public interface HoldAction {
	boolean run();
}
