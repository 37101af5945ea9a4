// Stand-in for net.minecraft.world.entity.EntityAttachment: named attachment points of an entity.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}
