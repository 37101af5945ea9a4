/*
 * One weighted item choice. getResolvedItemId prefers a non-blank item over id, and weight
 * defaults to 1.0.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EquipmentWeightedItemData {
    private String item;
    private String id;
    private double weight = 1.0;

    public String getResolvedItemId() {
        return item != null && !item.isBlank() ? item : id;
    }

    public double getWeight() {
        return weight;
    }
}
