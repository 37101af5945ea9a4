// Stand-in for dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationRegistry {
}
