// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiType: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.village.poi;

public record PoiType() {
}
