/*
 * Maps a material row and a variant column to UV coordinates in an atlas split into a 4x4 grid. A
 * hash picks the variant for each surface cell, so tiling varies across a gate but stays the same
 * every frame.
 */
package minelio.hundred_years_war.main.entity.entities.gate;

/** Texture atlas layout: four material rows, each with four variants. */
public final class GateTextureLayout {
    public static final int WOOD = 0, STONE = 1, IRON = 2, END_GRAIN = 3;
    /**
     * Pulls each edge inward so sampling stays off the neighbouring cells.
     */
    private static final float INSET = 0.0005F;

    private GateTextureLayout() {
    }

    public record Uv(float minU, float minV, float maxU, float maxV) {
    }

    /** Deterministic variant 0..3 from a mixed hash of the inputs. */
    public static int variant(long seed, int surface, int column, int row) {
        // Multiplies each input by its own constant and XORs them together, then runs
        // xor-shift-multiply rounds to spread the bits.
        long z = seed ^ surface * -7_046_029_254_386_353_131L
            ^ column * 7_146_057_691_288_625_177L ^ row * -8_857_037_895_871_152_617L;
        z = (z ^ (z >>> 30)) * -4_658_895_280_553_007_687L;
        z = (z ^ (z >>> 27)) * -7_723_592_293_110_705_685L;
        // Keeping only the low two bits gives 0..3.
        return (int) ((z ^ (z >>> 31)) & 3L);
    }

    /** UV rectangle of a material/variant cell, inset slightly at the edges. */
    public static Uv uv(int material, int variant, double width, double height) {
        // The negated comparisons also reject NaN widths and heights.
        if (material < WOOD
            || material > END_GRAIN
            || variant < 0
            || variant > 3
            || !(width > 0)
            || width > 1
            || !(height > 0)
            || height > 1) {
            throw new IllegalArgumentException("Invalid gate texture cell");
        }
        // width and height are fractions of one cell. U runs from the variant's left edge, and V
        // starts height below the row's far edge. Example: STONE, variant 2, width .5, height 1
        // gives u .5 to .625 and v .25 to .5 before the inset.
        return new Uv(
            variant / 4F + INSET,
            (float) ((material + 1 - height) / 4d) + INSET,
            (float) ((variant + width) / 4d) - INSET,
            (material + 1) / 4F - INSET
        );
    }
}
