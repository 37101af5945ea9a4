// Stand-in for net.bettercombat.client.BetterCombatClientMod: the host type the mod compiles and runs against.
package net.bettercombat.client;

public class BetterCombatClientMod {
}
