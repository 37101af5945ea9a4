// Stand-in for net.bettercombat.client.BetterCombatClientMod (Better Combat): holds the client config.
package net.bettercombat.client;

import net.bettercombat.config.ClientConfig;

public class BetterCombatClientMod {
    public static ClientConfig config = new ClientConfig();
}
