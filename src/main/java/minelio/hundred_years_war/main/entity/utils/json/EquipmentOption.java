/*
 * One candidate entry for an equipment slot, filled by Gson from snake_case keys. The getters
 * apply light defaults: builder falls back to "item", count and ammo_count are clamped, and the
 * item id can come from either item or id.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import java.util.List;
import java.util.Map;

/**
 * 单个装备槽的装备表单项。
 */
public class EquipmentOption {

    private String builder;

    private String item;

    private String id;

    private List<EquipmentWeightedItemData> item_pool;

    /**
     * The initializer gives 1 when the key is absent, and getCount also lifts 0 or negative values
     * to 1.
     */
    private int count = 1;

    /**
     * Defaults to 0.0 when absent and is returned unclamped, unlike EnchantmentData, which treats
     * an absent probability as 1.0.
     */
    private double probability;

    private String nbt;

    private int ammo_count;

    private boolean ammo_in_barrel;

    private String fire_mode;

    private Map<String, String> attachments;

    private Map<String, List<EquipmentWeightedAttachmentData>> attachment_pools;

    private List<EquipmentTaczGunData> gun_pool;

    private List<EnchantmentData> enchantments;

    private EquipmentSpellContainerData spell_container;

    public String getBuilder() {
        return builder == null || builder.isBlank() ? "item" : builder;
    }

    public String getItem() {
        return item;
    }

    public String getId() {
        return id;
    }

    public String getResolvedItemId() {
        // A non-blank item wins over id, so a value set through setItem overrides whatever id the
        // JSON gave.
        return item != null && !item.isBlank() ? item : id;
    }

    public List<EquipmentWeightedItemData> getItemPool() {
        return item_pool;
    }

    public int getCount() {
        return Math.max(count, 1);
    }

    public double getProbability() {
        return probability;
    }

    public String getNbt() {
        return nbt;
    }

    public int getAmmoCount() {
        // A negative ammo_count reads as 0.
        return Math.max(ammo_count, 0);
    }

    public boolean isAmmoInBarrel() {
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

    public List<EquipmentTaczGunData> getGunPool() {
        return gun_pool;
    }

    public List<EnchantmentData> getEnchantments() {
        return enchantments;
    }

    public EquipmentSpellContainerData getSpellContainer() {
        return spell_container;
    }

    public void setItem(String item) {
        this.item = item;
    }


}
