// Stand-in for net.minecraft.world.damagesource.DamageTypes: keys of the vanilla damage types, with stand-in holders (and their vanilla tags) when no registry entry exists.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = create("in_fire");
    ResourceKey<DamageType> ON_FIRE = create("on_fire");
    ResourceKey<DamageType> LAVA = create("lava");
    ResourceKey<DamageType> IN_WALL = create("in_wall");
    ResourceKey<DamageType> CRAMMING = create("cramming");
    ResourceKey<DamageType> DROWN = create("drown");
    ResourceKey<DamageType> STARVE = create("starve");
    ResourceKey<DamageType> FALL = create("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");
    ResourceKey<DamageType> GENERIC = create("generic");
    ResourceKey<DamageType> MAGIC = create("magic");
    ResourceKey<DamageType> WITHER = create("wither");
    ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = create("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    ResourceKey<DamageType> ARROW = create("arrow");
    ResourceKey<DamageType> TRIDENT = create("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile");
    ResourceKey<DamageType> FIREBALL = create("fireball");
    ResourceKey<DamageType> THROWN = create("thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic");
    ResourceKey<DamageType> EXPLOSION = create("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion");
    ResourceKey<DamageType> GENERIC_KILL = create("generic_kill");

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** A holder for key with vanilla's tag membership, made once per key (used when the registry has no entry). */
    static Holder<DamageType> holder(ResourceKey<DamageType> key) { return Holders.get(key); }

    final class Holders {
        private static final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> HOLDERS = new HashMap<>();

        private Holders() {
        }

        static synchronized Holder<DamageType> get(ResourceKey<DamageType> key) {
            return HOLDERS.computeIfAbsent(key, k -> {
                // The message id here is the key's path; Minecraft's vanilla types use their own
                // ids, e.g. outOfWorld for out_of_world.
                Holder.Reference<DamageType> ref = new Holder.Reference<>(k, new DamageType(k.location().getPath()));
                ref.bindTags(tagsOf(k));
                return ref;
            });
        }

        /**
         * Tags here are a small fixed set; in Minecraft they come from data pack tags and are
         * wider, e.g. lava and in_fire count as fire damage, which this stub never reports.
         */
        private static List<TagKey<DamageType>> tagsOf(ResourceKey<DamageType> key) {
            if (key == ARROW || key == TRIDENT || key == MOB_PROJECTILE || key == FIREBALL || key == THROWN) return List.of(DamageTypeTags.IS_PROJECTILE);
            if (key == EXPLOSION || key == PLAYER_EXPLOSION) return List.of(DamageTypeTags.IS_EXPLOSION);
            if (key == FELL_OUT_OF_WORLD || key == GENERIC_KILL) return List.of(DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR);
            if (key == ON_FIRE || key == IN_WALL || key == CRAMMING || key == DROWN || key == STARVE || key == FALL || key == GENERIC || key == MAGIC || key == WITHER || key == INDIRECT_MAGIC) return List.of(DamageTypeTags.BYPASSES_ARMOR);
            return List.of();
        }
    }
}
