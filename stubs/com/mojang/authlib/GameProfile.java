// Stand-in for com.mojang.authlib.GameProfile: the host type the mod compiles and runs against.
package com.mojang.authlib;

public class GameProfile {
}
