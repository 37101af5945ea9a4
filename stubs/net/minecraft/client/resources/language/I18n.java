// Stand-in for net.minecraft.client.resources.language.I18n: the host type the mod compiles and runs against.
package net.minecraft.client.resources.language;

public class I18n {
}
