// Stand-in for net.minecraft.core.Rotations: three float angles (armor-stand style poses), wrapped like vanilla.
package net.minecraft.core;

import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;

public class Rotations {
    protected final float x;
    protected final float y;
    protected final float z;

    public Rotations(float x, float y, float z) {
        this.x = !Float.isInfinite(x) && !Float.isNaN(x) ? x % 360.0F : 0.0F;
        this.y = !Float.isInfinite(y) && !Float.isNaN(y) ? y % 360.0F : 0.0F;
        this.z = !Float.isInfinite(z) && !Float.isNaN(z) ? z % 360.0F : 0.0F;
    }
    public Rotations(ListTag list) { this(list.getFloat(0), list.getFloat(1), list.getFloat(2)); }

    public ListTag save() {
        ListTag list = new ListTag();
        list.add(FloatTag.valueOf(x));
        list.add(FloatTag.valueOf(y));
        list.add(FloatTag.valueOf(z));
        return list;
    }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    @Override public boolean equals(Object o) { return o instanceof Rotations r && x == r.x && y == r.y && z == r.z; }
    @Override public int hashCode() { return 31 * (31 * Float.hashCode(x) + Float.hashCode(y)) + Float.hashCode(z); }
}
