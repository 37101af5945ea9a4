// Stand-in for com.mojang.logging.LogUtils: the host type the mod compiles and runs against.
package com.mojang.logging;

public class LogUtils {
}
