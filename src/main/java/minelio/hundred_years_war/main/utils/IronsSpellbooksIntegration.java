/*
 * The mod's side of the optional Iron's Spells 'n Spellbooks mod, whose spells HYW mage units
 * cast. Whether the mod is present is asked once through ModList. Without it nothing is a staff,
 * no spell has a cast animation (so the client stops the casting pose), recalled mage scrolls
 * list no spells and an equipment option's spell container is not filled. With it loaded, an
 * item of that mod whose id names a staff takes the staff arm pose, mages cast through the mod's
 * casting data, and spell animations and spell data are read through the mod's API in the nested
 * Api class, which is only touched behind LOADED so that no class of the mod loads without it.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.List;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.registries.ComponentRegistry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.entity.utils.json.EquipmentSpellContainerData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentSpellData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentWeightedSpellData;

public final class IronsSpellbooksIntegration {
    private static final String MOD_ID = "irons_spellbooks";
    private static final boolean LOADED = ModList.get().isLoaded(MOD_ID);

    private IronsSpellbooksIntegration() {
    }

    public static boolean isModLoaded() {
        return LOADED;
    }

    public static boolean isStaffArmPoseItem(ItemStack stack) {
        if (!LOADED || stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return MOD_ID.equals(id.getNamespace()) && id.getPath().contains("staff");
    }

    /** Null when the spell has no start animation; the caller then stops the casting pose. */
    public static ResourceLocation getSpellCastStartAnimationResource(String spellId) {
        return LOADED ? Api.castAnimation(spellId, true) : null;
    }

    public static ResourceLocation getSpellCastFinishAnimationResource(String spellId) {
        return LOADED ? Api.castAnimation(spellId, false) : null;
    }

    /** True when a spell's finish keeps its start animation running. */
    public static boolean isSpellCastFinishAnimationPass(String spellId) {
        return LOADED && Api.isFinishPass(spellId);
    }

    /** One line per spell in the unit's saved army spellbook: its name and level. */
    public static List<Component> buildRecalledScrollSpellTooltipLines(CompoundTag entityData) {
        if (!LOADED || !entityData.contains("ArmySpellbook")) {
            return List.of();
        }
        ItemStack spellbook = ItemStack.parseOptional(ServerManager.getRegistries(), entityData.getCompound("ArmySpellbook"));
        return spellbook.isEmpty() ? List.of() : Api.spellLines(spellbook);
    }

    /** A spell of a spellbook: its full id and level. */
    public record MobSpell(String spellId, int level) {
    }

    /** The spells of the item's spell container by slot; null when the item holds none (or the mod is absent). */
    public static List<MobSpell> getContainerSpells(ItemStack spellbook) {
        return LOADED ? Api.containerSpells(spellbook) : null;
    }

    /** Starts the caster's cast of the spell; its cast time in ticks, or -1 when the spell registry does not know the id. */
    public static int startSpellCast(LivingEntity caster, String spellId, int level, String slot) {
        return LOADED ? Api.startCast(caster, spellId, level, slot) : -1;
    }

    /** The spell the caster is casting goes off; its cooldown in ticks, 0 when nothing was being cast. */
    public static int completeSpellCast(LivingEntity caster) {
        return LOADED ? Api.completeCast(caster) : 0;
    }

    /**
     * Gives the item a spell container as an equipment option's spell_container describes: its fixed spells, then
     * a weighted draw without repeats from its spell pool; a spell level unset falls back to the unit's tier.
     */
    public static void fillSpellContainer(ItemStack stack, EquipmentSpellContainerData data, int tier, RandomSource random) {
        if (LOADED && data != null && !stack.isEmpty()) {
            Api.fillContainer(stack, data, Math.max(1, tier), random);
        }
    }

    /** Every use of the mod's own types; loaded only through the guarded calls above. */
    private static final class Api {
        /** Spell ids are full ids such as irons_spellbooks:firebolt; an unknown one has no animation. */
        static ResourceLocation castAnimation(String spellId, boolean start) {
            AbstractSpell spell = SpellRegistry.getSpell(spellId);
            AnimationHolder animation = start ? spell.getCastStartAnimation() : spell.getCastFinishAnimation();
            return animation.getForPlayer().orElse(null);
        }

        static boolean isFinishPass(String spellId) {
            return SpellRegistry.getSpell(spellId).getCastFinishAnimation().isPass;
        }

        static List<MobSpell> containerSpells(ItemStack spellbook) {
            ISpellContainer container = ISpellContainer.get(spellbook);
            if (container == null) {
                return null;
            }
            List<MobSpell> spells = new ArrayList<>();
            for (SpellSlot slot : container.getActiveSpells()) {
                spells.add(new MobSpell(slot.getSpell().getSpellId(), slot.getLevel()));
            }
            return spells;
        }

        static int startCast(LivingEntity caster, String spellId, int level, String slot) {
            AbstractSpell spell = SpellRegistry.getSpell(spellId);
            if (spell == SpellRegistry.none()) {
                return -1;
            }
            int castTime = spell.getCastTime(level);
            MagicData.getPlayerMagicData(caster).initiateCast(spell, level, castTime, CastSource.MOB, slot);
            return castTime;
        }

        static int completeCast(LivingEntity caster) {
            MagicData magicData = MagicData.getPlayerMagicData(caster);
            if (!magicData.isCasting()) {
                return 0;
            }
            SpellData casting = magicData.getCastingSpell();
            casting.getSpell().onCast(caster.level(), casting.getLevel(), caster, CastSource.MOB, magicData);
            magicData.resetCastingState();
            return casting.getSpell().getSpellCooldown();
        }

        static void fillContainer(ItemStack stack, EquipmentSpellContainerData data, int tier, RandomSource random) {
            List<EquipmentSpellData> fixed = data.getSpells() == null ? List.of() : data.getSpells();
            List<EquipmentWeightedSpellData> pool = data.getSpellPool() == null ? new ArrayList<>() : new ArrayList<>(data.getSpellPool());
            // An unset lower bound is 1 (or the upper one if that is 0); an unset upper bound is the lower one.
            Integer countMin = data.getSpellCountMin();
            Integer countMax = data.getSpellCountMax();
            int min = countMin != null ? countMin : countMax != null ? Math.min(1, countMax) : 1;
            int max = Math.max(min, countMax != null ? countMax : min);
            int draws = Math.min(pool.size(), min + random.nextInt(max - min + 1));
            int size = data.getMaxSpellCount() != null ? data.getMaxSpellCount() : Math.max(1, fixed.size() + draws);
            ISpellContainerMutable container = ISpellContainer.create(size, !Boolean.FALSE.equals(data.getSpellWheel()),
                    !Boolean.FALSE.equals(data.getMustEquip())).mutableCopy();
            for (EquipmentSpellData spell : fixed) {
                add(container, spell.getId(), clamp(spell.usesTierLevel() ? tier : spell.getLevel(), spell.getMinLevel(), spell.getMaxLevel()),
                        spell.getIndex(), spell.isLocked());
            }
            for (int i = 0; i < draws; i++) {
                EquipmentWeightedSpellData spell = WeightedPick.pick(pool, EquipmentWeightedSpellData::getWeight, random);
                pool.remove(spell);
                Integer levelMin = spell.getMinLevel();
                Integer levelMax = spell.getMaxLevel();
                int level = tier;
                if (spell.getLevel() != null) {
                    level = spell.getLevel();
                } else if (levelMin != null || levelMax != null) {
                    int low = levelMin != null ? levelMin : 1;
                    level = low + random.nextInt(Math.max(low, levelMax != null ? levelMax : low) - low + 1);
                }
                add(container, spell.getId(), clamp(level, levelMin, levelMax), spell.getIndex(), spell.isLocked());
            }
            stack.set(ComponentRegistry.SPELL_CONTAINER, container.toImmutable());
        }

        /** An id the registry does not know is left out; a spell without an index takes the first free slot. */
        private static void add(ISpellContainerMutable container, String spellId, int level, Integer index, boolean locked) {
            AbstractSpell spell = SpellRegistry.getSpell(spellId);
            if (spell == SpellRegistry.none()) {
                HywLogger.LOGGER.warn("Unknown spell {} in an equipment spell container", spellId);
                return;
            }
            int slot = index != null ? index : -1;
            for (int i = 0; slot < 0 && i < container.getMaxSpellCount(); i++) {
                if (container.getSpellAtIndex(i).getSpell() == SpellRegistry.none()) {
                    slot = i;
                }
            }
            container.addSpellAtIndex(spell, level, slot, locked);
        }

        private static int clamp(int level, Integer min, Integer max) {
            return Math.max(min != null ? min : 1, max != null ? Math.min(max, level) : level);
        }

        static List<Component> spellLines(ItemStack spellbook) {
            ISpellContainer container = ISpellContainer.get(spellbook);
            List<Component> lines = new ArrayList<>();
            if (container != null) {
                for (SpellSlot slot : container.getActiveSpells()) {
                    lines.add(slot.getSpell().getDisplayName(null).append(" ")
                            .append(Component.translatable("ui.irons_spellbooks.level", slot.getLevel())));
                }
            }
            return lines;
        }
    }
}
