/*
 * One attachment choice with a relative weight, which defaults to 1.0 when the JSON omits it.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EquipmentWeightedAttachmentData {
    private String id;
    private double weight = 1.0;

    public String getId() {
        return id;
    }

    public double getWeight() {
        return weight;
    }
}
