// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute: an attribute's translation key, default value and sync flag.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double getDefaultValue() { return defaultValue; }
    public Attribute setSyncable(boolean syncable) { this.syncable = syncable; return this; }
    public boolean isClientSyncable() { return syncable; }
    public double sanitizeValue(double value) { return value; }
    public String getDescriptionId() { return descriptionId; }

    @Override
    public String toString() { return descriptionId; }
}
