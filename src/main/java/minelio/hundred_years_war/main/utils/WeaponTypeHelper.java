/*
 * Sorts item stacks into weapon families: sword, axe, bow, crossbow, pike, lance, shield, and one-
 * or two-handed melee. Each family test returns false for an empty stack and stops at its first
 * match. It checks, in order, this mod's datapack tags, vanilla item classes and tags, and finally
 * substrings of the registry id. Items in the magistuarmory namespace are also inspected by
 * reflection (class hierarchy, a "type" field with its getTwoHanded method, and setRaised), and
 * each per-class lookup is remembered in static maps shared by all callers. isSameWeaponType and
 * isSingleHandedMeleeWeapon combine the single-family tests.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;

import minelio.hundred_years_war.main.item.PikeItem;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * 武器类型判定工具类
 */
public class WeaponTypeHelper {
    /**
     * Datapack tags in the hundred_years_war namespace let items join a family without code
     * changes. The axe, crossbow, pike and lance tests check their tag first, so a tagged item
     * matches whatever its class or id.
     */
    private static final TagKey<Item> COMPAT_AXES = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("hundred_years_war", "weapons/axes"));
    private static final TagKey<Item> COMPAT_POLEARMS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("hundred_years_war", "weapons/polearms"));
    private static final TagKey<Item> COMPAT_CROSSBOWS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("hundred_years_war", "weapons/crossbows"));
    private static final TagKey<Item> COMPAT_LANCES = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("hundred_years_war", "weapons/lances"));
    private static final String MAGISTU_ARMORY_NAMESPACE = "magistuarmory";
    private static final String MAGISTU_ARMORY_LANCE_CLASS = "com.magistuarmory.item.LanceItem";
    private static final String MAGISTU_ARMORY_WEAPON_TYPE_FIELD = "type";
    /**
     * Lower-case substrings matched with contains against the item's registry path in
     * isTwoHandedWeapon. For example "iron_greatsword" hits "greatsword", and "wooden_pike_charge"
     * hits "pike". Any hit leads to the same attack-damage check, so the order of entries does not
     * change the result.
     */
    private static final String[] TWO_HANDED_ITEM_PATH_KEYWORDS = {
            "two_handed",
            "twohanded",
            "greatsword",
            "bastardsword",
            "bastard_sword",
            "claymore",
            "zweihander",
            "flamebladedsword",
            "flame_blade",
            "lochaber",
            "halberd",
            "concavehalberd",
            "lucernhammer",
            "lucerne_hammer",
            "guisarme",
            "ranseur",
            "ahlspiess",
            "estoc",
            "noble_sword",
            "pike",
            "glaive",
            "polearm",
            "great_axe",
            "greataxe",
            "scythe",
            "nodachi",
            "tachi"
    };
    /**
     * Remembers, per concrete item class, whether that class or a superclass carries the lance
     * class name, so the hierarchy walk runs once per class.
     */
    private static final Map<Class<?>, Boolean> MAGISTU_ARMORY_LANCE_CLASS_CACHE = new HashMap<>();
    /**
     * Optional.empty() records a lookup that failed, so later calls for that class skip the
     * reflection search as well.
     */
    private static final Map<Class<?>, Optional<Field>> MAGISTU_ARMORY_WEAPON_TYPE_FIELD_CACHE = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> MAGISTU_ARMORY_TWO_HANDED_METHOD_CACHE = new HashMap<>();
    /**
     * Found setRaised methods are kept here and classes without one in the set below. A map lookup
     * alone returns null both for "not yet searched" and for "searched, absent".
     */
    private static final Map<Class<?>, Method> MAGISTU_ARMORY_SET_RAISED_CACHE = new HashMap<>();
    private static final Set<Class<?>> MAGISTU_ARMORY_SET_RAISED_MISSING = new HashSet<>();

    /**
     * 获取物品的注册名称
     * @param itemStack 物品堆
     * @return 物品注册名，如果获取失败返回null
     */
    public static String getItemRegistryName(ItemStack itemStack) {
        // An empty stack gives null, as does an item with no registry key, so callers must
        // null-check before substring tests.
        if (itemStack.isEmpty()) {
            return null;
        }
        // Gives the full "namespace:path" string, so later contains tests can match text in either
        // part.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        return itemId != null ? itemId.toString() : null;
    }

    /**
     * Same null rules as getItemRegistryName, but returns only the namespace part.
     */
    public static String getItemNamespace(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return null;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        return itemId != null ? itemId.getNamespace() : null;
    }

    /**
     * Same null rules, returning only the path. The charge and two-handed tests match against
     * this.
     */
    public static String getItemPath(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return null;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        return itemId != null ? itemId.getPath() : null;
    }

    /**
     * 判定是否是剑类型武器
     * 包括：原版剑、TConstruct剑/刀、Tetra剑、镰刀剑、细剑等
     */
    public static boolean isSwordLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }
        
        // Checks run from cheapest and most specific to id substrings. The first that succeeds
        // returns true.
        Item item = itemStack.getItem();
        
        // 官方剑类
        if (item instanceof SwordItem && !(item instanceof PikeItem)) {
            // A PikeItem is kept out of this class check, so pikes are not counted as swords here.
            return true;
        }

        // Any id containing "sickle_sword" or "rapier" counts as a sword whatever its class.
        if (isSickleSwordLikeWeapon(itemStack) || isRapierLikeWeapon(itemStack)) {
            return true;
        }
        
        // 检查是否在 swords tag 中
        if (itemStack.is(ItemTags.SWORDS)) {
            return true;
        }
        
        // TConstruct 剑/刀检测
        String id = getItemRegistryName(itemStack);
        // Substring tests run over the whole id, so "tconstruct" may sit in the namespace while
        // "sword" or "blade" sits in the path.
        if (id != null) {
            if (id.contains("tconstruct") && (id.contains("sword") || id.contains("blade"))) {
                return true;
            }

            // Tetra 模块化剑
            if ("tetra:modular_sword".equals(id)) {
                return true;
            }
        }
        
        return false;
    }

    public static boolean isSickleSwordLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        String id = getItemRegistryName(itemStack);
        return id != null && id.contains("sickle_sword");
    }

    public static boolean isRapierLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        String id = getItemRegistryName(itemStack);
        return id != null && id.contains("rapier");
    }

    /**
     * 判定是否是斧头类型武器
     * 包括：原版斧头、TConstruct斧头、Tetra模块化斧等
     */
    public static boolean isAxeLikeWeapon(ItemStack itemStack) {
        // The compat tag is checked before the vanilla class and tag, then the id rules.
        if (itemStack.isEmpty()) {
            return false;
        }

        // Datapack axe tag
        if (itemStack.is(COMPAT_AXES)) {
            return true;
        }
        
        Item item = itemStack.getItem();
        
        // 官方斧头
        if (item instanceof AxeItem) {
            return true;
        }
        
        // 检查是否在 axes tag 中
        if (itemStack.is(ItemTags.AXES)) {
            return true;
        }

        // TConstruct 斧头检测 + Tetra modular axe variants
        String id = getItemRegistryName(itemStack);
        if (id != null) {
            // Any id containing both "tconstruct" and "axe" counts as an axe.
            if (id.contains("tconstruct") && id.contains("axe")) {
                return true;
            }

            if ("tetra:modular_double".equals(id) || "tetra:modular_single".equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判定是否是弓类型武器
     * 包括：原版弓、其他mod的弓
     */
    public static boolean isBowLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }
        
        Item item = itemStack.getItem();
        
        // 官方弓
        if (item instanceof BowItem) {
            return true;
        }
        
        // 检查是否是 ProjectileWeaponItem（排除弩）
        if (item instanceof ProjectileWeaponItem && !(item instanceof CrossbowItem)) {
            // Any ProjectileWeaponItem that is not a CrossbowItem counts as a bow, which covers
            // launchers that subclass it.
            return true;
        }

        // TConstruct 弓/弩检测
        String id = getItemRegistryName(itemStack);
        // "crossbow" contains "bow", so a tconstruct crossbow id passes here too. Such an item is
        // both bow-like and crossbow-like.
        if (id != null && id.contains("tconstruct") && (id.contains("bow") || id.contains("crossbow"))) {
            return true;
        }

        return false;
    }

    /**
     * 判定是否是弩类型武器
     * 包括：原版弩、其他mod的弩
     */
    public static boolean isCrossbowLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        if (itemStack.is(COMPAT_CROSSBOWS)) {
            return true;
        }
        
        Item item = itemStack.getItem();
        
        // 官方弩
        if (item instanceof CrossbowItem) {
            return true;
        }

        // TConstruct 弩检测
        String id = getItemRegistryName(itemStack);
        if (id != null && id.contains("tconstruct") && id.contains("crossbow")) {
            return true;
        }

        return false;
    }

    /**
     * 判定是否是长矛类型武器
     */
    public static boolean isPikeLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        if (itemStack.is(COMPAT_POLEARMS)) {
            return true;
        }

        Item item = itemStack.getItem();
        if (item instanceof PikeItem) {
            return true;
        }

        return false;
    }

    /**
     * True for every lance, and for a PikeItem whose path ends in "pike_charge". && binds tighter
     * than ||, so the path test applies only to the pike branch. For example, a PikeItem at
     * "x:iron_pike" gives false.
     */
    public static boolean isChargeOnlyWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        String path = getItemPath(stack);
        return isLanceLikeWeapon(stack)
                || stack.getItem() instanceof PikeItem && path != null && path.endsWith("pike_charge");
    }

    /**
     * 判定是否是骑兵矛类型武器
     */
    public static boolean isLanceLikeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        if (itemStack.is(COMPAT_LANCES)) {
            return true;
        }

        // This mod's four lances are matched by Item identity, not by tag or id.
        boolean isLance = itemStack.is(HywItemRegistry.WOODEN_LANCE.get()) ||
                itemStack.is(HywItemRegistry.IRON_LANCE.get()) ||
                itemStack.is(HywItemRegistry.GOLDEN_LANCE.get()) ||
                itemStack.is(HywItemRegistry.DIAMOND_LANCE.get());

        if (isLance) {
            return true;
        }

        // The reflection-based check runs before the plain id substring fallback.
        if (isMagistuarmoryLance(itemStack)) {
            return true;
        }

        String id = getItemRegistryName(itemStack);
        if (id != null && id.contains("tconstruct") && id.contains("lance")) {
            return true;
        }

        return false;
    }

    public static boolean isMagistuarmoryLance(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // The class test catches lance subclasses from any namespace. Otherwise the item must be
        // in the magistuarmory namespace and have "lance" in its path.
        if (isMagistuarmoryLanceClass(itemStack.getItem().getClass())) {
            return true;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        return itemId != null && MAGISTU_ARMORY_NAMESPACE.equals(itemId.getNamespace()) && itemId.getPath().contains("lance");
    }

    public static void ensureMagistuarmoryLanceRaised(ItemStack itemStack, LivingEntity holder) {
        // Returns without effect unless there is a holder and the stack is a magistuarmory lance.
        if (holder == null || itemStack.isEmpty() || !isMagistuarmoryLance(itemStack)) {
            return;
        }

        ItemStack mainHandStack = holder.getMainHandItem();
        // The main hand only needs the same Item, not the same stack instance, so a copy of the
        // stack still qualifies.
        if (mainHandStack.isEmpty() || mainHandStack.getItem() != itemStack.getItem()) {
            return;
        }

        if (ItemStackNbtCompat.hasTag(mainHandStack)) {
            CompoundTag tag = ItemStackNbtCompat.getTag(mainHandStack);
            // A stored "raised" value of 1 means the lance is already raised, so the reflective
            // call is skipped.
            if (tag != null && tag.contains("raised") && tag.getInt("raised") == 1) {
                return;
            }
        }

        Class<?> itemClass = itemStack.getItem().getClass();
        Method method = MAGISTU_ARMORY_SET_RAISED_CACHE.get(itemClass);
        // The method is searched for only once per class. A hit goes into the cache map and a miss
        // into the missing set. getMethod sees only public methods, including inherited ones.
        if (method == null && !MAGISTU_ARMORY_SET_RAISED_MISSING.contains(itemClass)) {
            try {
                method = itemClass.getMethod("setRaised", LivingEntity.class, boolean.class);
            } catch (NoSuchMethodException ignored) {
                method = null;
            }

            if (method != null) {
                MAGISTU_ARMORY_SET_RAISED_CACHE.put(itemClass, method);
            } else {
                MAGISTU_ARMORY_SET_RAISED_MISSING.add(itemClass);
            }
        }

        if (method == null) {
            return;
        }

        try {
            // The method is called on the shared Item instance with raised=true. Any exception
            // from reflection or from the method is swallowed, leaving the lance as it was.
            method.invoke(itemStack.getItem(), holder, true);
        } catch (Exception ignored) {
        }
    }

    private static boolean isMagistuarmoryLanceClass(Class<?> itemClass) {
        Boolean cached = MAGISTU_ARMORY_LANCE_CLASS_CACHE.get(itemClass);
        if (cached != null) {
            return cached;
        }

        // Superclass names are compared as strings, so the lance class never has to be loaded or
        // present for this to work.
        for (Class<?> currentClass = itemClass; currentClass != null; currentClass = currentClass.getSuperclass()) {
            if (MAGISTU_ARMORY_LANCE_CLASS.equals(currentClass.getName())) {
                MAGISTU_ARMORY_LANCE_CLASS_CACHE.put(itemClass, true);
                return true;
            }
        }

        MAGISTU_ARMORY_LANCE_CLASS_CACHE.put(itemClass, false);
        return false;
    }

    /**
     * 判定是否是盾牌类型物品
     */
    public static boolean isShieldLikeItem(ItemStack itemStack) {
        // Only the ShieldItem class and tconstruct ids containing "shield" count. No tag is
        // consulted.
        if (itemStack.isEmpty()) {
            return false;
        }
        
        Item item = itemStack.getItem();
        
        // 官方盾牌
        if (item instanceof ShieldItem) {
            return true;
        }
        
        // TConstruct 盾牌检测
        String id = getItemRegistryName(itemStack);
        if (id != null && id.contains("tconstruct") && id.contains("shield")) {
            return true;
        }
        
        return false;
    }

    public static boolean isSingleHandedMeleeWeapon(ItemStack stack) {
        // Needs a main-hand attack-damage modifier and membership in none of the two-handed,
        // lance, bow, crossbow or shield families. An iron sword passes, while a bow or an item
        // with no damage modifier fails.
        return !stack.isEmpty()
                && hasAttackDamageAttribute(stack)
                && !isTwoHandedWeapon(stack)
                && !isLanceLikeWeapon(stack)
                && !isBowLikeWeapon(stack)
                && !isCrossbowLikeWeapon(stack)
                && !isShieldLikeItem(stack);
    }

    /**
     * 判定是否是双手武器
     */
    public static boolean isTwoHandedWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return false;
        }

        // The magistuarmory type lookup and PikeItem decide first. Keyword matching on the path is
        // the fallback.
        if (isMagistuarmoryTwoHandedWeapon(itemStack)) {
            return true;
        }

        if (itemStack.getItem() instanceof PikeItem) {
            return true;
        }

        String itemPath = getItemPath(itemStack);
        if (itemPath == null) {
            return false;
        }

        String normalizedPath = itemPath.toLowerCase(Locale.ROOT);
        for (String keyword : TWO_HANDED_ITEM_PATH_KEYWORDS) {
            if (normalizedPath.contains(keyword)) {
                // The first keyword hit decides the result. A path match alone is not enough: the
                // item must also add main-hand attack damage.
                return hasAttackDamageAttribute(itemStack);
            }
        }

        return false;
    }

    private static boolean isMagistuarmoryTwoHandedWeapon(ItemStack itemStack) {
        // Items outside the magistuarmory namespace skip all reflection here.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
        if (itemId == null || !MAGISTU_ARMORY_NAMESPACE.equals(itemId.getNamespace())) {
            return false;
        }

        // The field is looked up once per item class and remembered, including a failed search.
        Optional<Field> typeField = MAGISTU_ARMORY_WEAPON_TYPE_FIELD_CACHE.computeIfAbsent(itemStack.getItem().getClass(), itemClass ->
                findField(itemClass, MAGISTU_ARMORY_WEAPON_TYPE_FIELD));
        if (typeField.isEmpty()) {
            return false;
        }

        try {
            // The field is read from the Item instance, so all stacks of one item share the
            // answer. A null value counts as not two-handed.
            Object weaponType = typeField.get().get(itemStack.getItem());
            if (weaponType == null) {
                return false;
            }

            // getTwoHanded is cached per class of the type object, not per item class.
            Optional<Method> getTwoHanded = MAGISTU_ARMORY_TWO_HANDED_METHOD_CACHE.computeIfAbsent(weaponType.getClass(), typeClass ->
                    findNoArgMethod(typeClass, "getTwoHanded"));
            if (getTwoHanded.isEmpty()) {
                return false;
            }

            Object value = getTwoHanded.get().invoke(weaponType);
            // Any Number above zero counts. A return of 2 gives true, 0 gives false, and a
            // non-Number such as a Boolean gives false.
            return value instanceof Number number && number.intValue() > 0;
        } catch (Exception ignored) {
            // Any reflective failure, including an exception thrown inside getTwoHanded, is
            // treated as one-handed.
            return false;
        }
    }

    private static Optional<Field> findField(Class<?> itemClass, String fieldName) {
        Class<?> current = itemClass;
        while (current != null) {
            try {
                // getDeclaredField sees only one class, so a NoSuchFieldException moves the search
                // to the superclass until Object has been tried.
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return Optional.of(field);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Exception ignored) {
                // Any other failure, such as setAccessible being refused, ends the search with
                // empty rather than trying superclasses.
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private static Optional<Method> findNoArgMethod(Class<?> typeClass, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included. setAccessible is still
            // applied before the method is returned for invoke.
            Method method = typeClass.getMethod(methodName);
            method.setAccessible(true);
            return Optional.of(method);
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * 判定两把武器是否是同类型
     * @param item1 武器1
     * @param item2 武器2
     * @return 如果是同类型返回true
     */
    public static boolean isSameWeaponType(ItemStack item1, ItemStack item2) {
        if (item1.isEmpty() || item2.isEmpty()) {
            return false;
        }
        
        // 检查剑类型
        if (isSwordLikeWeapon(item1) && isSwordLikeWeapon(item2)) {
            // Families are tried in a fixed order, and the first one both stacks share returns
            // true. An item in two families can match a partner through either one. For example,
            // two tconstruct crossbows match at the bow step.
            return true;
        }
        
        // 检查长矛类型
        if (isPikeLikeWeapon(item1) && isPikeLikeWeapon(item2)) {
            return true;
        }
        
        // 检查弓类型
        if (isBowLikeWeapon(item1) && isBowLikeWeapon(item2)) {
            return true;
        }
        
        // 检查斧头类型
        if (isAxeLikeWeapon(item1) && isAxeLikeWeapon(item2)) {
            return true;
        }
        
        // 检查弩类型
        if (isCrossbowLikeWeapon(item1) && isCrossbowLikeWeapon(item2)) {
            return true;
        }
        
        // 检查骑兵矛类型
        if (isLanceLikeWeapon(item1) && isLanceLikeWeapon(item2)) {
            return true;
        }
        
        // 检查盾牌类型
        if (isShieldLikeItem(item1) && isShieldLikeItem(item2)) {
            return true;
        }
        
        return false;
    }

    private static boolean hasAttackDamageAttribute(ItemStack itemStack) {
        try {
            // A one-element array lets the lambda record a hit, because a captured local cannot be
            // reassigned.
            final boolean[] hasAttackDamage = {false};
            
            // Only modifiers for the main-hand slot are inspected, so damage granted in other
            // slots does not count.
            itemStack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                if (attribute.equals(Attributes.ATTACK_DAMAGE)) {
                    hasAttackDamage[0] = true;
                }
            });
            
            return hasAttackDamage[0];
        } catch (Exception e) {
            // A failure while reading modifiers counts as having no attack damage.
            return false;
        }
    }

    /**
     * An item counts as a tool if it is a DiggerItem or sits in the pickaxe, shovel or hoe tags.
     */
    private static boolean isToolLikeItem(ItemStack itemStack) {
        Item item = itemStack.getItem();
        if (item instanceof DiggerItem) return true;
        if (itemStack.is(ItemTags.PICKAXES) || itemStack.is(ItemTags.SHOVELS) || itemStack.is(ItemTags.HOES)) return true;

        return false;
    }
}
