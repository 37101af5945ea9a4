// Stand-in for net.minecraft.server.level.ClientInformation: the client's settings sent on login.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
