/*
 * Builds the tooltip lines that describe a mod unit: a race line, a unit type line, and optional
 * skill and extra lines looked up from translation keys. Each public builder first calls describe,
 * which combines a registry-id lookup, a fixed override table and instanceof checks on a live or
 * freshly created entity into a DescriptionSnapshot. The snapshot is then rendered into styled
 * Components, and addDetailLines appends any translated skill and extra text. When no entity is
 * available (no level given, or creation fails), role and body type come only from substrings of
 * the entity id, and weight and counter terms are left out.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.GalleyLayout;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;

public final class UnitDescriptionHelper {
    private static final String SKILL_KEY_PREFIX = "unit.hundred_years_war.skill.";
    private static final String EXTRA_KEY_PREFIX = "unit.hundred_years_war.extra.";
    private static final ChatFormatting TYPE_LABEL_COLOR = ChatFormatting.GREEN;
    private static final ChatFormatting TYPE_TERM_COLOR = ChatFormatting.YELLOW;
    private static final ChatFormatting TYPE_PUNCTUATION_COLOR = ChatFormatting.YELLOW;
    private static final ChatFormatting SKILL_COLOR = ChatFormatting.LIGHT_PURPLE;
    private static final ChatFormatting EXTRA_COLOR = ChatFormatting.AQUA;
    /**
     * Keyed by the full "namespace:path" id string and filled once by the static block below. A
     * non-null role or body type here replaces inference for that field, and a null field falls
     * back to inference.
     */
    private static final Map<String, DescriptorOverride> DESCRIPTOR_OVERRIDES = new HashMap<>();
    /**
     * Ids listed here get no unit type line at all, so they show only the race line and any skill
     * or extra lines. Their overrides in the static block still feed the snapshot but are never
     * rendered.
     */
    private static final Set<String> TYPE_LINE_HIDDEN_ENTITIES = Set.of(
            "hundred_years_war:lumberjack",
            "hundred_years_war:farmer",
            "hundred_years_war:breeder",
            "hundred_years_war:miner",
            "hundred_years_war:fisher",
            "hundred_years_war:porter",
            "hundred_years_war:craftsman"
    );
    /**
     * Read only by buildScrollDescriptionLines: these ids lose their skill line on scrolls, while
     * their extra line is still added.
     */
    private static final Set<String> SCROLL_SKILL_HIDDEN_ENTITIES = Set.of(
            "hundred_years_war:iron_mage",
            "hundred_years_war:hyw_skeleton_mage",
            "hundred_years_war:hyw_wither_skeleton_mage",
            "hundred_years_war:bandit_mage",
            "hundred_years_war:wood_elf_mage",
            "hundred_years_war:tacz_security_guard",
            "hundred_years_war:tacz_mercenary",
            "hundred_years_war:tacz_ct",
            "hundred_years_war:tacz_t"
    );

    static {
        // Static initializers run in textual order, so this block must stay below the
        // DESCRIPTOR_OVERRIDES declaration; moved above it, registerOverride would write into a
        // null map.
        registerOverride("hundred_years_war:priest", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:chinese_imperial_official", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:japanese_buddhist_monk", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:japanese_shinto_priest", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:iron_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:hyw_skeleton_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:hyw_wither_skeleton_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:bandit_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:wood_elf_mage", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:tacz_security_guard", CombatRole.RANGED, BodyType.INFANTRY);
        registerOverride("hundred_years_war:tacz_mercenary", CombatRole.RANGED, BodyType.INFANTRY);
        registerOverride("hundred_years_war:tacz_ct", CombatRole.RANGED, BodyType.INFANTRY);
        registerOverride("hundred_years_war:tacz_t", CombatRole.RANGED, BodyType.INFANTRY);
        registerOverride("hundred_years_war:bandit_demolitionist", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:bandit_beastmaster", CombatRole.SPECIAL, BodyType.INFANTRY);
        registerOverride("hundred_years_war:hyw_skeleton_archer", CombatRole.SPECIAL, BodyType.INFANTRY);
        // Forces a mounted archer to SPECIAL role and CAVALRY body regardless of any tag
        // interfaces its entity class carries.
        registerOverride("hundred_years_war:hyw_skeleton_mounted_archer", CombatRole.SPECIAL, BodyType.CAVALRY);
        registerOverride("hundred_years_war:english_light_cavalry", CombatRole.MELEE, BodyType.CAVALRY);
        registerOverride("hundred_years_war:english_armored_knight", CombatRole.MELEE, BodyType.CAVALRY);
        registerOverride("hundred_years_war:french_light_cavalry", CombatRole.MELEE, BodyType.CAVALRY);
        registerOverride("hundred_years_war:french_royal_knight", CombatRole.MELEE, BodyType.CAVALRY);
        registerOverride("hundred_years_war:hyw_horse", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:hyw_skeleton_horse", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:bandit_war_hound", CombatRole.MELEE, BodyType.UNIT);
        registerOverride("hundred_years_war:lumberjack", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:farmer", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:breeder", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:miner", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:fisher", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:porter", CombatRole.SPECIAL, BodyType.UNIT);
        registerOverride("hundred_years_war:craftsman", CombatRole.SPECIAL, BodyType.UNIT);
    }

    private UnitDescriptionHelper() {
    }

    /**
     * Uses only the registry id, never an entity, so an unregistered type gets the "mercenary"
     * fallback from inferRaceId.
     */
    public static String getRaceId(EntityType<?> entityType) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        return inferRaceId(entityId);
    }

    /**
     * Shows skill and extra lines, and shows the race line for every type except player-scale
     * galley ids, which isShipType detects.
     */
    public static List<Component> buildDescriptionLines(EntityType<?> entityType, @Nullable Level level) {
        return buildDescriptionLines(entityType, level, true, true, !isShipType(entityType));
    }

    public static List<Component> buildScrollDescriptionLines(EntityType<?> entityType, @Nullable Level level) {
        return buildScrollDescriptionLines(entityType, level, true);
    }

    /**
     * An id that cannot be resolved still gets includeSkill true; only ids listed in
     * SCROLL_SKILL_HIDDEN_ENTITIES drop the skill line, and the extra line is always requested.
     */
    public static List<Component> buildScrollDescriptionLines(EntityType<?> entityType, @Nullable Level level, boolean includeRace) {
        if (entityType == null) {
            return List.of();
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        boolean includeSkill = entityId == null || !SCROLL_SKILL_HIDDEN_ENTITIES.contains(entityId.toString());
        return buildDescriptionLines(entityType, level, includeSkill, true, includeRace);
    }

    /**
     * Lines are always added in this order: race, type, skill, extra. A null type is answered with
     * an empty mutable list, unlike the public overloads, which return List.of().
     */
    private static List<Component> buildDescriptionLines(
            EntityType<?> entityType,
            @Nullable Level level,
            boolean includeSkill,
            boolean includeExtra,
            boolean includeRace
    ) {
        List<Component> lines = new ArrayList<>();
        if (entityType == null) {
            return lines;
        }

        // With a non-null level this creates a throwaway entity only so that instanceof checks can
        // see its tag interfaces; this code never adds that entity to the level.
        DescriptionSnapshot snapshot = describe(entityType, level);
        if (includeRace) {
            lines.add(buildRaceLine(snapshot.raceId()));
        }
        Component typeLine = buildUnitTypeLine(snapshot);
        if (typeLine != null) {
            lines.add(typeLine);
        }
        addDetailLines(lines, entityType, includeSkill, includeExtra);
        return lines;
    }

    /**
     * Describes a live entity rather than a preview. Galleys are recognised by instanceof here,
     * while the EntityType overload recognises ships by id through isShipType.
     */
    public static List<Component> buildDescriptionLines(@Nullable Entity entity) {
        if (entity == null) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        DescriptionSnapshot snapshot = describe(entity.getType(), entity.level(), entity);
        // Galleys get no race line, but they still get a type line and detail lines.
        if (!(entity instanceof AbstractGalleyEntity)) {
            lines.add(buildRaceLine(snapshot.raceId()));
        }
        Component typeLine = buildUnitTypeLine(snapshot);
        if (typeLine != null) {
            lines.add(typeLine);
        }
        addDetailLines(lines, entity.getType(), true, true);
        return lines;
    }

    /**
     * True only when the namespace is hundred_years_war and GalleyLayout accepts the path; a null
     * type or an unregistered id gives false.
     */
    private static boolean isShipType(@Nullable EntityType<?> entityType) {
        if (entityType == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        return id != null && "hundred_years_war".equals(id.getNamespace()) && GalleyLayout.isPlayerScale(id.getPath());
    }

    /**
     * The appended race name carries no style of its own, so it renders with the green set on the
     * prefix.
     */
    public static Component buildRaceLine(String raceId) {
        return Component.translatable("tooltip.hundred_years_war.unit.race_prefix")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.translatable(HywRaceRegistry.getTranslationKey(raceId)));
    }

    /**
     * Creates a preview entity when level is non-null, then returns null for hidden ids in the
     * same way as the snapshot overload.
     */
    @Nullable
    public static Component buildUnitTypeLine(EntityType<?> entityType, @Nullable Level level) {
        return buildUnitTypeLine(describe(entityType, level));
    }

    @Nullable
    public static Component buildUnitTypeLine(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        return buildUnitTypeLine(describe(entity.getType(), entity.level(), entity));
    }

    /**
     * A null level, or a null result from create, yields a null entity; describe then falls back
     * to id-only inference.
     */
    private static DescriptionSnapshot describe(EntityType<?> entityType, @Nullable Level level) {
        Entity previewEntity = level == null ? null : entityType.create(level);
        return describe(entityType, level, previewEntity);
    }

    /**
     * Each of role and body type is taken separately from the override when present and non-null,
     * otherwise it is inferred. Both inferCombatRole and inferBodyType always return a value, so
     * the snapshot always has a body type.
     */
    private static DescriptionSnapshot describe(EntityType<?> entityType, @Nullable Level level, @Nullable Entity entity) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        String raceId = inferRaceId(entityId);
        DescriptorOverride override = entityId == null ? null : DESCRIPTOR_OVERRIDES.get(entityId.toString());
        CombatRole combatRole = override != null && override.role() != null
                ? override.role()
                : inferCombatRole(entityId, entity);
        BodyType bodyType = override != null && override.bodyType() != null
                ? override.bodyType()
                : inferBodyType(entityId, entity);
        boolean hideTypeLine = entityId != null && TYPE_LINE_HIDDEN_ENTITIES.contains(entityId.toString());

        // Both flags can be true at once; buildUnitTypeLine then shows only the light term.
        boolean light = entity instanceof LightUnit;
        boolean heavy = entity instanceof HeavyUnit;
        EnumSet<CounterType> counters = entity == null ? EnumSet.noneOf(CounterType.class) : inferCounters(entity);

        return new DescriptionSnapshot(raceId, light, heavy, combatRole, bodyType, counters, hideTypeLine);
    }

    /**
     * The checks run in priority order: SiegeUnit comes before RangedUnit, so a siege engine that
     * is also ranged reads SPECIAL, and any other BaseCombatEntity reads MELEE. Id substrings are
     * used only when the entity matched none of these or is absent.
     */
    private static CombatRole inferCombatRole(@Nullable ResourceLocation entityId, @Nullable Entity entity) {
        if (entity instanceof SiegeUnit) {
            return CombatRole.SPECIAL;
        }

        if (entity instanceof RangedUnit) {
            return CombatRole.RANGED;
        }

        if (entity instanceof BaseCombatEntity) {
            return CombatRole.MELEE;
        }

        // With no entity and no id there is nothing to match, so SPECIAL is returned rather than
        // the MELEE default.
        if (entityId == null) {
            return CombatRole.SPECIAL;
        }

        String path = entityId.getPath();
        // Ranged substrings are tested before siege substrings, so a path such as "siege_crossbow"
        // resolves to RANGED.
        if (path.contains("archer")
                || path.contains("crossbow")
                || path.contains("handgonne")
                || path.contains("matchlock")) {
            return CombatRole.RANGED;
        }

        // Substring matches such as "cannon" also catch longer names like "hand_cannon";
        // soul_coffin alone needs an exact match.
        if (path.contains("siege")
                || path.contains("bombard")
                || path.contains("cannon")
                || path.contains("mangonels")
                || path.contains("trebuchets")
                || path.contains("springald")
                || path.contains("ribauldequin")
                || path.contains("nest_of_bees")
                || path.contains("battering_ram")
                || path.contains("culverin")
                || path.equals("soul_coffin")) {
            return CombatRole.SPECIAL;
        }

        // Any unmatched path, for example "bandit_swordsman" with no entity, defaults to MELEE.
        return CombatRole.MELEE;
    }

    /**
     * SIEGE can only come from a SiegeUnit instance; without an entity, a siege id falls through
     * to UNIT. Cavalry substrings are the only id-based route to a non-UNIT body.
     */
    private static BodyType inferBodyType(@Nullable ResourceLocation entityId, @Nullable Entity entity) {
        if (entity instanceof SiegeUnit) {
            return BodyType.SIEGE;
        }

        if (entity instanceof CavalryUnit) {
            return BodyType.CAVALRY;
        }

        if (entity instanceof BaseCombatEntity) {
            return BodyType.INFANTRY;
        }

        if (entityId == null) {
            return BodyType.UNIT;
        }

        String path = entityId.getPath();
        // For example, "english_lancer" with no entity gives CAVALRY, while "hyw_horse" gives
        // UNIT.
        if (path.contains("mounted") || path.contains("cavalry") || path.contains("lancer")) {
            return BodyType.CAVALRY;
        }
        if (path.contains("horse") || path.contains("hound")) {
            return BodyType.UNIT;
        }
        return BodyType.UNIT;
    }

    /**
     * Returns an empty set when the entity implements no Counter interface. EnumSet iterates in
     * enum declaration order, so the rendered list always runs LIGHT, HEAVY, RANGED, CAVALRY,
     * SIEGE, whatever order these checks use.
     */
    private static EnumSet<CounterType> inferCounters(Entity entity) {
        EnumSet<CounterType> counters = EnumSet.noneOf(CounterType.class);
        if (entity instanceof CounterLight) {
            counters.add(CounterType.LIGHT);
        }
        if (entity instanceof CounterHeavy) {
            counters.add(CounterType.HEAVY);
        }
        if (entity instanceof CounterRanged) {
            counters.add(CounterType.RANGED);
        }
        if (entity instanceof CounterCavalry) {
            counters.add(CounterType.CAVALRY);
        }
        if (entity instanceof CounterSiege) {
            counters.add(CounterType.SIEGE);
        }
        return counters;
    }

    /**
     * Prefix tests run in order and the first match wins. For example, "hyw_skeleton_archer" gives
     * "undead", "hyw_horse" matches nothing and gives "mercenary", and "desert_raider" is matched
     * without an underscore, so "desert_raiders" also gives "desert_raider".
     */
    private static String inferRaceId(@Nullable ResourceLocation entityId) {
        if (entityId == null) {
            return "mercenary";
        }
        String path = entityId.getPath();
        if (path.startsWith("bandit_")) {
            return "bandit";
        }
        if (path.startsWith("desert_raider")) {
            return "desert_raider";
        }
        if (path.startsWith("wood_elf_")) {
            return "wood_elf";
        }
        if (path.startsWith("chinese_")) {
            return "chinese";
        }
        if (path.startsWith("japanese_")) {
            return "japanese";
        }
        if (path.startsWith("english_")) {
            return "english";
        }
        if (path.startsWith("french_")) {
            return "french";
        }
        if (path.startsWith("tacz_")) {
            return "tacz";
        }
        if (path.equals("undead_lord")
                || path.equals("soul_coffin")
                || path.startsWith("hyw_skeleton")
                || path.startsWith("hyw_wither_skeleton")
                || path.startsWith("hyw_zombie")
                || path.startsWith("hyw_fast_zombie")
                || path.startsWith("hyw_giant")) {
            return "undead";
        }
        return "mercenary";
    }

    /**
     * Built as: prefix, optional weight term, role term unless the body is SIEGE, body term,
     * optional counter list, suffix, with a term separator after weight and role. For a light
     * ranged infantry countering cavalry and siege this yields prefix, Light, separator, Ranged,
     * separator, Infantry, punctuation, counter prefix, Cavalry, counter separator, Siege, suffix.
     */
    @Nullable
    private static Component buildUnitTypeLine(DescriptionSnapshot snapshot) {
        // Hidden ids produce null, and every caller skips adding the line when it gets null.
        if (snapshot.bodyType() == null || snapshot.hideTypeLine()) {
            return null;
        }

        MutableComponent line = Component.translatable("tooltip.hundred_years_war.unit.type_prefix")
                .withStyle(TYPE_LABEL_COLOR);

        if (snapshot.light()) {
            line.append(styled("tooltip.hundred_years_war.unit.weight.light"));
            appendTermSeparator(line);
        } else if (snapshot.heavy()) {
            line.append(styled("tooltip.hundred_years_war.unit.weight.heavy"));
            appendTermSeparator(line);
        }

        // A siege body shows no role term, so its line reads weight (if any) then the siege body
        // term.
        if (snapshot.bodyType() != BodyType.SIEGE && snapshot.combatRole() != CombatRole.NONE) {
            line.append(styled(snapshot.combatRole().translationKey()));
            appendTermSeparator(line);
        }

        line.append(styled(snapshot.bodyType().translationKey()));

        if (!snapshot.counters().isEmpty()) {
            line.append(Component.translatable("tooltip.hundred_years_war.unit.counter_punctuation").withStyle(TYPE_PUNCTUATION_COLOR));
            line.append(Component.translatable("tooltip.hundred_years_war.unit.counter_prefix").withStyle(TYPE_LABEL_COLOR));
            // The flag places a counter separator only between terms, never before the first one.
            boolean first = true;
            for (CounterType counter : snapshot.counters()) {
                if (!first) {
                    line.append(Component.translatable("tooltip.hundred_years_war.unit.counter_separator").withStyle(TYPE_PUNCTUATION_COLOR));
                }
                line.append(styled(counter.translationKey()));
                first = false;
            }
        }

        line.append(Component.translatable("tooltip.hundred_years_war.unit.line_suffix").withStyle(TYPE_PUNCTUATION_COLOR));
        return line;
    }

    private static void appendTermSeparator(MutableComponent line) {
        line.append(Component.translatable("tooltip.hundred_years_war.unit.term_separator").withStyle(TYPE_TERM_COLOR));
    }

    private static MutableComponent styled(String translationKey) {
        return Component.translatable(translationKey).withStyle(TYPE_TERM_COLOR);
    }

    /**
     * An unregistered type gets no skill or extra lines. The skill line is always added before the
     * extra line when both are present.
     */
    private static void addDetailLines(List<Component> lines, EntityType<?> entityType, boolean includeSkill, boolean includeExtra) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        if (entityId == null) {
            return;
        }

        List<String> candidates = getDescriptionKeyCandidates(entityId);
        if (includeSkill) {
            addIfTranslated(lines, SKILL_KEY_PREFIX, candidates, "tooltip.hundred_years_war.unit.skill_prefix", SKILL_COLOR);
        }
        if (includeExtra) {
            addIfTranslated(lines, EXTRA_KEY_PREFIX, candidates, "tooltip.hundred_years_war.unit.extra_prefix", EXTRA_COLOR);
        }
    }

    /**
     * The full path is tried first, then the path with "hyw_" stripped; for example
     * "hyw_skeleton_mage" yields "hyw_skeleton_mage" and then "skeleton_mage".
     */
    private static List<String> getDescriptionKeyCandidates(ResourceLocation entityId) {
        List<String> candidates = new ArrayList<>();
        String path = entityId.getPath();
        candidates.add(path);
        if (path.startsWith("hyw_")) {
            candidates.add(path.substring("hyw_".length()));
        }
        return candidates;
    }

    /**
     * Adds at most one line: the first candidate whose key resolves to text. If no candidate has a
     * translation, nothing is added. The prefix and the resolved text share the same color.
     */
    private static void addIfTranslated(
            List<Component> lines,
            String keyPrefix,
            List<String> candidates,
            String prefixTranslationKey,
            ChatFormatting color
    ) {
        for (String candidate : candidates) {
            String translationKey = keyPrefix + candidate;
            Component component = Component.translatable(translationKey);
            // A missing translation resolves to the key itself
            if (!component.getString().equals(translationKey)) {
                lines.add(Component.translatable(prefixTranslationKey)
                        .withStyle(color)
                        .append(component.copy().withStyle(color)));
                return;
            }
        }
    }

    private static void registerOverride(String entityId, CombatRole role, BodyType bodyType) {
        DESCRIPTOR_OVERRIDES.put(entityId, new DescriptorOverride(role, bodyType));
    }

    /**
     * NONE has an empty key; buildUnitTypeLine never renders it, so the empty key is never
     * translated.
     */
    private enum CombatRole {
        NONE(""),
        MELEE("tooltip.hundred_years_war.unit.role.melee"),
        RANGED("tooltip.hundred_years_war.unit.role.ranged"),
        SPECIAL("tooltip.hundred_years_war.unit.role.special");

        private final String translationKey;

        CombatRole(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return this.translationKey;
        }
    }

    /**
     * SIEGE is assigned only through inferBodyType for SiegeUnit entities, and it suppresses the
     * role term on the type line.
     */
    private enum BodyType {
        INFANTRY("tooltip.hundred_years_war.unit.body.infantry"),
        CAVALRY("tooltip.hundred_years_war.unit.body.cavalry"),
        UNIT("tooltip.hundred_years_war.unit.body.unit"),
        SIEGE("tooltip.hundred_years_war.unit.body.siege");

        private final String translationKey;

        BodyType(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return this.translationKey;
        }
    }

    /**
     * Declaration order here sets the display order of counter terms, because the snapshot holds
     * them in an EnumSet.
     */
    private enum CounterType {
        LIGHT("tooltip.hundred_years_war.unit.target.light"),
        HEAVY("tooltip.hundred_years_war.unit.target.heavy"),
        RANGED("tooltip.hundred_years_war.unit.target.ranged"),
        CAVALRY("tooltip.hundred_years_war.unit.target.cavalry"),
        SIEGE("tooltip.hundred_years_war.unit.target.siege");

        private final String translationKey;

        CounterType(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return this.translationKey;
        }
    }

    /**
     * Either field may be null, in which case describe infers that field on its own.
     */
    private record DescriptorOverride(@Nullable CombatRole role, @Nullable BodyType bodyType) {
    }

    /**
     * Built by describe for each call and read only by buildUnitTypeLine and the race line
     * builders; raceId and bodyType are never null when describe builds it.
     */
    private record DescriptionSnapshot(
            String raceId,
            boolean light,
            boolean heavy,
            CombatRole combatRole,
            BodyType bodyType,
            EnumSet<CounterType> counters,
            boolean hideTypeLine
    ) {
    }
}
