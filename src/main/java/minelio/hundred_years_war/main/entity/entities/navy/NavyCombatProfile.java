/*
 * Fixed stat tables per ship type: speed, health, armor, weapon range, damage, cooldown and cannon
 * mounts. Ship entities pick one constant and build their attributes from it, and armed and mounts
 * decide whether and from where they shoot. NavyCannonSalvo groups mounts by exact float yaw, so
 * every mount of one broadside must carry an identical yaw value.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Naval combat data per ship type.
 * Mount coordinates are given in model pixels (16 per block); {@link #mount} additionally scales them by 4.8.
 */
public record NavyCombatProfile(Weapon weapon,
                                double speed,
                                double health,
                                double armor,
                                double range,
                                double damage,
                                int cooldown,
                                List<Mount> mounts) {
    public enum Weapon { NONE, CANNON }
    /**
     * yaw labels the side a mount fires to. Sides are compared with ==, so the values must match
     * exactly.
     */
    public record Mount(Vec3 position, float yaw) {}

    /**
     * For example, mount(16, 0, 0, yaw) gives x = 1 × 4.8 = 4.8 blocks and y = 0.001 × 4.8.
     */
    public static Mount mount(double x, double y, double z, float yaw) {
        return new Mount(new Vec3(x / 16.0, y / 16.0 + 0.001, z / 16.0).scale(4.800000190734863), yaw);
    }

    /**
     * Unlike mount, applies no 4.8 scale, so pixel coordinates become plain blocks. For example, x
     * -108.478 becomes about -6.78.
     */
    private static Mount refinedMount(double x, double y, double z, float yaw) {
        return new Mount(new Vec3(x / 16.0, y / 16.0 + 0.001, z / 16.0), yaw);
    }

    /**
     * A CANNON profile with no mounts still counts as unarmed, so callers can rely on mounts being
     * non-empty whenever this is true.
     */
    public boolean armed() {
        return this.weapon == Weapon.CANNON && !this.mounts.isEmpty();
    }

    /**
     * Unarmed profiles keep range and damage at 0 and an empty mount list, but they still carry a
     * cooldown.
     */
    public static final NavyCombatProfile GALLEY = new NavyCombatProfile(Weapon.NONE, 0.16, 160.0, 8.0, 0.0, 0.0, 60, List.of());
    public static final NavyCombatProfile ENGLISH_TRANSPORT_SHIP = new NavyCombatProfile(Weapon.NONE, 0.15, 180.0, 8.0, 0.0, 0.0, 80, List.of());
    public static final NavyCombatProfile ENGLISH_HULK = new NavyCombatProfile(Weapon.NONE, 0.12, 250.0, 10.0, 0.0, 0.0, 80, List.of());
    // Broadside: six mounts facing yaw 90, then six mirrored ones facing yaw -90.
    public static final NavyCombatProfile ENGLISH_CARRACK = new NavyCombatProfile(Weapon.CANNON, 0.10, 420.0, 14.0, 128.0, 20.0, 120, List.of(
        refinedMount(-108.478000, 84.066000, -158.934000, 90.0F), refinedMount(-116.227000, 84.066000, -95.934000, 90.0F),
        refinedMount(-119.46284615, 84.066000, -32.934000, 90.0F), refinedMount(-117.211000, 84.066000, 30.066000, 90.0F),
        refinedMount(-108.493375, 84.066000, 93.066000, 90.0F), refinedMount(-92.734000, 84.066000, 153.066000, 90.0F),
        refinedMount(108.610000, 84.066000, -158.934000, -90.0F), refinedMount(116.359000, 84.066000, -95.934000, -90.0F),
        refinedMount(119.59484615, 84.066000, -32.934000, -90.0F), refinedMount(117.343000, 84.066000, 30.066000, -90.0F),
        refinedMount(108.625375, 84.066000, 93.066000, -90.0F), refinedMount(92.866000, 84.066000, 153.066000, -90.0F)
    ));
    /**
     * The transport profiles of all four nations hold identical values but are separate instances.
     */
    public static final NavyCombatProfile FRENCH_TRANSPORT_SHIP = new NavyCombatProfile(Weapon.NONE, 0.15, 180.0, 8.0, 0.0, 0.0, 80, List.of());
    /**
     * Same values as ENGLISH_HULK and the two war junks: 0.12 speed, 250 health, 10 armor.
     */
    public static final NavyCombatProfile FRENCH_WAR_COG = new NavyCombatProfile(Weapon.NONE, 0.12, 250.0, 10.0, 0.0, 0.0, 80, List.of());
    // A single bow cannon.
    public static final NavyCombatProfile FRENCH_GALLEASS = new NavyCombatProfile(Weapon.CANNON, 0.13, 300.0, 10.0, 128.0, 30.0, 120, List.of(
        refinedMount(0.0, 105.0, 286.075, 0.0F)
    ));
    // Broadside: six level mounts per side.
    public static final NavyCombatProfile FRENCH_CARRACK = new NavyCombatProfile(Weapon.CANNON, 0.10, 420.0, 14.0, 128.0, 20.0, 120, List.of(
        refinedMount(-96.4403493561, 78.0, -174.0, 90.0F), refinedMount(-101.348386221, 78.0, -108.0, 90.0F),
        refinedMount(-103.282592005, 78.0, -42.0, 90.0F), refinedMount(-101.913518845, 78.0, 24.0, 90.0F),
        refinedMount(-96.1496972297, 78.0, 90.0, 90.0F), refinedMount(-87.397963715, 78.0, 156.0, 90.0F),
        refinedMount(96.4403493561, 78.0, -174.0, -90.0F), refinedMount(101.348386221, 78.0, -108.0, -90.0F),
        refinedMount(103.282592005, 78.0, -42.0, -90.0F), refinedMount(101.913518845, 78.0, 24.0, -90.0F),
        refinedMount(96.1496972297, 78.0, 90.0, -90.0F), refinedMount(87.397963715, 78.0, 156.0, -90.0F)
    ));
    public static final NavyCombatProfile CHINESE_TRANSPORT_SHIP = new NavyCombatProfile(Weapon.NONE, 0.15, 180.0, 8.0, 0.0, 0.0, 80, List.of());
    /**
     * Both junk constants are the GALLEY instance itself, so they are identical to it by
     * reference.
     */
    public static final NavyCombatProfile CHINESE_JUNK = GALLEY;
    public static final NavyCombatProfile CHINESE_WAR_JUNK = new NavyCombatProfile(Weapon.NONE, 0.12, 250.0, 10.0, 0.0, 0.0, 80, List.of());
    // Broadside: six mounts per side.
    public static final NavyCombatProfile CHINESE_BAOCHUAN = new NavyCombatProfile(Weapon.CANNON, 0.10, 420.0, 14.0, 128.0, 20.0, 120, List.of(
        refinedMount(-128.90457243, 88.5, -232.5, 90.0F), refinedMount(-132.27491276, 88.5, -133.5, 90.0F),
        refinedMount(-136.84808989, 88.5, -34.5, 90.0F), refinedMount(-134.41546191, 88.5, 64.5, 90.0F),
        refinedMount(-127.37372704, 88.5, 163.5, 90.0F), refinedMount(-114.98646404, 88.5, 259.5, 90.0F),
        refinedMount(125.91660468, 88.5, -232.5, -90.0F), refinedMount(129.36124788, 88.5, -133.5, -90.0F),
        refinedMount(133.84808989, 88.5, -34.5, -90.0F), refinedMount(131.19183713, 88.5, 64.5, -90.0F),
        refinedMount(124.97889104, 88.5, 163.5, -90.0F), refinedMount(112.1219987, 88.5, 259.5, -90.0F)
    ));
    public static final NavyCombatProfile JAPANESE_TRANSPORT_SHIP = new NavyCombatProfile(Weapon.NONE, 0.15, 180.0, 8.0, 0.0, 0.0, 80, List.of());
    public static final NavyCombatProfile JAPANESE_JUNK = GALLEY;
    public static final NavyCombatProfile JAPANESE_WAR_JUNK = new NavyCombatProfile(Weapon.NONE, 0.12, 250.0, 10.0, 0.0, 0.0, 80, List.of());
    /**
     * Same speed, health and armor as the carracks, but with Weapon.NONE, no mounts and cooldown
     * 80, so armed is false.
     */
    public static final NavyCombatProfile JAPANESE_ATAKEBUNE = new NavyCombatProfile(Weapon.NONE, 0.10, 420.0, 14.0, 0.0, 0.0, 80, List.of());
}
