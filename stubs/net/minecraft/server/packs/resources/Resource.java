// Stand-in for net.minecraft.server.packs.resources.Resource: the host type the mod compiles and runs against.
package net.minecraft.server.packs.resources;

public class Resource {
}
