/*
 * Holds one enchantment entry read from equipment JSON by Gson.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EnchantmentData {
    private String enchantment;

    private int level;

    private Double probability;

    public String getEnchantment() {
        return enchantment;
    }

    public int getLevel() {
        return level;
    }

    public double getProbability() {
        // Because probability is boxed, an absent key is distinguishable and counts as certain.
        // Other values are clamped, so 1.5 gives 1.0 and -0.2 gives 0.0.
        if (probability == null) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, probability));
    }
}
