// Stand-in for net.bettercombat.config.ClientConfig (Better Combat): the client settings the mod reads.
package net.bettercombat.config;

public class ClientConfig {
    public int weaponSwingSoundVolume = 100;
}
