// Stand-in for net.minecraft.world.level.border.WorldBorder: a square border around a centre (vanilla default: 59999968 wide at 0,0).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    public static final double MAX_CENTER_COORDINATE = 2.9999984E7;
    public static final Settings DEFAULT_SETTINGS = new Settings(0.0, 0.0, 0.2, 5.0, 5, 15, MAX_SIZE, 0L, 0.0);

    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;
    private int absoluteMaxSize = 29999984;
    private double damagePerBlock = 0.2;
    private double safeZone = 5.0;
    private int warningTime = 15;
    private int warningBlocks = 5;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }

    public boolean isWithinBounds(Vec3 pos) { return isWithinBounds(pos.x, pos.z); }

    public boolean isWithinBounds(ChunkPos pos) { return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ()); }

    public boolean isWithinBounds(AABB box) { return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5F, box.maxZ - 1.0E-5F); }

    private boolean isWithinBounds(double x1, double z1, double x2, double z2) { return isWithinBounds(x1, z1) && isWithinBounds(x2, z2); }

    public boolean isWithinBounds(double x, double z) { return isWithinBounds(x, z, 0.0); }

    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    public BlockPos clampToBounds(BlockPos pos) { return clampToBounds(pos.getX(), pos.getY(), pos.getZ()); }

    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Math.max(getMinX(), Math.min(getMaxX() - 1.0, x)), y, Math.max(getMinZ(), Math.min(getMaxZ() - 1.0, z)));
    }

    public double getDistanceToBorder(Entity entity) { return getDistanceToBorder(entity.getX(), entity.getZ()); }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(z - getMinZ(), getMaxZ() - z), Math.min(x - getMinX(), getMaxX() - x));
    }

    public VoxelShape getCollisionShape() {
        VoxelShape inside = Shapes.box(getMinX(), Double.NEGATIVE_INFINITY, getMinZ(), getMaxX(), Double.POSITIVE_INFINITY, getMaxZ());
        return Shapes.join(Shapes.INFINITY, inside, net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST);
    }

    /**
     * Always STATIONARY in this stub, unlike Minecraft's border, which reports GROWING or
     * SHRINKING while its size is lerping.
     */
    public BorderStatus getStatus() { return BorderStatus.STATIONARY; }

    public double getMinX() { return Math.max(centerX - size / 2.0, -absoluteMaxSize); }

    public double getMinZ() { return Math.max(centerZ - size / 2.0, -absoluteMaxSize); }

    public double getMaxX() { return Math.min(centerX + size / 2.0, absoluteMaxSize); }

    public double getMaxZ() { return Math.min(centerZ + size / 2.0, absoluteMaxSize); }

    public double getCenterX() { return centerX; }

    public double getCenterZ() { return centerZ; }

    /**
     * These setters notify no border listeners here, while Minecraft's border tells its listeners
     * about center, size, damage and warning changes.
     */
    public void setCenter(double x, double z) { this.centerX = x; this.centerZ = z; }

    public double getSize() { return size; }

    public void setSize(double size) { this.size = size; }

    public void setDamageSafeZone(double v) { this.safeZone = v; }

    public void setDamagePerBlock(double v) { this.damagePerBlock = v; }

    public void setWarningTime(int v) { this.warningTime = v; }

    public void setWarningBlocks(int v) { this.warningBlocks = v; }

    /**
     * Does nothing here; in Minecraft each tick advances any size lerp in progress.
     */
    public void tick() {}

    public Settings createSettings() { return new Settings(this); }

    /**
     * The settings' lerp time and target are not read here, so the border takes the stored size at
     * once; Minecraft starts a lerp toward the target while lerp time remains.
     */
    public void applySettings(Settings s) {
        setCenter(s.centerX, s.centerZ);
        setDamagePerBlock(s.damagePerBlock);
        setDamageSafeZone(s.safeZone);
        setWarningBlocks(s.warningBlocks);
        setWarningTime(s.warningTime);
        setSize(s.size);
    }

    public enum BorderStatus {
        GROWING(0x40FF80), SHRINKING(0xFF3030), STATIONARY(0x20A0FF);

        private final int color;

        BorderStatus(int color) { this.color = color; }

        public int getColor() { return color; }
    }

    public static class Settings {
        private final double centerX, centerZ, damagePerBlock, safeZone;
        private final int warningBlocks, warningTime;
        private final double size;
        private final long sizeLerpTime;
        private final double sizeLerpTarget;

        Settings(double centerX, double centerZ, double damagePerBlock, double safeZone, int warningBlocks, int warningTime, double size, long lerpTime, double lerpTarget) {
            this.centerX = centerX; this.centerZ = centerZ; this.damagePerBlock = damagePerBlock; this.safeZone = safeZone;
            this.warningBlocks = warningBlocks; this.warningTime = warningTime; this.size = size; this.sizeLerpTime = lerpTime; this.sizeLerpTarget = lerpTarget;
        }

        Settings(WorldBorder b) {
            this(b.centerX, b.centerZ, b.damagePerBlock, b.safeZone, b.warningBlocks, b.warningTime, b.size, 0L, b.size);
        }

        public double getCenterX() { return centerX; }

        public double getCenterZ() { return centerZ; }

        public double getSize() { return size; }
    }
}
