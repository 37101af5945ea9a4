// Stand-in for net.minecraft.world.level.material.MapColor: map colours with vanilla ids and RGB values.
package net.minecraft.world.level.material;

public class MapColor {
    /**
     * Only fifteen of vanilla's colours are defined, so every other id gives NONE through byId.
     */
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor WOOL = new MapColor(3, 13092807);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public static final MapColor ICE = new MapColor(5, 10526975);
    public static final MapColor METAL = new MapColor(6, 10987431);
    public static final MapColor PLANT = new MapColor(7, 31744);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor CLAY = new MapColor(9, 10791096);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor WOOD = new MapColor(13, 9402184);
    public static final MapColor PODZOL = new MapColor(34, 8476209);

    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id; this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    /**
     * Out-of-range ids give NONE here, where vanilla throws.
     */
    public static MapColor byId(int id) { MapColor c = id >= 0 && id < 64 ? MATERIAL_COLORS[id] : null; return c == null ? NONE : c; }

    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) { this.id = id; this.modifier = modifier; }
    }
}
