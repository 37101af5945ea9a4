/*
 * One weighted gun choice in an EquipmentOption gun pool, read by Gson. Weight defaults to 1.0
 * when absent. count, ammo_count and ammo_in_barrel are boxed, so null means the JSON did not set
 * them. The getters return these values raw, without the clamping EquipmentOption applies to its
 * own count and ammo.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import java.util.List;
import java.util.Map;

public class EquipmentTaczGunData {
    private String id;
    private double weight = 1.0;
    private Integer count;
    private Integer ammo_count;
    private Boolean ammo_in_barrel;
    private String fire_mode;
    private Map<String, String> attachments;
    private Map<String, List<EquipmentWeightedAttachmentData>> attachment_pools;

    public String getId() {
        return id;
    }

    public double getWeight() {
        return weight;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getAmmoCount() {
        return ammo_count;
    }

    public Boolean getAmmoInBarrel() {
        return ammo_in_barrel;
    }

    public String getFireMode() {
        return fire_mode;
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }

    public Map<String, List<EquipmentWeightedAttachmentData>> getAttachmentPools() {
        return attachment_pools;
    }
}
