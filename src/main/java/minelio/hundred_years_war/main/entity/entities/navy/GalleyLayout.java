/*
 * Holds fixed per-ship geometry: each preset turns box sizes and pixel-unit points into
 * block-space values once, at class load. Ships read width, height, draft, boarding height and
 * navigation size from it. The first converted point is the lone player seat, and assign gives
 * that seat to the first player passenger in list order. navigationWidth measures every layout
 * against FRENCH_TRANSPORT_SHIP, and isPlayerScale is a separate name check that reads no layout.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;

public final class GalleyLayout {
    /** Lower bound for the navigation size. */
    public static final float MIN_NAVIGATION_SIZE = 3.5f;

    /**
     * Default scale for the four-argument constructor; every preset here passes 1.0 explicitly, so
     * this value does not affect them.
     */
    public static final float MODEL_SCALE = 4.8f;

    /**
     * Arguments are box width, box height, points in sixteenths of a block, an internal count, a
     * scale of 1.0 and a draft of 1.498; for example, {0, 87.16, -120} becomes (0, 5.4485, -7.5)
     * blocks.
     */
    public static final GalleyLayout FRENCH = new GalleyLayout(
            33.18949f, 28.6975f,
            new double[][]{{0, 87.16, -120}, {-35, 66, -56}, {30, 87, -135}, {25, 84, 120},
                    {10.5, 384, -28.5}},
            7, 1.0f, 1.498);
    public static final GalleyLayout ENGLISH = new GalleyLayout(
            42.790512f, 28.5f,
            new double[][]{{12, 99.16, -150.4}, {-21, 81, -72}, {42, 81, 42}, {12.5, 384, -51.5}},
            8, 1.0f, 1.498);
    /**
     * Has the same points as FRENCH_TRANSPORT_SHIP but a wider box, so its navigation width comes
     * out at 4.0 against 3.5.
     */
    public static final GalleyLayout ENGLISH_TRANSPORT_SHIP = new GalleyLayout(
            33.77164f, 23.625f,
            new double[][]{{0, 93.16, -105.4}, {37, 66, -9}, {-37, 66, -9}, {-37, 66, 57}},
            28, 1.0f, 1.498);
    public static final GalleyLayout ENGLISH_HULK = new GalleyLayout(
            38.86515f, 28.5f,
            new double[][]{{0.8, 96.292, -152}, {-21, 81, -72}, {15, 96, 150}, {12.5, 384.06, -51.5}},
            12, 1.0f, 1.498);
    public static final GalleyLayout ENGLISH_CARRACK = new GalleyLayout(
            53.01735f, 39.0f,
            new double[][]{{0, 219.3409, -182.5875}, {-24, 120, -45}, {60, 120, 45}, {-42, 120, 45},
                    {12.5, 555.342, -69.5}},
            19, 1.0f, 1.498);
    /**
     * Reference layout for navigationWidth: its width is the divisor there, so editing it rescales
     * the navigation size of every layout.
     */
    public static final GalleyLayout FRENCH_TRANSPORT_SHIP = new GalleyLayout(
            26.697104f, 23.635f,
            new double[][]{{0, 93.16, -105.4}, {37, 66, -9}, {-37, 66, -9}, {-37, 66, 57}},
            28, 1.0f, 1.498);
    public static final GalleyLayout FRENCH_WAR_COG = new GalleyLayout(
            33.573387f, 28.51f,
            new double[][]{{0, 96.16, -160.195}, {-36, 81, -6}, {36, 81, -6}, {12.5, 384, -51.5}},
            12, 1.0f, 1.498);
    public static final GalleyLayout FRENCH_GALLEASS = new GalleyLayout(
            46.89487f, 35.885f,
            new double[][]{{0, 102.16, -244.8}, {30, 102, -240}, {25, 87, 210}, {12.5, 510, -27.5}},
            16, 1.0f, 1.498);
    public static final GalleyLayout FRENCH_CARRACK = new GalleyLayout(
            46.528603f, 39.5725f,
            new double[][]{{0, 177.16, -265.6}, {30, 141, 210}, {30, 177, -240}, {0, 117.5, -220},
                    {12.5, 549, -72.5}},
            19, 1.0f, 1.498);

    public static final GalleyLayout CHINESE_TRANSPORT_SHIP = new GalleyLayout(
            22.973167f, 23.0625f,
            new double[][]{{0, 66.16, -105.514219},
                    {-12, 60.120000, -48}, {24, 60.120000, -12.000000},
                    {-12, 60.120000, -12}},
            28, 1.0f, 1.498);

    public static final GalleyLayout CHINESE_JUNK = new GalleyLayout(
            36.26795f, 36.5625f,
            new double[][]{{0, 174.16, -179.592196}, {-12, 84.12, -48},
                    {24, 84.12, -84}, {24, 84.12, 12}},
            12, 1.0f, 1.498);
    public static final GalleyLayout CHINESE_WAR_JUNK = new GalleyLayout(
            40.765915f, 38.8125f,
            new double[][]{{0, 177.16, -205.125}, {-12, 87.12, -48},
                    {24, 87.12, -12}, {60, 87.12, -24}},
            12, 1.0f, 1.498);
    public static final GalleyLayout CHINESE_BAOCHUAN = new GalleyLayout(
            57.656036f, 49.125f,
            new double[][]{{0, 195.16, -372.8}, {24, 138.12, -24},
                    {-12, 138.12, -60}, {-12, 138.12, -24}},
            20, 1.0f, 1.498);

    public static final GalleyLayout JAPANESE_TRANSPORT_SHIP = new GalleyLayout(
            22.791965f, 23.0625f,
            new double[][]{{0, 66.16, -105.3375},
                    {-12, 60.12, -48.000000}, {24, 60.12, -12.000000},
                    {-12, 60.12, -12.000000}},
            28, 1.0f, 1.498);
    public static final GalleyLayout JAPANESE_JUNK = new GalleyLayout(
            29.134998f, 35.0625f,
            new double[][]{{0, 87.16, -149.483743}, {-12, 72.12, -48},
                    {24, 72.12, -12}, {24, 72.12, -84}},
            12, 1.0f, 1.498);
    public static final GalleyLayout JAPANESE_WAR_JUNK = new GalleyLayout(
            35.883064f, 37.6875f,
            new double[][]{{0, 105.16, -187.271231}, {-12, 81.12, -48},
                    {24, 81.12, -12}, {24, 81.12, -84}},
            12, 1.0f, 1.498);
    public static final GalleyLayout JAPANESE_ATAKEBUNE = new GalleyLayout(
            47.93428f, 46.6875f,
            new double[][]{{0, 177.16, -264}, {-12, 96.12, -48},
                    {24, 96.12, -12}, {24, 96.12, -84}},
            20, 1.0f, 1.498);

    private final float width;
    private final float height;
    /**
     * Block-space points after conversion; index 0 is the player seat used by createSeats.
     */
    private final List<Vec3> visible;
    private final float modelScale;
    private final double draft;

    /**
     * Fallback constructor that uses MODEL_SCALE and a draft equal to 2.4f widened to double.
     */
    private GalleyLayout(float boxWidth, float boxHeight, double[][] visible, int internalCount) {
        this(boxWidth, boxHeight, visible, internalCount, MODEL_SCALE, 2.4000000953674316D);
    }

    private GalleyLayout(float boxWidth, float boxHeight, double[][] visible, int internalCount, float modelScale, double draft) {
        this.modelScale = modelScale;
        this.draft = draft;
        // Sizes are scaled here, so callers get final values; for example, a box width of 10 at
        // scale 4.8 becomes 48.
        this.width = boxWidth * modelScale;
        this.height = boxHeight * modelScale;
        // Each point is divided by 16, raised by 0.001 on y and then scaled; Stream.toList gives
        // an unmodifiable list.
        this.visible = Arrays.stream(visible)
                .map(point -> new Vec3(point[0] / 16.0, point[1] / 16.0 + 0.001, point[2] / 16.0)
                        .scale(modelScale))
                .toList();
    }

    public float modelScale() {
        return modelScale;
    }

    public double draft() {
        return draft;
    }

    /** Boarding height: 12 for unscaled layouts, otherwise four blocks per unit of model scale. */
    public double boardingHeight() {
        // Uses an exact float comparison: every preset here has scale 1.0 and gets 12.0, while a
        // 4.8-scale layout would get 19.2.
        return modelScale == 1 ? 12.0 : 4.0 * modelScale;
    }

    /** Whether the given ship id is one of the player-scale ships. */
    public static boolean isPlayerScale(String entityName) {
        // Matches exact lowercase ids only; any other string returns false, so a new ship id has
        // to be added to this list by hand.
        return switch (entityName) {
            case "chinese_transport_ship", "chinese_junk", "chinese_war_junk", "chinese_baochuan",
                    "japanese_transport_ship", "japanese_junk", "japanese_war_junk",
                    "japanese_atakebune", "english_transport_ship", "english_galley", "english_hulk",
                    "english_carrack", "french_transport_ship", "french_galley", "french_war_cog",
                    "french_galleass", "french_carrack" ->
                    true;
            default -> false;
        };
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float navigationWidth() {
        // Scales the minimum size by the square root of the width relative to the French transport ship,
        // rounded to half blocks.
        return Math.max(MIN_NAVIGATION_SIZE,
                (float) Math.round(MIN_NAVIGATION_SIZE * Math.sqrt(width / FRENCH_TRANSPORT_SHIP.width) * 2.0) * 0.5f);
    }

    /**
     * Equals the width, so the navigation footprint is square.
     */
    public float navigationHeight() {
        return navigationWidth();
    }

    /** No lookout seat. */
    public int lookoutSeatIndex() {
        return -1;
    }

    /**
     * One seat; assign sizes its occupancy array from this, so it has to agree with the number of
     * seats createSeats returns.
     */
    public int capacity() {
        return 1;
    }

    /**
     * Reads only the first visible point, and List.get(0) throws if a layout has no points, though
     * every preset here has at least four.
     */
    public List<MultiSeatVehicle.Seat> createSeats() {
        return List.of(new MultiSeatVehicle.Seat(MultiSeatVehicle.SeatType.PLAYER, visible.get(0), false,
                MultiSeatVehicle.SeatPose.STANDING));
    }

    /**
     * Entry i is the seat for passenger i, or -1. For example, [PLAYER, PLAYER] yields [0, -1],
     * and non-player types always get -1.
     */
    public int[] assign(List<MultiSeatVehicle.SeatType> passengers) {
        int[] result = new int[passengers.size()];
        // Passengers not matched below keep -1, meaning unseated.
        Arrays.fill(result, -1);
        boolean[] occupied = new boolean[capacity()];
        for (int passenger = 0; passenger < passengers.size(); passenger++) {
            MultiSeatVehicle.SeatType type = passengers.get(passenger);
            if (type == MultiSeatVehicle.SeatType.PLAYER && !occupied[0]) {
                result[passenger] = 0;
            }
            // Marking seat 0 as taken is what keeps later players from being given it too.
            if (result[passenger] >= 0) {
                occupied[result[passenger]] = true;
            }
        }
        return result;
    }
}
