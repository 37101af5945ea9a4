/*
 * Declares every item of the mod and its one creative tab through two NeoForge deferred registers,
 * and exposes register to attach both to the mod event bus. Each static field queues one entry
 * when the class initialises, but the factory lambdas run later, when NeoForge fires the registry
 * event, so item construction and any lookups inside it happen only once registration is open.
 * Most unit, work and siege entries go through registerScroll, which builds a BaseScrollItem for
 * an entity type and equipment level and records that same pair in UnitTierRegistry. HYW_TAB lists
 * the entries in a fixed order and routes selected ones through SpoilerProtectionRegistry, while a
 * separate listener slots one banner pattern into the vanilla Ingredients tab.
 */
package minelio.hundred_years_war.main.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BannerPatternItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.banner.HywBannerPatterns;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.item.AttributeToolItem;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.BeastlordGreataxeItem;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.item.CamelArmorItem;
import minelio.hundred_years_war.main.item.CampaignSetupItem;
import minelio.hundred_years_war.main.item.CogScrollItem;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.item.ConquerorsManualItem;
import minelio.hundred_years_war.main.item.ConquerorsStaffItem;
import minelio.hundred_years_war.main.item.DefaultShipScrollItem;
import minelio.hundred_years_war.main.item.EnglishCarrackScrollItem;
import minelio.hundred_years_war.main.item.EnglishGalleyScrollItem;
import minelio.hundred_years_war.main.item.EnglishHulkScrollItem;
import minelio.hundred_years_war.main.item.EnglishTransportShipScrollItem;
import minelio.hundred_years_war.main.item.FrenchCarrackScrollItem;
import minelio.hundred_years_war.main.item.FrenchGalleassScrollItem;
import minelio.hundred_years_war.main.item.FrenchGalleyScrollItem;
import minelio.hundred_years_war.main.item.FrenchTransportShipScrollItem;
import minelio.hundred_years_war.main.item.FrenchWarCogScrollItem;
import minelio.hundred_years_war.main.item.GalleyScrollItem;
import minelio.hundred_years_war.main.item.HandgonneItem;
import minelio.hundred_years_war.main.item.HywShieldItem;
import minelio.hundred_years_war.main.item.LanceItem;
import minelio.hundred_years_war.main.item.LongHandledBladeItem;
import minelio.hundred_years_war.main.item.LootTableToolItem;
import minelio.hundred_years_war.main.item.MatchlockItem;
import minelio.hundred_years_war.main.item.PaviseShieldItem;
import minelio.hundred_years_war.main.item.PikeItem;
import minelio.hundred_years_war.main.item.RecruitmentMementoItem;
import minelio.hundred_years_war.main.item.SpoilerUnknownItem;
import minelio.hundred_years_war.main.item.ThrowingKnifeItem;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.item.UpwardCastleGateItem;
import minelio.hundred_years_war.main.spoiler.SpoilerProtectionRegistry;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * Only static members are used, so the first access to any field or to register runs every
 * initializer below in textual order and queues every entry in one pass. The field names are for
 * Java code only; the string ids passed to register are what worlds, recipes, models and lang
 * files refer to.
 */
public class HywItemRegistry {
    /**
     * Must stay above every field that registers: Java runs static initializers top to bottom, and
     * a later ITEMS.register or registerScroll call would meet a null ITEMS if this line moved
     * below them. The namespace string prefixes every id, so "longbow" becomes
     * hundred_years_war:longbow, and that full id is what models, textures, lang keys and saved
     * stacks use.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "hundred_years_war");
    /**
     * Holds only HYW_TAB. It is attached in register after ITEMS, and the tab's displayItems
     * lambda calls get() on item holders, which finds them bound because tab contents are
     * assembled after all registries have been filled.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "hundred_years_war");

    /**
     * The constructor reference serves as the factory because CampaignSetupItem has a no-argument
     * constructor. The returned Supplier is a holder that yields the Item only after the registry
     * event; calling get() on it earlier fails, so static code must keep the holder rather than
     * the item.
     */
    public static final Supplier<Item> CAMPAIGN_TEST_BINDER = ITEMS.register("campaign_test_binder", CampaignSetupItem::new);
    // --- custom_items ---

    public static final Supplier<Item> BEASTLORD_GREATAXE = null;
    public static final Supplier<Item> BEASTLORD_WAR_HORN = null;

    /**
     * Built by createBow, so this is a plain vanilla BowItem whose drawing and firing behaviour is
     * vanilla's; the only custom value is durability 384, the number vanilla's own bow uses. The
     * method reference keeps the factory lazy like the lambdas around it, so createBow runs during
     * item registration, not during class initialisation.
     */
    public static final Supplier<Item> LONGBOW = ITEMS.register("longbow", HywItemRegistry::createBow);

    public static final Supplier<Item> CHINESE_GUANDAO = null;
    public static final Supplier<Item> JAPANESE_KATANA = null;
    public static final Supplier<Item> JAPANESE_NAGINATA = null;
    public static final Supplier<Item> JAPANESE_YUMI = null;
    public static final Supplier<Item> CHINESE_REPEATING_CROSSBOW = null;
    public static final Supplier<Item> CHINESE_FIRE_LANCE = null;
    public static final Supplier<Item> CHINESE_GRENADE = null;

    /**
     * Listed in HYW_TAB just after the siege engines. UpwardCastleGateItem::new is resolved as a
     * Supplier, so the class must keep a no-argument constructor for this line to compile.
     */
    public static final Supplier<Item> UPWARD_CASTLE_GATE = ITEMS.register("upward_castle_gate", UpwardCastleGateItem::new);
    /**
     * A second, separate UpwardCastleGateItem under another id. Each factory call returns a new
     * object, so code that compares items by identity sees two distinct items even though the
     * class and constructor are the same.
     */
    public static final Supplier<Item> CASTLE_GATE_TOOL = ITEMS.register("castle_gate_tool", UpwardCastleGateItem::new);

    /**
     * The attribute, building and loot table tools are created through no-argument constructors
     * and are listed at the end of HYW_TAB, after the transport order.
     */
    public static final Supplier<Item> ATTRIBUTE_TOOL = ITEMS.register("attribute_tool", AttributeToolItem::new);
    /**
     * The lambda is equivalent to a constructor reference; either way BuildingToolItem is built
     * only when the registry event reaches this entry.
     */
    public static final Supplier<Item> BUILDING_TOOL = ITEMS.register("building_tool", () -> new BuildingToolItem());

    /**
     * LootTableToolItem picks its own Properties inside its constructor, since none are passed
     * here.
     */
    public static final Supplier<Item> LOOT_TABLE_TOOL = ITEMS.register("loot_table_tool", LootTableToolItem::new);

    /**
     * stacksTo(1) keeps each staff and the manual as a single unstackable item. CONQUERORS_STAFF
     * also supplies the HYW_TAB icon, so renaming or removing this holder breaks the tab
     * definition further down.
     */
    public static final Supplier<Item> CONQUERORS_STAFF = ITEMS.register("conquerors_staff", () -> new ConquerorsStaffItem(new Item.Properties().stacksTo(1)));
    /**
     * Same single-stack Properties as the staff; the class alone decides how the manual behaves
     * when used.
     */
    public static final Supplier<Item> CONQUERORS_MANUAL = ITEMS.register("conquerors_manual", () -> new ConquerorsManualItem(new Item.Properties().stacksTo(1)));
    /**
     * Listed second in HYW_TAB, directly after the conqueror's staff.
     */
    public static final Supplier<Item> COMMAND_STAFF = ITEMS.register("command_staff", () -> new CommandStaffItem(new Item.Properties().stacksTo(1)));

    /**
     * The four lance entries pass identical arguments to LanceItem: only stacksTo(1). Nothing in
     * these calls separates wooden, iron, golden and diamond, so the registry id and the fact that
     * each is its own Item instance are the only differences this registration creates.
     */
    public static final Supplier<Item> WOODEN_LANCE = ITEMS.register("wooden_lance", () -> new LanceItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> IRON_LANCE = ITEMS.register("iron_lance", () -> new LanceItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> CHINESE_CAVALRY_LANCE = null;
    public static final Supplier<Item> JAPANESE_YARI = null;
    /**
     * Same construction as the wooden and iron lances.
     */
    public static final Supplier<Item> GOLDEN_LANCE = ITEMS.register("golden_lance", () -> new LanceItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> DIAMOND_LANCE = ITEMS.register("diamond_lance", () -> new LanceItem(new Item.Properties().stacksTo(1)));

    /**
     * CamelArmorItem receives a vanilla ArmorMaterials holder, a material name string, a flag and
     * single-stack Properties. The flag is true only for leather; the iron, golden and diamond
     * entries below pass false.
     */
    public static final Supplier<Item> LEATHER_CAMEL_ARMOR = ITEMS.register("leather_camel_armor", () -> new CamelArmorItem(ArmorMaterials.LEATHER, "leather", true, new Item.Properties().stacksTo(1)));
    /**
     * The name string here is "iron", matching the material passed before it; keep the two in step
     * when adding a material.
     */
    public static final Supplier<Item> IRON_CAMEL_ARMOR = ITEMS.register("iron_camel_armor", () -> new CamelArmorItem(ArmorMaterials.IRON, "iron", false, new Item.Properties().stacksTo(1)));
    /**
     * Note the id says golden while the name string is "gold", so anything built from that string
     * uses "gold".
     */
    public static final Supplier<Item> GOLDEN_CAMEL_ARMOR = ITEMS.register("golden_camel_armor", () -> new CamelArmorItem(ArmorMaterials.GOLD, "gold", false, new Item.Properties().stacksTo(1)));
    /**
     * All four camel armors appear together in HYW_TAB after the bullet.
     */
    public static final Supplier<Item> DIAMOND_CAMEL_ARMOR = ITEMS.register("diamond_camel_armor", () -> new CamelArmorItem(ArmorMaterials.DIAMOND, "diamond", false, new Item.Properties().stacksTo(1)));

    /**
     * PikeItem arguments: the vanilla tier, an integer that rises with the tier (4 for wood and
     * gold, 5 for stone and iron, 6 for diamond, 7 for netherite), then -3.2F and 4.5F shared by
     * all six; what those numbers control is decided inside PikeItem.
     */
    public static final Supplier<Item> WOODEN_PIKE = ITEMS.register("wooden_pike", () -> new PikeItem(Tiers.WOOD, 4, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> STONE_PIKE = ITEMS.register("stone_pike", () -> new PikeItem(Tiers.STONE, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    /**
     * Iron and stone share 5 even though their vanilla tiers differ, so any difference between
     * them comes from the Tier object rather than from this integer.
     */
    public static final Supplier<Item> IRON_PIKE = ITEMS.register("iron_pike", () -> new PikeItem(Tiers.IRON, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> GOLDEN_PIKE = ITEMS.register("golden_pike", () -> new PikeItem(Tiers.GOLD, 4, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> DIAMOND_PIKE = ITEMS.register("diamond_pike", () -> new PikeItem(Tiers.DIAMOND, 6, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    /**
     * fireResistant() makes the dropped item survive fire and lava, as with vanilla netherite
     * gear; every netherite entry in this file sets the same flag.
     */
    public static final Supplier<Item> NETHERITE_PIKE = ITEMS.register("netherite_pike", () -> new PikeItem(Tiers.NETHERITE, 7, -3.2F, 4.5F, new Item.Properties().stacksTo(1).fireResistant()));
    /**
     * The _charge entries repeat the exact constructor arguments of the plain pikes above, so each
     * pair differs only by id and by being separate Item instances; any code that swaps a pike for
     * its charge form must map between these holders itself.
     */
    public static final Supplier<Item> WOODEN_PIKE_CHARGE = ITEMS.register("wooden_pike_charge", () -> new PikeItem(Tiers.WOOD, 4, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> STONE_PIKE_CHARGE = ITEMS.register("stone_pike_charge", () -> new PikeItem(Tiers.STONE, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> IRON_PIKE_CHARGE = ITEMS.register("iron_pike_charge", () -> new PikeItem(Tiers.IRON, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> GOLDEN_PIKE_CHARGE = ITEMS.register("golden_pike_charge", () -> new PikeItem(Tiers.GOLD, 4, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> DIAMOND_PIKE_CHARGE = ITEMS.register("diamond_pike_charge", () -> new PikeItem(Tiers.DIAMOND, 6, -3.2F, 4.5F, new Item.Properties().stacksTo(1)));
    /**
     * Same values as NETHERITE_PIKE, including fireResistant(), so the charge form keeps surviving
     * lava like the plain one.
     */
    public static final Supplier<Item> NETHERITE_PIKE_CHARGE = ITEMS.register("netherite_pike_charge", () -> new PikeItem(Tiers.NETHERITE, 7, -3.2F, 4.5F, new Item.Properties().stacksTo(1).fireResistant()));

    /**
     * SwordItem.createAttributes adds the tier's damage bonus to the given integer and adds the
     * float to the base attack speed. Worked for iron: 4 plus iron's bonus 2 gives 6 added to the
     * player's base 1, so 7 attack damage; speed is 4.0 - 2.6 = 1.4 swings per second. Durability
     * here comes from the tier through the SwordItem constructor.
     */
    public static final Supplier<Item> IRON_SABER = ITEMS.register("iron_saber", () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.IRON, 4, -2.6F))));
    /**
     * Gold's tier bonus is 0, so 4 + 0 + 1 = 5 damage at the same 1.4 speed; gold's tier
     * durability is far lower than iron's.
     */
    public static final Supplier<Item> GOLD_SABER = ITEMS.register("gold_saber", () -> new SwordItem(Tiers.GOLD, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.GOLD, 4, -2.6F))));
    /**
     * Diamond's bonus is 3: 4 + 3 + 1 = 8 damage at 1.4 swings per second.
     */
    public static final Supplier<Item> DIAMOND_SABER = ITEMS.register("diamond_saber", () -> new SwordItem(Tiers.DIAMOND, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 4, -2.6F))));
    /**
     * Netherite's bonus is 4: 4 + 4 + 1 = 9 damage. fireResistant() is chained before attributes,
     * and the order of these Properties calls does not matter because each one sets a separate
     * component.
     */
    public static final Supplier<Item> NETHERITE_SABER = ITEMS.register("netherite_saber", () -> new SwordItem(Tiers.NETHERITE, new Item.Properties().stacksTo(1).fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 4, -2.6F))));
    /**
     * Scimitars trade speed for damage with 5 and -2.8F: the iron one gives 5 + 2 + 1 = 8 damage
     * at 4.0 - 2.8 = 1.2 swings per second.
     */
    public static final Supplier<Item> IRON_SCIMITAR = ITEMS.register("iron_scimitar", () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.IRON, 5, -2.8F))));
    /**
     * Gold scimitar: 5 + 0 + 1 = 6 damage at 1.2 swings per second.
     */
    public static final Supplier<Item> GOLD_SCIMITAR = ITEMS.register("gold_scimitar", () -> new SwordItem(Tiers.GOLD, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.GOLD, 5, -2.8F))));
    /**
     * Diamond scimitar: 5 + 3 + 1 = 9 damage at 1.2 swings per second.
     */
    public static final Supplier<Item> DIAMOND_SCIMITAR = ITEMS.register("diamond_scimitar", () -> new SwordItem(Tiers.DIAMOND, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 5, -2.8F))));
    /**
     * Netherite scimitar: 5 + 4 + 1 = 10 damage at 1.2 swings per second, the highest of the
     * tiered sword families here.
     */
    public static final Supplier<Item> NETHERITE_SCIMITAR = ITEMS.register("netherite_scimitar", () -> new SwordItem(Tiers.NETHERITE, new Item.Properties().stacksTo(1).fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 5, -2.8F))));
    /**
     * Sickle swords use 3 and -2.4F: iron gives 3 + 2 + 1 = 6 damage at 4.0 - 2.4 = 1.6 swings per
     * second, the fastest of the three tiered sword families.
     */
    public static final Supplier<Item> SICKLE_SWORD = ITEMS.register("sickle_sword", () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).durability(180).attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    /**
     * Gold sickle sword: 3 + 0 + 1 = 4 damage at 1.6 swings per second.
     */
    public static final Supplier<Item> GOLD_SICKLE_SWORD = ITEMS.register("gold_sickle_sword", () -> new SwordItem(Tiers.GOLD, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    /**
     * Diamond sickle sword: 3 + 3 + 1 = 7 damage at 1.6 swings per second.
     */
    public static final Supplier<Item> DIAMOND_SICKLE_SWORD = ITEMS.register("diamond_sickle_sword", () -> new SwordItem(Tiers.DIAMOND, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    /**
     * Netherite sickle sword: 3 + 4 + 1 = 8 damage, with the same fire resistance as the other
     * netherite entries.
     */
    public static final Supplier<Item> NETHERITE_SICKLE_SWORD = ITEMS.register("netherite_sickle_sword", () -> new SwordItem(Tiers.NETHERITE, new Item.Properties().stacksTo(1).fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));

    /**
     * The rapier keeps a low damage base with the lightest speed penalty in the file: 3 + 2 + 1 =
     * 6 damage at 4.0 - 1.7 = 2.3 swings per second.
     */
    public static final Supplier<Item> ASSASSIN_RAPIER = ITEMS.register("assassin_rapier", () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).durability(160).attributes(SwordItem.createAttributes(Tiers.IRON, 3, -1.7F))));
    /**
     * LongHandledBladeItem receives tier, damage and speed values directly rather than a prebuilt
     * attribute set, so how they turn into modifiers is decided by that class; its Properties
     * carry durability 220.
     */
    public static final Supplier<Item> LONG_HANDLED_BLADE = ITEMS.register("long_handled_blade", () -> new LongHandledBladeItem(Tiers.IRON, 6, -2.8F, new Item.Properties().stacksTo(1).durability(220)));
    /**
     * Classy saber: 10 + 2 + 1 = 13 damage at 1.2 swings per second, the highest damage of the
     * swords here. It, the rapier and the long-handled blade are the weapons passed through
     * createSpoilerAwareCreativeStack in the tab.
     */
    public static final Supplier<Item> CLASSY_SABER = ITEMS.register("classy_saber", () -> new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).durability(210).attributes(SwordItem.createAttributes(Tiers.IRON, 10, -2.8F))));

    /**
     * HywShieldItem Properties carry durability 260; the bouched and heater shields below use the
     * same class and values and differ only by id.
     */
    public static final Supplier<Item> DESERT_ROUND_SHIELD = ITEMS.register("desert_round_shield", () -> new HywShieldItem(new Item.Properties().stacksTo(1).durability(260)));
    /**
     * Default Properties apply, with no stacksTo call. This is the one entry placed into a vanilla
     * tab: addVanillaCreativeTabEntries inserts it after the flower banner pattern in Ingredients,
     * and HYW_TAB does not list it.
     */
    public static final Supplier<Item> FLEUR_DE_LIS_BANNER_PATTERN = ITEMS.register("fleur_de_lis_banner_pattern", () -> new BannerPatternItem(HywBannerPatterns.FLEUR_DE_LIS_ITEM, new Item.Properties()));
    public static final Supplier<Item> ENGLISH_SAIL_CROSS_BANNER_PATTERN = null;
    public static final Supplier<Item> FRENCH_SAIL_FLEUR_BANNER_PATTERN = null;
    public static final Supplier<Item> CHINESE_SAIL_MARKINGS_BANNER_PATTERN = null;
    public static final Supplier<Item> ENGLISH_SAIL_MARKINGS_BANNER_PATTERN = null;
    public static final Supplier<Item> JAPANESE_SAIL_MARKINGS_BANNER_PATTERN = null;

    /**
     * PaviseShieldItem gets the same 260-durability Properties as the plain shields; any extra
     * behaviour lives in that class.
     */
    public static final Supplier<Item> PAVISE_SHIELD = ITEMS.register("pavise_shield", () -> new PaviseShieldItem(new Item.Properties().stacksTo(1).durability(260)));
    /**
     * Same class and durability as DESERT_ROUND_SHIELD, so the three HywShieldItem shields differ
     * only by id.
     */
    public static final Supplier<Item> BOUCHED_SHIELD = ITEMS.register("bouched_shield", () -> new HywShieldItem(new Item.Properties().stacksTo(1).durability(260)));
    public static final Supplier<Item> HEATER_SHIELD = ITEMS.register("heater_shield", () -> new HywShieldItem(new Item.Properties().stacksTo(1).durability(260)));

    /**
     * The string is the key handed to RecruitmentMementoItem. Mementos stack to 16, while the
     * necromancer's book below is held to one; all four are passed through
     * createSpoilerAwareCreativeStack in the tab.
     */
    public static final Supplier<Item> MEMENTO_BANDIT = ITEMS.register("memento_bandit", () -> new RecruitmentMementoItem(new Item.Properties().stacksTo(16), "bandit"));
    /**
     * Same class as the mementos but with the key "necromancy" and a stack size of 1.
     */
    public static final Supplier<Item> NECROMANCERS_BOOK = ITEMS.register("necromancers_book", () -> new RecruitmentMementoItem(new Item.Properties().stacksTo(1), "necromancy"));
    public static final Supplier<Item> MEMENTO_DESERT_RAIDER = ITEMS.register("memento_desert_raider", () -> new RecruitmentMementoItem(new Item.Properties().stacksTo(16), "desert_raider"));
    /**
     * The key "desert_raider_assassin" matches the id's suffix; keep them aligned if either is
     * renamed, since nothing here derives one from the other.
     */
    public static final Supplier<Item> MEMENTO_DESERT_RAIDER_ASSASSIN = ITEMS.register("memento_desert_raider_assassin", () -> new RecruitmentMementoItem(new Item.Properties().stacksTo(16), "desert_raider_assassin"));

    /**
     * Firearms are single-stack; the bullet below is a separate plain item.
     */
    public static final Supplier<Item> HANDGONNE = ITEMS.register("handgonne", () -> new HandgonneItem(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> MATCHLOCK = ITEMS.register("matchlock", () -> new MatchlockItem(new Item.Properties().stacksTo(1)));
    /**
     * ThrowingKnifeItem::new means the knife chooses its own Properties, including stack size,
     * inside its constructor.
     */
    public static final Supplier<Item> THROWING_KNIFE = ITEMS.register("throwing_knife", ThrowingKnifeItem::new);
    /**
     * A plain Item with no behaviour of its own and a stack size of 1; PRIEST_CANE_2 is built the
     * same way and differs only by id.
     */
    public static final Supplier<Item> PRIEST_CANE_1 = ITEMS.register("priest_cane_1", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> PRIEST_CANE_2 = ITEMS.register("priest_cane_2", () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * A plain Item with no behaviour; stacksTo(64) restates the default maximum.
     */
    public static final Supplier<Item> BULLET = ITEMS.register("bullet", () -> new Item(new Item.Properties().stacksTo(64)));

    // --- scroll_items_archer ---

    public static final Supplier<Item> SCROLL_ARCHER = registerScroll("scroll_archer", HywEntityRegistry.ARCHER::get, 0);
    /**
     * The leather variant passes equipment level 4 while sitting beside the numbered 1 to 3
     * variants. The level comes only from this third argument, never from the id, and
     * registerScroll hands it both to UnitTierRegistry and to the BaseScrollItem.
     */
    public static final Supplier<Item> SCROLL_ARCHER_LEATHER = registerScroll("scroll_archer_leather", HywEntityRegistry.ARCHER::get, 4);
    /**
     * Every archer scroll binds the same ARCHER holder; registerScroll resolves it only inside the
     * item factory, so the archer entity type must be registered before the item registry is
     * filled.
     */
    public static final Supplier<Item> SCROLL_ARCHER_1 = registerScroll("scroll_archer_1", HywEntityRegistry.ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_ARCHER_2 = registerScroll("scroll_archer_2", HywEntityRegistry.ARCHER::get, 2);
    public static final Supplier<Item> SCROLL_ARCHER_3 = registerScroll("scroll_archer_3", HywEntityRegistry.ARCHER::get, 3);

    // --- scroll_items_horse ---

    public static final Supplier<Item> SCROLL_HORSE = registerScroll("scroll_horse", HywEntityRegistry.HORSE::get, 0);
    /**
     * Horse scrolls run from level 0 to 3 with no leather variant; each call creates its own
     * BaseScrollItem, so the four ids are four distinct items pointing at one entity type.
     */
    public static final Supplier<Item> SCROLL_HORSE_1 = registerScroll("scroll_horse_1", HywEntityRegistry.HORSE::get, 1);
    public static final Supplier<Item> SCROLL_HORSE_2 = registerScroll("scroll_horse_2", HywEntityRegistry.HORSE::get, 2);
    public static final Supplier<Item> SCROLL_HORSE_3 = registerScroll("scroll_horse_3", HywEntityRegistry.HORSE::get, 3);

    // --- scroll_items_camel ---

    public static final Supplier<Item> SCROLL_CAMEL = registerScroll("scroll_camel", HywEntityRegistry.CAMEL::get, 0);
    /**
     * Camel scrolls mirror the horse set exactly, levels 0 to 3 against the CAMEL entity type.
     */
    public static final Supplier<Item> SCROLL_CAMEL_1 = registerScroll("scroll_camel_1", HywEntityRegistry.CAMEL::get, 1);
    public static final Supplier<Item> SCROLL_CAMEL_2 = registerScroll("scroll_camel_2", HywEntityRegistry.CAMEL::get, 2);
    public static final Supplier<Item> SCROLL_CAMEL_3 = registerScroll("scroll_camel_3", HywEntityRegistry.CAMEL::get, 3);

    // --- scroll_items_militia ---

    public static final Supplier<Item> SCROLL_MILITIA = registerScroll("scroll_militia", HywEntityRegistry.MILITIA::get, 0);
    /**
     * Declaration order does not decide tab order; HYW_TAB lists the militia first among the unit
     * scrolls through its own accept sequence.
     */
    public static final Supplier<Item> SCROLL_MILITIA_LEATHER = registerScroll("scroll_militia_leather", HywEntityRegistry.MILITIA::get, 4);
    public static final Supplier<Item> SCROLL_MILITIA_1 = registerScroll("scroll_militia_1", HywEntityRegistry.MILITIA::get, 1);
    public static final Supplier<Item> SCROLL_MILITIA_2 = registerScroll("scroll_militia_2", HywEntityRegistry.MILITIA::get, 2);
    public static final Supplier<Item> SCROLL_MILITIA_3 = registerScroll("scroll_militia_3", HywEntityRegistry.MILITIA::get, 3);

    // --- scroll_items_siege_engineer ---

    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER = registerScroll("scroll_siege_engineer", HywEntityRegistry.SIEGE_ENGINEER::get, 0);
    /**
     * Siege engineer scrolls follow the full scheme of level 0, leather at 4, then 1 to 3.
     */
    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER_LEATHER = registerScroll("scroll_siege_engineer_leather", HywEntityRegistry.SIEGE_ENGINEER::get, 4);
    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER_1 = registerScroll("scroll_siege_engineer_1", HywEntityRegistry.SIEGE_ENGINEER::get, 1);
    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER_2 = registerScroll("scroll_siege_engineer_2", HywEntityRegistry.SIEGE_ENGINEER::get, 2);
    public static final Supplier<Item> SCROLL_SIEGE_ENGINEER_3 = registerScroll("scroll_siege_engineer_3", HywEntityRegistry.SIEGE_ENGINEER::get, 3);

    // --- scroll_items_shieldman ---

    public static final Supplier<Item> SCROLL_SHIELDMAN = registerScroll("scroll_shieldman", HywEntityRegistry.SHIELDMAN::get, 0);
    /**
     * Shieldman scrolls use the same five levels as the militia and siege engineer sets.
     */
    public static final Supplier<Item> SCROLL_SHIELDMAN_LEATHER = registerScroll("scroll_shieldman_leather", HywEntityRegistry.SHIELDMAN::get, 4);
    public static final Supplier<Item> SCROLL_SHIELDMAN_1 = registerScroll("scroll_shieldman_1", HywEntityRegistry.SHIELDMAN::get, 1);
    public static final Supplier<Item> SCROLL_SHIELDMAN_2 = registerScroll("scroll_shieldman_2", HywEntityRegistry.SHIELDMAN::get, 2);
    public static final Supplier<Item> SCROLL_SHIELDMAN_3 = registerScroll("scroll_shieldman_3", HywEntityRegistry.SHIELDMAN::get, 3);

    // --- scroll_items_crossbowman ---

    public static final Supplier<Item> SCROLL_CROSSBOWMAN = registerScroll("scroll_crossbowman", HywEntityRegistry.CROSSBOWMAN::get, 0);
    /**
     * The crossbowman set is complete with five levels, and all five are listed in HYW_TAB in
     * level order after the leather entry.
     */
    public static final Supplier<Item> SCROLL_CROSSBOWMAN_LEATHER = registerScroll("scroll_crossbowman_leather", HywEntityRegistry.CROSSBOWMAN::get, 4);
    public static final Supplier<Item> SCROLL_CROSSBOWMAN_1 = registerScroll("scroll_crossbowman_1", HywEntityRegistry.CROSSBOWMAN::get, 1);
    public static final Supplier<Item> SCROLL_CROSSBOWMAN_2 = registerScroll("scroll_crossbowman_2", HywEntityRegistry.CROSSBOWMAN::get, 2);
    public static final Supplier<Item> SCROLL_CROSSBOWMAN_3 = registerScroll("scroll_crossbowman_3", HywEntityRegistry.CROSSBOWMAN::get, 3);

    // --- scroll_items_priest ---

    public static final Supplier<Item> SCROLL_PRIEST = registerScroll("scroll_priest", HywEntityRegistry.PRIEST::get, 0);

    // --- scroll_items_handgonne_man ---

    public static final Supplier<Item> SCROLL_HANDGONNE_MAN = registerScroll("scroll_handgonne_man", HywEntityRegistry.HANDGONNE_MAN::get, 0);
    /**
     * Handgonne man scrolls stop at level 1; levels 2 and 3 of firearm units come from the
     * separate MATCHLOCK_MAN entity type below.
     */
    public static final Supplier<Item> SCROLL_HANDGONNE_MAN_LEATHER = registerScroll("scroll_handgonne_man_leather", HywEntityRegistry.HANDGONNE_MAN::get, 4);
    public static final Supplier<Item> SCROLL_HANDGONNE_MAN_1 = registerScroll("scroll_handgonne_man_1", HywEntityRegistry.HANDGONNE_MAN::get, 1);

    // --- scroll_items_matchlock_man ---

    public static final Supplier<Item> SCROLL_MATCHLOCK_MAN_2 = registerScroll("scroll_matchlock_man_2", HywEntityRegistry.MATCHLOCK_MAN::get, 2);
    /**
     * The matchlock man has only levels 2 and 3, both bound to the MATCHLOCK_MAN holder.
     */
    public static final Supplier<Item> SCROLL_MATCHLOCK_MAN_3 = registerScroll("scroll_matchlock_man_3", HywEntityRegistry.MATCHLOCK_MAN::get, 3);

    // --- scroll_items_spear_man ---

    public static final Supplier<Item> SCROLL_SPEAR_MAN = registerScroll("scroll_spear_man", HywEntityRegistry.SPEAR_MAN::get, 0);
    /**
     * Spear man scrolls cover level 0, leather and levels 1 to 3.
     */
    public static final Supplier<Item> SCROLL_SPEAR_MAN_LEATHER = registerScroll("scroll_spear_man_leather", HywEntityRegistry.SPEAR_MAN::get, 4);
    public static final Supplier<Item> SCROLL_SPEAR_MAN_1 = registerScroll("scroll_spear_man_1", HywEntityRegistry.SPEAR_MAN::get, 1);
    public static final Supplier<Item> SCROLL_SPEAR_MAN_2 = registerScroll("scroll_spear_man_2", HywEntityRegistry.SPEAR_MAN::get, 2);
    public static final Supplier<Item> SCROLL_SPEAR_MAN_3 = registerScroll("scroll_spear_man_3", HywEntityRegistry.SPEAR_MAN::get, 3);

    // --- scroll_items_english_spear_man ---

    public static final Supplier<Item> SCROLL_ENGLISH_SPEAR_MAN = registerScroll("scroll_english_spear_man", HywEntityRegistry.ENGLISH_SPEAR_MAN::get, 0);
    /**
     * English spear man levels are split: level 0, leather, 1 and 2 are here while level 3 is
     * declared further down under a repeated heading; position in the source has no effect on the
     * resulting entries.
     */
    public static final Supplier<Item> SCROLL_ENGLISH_SPEAR_MAN_LEATHER = registerScroll("scroll_english_spear_man_leather", HywEntityRegistry.ENGLISH_SPEAR_MAN::get, 4);
    public static final Supplier<Item> SCROLL_ENGLISH_SPEAR_MAN_1 = registerScroll("scroll_english_spear_man_1", HywEntityRegistry.ENGLISH_SPEAR_MAN::get, 1);
    public static final Supplier<Item> SCROLL_ENGLISH_SPEAR_MAN_2 = registerScroll("scroll_english_spear_man_2", HywEntityRegistry.ENGLISH_SPEAR_MAN::get, 2);

    // --- scroll_items_english_shieldman ---

    public static final Supplier<Item> SCROLL_ENGLISH_SHIELDMAN_1 = registerScroll("scroll_english_shieldman_1", HywEntityRegistry.ENGLISH_SHIELDMAN::get, 1);
    /**
     * English shieldman levels 1 to 3 are here and the leather one is declared later; the set has
     * no level-0 scroll.
     */
    public static final Supplier<Item> SCROLL_ENGLISH_SHIELDMAN_2 = registerScroll("scroll_english_shieldman_2", HywEntityRegistry.ENGLISH_SHIELDMAN::get, 2);
    public static final Supplier<Item> SCROLL_ENGLISH_SHIELDMAN_3 = registerScroll("scroll_english_shieldman_3", HywEntityRegistry.ENGLISH_SHIELDMAN::get, 3);

    // --- scroll_items_english_archer ---

    public static final Supplier<Item> SCROLL_ENGLISH_ARCHER = registerScroll("scroll_english_archer", HywEntityRegistry.ENGLISH_ARCHER::get, 0);
    /**
     * English archer has level 0, leather and level 1; higher English bow units use the
     * ENGLISH_LONGBOWMAN and ENGLISH_WYNGUARD_RANGER types instead.
     */
    public static final Supplier<Item> SCROLL_ENGLISH_ARCHER_LEATHER = registerScroll("scroll_english_archer_leather", HywEntityRegistry.ENGLISH_ARCHER::get, 4);
    public static final Supplier<Item> SCROLL_ENGLISH_ARCHER_1 = registerScroll("scroll_english_archer_1", HywEntityRegistry.ENGLISH_ARCHER::get, 1);

    // --- scroll_items_english_siege_engineer ---

    public static final Supplier<Item> SCROLL_ENGLISH_SIEGE_ENGINEER_1 = registerScroll("scroll_english_siege_engineer_1", HywEntityRegistry.ENGLISH_SIEGE_ENGINEER::get, 1);
    /**
     * English siege engineer has no level-0 scroll; the leather entry sits between levels 1 and 2
     * in the source, which is only textual order.
     */
    public static final Supplier<Item> SCROLL_ENGLISH_SIEGE_ENGINEER_LEATHER = registerScroll("scroll_english_siege_engineer_leather", HywEntityRegistry.ENGLISH_SIEGE_ENGINEER::get, 4);
    public static final Supplier<Item> SCROLL_ENGLISH_SIEGE_ENGINEER_2 = registerScroll("scroll_english_siege_engineer_2", HywEntityRegistry.ENGLISH_SIEGE_ENGINEER::get, 2);

    // --- scroll_items_english_crossbowman ---

    public static final Supplier<Item> SCROLL_ENGLISH_CROSSBOWMAN = registerScroll("scroll_english_crossbowman", HywEntityRegistry.ENGLISH_CROSSBOWMAN::get, 0);
    /**
     * English crossbowman covers level 0, leather, 1 and 2.
     */
    public static final Supplier<Item> SCROLL_ENGLISH_CROSSBOWMAN_LEATHER = registerScroll("scroll_english_crossbowman_leather", HywEntityRegistry.ENGLISH_CROSSBOWMAN::get, 4);
    public static final Supplier<Item> SCROLL_ENGLISH_CROSSBOWMAN_1 = registerScroll("scroll_english_crossbowman_1", HywEntityRegistry.ENGLISH_CROSSBOWMAN::get, 1);
    public static final Supplier<Item> SCROLL_ENGLISH_CROSSBOWMAN_2 = registerScroll("scroll_english_crossbowman_2", HywEntityRegistry.ENGLISH_CROSSBOWMAN::get, 2);

    // --- scroll_items_english_handgonne_man ---

    public static final Supplier<Item> SCROLL_ENGLISH_HANDGONNE_MAN = registerScroll("scroll_english_handgonne_man", HywEntityRegistry.ENGLISH_HANDGONNE_MAN::get, 0);
    /**
     * English handgonne man reaches level 2, one step higher than the generic handgonne man.
     */
    public static final Supplier<Item> SCROLL_ENGLISH_HANDGONNE_MAN_LEATHER = registerScroll("scroll_english_handgonne_man_leather", HywEntityRegistry.ENGLISH_HANDGONNE_MAN::get, 4);
    public static final Supplier<Item> SCROLL_ENGLISH_HANDGONNE_MAN_1 = registerScroll("scroll_english_handgonne_man_1", HywEntityRegistry.ENGLISH_HANDGONNE_MAN::get, 1);
    public static final Supplier<Item> SCROLL_ENGLISH_HANDGONNE_MAN_2 = registerScroll("scroll_english_handgonne_man_2", HywEntityRegistry.ENGLISH_HANDGONNE_MAN::get, 2);

    // --- scroll_items_english_longbowman ---

    public static final Supplier<Item> SCROLL_ENGLISH_LONGBOWMAN_2 = registerScroll("scroll_english_longbowman_2", HywEntityRegistry.ENGLISH_LONGBOWMAN::get, 2);

    // --- scroll_items_english_shieldman ---

    public static final Supplier<Item> SCROLL_ENGLISH_SHIELDMAN_LEATHER = registerScroll("scroll_english_shieldman_leather", HywEntityRegistry.ENGLISH_SHIELDMAN::get, 4);

    // --- scroll_items_english_spear_man ---

    public static final Supplier<Item> SCROLL_ENGLISH_SPEAR_MAN_3 = registerScroll("scroll_english_spear_man_3", HywEntityRegistry.ENGLISH_SPEAR_MAN::get, 3);

    // --- scroll_items_english_light_cavalry ---

    public static final Supplier<Item> SCROLL_ENGLISH_LIGHT_CAVALRY_3 = registerScroll("scroll_english_light_cavalry_3", HywEntityRegistry.ENGLISH_LIGHT_CAVALRY::get, 3);

    // --- scroll_items_english_monk ---

    public static final Supplier<Item> SCROLL_ENGLISH_MONK = registerScroll("scroll_english_monk", HywEntityRegistry.ENGLISH_MONK::get, 0);

    // --- scroll_items_english_wynguard_ranger ---

    public static final Supplier<Item> SCROLL_ENGLISH_WYNGUARD_RANGER_2 = registerScroll("scroll_english_wynguard_ranger_2", HywEntityRegistry.ENGLISH_WYNGUARD_RANGER::get, 2);

    // --- scroll_items_english_light_cavalry ---

    public static final Supplier<Item> SCROLL_ENGLISH_LIGHT_CAVALRY_1 = registerScroll("scroll_english_light_cavalry_1", HywEntityRegistry.ENGLISH_LIGHT_CAVALRY::get, 1);
    /**
     * English light cavalry 1 and 2 are declared here while level 3 appears earlier; all three
     * resolve the same ENGLISH_LIGHT_CAVALRY holder.
     */
    public static final Supplier<Item> SCROLL_ENGLISH_LIGHT_CAVALRY_2 = registerScroll("scroll_english_light_cavalry_2", HywEntityRegistry.ENGLISH_LIGHT_CAVALRY::get, 2);

    // --- scroll_items_english_armored_knight ---

    public static final Supplier<Item> SCROLL_ENGLISH_ARMORED_KNIGHT_2 = registerScroll("scroll_english_armored_knight_2", HywEntityRegistry.ENGLISH_ARMORED_KNIGHT::get, 2);
    /**
     * Armored knight scrolls are declared out of numeric order; the level each one carries is its
     * third argument, which is what UnitTierRegistry receives.
     */
    public static final Supplier<Item> SCROLL_ENGLISH_ARMORED_KNIGHT_1 = registerScroll("scroll_english_armored_knight_1", HywEntityRegistry.ENGLISH_ARMORED_KNIGHT::get, 1);
    public static final Supplier<Item> SCROLL_ENGLISH_ARMORED_KNIGHT_3 = registerScroll("scroll_english_armored_knight_3", HywEntityRegistry.ENGLISH_ARMORED_KNIGHT::get, 3);

    // --- scroll_items_french_spear_man ---

    public static final Supplier<Item> SCROLL_FRENCH_SPEAR_MAN = registerScroll("scroll_french_spear_man", HywEntityRegistry.FRENCH_SPEAR_MAN::get, 0);
    /**
     * French spear man follows the full level-0, leather, 1 to 3 scheme.
     */
    public static final Supplier<Item> SCROLL_FRENCH_SPEAR_MAN_LEATHER = registerScroll("scroll_french_spear_man_leather", HywEntityRegistry.FRENCH_SPEAR_MAN::get, 4);
    public static final Supplier<Item> SCROLL_FRENCH_SPEAR_MAN_1 = registerScroll("scroll_french_spear_man_1", HywEntityRegistry.FRENCH_SPEAR_MAN::get, 1);
    public static final Supplier<Item> SCROLL_FRENCH_SPEAR_MAN_2 = registerScroll("scroll_french_spear_man_2", HywEntityRegistry.FRENCH_SPEAR_MAN::get, 2);
    public static final Supplier<Item> SCROLL_FRENCH_SPEAR_MAN_3 = registerScroll("scroll_french_spear_man_3", HywEntityRegistry.FRENCH_SPEAR_MAN::get, 3);

    // --- scroll_items_french_shieldman ---

    public static final Supplier<Item> SCROLL_FRENCH_SHIELDMAN = registerScroll("scroll_french_shieldman", HywEntityRegistry.FRENCH_SHIELDMAN::get, 2);
    public static final Supplier<Item> SCROLL_FRENCH_SHIELDMAN_2 = registerScroll("scroll_french_shieldman_2", HywEntityRegistry.FRENCH_SHIELDMAN::get, 2);
    public static final Supplier<Item> SCROLL_FRENCH_SHIELDMAN_1 = registerScroll("scroll_french_shieldman_1", HywEntityRegistry.FRENCH_SHIELDMAN::get, 1);
    public static final Supplier<Item> SCROLL_FRENCH_SHIELDMAN_3 = registerScroll("scroll_french_shieldman_3", HywEntityRegistry.FRENCH_SHIELDMAN::get, 3);

    // --- scroll_items_french_archer ---

    public static final Supplier<Item> SCROLL_FRENCH_ARCHER = registerScroll("scroll_french_archer", HywEntityRegistry.FRENCH_ARCHER::get, 0);
    /**
     * French archer covers level 0, leather, 1 and 2.
     */
    public static final Supplier<Item> SCROLL_FRENCH_ARCHER_LEATHER = registerScroll("scroll_french_archer_leather", HywEntityRegistry.FRENCH_ARCHER::get, 4);
    public static final Supplier<Item> SCROLL_FRENCH_ARCHER_1 = registerScroll("scroll_french_archer_1", HywEntityRegistry.FRENCH_ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_FRENCH_ARCHER_2 = registerScroll("scroll_french_archer_2", HywEntityRegistry.FRENCH_ARCHER::get, 2);

    // --- scroll_items_french_siege_engineer ---

    public static final Supplier<Item> SCROLL_FRENCH_SIEGE_ENGINEER_1 = registerScroll("scroll_french_siege_engineer_1", HywEntityRegistry.FRENCH_SIEGE_ENGINEER::get, 1);
    /**
     * Like the English set, French siege engineer has no level-0 scroll and declares leather
     * between levels 1 and 2.
     */
    public static final Supplier<Item> SCROLL_FRENCH_SIEGE_ENGINEER_LEATHER = registerScroll("scroll_french_siege_engineer_leather", HywEntityRegistry.FRENCH_SIEGE_ENGINEER::get, 4);
    public static final Supplier<Item> SCROLL_FRENCH_SIEGE_ENGINEER_2 = registerScroll("scroll_french_siege_engineer_2", HywEntityRegistry.FRENCH_SIEGE_ENGINEER::get, 2);

    // --- scroll_items_french_crossbowman ---

    public static final Supplier<Item> SCROLL_FRENCH_CROSSBOWMAN = registerScroll("scroll_french_crossbowman", HywEntityRegistry.FRENCH_CROSSBOWMAN::get, 0);
    /**
     * French crossbowman is a full five-level set.
     */
    public static final Supplier<Item> SCROLL_FRENCH_CROSSBOWMAN_LEATHER = registerScroll("scroll_french_crossbowman_leather", HywEntityRegistry.FRENCH_CROSSBOWMAN::get, 4);
    public static final Supplier<Item> SCROLL_FRENCH_CROSSBOWMAN_1 = registerScroll("scroll_french_crossbowman_1", HywEntityRegistry.FRENCH_CROSSBOWMAN::get, 1);
    public static final Supplier<Item> SCROLL_FRENCH_CROSSBOWMAN_2 = registerScroll("scroll_french_crossbowman_2", HywEntityRegistry.FRENCH_CROSSBOWMAN::get, 2);
    public static final Supplier<Item> SCROLL_FRENCH_CROSSBOWMAN_3 = registerScroll("scroll_french_crossbowman_3", HywEntityRegistry.FRENCH_CROSSBOWMAN::get, 3);

    // --- scroll_items_french_monk ---

    public static final Supplier<Item> SCROLL_FRENCH_MONK = registerScroll("scroll_french_monk", HywEntityRegistry.FRENCH_MONK::get, 0);

    // --- scroll_items_french_handgonne_man ---

    public static final Supplier<Item> SCROLL_FRENCH_HANDGONNE_MAN = registerScroll("scroll_french_handgonne_man", HywEntityRegistry.FRENCH_HANDGONNE_MAN::get, 0);
    /**
     * French handgonne man stops at level 1, mirroring the generic and English sets' lower levels.
     */
    public static final Supplier<Item> SCROLL_FRENCH_HANDGONNE_MAN_LEATHER = registerScroll("scroll_french_handgonne_man_leather", HywEntityRegistry.FRENCH_HANDGONNE_MAN::get, 4);
    public static final Supplier<Item> SCROLL_FRENCH_HANDGONNE_MAN_1 = registerScroll("scroll_french_handgonne_man_1", HywEntityRegistry.FRENCH_HANDGONNE_MAN::get, 1);

    // --- scroll_items_french_matchlock_man ---

    public static final Supplier<Item> SCROLL_FRENCH_MATCHLOCK_MAN_2 = registerScroll("scroll_french_matchlock_man_2", HywEntityRegistry.FRENCH_MATCHLOCK_MAN::get, 2);

    // --- scroll_items_french_light_cavalry ---

    public static final Supplier<Item> SCROLL_FRENCH_LIGHT_CAVALRY_1 = registerScroll("scroll_french_light_cavalry_1", HywEntityRegistry.FRENCH_LIGHT_CAVALRY::get, 1);
    /**
     * French light cavalry has levels 1 to 3 and no level-0 or leather scroll.
     */
    public static final Supplier<Item> SCROLL_FRENCH_LIGHT_CAVALRY_2 = registerScroll("scroll_french_light_cavalry_2", HywEntityRegistry.FRENCH_LIGHT_CAVALRY::get, 2);
    public static final Supplier<Item> SCROLL_FRENCH_LIGHT_CAVALRY_3 = registerScroll("scroll_french_light_cavalry_3", HywEntityRegistry.FRENCH_LIGHT_CAVALRY::get, 3);

    // --- scroll_items_french_royal_knight ---

    public static final Supplier<Item> SCROLL_FRENCH_ROYAL_KNIGHT_0 = registerScroll("scroll_french_royal_knight_0", HywEntityRegistry.FRENCH_ROYAL_KNIGHT::get, 0);
    /**
     * French royal knight is the only set with an explicit _0 suffix on its base id; the suffix
     * changes nothing, since level 0 is passed as the third argument just like the unsuffixed
     * bases elsewhere.
     */
    public static final Supplier<Item> SCROLL_FRENCH_ROYAL_KNIGHT_1 = registerScroll("scroll_french_royal_knight_1", HywEntityRegistry.FRENCH_ROYAL_KNIGHT::get, 1);
    public static final Supplier<Item> SCROLL_FRENCH_ROYAL_KNIGHT_2 = registerScroll("scroll_french_royal_knight_2", HywEntityRegistry.FRENCH_ROYAL_KNIGHT::get, 2);
    public static final Supplier<Item> SCROLL_FRENCH_ROYAL_KNIGHT_3 = registerScroll("scroll_french_royal_knight_3", HywEntityRegistry.FRENCH_ROYAL_KNIGHT::get, 3);

    // --- scroll_items_french_shield_crossbowman ---

    public static final Supplier<Item> SCROLL_FRENCH_SHIELD_CROSSBOWMAN_1 = registerScroll("scroll_french_shield_crossbowman_1", HywEntityRegistry.FRENCH_SHIELD_CROSSBOWMAN::get, 1);
    /**
     * French shield crossbowman covers levels 1 to 3 under its own entity type, separate from
     * FRENCH_CROSSBOWMAN.
     */
    public static final Supplier<Item> SCROLL_FRENCH_SHIELD_CROSSBOWMAN_2 = registerScroll("scroll_french_shield_crossbowman_2", HywEntityRegistry.FRENCH_SHIELD_CROSSBOWMAN::get, 2);
    public static final Supplier<Item> SCROLL_FRENCH_SHIELD_CROSSBOWMAN_3 = registerScroll("scroll_french_shield_crossbowman_3", HywEntityRegistry.FRENCH_SHIELD_CROSSBOWMAN::get, 3);

    // --- scroll_items_warrior ---

    public static final Supplier<Item> SCROLL_WARRIOR = registerScroll("scroll_warrior", HywEntityRegistry.WARRIOR::get, 0);
    /**
     * Warrior scrolls follow the full five-level scheme.
     */
    public static final Supplier<Item> SCROLL_WARRIOR_LEATHER = registerScroll("scroll_warrior_leather", HywEntityRegistry.WARRIOR::get, 4);
    public static final Supplier<Item> SCROLL_WARRIOR_1 = registerScroll("scroll_warrior_1", HywEntityRegistry.WARRIOR::get, 1);
    public static final Supplier<Item> SCROLL_WARRIOR_2 = registerScroll("scroll_warrior_2", HywEntityRegistry.WARRIOR::get, 2);
    public static final Supplier<Item> SCROLL_WARRIOR_3 = registerScroll("scroll_warrior_3", HywEntityRegistry.WARRIOR::get, 3);

    // --- scroll_items_bandit_soldier ---

    public static final Supplier<Item> SCROLL_BANDIT_SOLDIER = registerScroll("scroll_bandit_soldier", HywEntityRegistry.BANDIT_SOLDIER::get, 0);
    /**
     * Bandit scrolls under one heading point at several distinct entity types, such as soldier,
     * siege engineer and elite soldier; each call names its own holder, so the heading is only a
     * grouping label.
     */
    public static final Supplier<Item> SCROLL_BANDIT_SIEGE_ENGINEER_2 = registerScroll("scroll_bandit_siege_engineer_2", HywEntityRegistry.BANDIT_SIEGE_ENGINEER::get, 2);
    /**
     * The field name and the registered id differ: the id is scroll_bandit_soldier_elite_1, and
     * that id, not the field name, is what saved stacks, models and lang keys use.
     */
    public static final Supplier<Item> SCROLL_ELITE_BANDIT_SOLDIER_1 = registerScroll("scroll_bandit_soldier_elite_1", HywEntityRegistry.ELITE_BANDIT_SOLDIER::get, 1);

    // --- scroll_items_bandit_archer ---

    public static final Supplier<Item> SCROLL_BANDIT_ARCHER = registerScroll("scroll_bandit_archer", HywEntityRegistry.BANDIT_ARCHER::get, 0);

    // --- scroll_items_bandit_crossbowman ---

    public static final Supplier<Item> SCROLL_BANDIT_CROSSBOWMAN = registerScroll("scroll_bandit_crossbowman", HywEntityRegistry.BANDIT_CROSSBOWMAN::get, 0);
    /**
     * Handgonne and matchlock bandits are declared under the crossbowman heading but bind their
     * own entity types.
     */
    public static final Supplier<Item> SCROLL_BANDIT_HANDGONNE_MAN_1 = registerScroll("scroll_bandit_handgonne_man_1", HywEntityRegistry.BANDIT_HANDGONNE_MAN::get, 1);
    public static final Supplier<Item> SCROLL_BANDIT_MATCHLOCK_MAN_2 = registerScroll("scroll_bandit_matchlock_man_2", HywEntityRegistry.BANDIT_MATCHLOCK_MAN::get, 2);

    // --- scroll_items_bandit_raider ---

    public static final Supplier<Item> SCROLL_BANDIT_RAIDER_2 = registerScroll("scroll_bandit_raider_2", HywEntityRegistry.BANDIT_RAIDER::get, 2);

    // --- scroll_items_bandit_executioner ---

    public static final Supplier<Item> SCROLL_BANDIT_EXECUTIONER_2 = registerScroll("scroll_bandit_executioner_2", HywEntityRegistry.BANDIT_EXECUTIONER::get, 2);

    // --- scroll_items_bandit_shield_axeman ---

    public static final Supplier<Item> SCROLL_BANDIT_SHIELD_AXEMAN_1 = registerScroll("scroll_bandit_shield_axeman_1", HywEntityRegistry.BANDIT_SHIELD_AXEMAN::get, 1);

    // --- scroll_items_bandit_knife_thrower ---

    public static final Supplier<Item> SCROLL_BANDIT_KNIFE_THROWER_2 = registerScroll("scroll_bandit_knife_thrower_2", HywEntityRegistry.BANDIT_KNIFE_THROWER::get, 2);

    // --- scroll_items_bandit_demolitionist ---

    public static final Supplier<Item> SCROLL_BANDIT_DEMOLITIONIST_2 = registerScroll("scroll_bandit_demolitionist_2", HywEntityRegistry.BANDIT_DEMOLITIONIST::get, 2);

    // --- scroll_items_bandit_war_hound ---

    public static final Supplier<Item> SCROLL_BANDIT_WAR_HOUND_1 = registerScroll("scroll_bandit_war_hound_1", HywEntityRegistry.BANDIT_WAR_HOUND::get, 1);

    // --- scroll_items_beastlord ---

    public static final Supplier<Item> SCROLL_BANDIT_BEASTLORD = null;

    // --- scroll_items_undead_lord ---

    public static final Supplier<Item> SCROLL_UNDEAD_LORD = null;

    // --- scroll_items_soul_coffin ---

    public static final Supplier<Item> SCROLL_SOUL_COFFIN = null;

    // --- scroll_items_bandit_beastmaster ---

    public static final Supplier<Item> SCROLL_BANDIT_BEASTMASTER_3 = registerScroll("scroll_bandit_beastmaster_3", HywEntityRegistry.BANDIT_BEASTMASTER::get, 3);

    // --- scroll_items_bandit_cavalry ---

    public static final Supplier<Item> SCROLL_BANDIT_CAVALRY_1 = registerScroll("scroll_bandit_cavalry_1", HywEntityRegistry.BANDIT_CAVALRY::get, 1);

    // --- scroll_items_bandit_mounted_archer ---

    public static final Supplier<Item> SCROLL_BANDIT_MOUNTED_ARCHER_1 = registerScroll("scroll_bandit_mounted_archer_1", HywEntityRegistry.BANDIT_MOUNTED_ARCHER::get, 1);

    // --- scroll_items_desert_raider ---

    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SOLDIER = registerScroll("scroll_desert_raider_soldier", HywEntityRegistry.DESERT_RAIDER_SOLDIER::get, 0);
    /**
     * Desert raider scrolls mostly lack a level suffix, so their tier shows only in the third
     * argument: the soldier through the matchlock man take 0, the sand dancer and assassin take 2,
     * the commander 3, and the assassin chief and boss 4.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SHIELDMAN = registerScroll("scroll_desert_raider_shieldman", HywEntityRegistry.DESERT_RAIDER_SHIELDMAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SPEAR_MAN = registerScroll("scroll_desert_raider_spear_man", HywEntityRegistry.DESERT_RAIDER_SPEAR_MAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_ARCHER = registerScroll("scroll_desert_raider_archer", HywEntityRegistry.DESERT_RAIDER_ARCHER::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CROSSBOWMAN = registerScroll("scroll_desert_raider_crossbowman", HywEntityRegistry.DESERT_RAIDER_CROSSBOWMAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_HANDGONNE_MAN = registerScroll("scroll_desert_raider_handgonne_man", HywEntityRegistry.DESERT_RAIDER_HANDGONNE_MAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_MATCHLOCK_MAN = registerScroll("scroll_desert_raider_matchlock_man", HywEntityRegistry.DESERT_RAIDER_MATCHLOCK_MAN::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SIEGE_ENGINEER_2 = registerScroll("scroll_desert_raider_siege_engineer_2", HywEntityRegistry.DESERT_RAIDER_SIEGE_ENGINEER::get, 2);
    /**
     * The plain DESERT_RAIDER entity type gets levels 1 to 3 here, separate from the soldier-style
     * variants above that use their own entity types.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_1 = registerScroll("scroll_desert_raider_1", HywEntityRegistry.DESERT_RAIDER::get, 1);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_2 = registerScroll("scroll_desert_raider_2", HywEntityRegistry.DESERT_RAIDER::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_3 = registerScroll("scroll_desert_raider_3", HywEntityRegistry.DESERT_RAIDER::get, 3);
    /**
     * Camel lancer and camel archer each have levels 1 to 3 on their own entity types.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_LANCER_1 = registerScroll("scroll_desert_raider_camel_lancer_1", HywEntityRegistry.DESERT_RAIDER_CAMEL_LANCER::get, 1);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_LANCER_2 = registerScroll("scroll_desert_raider_camel_lancer_2", HywEntityRegistry.DESERT_RAIDER_CAMEL_LANCER::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_LANCER_3 = registerScroll("scroll_desert_raider_camel_lancer_3", HywEntityRegistry.DESERT_RAIDER_CAMEL_LANCER::get, 3);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_ARCHER_1 = registerScroll("scroll_desert_raider_camel_archer_1", HywEntityRegistry.DESERT_RAIDER_CAMEL_ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_ARCHER_2 = registerScroll("scroll_desert_raider_camel_archer_2", HywEntityRegistry.DESERT_RAIDER_CAMEL_ARCHER::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_CAMEL_ARCHER_3 = registerScroll("scroll_desert_raider_camel_archer_3", HywEntityRegistry.DESERT_RAIDER_CAMEL_ARCHER::get, 3);
    /**
     * The unsuffixed heavy camel cavalry id passes level 2 and the _3 id passes 3, so both
     * register against the same entity type with different tiers.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY = registerScroll("scroll_desert_raider_heavy_camel_cavalry", HywEntityRegistry.DESERT_RAIDER_HEAVY_CAMEL_CAVALRY::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY_3 = registerScroll("scroll_desert_raider_heavy_camel_cavalry_3", HywEntityRegistry.DESERT_RAIDER_HEAVY_CAMEL_CAVALRY::get, 3);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_SAND_DANCER = registerScroll("scroll_desert_raider_sand_dancer", HywEntityRegistry.DESERT_RAIDER_SAND_DANCER::get, 2);
    /**
     * The assassin, commander, boss, golden cavalry and assassin chief are the desert raider
     * scrolls passed through createSpoilerAwareCreativeStack in the tab.
     */
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_ASSASSIN = registerScroll("scroll_desert_raider_assassin", HywEntityRegistry.DESERT_RAIDER_ASSASSIN::get, 2);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_WARRIOR = registerScroll("scroll_desert_raider_warrior", HywEntityRegistry.DESERT_RAIDER_WARRIOR::get, 0);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_COMMANDER = registerScroll("scroll_desert_raider_commander", HywEntityRegistry.DESERT_RAIDER_COMMANDER::get, 3);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_ASSASSIN_CHIEF = registerScroll("scroll_desert_raider_assassin_chief", HywEntityRegistry.DESERT_RAIDER_ASSASSIN_CHIEF::get, 4);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_BOSS = registerScroll("scroll_desert_raider_boss", HywEntityRegistry.DESERT_RAIDER_BOSS::get, 4);
    public static final Supplier<Item> SCROLL_DESERT_RAIDER_GOLDEN_CAVALRY = registerScroll("scroll_desert_raider_golden_cavalry", HywEntityRegistry.DESERT_RAIDER_GOLDEN_CAVALRY::get, 2);

    // --- scroll_items_mounted_lancer ---

    public static final Supplier<Item> SCROLL_MOUNTED_LANCER = registerScroll("scroll_mounted_lancer", HywEntityRegistry.MOUNTED_LANCER_RIDER::get, 0);
    /**
     * Mounted lancer scrolls bind MOUNTED_LANCER_RIDER, so UnitTierRegistry records these tiers
     * against the rider entity type.
     */
    public static final Supplier<Item> SCROLL_MOUNTED_LANCER_1 = registerScroll("scroll_mounted_lancer_1", HywEntityRegistry.MOUNTED_LANCER_RIDER::get, 1);
    public static final Supplier<Item> SCROLL_MOUNTED_LANCER_2 = registerScroll("scroll_mounted_lancer_2", HywEntityRegistry.MOUNTED_LANCER_RIDER::get, 2);
    public static final Supplier<Item> SCROLL_MOUNTED_LANCER_3 = registerScroll("scroll_mounted_lancer_3", HywEntityRegistry.MOUNTED_LANCER_RIDER::get, 3);

    // --- scroll_items_mounted_light_lancer ---

    public static final Supplier<Item> SCROLL_MOUNTED_LIGHT_LANCER = registerScroll("scroll_mounted_light_lancer", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER::get, 0);
    /**
     * Light lancers use their own rider type, MOUNTED_LIGHT_LANCER_RIDER, with levels 0 to 3.
     */
    public static final Supplier<Item> SCROLL_MOUNTED_LIGHT_LANCER_1 = registerScroll("scroll_mounted_light_lancer_1", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER::get, 1);
    public static final Supplier<Item> SCROLL_MOUNTED_LIGHT_LANCER_2 = registerScroll("scroll_mounted_light_lancer_2", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER::get, 2);
    public static final Supplier<Item> SCROLL_MOUNTED_LIGHT_LANCER_3 = registerScroll("scroll_mounted_light_lancer_3", HywEntityRegistry.MOUNTED_LIGHT_LANCER_RIDER::get, 3);

    // --- scroll_items_mounted_archer ---

    public static final Supplier<Item> SCROLL_MOUNTED_ARCHER = registerScroll("scroll_mounted_archer", HywEntityRegistry.MOUNTED_ARCHER_RIDER::get, 0);
    /**
     * Mounted archer scrolls bind MOUNTED_ARCHER_RIDER at levels 0 to 3.
     */
    public static final Supplier<Item> SCROLL_MOUNTED_ARCHER_1 = registerScroll("scroll_mounted_archer_1", HywEntityRegistry.MOUNTED_ARCHER_RIDER::get, 1);
    public static final Supplier<Item> SCROLL_MOUNTED_ARCHER_2 = registerScroll("scroll_mounted_archer_2", HywEntityRegistry.MOUNTED_ARCHER_RIDER::get, 2);
    public static final Supplier<Item> SCROLL_MOUNTED_ARCHER_3 = registerScroll("scroll_mounted_archer_3", HywEntityRegistry.MOUNTED_ARCHER_RIDER::get, 3);

    // --- scroll_items_mounted_matchlockman ---

    public static final Supplier<Item> SCROLL_MOUNTED_MATCHLOCKMAN_2 = registerScroll("scroll_mounted_matchlockman_2", HywEntityRegistry.MOUNTED_MATCHLOCK_MAN::get, 2);
    /**
     * Field and id say matchlockman while the entity holder is MOUNTED_MATCHLOCK_MAN; only levels
     * 2 and 3 exist.
     */
    public static final Supplier<Item> SCROLL_MOUNTED_MATCHLOCKMAN_3 = registerScroll("scroll_mounted_matchlockman_3", HywEntityRegistry.MOUNTED_MATCHLOCK_MAN::get, 3);

    // --- scroll_items_skeleton_archer ---

    public static final Supplier<Item> SCROLL_SKELETON_ARCHER = registerScroll("scroll_skeleton_archer", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 0);
    /**
     * Undead scrolls use the same level scheme as the living units, leather at 4 included.
     */
    public static final Supplier<Item> SCROLL_SKELETON_ARCHER_LEATHER = registerScroll("scroll_skeleton_archer_leather", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 4);
    public static final Supplier<Item> SCROLL_SKELETON_ARCHER_1 = registerScroll("scroll_skeleton_archer_1", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_ARCHER_2 = registerScroll("scroll_skeleton_archer_2", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_ARCHER_3 = registerScroll("scroll_skeleton_archer_3", HywEntityRegistry.HYW_SKELETON_ARCHER::get, 3);

    // --- scroll_items_skeleton ---

    public static final Supplier<Item> SCROLL_SKELETON = registerScroll("scroll_skeleton", HywEntityRegistry.HYW_SKELETON::get, 0);
    /**
     * The skeleton set binds HYW_SKELETON, a separate type from HYW_SKELETON_ARCHER above.
     */
    public static final Supplier<Item> SCROLL_SKELETON_LEATHER = registerScroll("scroll_skeleton_leather", HywEntityRegistry.HYW_SKELETON::get, 4);
    public static final Supplier<Item> SCROLL_SKELETON_1 = registerScroll("scroll_skeleton_1", HywEntityRegistry.HYW_SKELETON::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_2 = registerScroll("scroll_skeleton_2", HywEntityRegistry.HYW_SKELETON::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_3 = registerScroll("scroll_skeleton_3", HywEntityRegistry.HYW_SKELETON::get, 3);

    // --- scroll_items_skeleton_siege_engineer ---

    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER = registerScroll("scroll_skeleton_siege_engineer", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 0);
    /**
     * Skeleton siege engineer is a full five-level set.
     */
    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER_LEATHER = registerScroll("scroll_skeleton_siege_engineer_leather", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 4);
    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER_1 = registerScroll("scroll_skeleton_siege_engineer_1", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER_2 = registerScroll("scroll_skeleton_siege_engineer_2", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_SIEGE_ENGINEER_3 = registerScroll("scroll_skeleton_siege_engineer_3", HywEntityRegistry.HYW_SKELETON_SIEGE_ENGINEER::get, 3);

    // --- scroll_items_wither_skeleton ---

    public static final Supplier<Item> SCROLL_WITHER_SKELETON = registerScroll("scroll_wither_skeleton", HywEntityRegistry.HYW_WITHER_SKELETON::get, 0);
    /**
     * Wither skeleton scrolls have levels 0 to 3 and no leather variant.
     */
    public static final Supplier<Item> SCROLL_WITHER_SKELETON_1 = registerScroll("scroll_wither_skeleton_1", HywEntityRegistry.HYW_WITHER_SKELETON::get, 1);
    public static final Supplier<Item> SCROLL_WITHER_SKELETON_2 = registerScroll("scroll_wither_skeleton_2", HywEntityRegistry.HYW_WITHER_SKELETON::get, 2);
    public static final Supplier<Item> SCROLL_WITHER_SKELETON_3 = registerScroll("scroll_wither_skeleton_3", HywEntityRegistry.HYW_WITHER_SKELETON::get, 3);

    // --- scroll_items_chinese_palace_guard ---

    public static final Supplier<Item> SCROLL_CHINESE_PALACE_GUARD_2 = null;
    public static final Supplier<Item> SCROLL_CHINESE_PALACE_GUARD_3 = null;

    // --- scroll_items_chinese_spear_man ---

    public static final Supplier<Item> SCROLL_CHINESE_SPEAR_MAN = null;
    public static final Supplier<Item> SCROLL_CHINESE_SPEAR_MAN_1 = null;
    public static final Supplier<Item> SCROLL_CHINESE_SPEAR_MAN_2 = null;
    public static final Supplier<Item> SCROLL_CHINESE_SPEAR_MAN_3 = null;

    // --- scroll_items_chinese_archer ---

    public static final Supplier<Item> SCROLL_CHINESE_ARCHER_1 = null;
    public static final Supplier<Item> SCROLL_CHINESE_ARCHER_2 = null;
    public static final Supplier<Item> SCROLL_CHINESE_ARCHER_3 = null;

    // --- scroll_items_chinese_crossbowman ---

    public static final Supplier<Item> SCROLL_CHINESE_CROSSBOWMAN_2 = null;
    public static final Supplier<Item> SCROLL_CHINESE_CROSSBOWMAN_3 = null;

    // --- scroll_items_chinese_zhuge_crossbowman ---

    public static final Supplier<Item> SCROLL_CHINESE_ZHUGE_CROSSBOWMAN_1 = null;
    public static final Supplier<Item> SCROLL_CHINESE_ZHUGE_CROSSBOWMAN_2 = null;
    public static final Supplier<Item> SCROLL_CHINESE_ZHUGE_CROSSBOWMAN_3 = null;

    // --- scroll_items_chinese_light_cavalry ---

    public static final Supplier<Item> SCROLL_CHINESE_LIGHT_CAVALRY_1 = null;
    public static final Supplier<Item> SCROLL_CHINESE_LIGHT_CAVALRY_2 = null;
    public static final Supplier<Item> SCROLL_CHINESE_LIGHT_CAVALRY_3 = null;

    // --- scroll_items_chinese_lancer ---

    public static final Supplier<Item> SCROLL_CHINESE_LANCER_2 = null;
    public static final Supplier<Item> SCROLL_CHINESE_LANCER_3 = null;

    // --- scroll_items_chinese_fire_lancer ---

    public static final Supplier<Item> SCROLL_CHINESE_FIRE_LANCER_2 = null;
    public static final Supplier<Item> SCROLL_CHINESE_FIRE_LANCER_3 = null;

    // --- scroll_items_chinese_handgonne_man ---

    public static final Supplier<Item> SCROLL_CHINESE_HANDGONNE_MAN_3 = null;

    // --- scroll_items_chinese_grenadier ---

    public static final Supplier<Item> SCROLL_CHINESE_GRENADIER_3 = null;

    // --- scroll_items_chinese_imperial_official ---

    public static final Supplier<Item> SCROLL_CHINESE_IMPERIAL_OFFICIAL = null;
    public static final Supplier<Item> SCROLL_CHINESE_IMPERIAL_OFFICIAL_3 = null;

    // --- scroll_items_japanese_spear_man ---

    public static final Supplier<Item> SCROLL_JAPANESE_SPEAR_MAN = null;
    public static final Supplier<Item> SCROLL_JAPANESE_SPEAR_MAN_1 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_SPEAR_MAN_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_SPEAR_MAN_3 = null;

    // --- scroll_items_japanese_yumi_ashigaru ---

    public static final Supplier<Item> SCROLL_JAPANESE_YUMI_ASHIGARU_1 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_YUMI_ASHIGARU_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_YUMI_ASHIGARU_3 = null;

    // --- scroll_items_japanese_horseman ---

    public static final Supplier<Item> SCROLL_JAPANESE_HORSEMAN_1 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_HORSEMAN_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_HORSEMAN_3 = null;

    // --- scroll_items_japanese_shinobi ---

    public static final Supplier<Item> SCROLL_JAPANESE_SHINOBI = null;

    // --- scroll_items_japanese_buddhist_monk ---

    public static final Supplier<Item> SCROLL_JAPANESE_BUDDHIST_MONK_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_BUDDHIST_MONK_3 = null;

    // --- scroll_items_japanese_shinto_priest ---

    public static final Supplier<Item> SCROLL_JAPANESE_SHINTO_PRIEST_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_SHINTO_PRIEST_3 = null;

    // --- scroll_items_japanese_handcannoneer ---

    public static final Supplier<Item> SCROLL_JAPANESE_HANDCANNONEER_3 = null;

    // --- scroll_items_japanese_ozutsu ---

    public static final Supplier<Item> SCROLL_JAPANESE_OZUTSU_3 = null;

    // --- scroll_items_japanese_samurai ---

    public static final Supplier<Item> SCROLL_JAPANESE_SAMURAI = null;
    public static final Supplier<Item> SCROLL_JAPANESE_SAMURAI_1 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_SAMURAI_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_SAMURAI_3 = null;

    // --- scroll_items_japanese_mounted_samurai ---

    public static final Supplier<Item> SCROLL_JAPANESE_MOUNTED_SAMURAI_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_MOUNTED_SAMURAI_3 = null;

    // --- scroll_items_japanese_onna_bugeisha ---

    public static final Supplier<Item> SCROLL_JAPANESE_ONNA_BUGEISHA_1 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_ONNA_BUGEISHA_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_ONNA_BUGEISHA_3 = null;

    // --- scroll_items_japanese_onna_musha ---

    public static final Supplier<Item> SCROLL_JAPANESE_ONNA_MUSHA_2 = null;
    public static final Supplier<Item> SCROLL_JAPANESE_ONNA_MUSHA_3 = null;

    // --- scroll_items_japanese_katana_bannerman ---

    public static final Supplier<Item> SCROLL_JAPANESE_KATANA_BANNERMAN_2 = null;

    // --- scroll_items_japanese_uma_bannerman ---

    public static final Supplier<Item> SCROLL_JAPANESE_UMA_BANNERMAN_2 = null;

    // --- scroll_items_japanese_yumi_bannerman ---

    public static final Supplier<Item> SCROLL_JAPANESE_YUMI_BANNERMAN_2 = null;

    // --- scroll_items_zombie ---

    public static final Supplier<Item> SCROLL_ZOMBIE = registerScroll("scroll_zombie", HywEntityRegistry.HYW_ZOMBIE::get, 0);
    /**
     * Zombie scrolls follow the full five-level scheme against HYW_ZOMBIE.
     */
    public static final Supplier<Item> SCROLL_ZOMBIE_LEATHER = registerScroll("scroll_zombie_leather", HywEntityRegistry.HYW_ZOMBIE::get, 4);
    public static final Supplier<Item> SCROLL_ZOMBIE_1 = registerScroll("scroll_zombie_1", HywEntityRegistry.HYW_ZOMBIE::get, 1);
    public static final Supplier<Item> SCROLL_ZOMBIE_2 = registerScroll("scroll_zombie_2", HywEntityRegistry.HYW_ZOMBIE::get, 2);
    public static final Supplier<Item> SCROLL_ZOMBIE_3 = registerScroll("scroll_zombie_3", HywEntityRegistry.HYW_ZOMBIE::get, 3);

    // --- scroll_items_giant ---

    public static final Supplier<Item> SCROLL_GIANT_4 = registerScroll("scroll_giant_4", HywEntityRegistry.HYW_GIANT::get, 4);

    // --- scroll_items_skeleton_light_cavalry ---

    public static final Supplier<Item> SCROLL_SKELETON_LIGHT_CAVALRY = registerScroll("scroll_skeleton_light_cavalry", HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY::get, 0);
    /**
     * Skeleton light cavalry has levels 0 to 3 and no leather scroll.
     */
    public static final Supplier<Item> SCROLL_SKELETON_LIGHT_CAVALRY_1 = registerScroll("scroll_skeleton_light_cavalry_1", HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_LIGHT_CAVALRY_2 = registerScroll("scroll_skeleton_light_cavalry_2", HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_LIGHT_CAVALRY_3 = registerScroll("scroll_skeleton_light_cavalry_3", HywEntityRegistry.HYW_SKELETON_LIGHT_CAVALRY::get, 3);

    // --- scroll_items_skeleton_mounted_archer ---

    public static final Supplier<Item> SCROLL_SKELETON_MOUNTED_ARCHER = registerScroll("scroll_skeleton_mounted_archer", HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER::get, 0);
    /**
     * Skeleton mounted archers use levels 0 to 3 on their own entity type.
     */
    public static final Supplier<Item> SCROLL_SKELETON_MOUNTED_ARCHER_1 = registerScroll("scroll_skeleton_mounted_archer_1", HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_MOUNTED_ARCHER_2 = registerScroll("scroll_skeleton_mounted_archer_2", HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_MOUNTED_ARCHER_3 = registerScroll("scroll_skeleton_mounted_archer_3", HywEntityRegistry.HYW_SKELETON_MOUNTED_ARCHER::get, 3);

    // --- scroll_items_skeleton_horse ---

    public static final Supplier<Item> SCROLL_SKELETON_HORSE = registerScroll("scroll_skeleton_horse", HywEntityRegistry.HYW_SKELETON_HORSE::get, 0);
    /**
     * Skeleton horse scrolls mirror the living horse set, levels 0 to 3.
     */
    public static final Supplier<Item> SCROLL_SKELETON_HORSE_1 = registerScroll("scroll_skeleton_horse_1", HywEntityRegistry.HYW_SKELETON_HORSE::get, 1);
    public static final Supplier<Item> SCROLL_SKELETON_HORSE_2 = registerScroll("scroll_skeleton_horse_2", HywEntityRegistry.HYW_SKELETON_HORSE::get, 2);
    public static final Supplier<Item> SCROLL_SKELETON_HORSE_3 = registerScroll("scroll_skeleton_horse_3", HywEntityRegistry.HYW_SKELETON_HORSE::get, 3);

    // --- scroll_items_fast_zombie ---

    public static final Supplier<Item> SCROLL_FAST_ZOMBIE = registerScroll("scroll_fast_zombie", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 0);
    /**
     * Fast zombie is a full five-level set separate from HYW_ZOMBIE.
     */
    public static final Supplier<Item> SCROLL_FAST_ZOMBIE_LEATHER = registerScroll("scroll_fast_zombie_leather", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 4);
    public static final Supplier<Item> SCROLL_FAST_ZOMBIE_1 = registerScroll("scroll_fast_zombie_1", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 1);
    public static final Supplier<Item> SCROLL_FAST_ZOMBIE_2 = registerScroll("scroll_fast_zombie_2", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 2);
    public static final Supplier<Item> SCROLL_FAST_ZOMBIE_3 = registerScroll("scroll_fast_zombie_3", HywEntityRegistry.HYW_FAST_ZOMBIE::get, 3);

    // --- siege_items ---

    public static final Supplier<Item> CANNON = registerScroll("cannon", HywEntityRegistry.CANNON::get, 0);
    public static final Supplier<Item> CULVERIN = registerScroll("culverin", HywEntityRegistry.CULVERIN::get, 0);
    public static final Supplier<Item> LIGHT_CANNON = registerScroll("light_cannon", HywEntityRegistry.LIGHT_CANNON::get, 0);
    public static final Supplier<Item> BOMBARD = registerScroll("bombard", HywEntityRegistry.BOMBARD::get, 0);
    public static final Supplier<Item> GREAT_BOMBARD = registerScroll("great_bombard", HywEntityRegistry.GREAT_BOMBARD::get, 0);
    public static final Supplier<Item> MANGONELS = registerScroll("mangonels", HywEntityRegistry.MANGONELS::get, 0);
    /**
     * The ids mangonels and trebuchets are plural; renaming them would leave stacks already saved
     * under these names without a registered item.
     */
    public static final Supplier<Item> TREBUCHETS = registerScroll("trebuchets", HywEntityRegistry.TREBUCHETS::get, 0);
    public static final Supplier<Item> SPRINGALD = registerScroll("springald", HywEntityRegistry.SPRINGALD::get, 0);
    public static final Supplier<Item> FIXED_BALLISTA = registerScroll("fixed_ballista", HywEntityRegistry.FIXED_BALLISTA::get, 0);
    public static final Supplier<Item> RIBAULDEQUIN = registerScroll("ribauldequin", HywEntityRegistry.RIBAULDEQUIN::get, 0);
    public static final Supplier<Item> NEST_OF_BEES = null;
    /**
     * Battering ram and siege tower are level-0 scroll items like the artillery above.
     */
    public static final Supplier<Item> BATTERING_RAM = registerScroll("battering_ram", HywEntityRegistry.BATTERING_RAM::get, 0);
    public static final Supplier<Item> SIEGE_TOWER = registerScroll("siege_tower", HywEntityRegistry.SIEGE_TOWER::get, 0);

    // --- ship_items ---

    public static final Supplier<Item> GALLEY = null;
    public static final Supplier<Item> FRENCH_GALLEY = null;
    public static final Supplier<Item> ENGLISH_TRANSPORT_SHIP = null;
    public static final Supplier<Item> ENGLISH_HULK = null;
    public static final Supplier<Item> ENGLISH_CARRACK = null;
    public static final Supplier<Item> HULK = null;
    public static final Supplier<Item> GALLEY_2 = null;
    public static final Supplier<Item> CARRACK_2 = null;
    public static final Supplier<Item> TRANSPORT_SHIP_2 = null;
    public static final Supplier<Item> TRANSPORT_SHIP_4 = null;
    public static final Supplier<Item> CHINESE_TRANSPORT_SHIP = null;
    public static final Supplier<Item> JUNK = null;
    public static final Supplier<Item> CHINESE_JUNK = null;
    public static final Supplier<Item> WAR_JUNK = null;
    public static final Supplier<Item> CHINESE_WAR_JUNK = null;
    public static final Supplier<Item> BAOCHUAN = null;
    public static final Supplier<Item> CHINESE_BAOCHUAN = null;
    public static final Supplier<Item> TRANSPORT_SHIP_3 = null;
    public static final Supplier<Item> JAPANESE_TRANSPORT_SHIP = null;
    public static final Supplier<Item> JUNK_2 = null;
    public static final Supplier<Item> JAPANESE_JUNK = null;
    public static final Supplier<Item> WAR_JUNK_2 = null;
    public static final Supplier<Item> JAPANESE_WAR_JUNK = null;
    public static final Supplier<Item> ATAKEBUNE = null;
    public static final Supplier<Item> JAPANESE_ATAKEBUNE = null;
    public static final Supplier<Item> TRANSPORT_SHIP = null;
    public static final Supplier<Item> FRENCH_TRANSPORT_SHIP = null;
    public static final Supplier<Item> COG = null;
    public static final Supplier<Item> FRENCH_WAR_COG = null;
    public static final Supplier<Item> GALLEASS = null;
    public static final Supplier<Item> FRENCH_GALLEASS = null;
    public static final Supplier<Item> CARRACK = null;
    public static final Supplier<Item> FRENCH_CARRACK = null;
    public static final Supplier<Item> ENGLISH_GALLEY = null;

    // --- work_items ---

    public static final Supplier<Item> LUMBERJACK_SCROLL = registerScroll("scroll_lumberjack", HywEntityRegistry.LUMBERJACK::get, 0);
    public static final Supplier<Item> FARMER_SCROLL = registerScroll("scroll_farmer", HywEntityRegistry.FARMER::get, 0);
    public static final Supplier<Item> BREEDER_SCROLL = registerScroll("scroll_breeder", HywEntityRegistry.BREEDER::get, 0);
    public static final Supplier<Item> MINER_SCROLL = registerScroll("scroll_miner", HywEntityRegistry.MINER::get, 0);
    public static final Supplier<Item> FISHER_SCROLL = registerScroll("scroll_fisher", HywEntityRegistry.FISHER::get, 0);
    public static final Supplier<Item> PORTER_SCROLL = registerScroll("scroll_porter", HywEntityRegistry.PORTER::get, 0);
    /**
     * Work scrolls also go through registerScroll at level 0; the craftsman's id is
     * scroll_crafter, which is the name that data and lang files must use.
     */
    public static final Supplier<Item> CRAFTSMAN_SCROLL = registerScroll("scroll_crafter", HywEntityRegistry.CRAFTSMAN::get, 0);

    // --- wood_elf_scroll_items ---

    public static final Supplier<Item> SCROLL_WOOD_ELF_WARRIOR_2 = registerScroll("scroll_wood_elf_warrior_2", HywEntityRegistry.WOOD_ELF_WARRIOR::get, 2);
    public static final Supplier<Item> SCROLL_WOOD_ELF_SIEGE_ENGINEER_2 = registerScroll("scroll_wood_elf_siege_engineer_2", HywEntityRegistry.WOOD_ELF_SIEGE_ENGINEER::get, 2);
    public static final Supplier<Item> SCROLL_WOOD_ELF_ARCHER_2 = registerScroll("scroll_wood_elf_archer_2", HywEntityRegistry.WOOD_ELF_ARCHER::get, 2);

    // --- tacz_scroll_items: the gun units' scrolls, registered with the units only beside TaCZ ---

    public static final Supplier<Item> SCROLL_TACZ_SECURITY_GUARD = !TaczIntegration.isModLoaded() ? null : registerScroll("scroll_tacz_security_guard", HywCompatRegistry::getTaczSecurityGuardEntityType, 0);
    public static final Supplier<Item> SCROLL_TACZ_MERCENARY = !TaczIntegration.isModLoaded() ? null : registerScroll("scroll_tacz_mercenary", HywCompatRegistry::getTaczMercenaryEntityType, 0);
    public static final Supplier<Item> SCROLL_TACZ_CT = !TaczIntegration.isModLoaded() ? null : registerScroll("scroll_tacz_ct", HywCompatRegistry::getTaczCtEntityType, 0);
    public static final Supplier<Item> SCROLL_TACZ_T = !TaczIntegration.isModLoaded() ? null : registerScroll("scroll_tacz_t", HywCompatRegistry::getTaczTEntityType, 0);

    // --- irons_spellbooks_scroll_items: registered, like their mages, only when Iron's Spells 'n Spellbooks is loaded ---

    public static final Supplier<Item> SCROLL_IRON_MAGE = !IronsSpellbooksIntegration.isModLoaded() ? null : registerScroll("scroll_iron_mage", HywCompatRegistry::getIronMageEntityType, 0);
    public static final Supplier<Item> SCROLL_HYW_SKELETON_MAGE = !IronsSpellbooksIntegration.isModLoaded() ? null : registerScroll("scroll_hyw_skeleton_mage", HywCompatRegistry::getHywSkeletonMageEntityType, 0);
    public static final Supplier<Item> SCROLL_HYW_WITHER_SKELETON_MAGE = !IronsSpellbooksIntegration.isModLoaded() ? null : registerScroll("scroll_hyw_wither_skeleton_mage", HywCompatRegistry::getHywWitherSkeletonMageEntityType, 0);
    public static final Supplier<Item> SCROLL_BANDIT_MAGE = !IronsSpellbooksIntegration.isModLoaded() ? null : registerScroll("scroll_bandit_mage", HywCompatRegistry::getBanditMageEntityType, 0);
    public static final Supplier<Item> SCROLL_WOOD_ELF_MAGE = !IronsSpellbooksIntegration.isModLoaded() ? null : registerScroll("scroll_wood_elf_mage", HywCompatRegistry::getWoodElfMageEntityType, 0);

    // --- work_tools ---

    public static final Supplier<Item> TRANSPORT_ORDER = ITEMS.register("transport_order", () -> new TransportOrderItem(new Item.Properties().stacksTo(1)));

    // --- dev_items_spoilers ---

    public static final Supplier<Item> SPOILER_ITEM_UNKNOWN = ITEMS.register("item_unknown", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 14));
    public static final Supplier<Item> SPOILER_SCROLL_UNKNOWN_1 = ITEMS.register("scroll_unknown_1", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 16));
    public static final Supplier<Item> SPOILER_SCROLL_UNKNOWN_2 = ITEMS.register("scroll_unknown_2", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 16));
    public static final Supplier<Item> SPOILER_SCROLL_UNKNOWN_3 = ITEMS.register("scroll_unknown_3", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 16));
    public static final Supplier<Item> SPOILER_SCROLL_UNKNOWN_4 = ITEMS.register("scroll_unknown_4", () -> new SpoilerUnknownItem(new Item.Properties().stacksTo(1), 16));

    /**
     * The builder lambda runs when TABS is filled, while displayItems runs whenever the tab's
     * contents are assembled, by which time every item holder is bound and get() returns. The icon
     * is also a supplier, evaluated lazily, so it can name CONQUERORS_STAFF even though that item
     * lives in a different deferred register; the title is a translation key resolved from lang
     * files.
     */
    public static final Supplier<CreativeModeTab> HYW_TAB = TABS.register("hyw_tab", () -> CreativeModeTab.builder()
            .icon(() -> new ItemStack(CONQUERORS_STAFF.get()))
            .title(Component.translatable("itemGroup.hundred_years_war"))
            .displayItems((parameters, output) -> {
                // Accept order is the on-screen order: tools, weapons, shields, ammunition, camel
                // armor, mementos, unit scrolls grouped by faction, siege engines, work scrolls
                // and tools, then the ModBlocks block items. Vanilla's tab builder rejects the
                // same stack being added twice, so each entry must appear once.
                output.accept(CONQUERORS_STAFF.get());
                output.accept(COMMAND_STAFF.get());
                output.accept(CONQUERORS_MANUAL.get());
                // Weapons start here: the longbow and firearms, then the saber, scimitar and
                // sickle sword families in tier order.
                output.accept(LONGBOW.get());
                output.accept(HANDGONNE.get());
                output.accept(MATCHLOCK.get());
                output.accept(THROWING_KNIFE.get());
                output.accept(IRON_SABER.get());
                output.accept(GOLD_SABER.get());
                output.accept(DIAMOND_SABER.get());
                output.accept(NETHERITE_SABER.get());
                output.accept(IRON_SCIMITAR.get());
                output.accept(GOLD_SCIMITAR.get());
                output.accept(DIAMOND_SCIMITAR.get());
                output.accept(NETHERITE_SCIMITAR.get());
                output.accept(SICKLE_SWORD.get());
                output.accept(GOLD_SICKLE_SWORD.get());
                output.accept(DIAMOND_SICKLE_SWORD.get());
                output.accept(NETHERITE_SICKLE_SWORD.get());
                // The rapier, long-handled blade and classy saber are not accepted as they are:
                // each goes through createSpoilerAwareCreativeStack, whose returned stack is what
                // appears in the tab.
                output.accept(createSpoilerAwareCreativeStack(ASSASSIN_RAPIER.get()));
                output.accept(createSpoilerAwareCreativeStack(LONG_HANDLED_BLADE.get()));
                output.accept(createSpoilerAwareCreativeStack(CLASSY_SABER.get()));
                // Shields are followed by the bullet and the four camel armors.
                output.accept(DESERT_ROUND_SHIELD.get());
                output.accept(PAVISE_SHIELD.get());
                output.accept(BOUCHED_SHIELD.get());
                output.accept(HEATER_SHIELD.get());
                output.accept(BULLET.get());
                output.accept(LEATHER_CAMEL_ARMOR.get());
                output.accept(IRON_CAMEL_ARMOR.get());
                output.accept(GOLDEN_CAMEL_ARMOR.get());
                output.accept(DIAMOND_CAMEL_ARMOR.get());
                // All four recruitment items go through the spoiler-aware path, so their tab
                // entries are whatever stacks SpoilerProtectionRegistry returns.
                output.accept(createSpoilerAwareCreativeStack(MEMENTO_BANDIT.get()));
                output.accept(createSpoilerAwareCreativeStack(NECROMANCERS_BOOK.get()));
                output.accept(createSpoilerAwareCreativeStack(MEMENTO_DESERT_RAIDER.get()));
                output.accept(createSpoilerAwareCreativeStack(MEMENTO_DESERT_RAIDER_ASSASSIN.get()));
                // Generic unit scrolls begin here, ordered militia, spear man, warrior, shieldman,
                // archer, crossbowman, then firearms and cavalry; within each set the leather
                // entry sits right after level 0, not after level 3.
                output.accept(SCROLL_MILITIA.get());
                output.accept(SCROLL_MILITIA_LEATHER.get());
                output.accept(SCROLL_MILITIA_1.get());
                output.accept(SCROLL_MILITIA_2.get());
                output.accept(SCROLL_MILITIA_3.get());
                output.accept(SCROLL_SPEAR_MAN.get());
                output.accept(SCROLL_SPEAR_MAN_LEATHER.get());
                output.accept(SCROLL_SPEAR_MAN_1.get());
                output.accept(SCROLL_SPEAR_MAN_2.get());
                output.accept(SCROLL_SPEAR_MAN_3.get());
                output.accept(SCROLL_WARRIOR.get());
                output.accept(SCROLL_WARRIOR_LEATHER.get());
                output.accept(SCROLL_WARRIOR_1.get());
                output.accept(SCROLL_WARRIOR_2.get());
                output.accept(SCROLL_WARRIOR_3.get());
                output.accept(SCROLL_SHIELDMAN.get());
                output.accept(SCROLL_SHIELDMAN_LEATHER.get());
                output.accept(SCROLL_SHIELDMAN_1.get());
                output.accept(SCROLL_SHIELDMAN_2.get());
                output.accept(SCROLL_SHIELDMAN_3.get());
                output.accept(SCROLL_ARCHER.get());
                output.accept(SCROLL_ARCHER_LEATHER.get());
                output.accept(SCROLL_ARCHER_1.get());
                output.accept(SCROLL_ARCHER_2.get());
                output.accept(SCROLL_ARCHER_3.get());
                output.accept(SCROLL_CROSSBOWMAN.get());
                output.accept(SCROLL_CROSSBOWMAN_LEATHER.get());
                output.accept(SCROLL_CROSSBOWMAN_1.get());
                output.accept(SCROLL_CROSSBOWMAN_2.get());
                output.accept(SCROLL_CROSSBOWMAN_3.get());
                output.accept(SCROLL_HANDGONNE_MAN.get());
                output.accept(SCROLL_HANDGONNE_MAN_LEATHER.get());
                output.accept(SCROLL_HANDGONNE_MAN_1.get());
                output.accept(SCROLL_MATCHLOCK_MAN_2.get());
                output.accept(SCROLL_MATCHLOCK_MAN_3.get());
                output.accept(SCROLL_MOUNTED_LIGHT_LANCER.get());
                output.accept(SCROLL_MOUNTED_LIGHT_LANCER_1.get());
                output.accept(SCROLL_MOUNTED_LIGHT_LANCER_2.get());
                output.accept(SCROLL_MOUNTED_LIGHT_LANCER_3.get());
                output.accept(SCROLL_MOUNTED_LANCER.get());
                output.accept(SCROLL_MOUNTED_LANCER_1.get());
                output.accept(SCROLL_MOUNTED_LANCER_2.get());
                output.accept(SCROLL_MOUNTED_LANCER_3.get());
                output.accept(SCROLL_MOUNTED_ARCHER.get());
                output.accept(SCROLL_MOUNTED_ARCHER_1.get());
                output.accept(SCROLL_MOUNTED_ARCHER_2.get());
                output.accept(SCROLL_MOUNTED_ARCHER_3.get());
                output.accept(SCROLL_MOUNTED_MATCHLOCKMAN_2.get());
                output.accept(SCROLL_MOUNTED_MATCHLOCKMAN_3.get());
                // The priest has a single scroll, followed by the mount scrolls for horse and
                // camel.
                output.accept(SCROLL_PRIEST.get());
                output.accept(SCROLL_HORSE.get());
                output.accept(SCROLL_HORSE_1.get());
                output.accept(SCROLL_HORSE_2.get());
                output.accept(SCROLL_HORSE_3.get());
                output.accept(SCROLL_CAMEL.get());
                output.accept(SCROLL_CAMEL_1.get());
                output.accept(SCROLL_CAMEL_2.get());
                output.accept(SCROLL_CAMEL_3.get());
                output.accept(SCROLL_SIEGE_ENGINEER.get());
                output.accept(SCROLL_SIEGE_ENGINEER_LEATHER.get());
                output.accept(SCROLL_SIEGE_ENGINEER_1.get());
                output.accept(SCROLL_SIEGE_ENGINEER_2.get());
                output.accept(SCROLL_SIEGE_ENGINEER_3.get());
                // French units start here, then the English ones from SCROLL_ENGLISH_SPEAR_MAN
                // onwards.
                output.accept(SCROLL_FRENCH_SPEAR_MAN.get());
                output.accept(SCROLL_FRENCH_SPEAR_MAN_LEATHER.get());
                output.accept(SCROLL_FRENCH_SPEAR_MAN_1.get());
                output.accept(SCROLL_FRENCH_SPEAR_MAN_2.get());
                output.accept(SCROLL_FRENCH_SHIELDMAN_1.get());
                output.accept(SCROLL_FRENCH_SHIELDMAN_2.get());
                output.accept(SCROLL_FRENCH_ARCHER.get());
                output.accept(SCROLL_FRENCH_ARCHER_LEATHER.get());
                output.accept(SCROLL_FRENCH_ARCHER_1.get());
                output.accept(SCROLL_FRENCH_ARCHER_2.get());
                output.accept(SCROLL_FRENCH_CROSSBOWMAN.get());
                output.accept(SCROLL_FRENCH_CROSSBOWMAN_LEATHER.get());
                output.accept(SCROLL_FRENCH_CROSSBOWMAN_1.get());
                output.accept(SCROLL_FRENCH_CROSSBOWMAN_2.get());
                output.accept(SCROLL_FRENCH_HANDGONNE_MAN.get());
                output.accept(SCROLL_FRENCH_HANDGONNE_MAN_LEATHER.get());
                output.accept(SCROLL_FRENCH_HANDGONNE_MAN_1.get());
                output.accept(SCROLL_FRENCH_MATCHLOCK_MAN_2.get());
                output.accept(SCROLL_FRENCH_LIGHT_CAVALRY_1.get());
                output.accept(SCROLL_FRENCH_LIGHT_CAVALRY_2.get());
                output.accept(SCROLL_FRENCH_LIGHT_CAVALRY_3.get());
                output.accept(SCROLL_FRENCH_ROYAL_KNIGHT_0.get());
                output.accept(SCROLL_FRENCH_ROYAL_KNIGHT_1.get());
                output.accept(SCROLL_FRENCH_ROYAL_KNIGHT_2.get());
                output.accept(SCROLL_FRENCH_ROYAL_KNIGHT_3.get());
                output.accept(SCROLL_FRENCH_SHIELD_CROSSBOWMAN_1.get());
                output.accept(SCROLL_FRENCH_SHIELD_CROSSBOWMAN_2.get());
                output.accept(SCROLL_FRENCH_SIEGE_ENGINEER_LEATHER.get());
                output.accept(SCROLL_FRENCH_SIEGE_ENGINEER_1.get());
                output.accept(SCROLL_FRENCH_SIEGE_ENGINEER_2.get());
                output.accept(SCROLL_FRENCH_MONK.get());
                // English units, ordered by role; the longbowman and wynguard ranger entries sit
                // between the archer and the crossbowman sets.
                output.accept(SCROLL_ENGLISH_SPEAR_MAN.get());
                output.accept(SCROLL_ENGLISH_SPEAR_MAN_LEATHER.get());
                output.accept(SCROLL_ENGLISH_SPEAR_MAN_1.get());
                output.accept(SCROLL_ENGLISH_SPEAR_MAN_2.get());
                output.accept(SCROLL_ENGLISH_SHIELDMAN_LEATHER.get());
                output.accept(SCROLL_ENGLISH_SHIELDMAN_1.get());
                output.accept(SCROLL_ENGLISH_SHIELDMAN_2.get());
                output.accept(SCROLL_ENGLISH_SHIELDMAN_3.get());
                output.accept(SCROLL_ENGLISH_ARCHER.get());
                output.accept(SCROLL_ENGLISH_ARCHER_LEATHER.get());
                output.accept(SCROLL_ENGLISH_ARCHER_1.get());
                output.accept(SCROLL_ENGLISH_LONGBOWMAN_2.get());
                output.accept(SCROLL_ENGLISH_WYNGUARD_RANGER_2.get());
                output.accept(SCROLL_ENGLISH_CROSSBOWMAN.get());
                output.accept(SCROLL_ENGLISH_CROSSBOWMAN_LEATHER.get());
                output.accept(SCROLL_ENGLISH_CROSSBOWMAN_1.get());
                output.accept(SCROLL_ENGLISH_CROSSBOWMAN_2.get());
                output.accept(SCROLL_ENGLISH_HANDGONNE_MAN.get());
                output.accept(SCROLL_ENGLISH_HANDGONNE_MAN_LEATHER.get());
                output.accept(SCROLL_ENGLISH_HANDGONNE_MAN_1.get());
                output.accept(SCROLL_ENGLISH_HANDGONNE_MAN_2.get());
                output.accept(SCROLL_ENGLISH_LIGHT_CAVALRY_1.get());
                output.accept(SCROLL_ENGLISH_LIGHT_CAVALRY_2.get());
                output.accept(SCROLL_ENGLISH_LIGHT_CAVALRY_3.get());
                output.accept(SCROLL_ENGLISH_ARMORED_KNIGHT_1.get());
                output.accept(SCROLL_ENGLISH_ARMORED_KNIGHT_2.get());
                output.accept(SCROLL_ENGLISH_SIEGE_ENGINEER_LEATHER.get());
                output.accept(SCROLL_ENGLISH_SIEGE_ENGINEER_1.get());
                output.accept(SCROLL_ENGLISH_SIEGE_ENGINEER_2.get());
                output.accept(SCROLL_ENGLISH_MONK.get());
                // Undead scrolls follow the factions: zombies, the giant, then the skeleton sets.
                output.accept(SCROLL_ZOMBIE.get());
                output.accept(SCROLL_ZOMBIE_LEATHER.get());
                output.accept(SCROLL_ZOMBIE_1.get());
                output.accept(SCROLL_ZOMBIE_2.get());
                output.accept(SCROLL_ZOMBIE_3.get());
                output.accept(SCROLL_FAST_ZOMBIE.get());
                output.accept(SCROLL_FAST_ZOMBIE_LEATHER.get());
                output.accept(SCROLL_FAST_ZOMBIE_1.get());
                output.accept(SCROLL_FAST_ZOMBIE_2.get());
                output.accept(SCROLL_FAST_ZOMBIE_3.get());
                output.accept(SCROLL_GIANT_4.get());
                output.accept(SCROLL_SKELETON.get());
                output.accept(SCROLL_SKELETON_LEATHER.get());
                output.accept(SCROLL_SKELETON_1.get());
                output.accept(SCROLL_SKELETON_2.get());
                output.accept(SCROLL_SKELETON_3.get());
                output.accept(SCROLL_SKELETON_ARCHER.get());
                output.accept(SCROLL_SKELETON_ARCHER_LEATHER.get());
                output.accept(SCROLL_SKELETON_ARCHER_1.get());
                output.accept(SCROLL_SKELETON_ARCHER_2.get());
                output.accept(SCROLL_SKELETON_ARCHER_3.get());
                output.accept(SCROLL_SKELETON_LIGHT_CAVALRY.get());
                output.accept(SCROLL_SKELETON_LIGHT_CAVALRY_1.get());
                output.accept(SCROLL_SKELETON_LIGHT_CAVALRY_2.get());
                output.accept(SCROLL_SKELETON_LIGHT_CAVALRY_3.get());
                output.accept(SCROLL_SKELETON_MOUNTED_ARCHER.get());
                output.accept(SCROLL_SKELETON_MOUNTED_ARCHER_1.get());
                output.accept(SCROLL_SKELETON_MOUNTED_ARCHER_2.get());
                output.accept(SCROLL_SKELETON_MOUNTED_ARCHER_3.get());
                output.accept(SCROLL_WITHER_SKELETON.get());
                output.accept(SCROLL_WITHER_SKELETON_1.get());
                output.accept(SCROLL_WITHER_SKELETON_2.get());
                output.accept(SCROLL_WITHER_SKELETON_3.get());
                output.accept(SCROLL_SKELETON_HORSE.get());
                output.accept(SCROLL_SKELETON_HORSE_1.get());
                output.accept(SCROLL_SKELETON_HORSE_2.get());
                output.accept(SCROLL_SKELETON_HORSE_3.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER_LEATHER.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER_1.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER_2.get());
                output.accept(SCROLL_SKELETON_SIEGE_ENGINEER_3.get());
                // Bandit scrolls, all accepted directly without the spoiler-aware path.
                output.accept(SCROLL_BANDIT_SOLDIER.get());
                output.accept(SCROLL_ELITE_BANDIT_SOLDIER_1.get());
                output.accept(SCROLL_BANDIT_ARCHER.get());
                output.accept(SCROLL_BANDIT_CROSSBOWMAN.get());
                output.accept(SCROLL_BANDIT_HANDGONNE_MAN_1.get());
                output.accept(SCROLL_BANDIT_SHIELD_AXEMAN_1.get());
                output.accept(SCROLL_BANDIT_MATCHLOCK_MAN_2.get());
                output.accept(SCROLL_BANDIT_RAIDER_2.get());
                output.accept(SCROLL_BANDIT_EXECUTIONER_2.get());
                output.accept(SCROLL_BANDIT_KNIFE_THROWER_2.get());
                output.accept(SCROLL_BANDIT_DEMOLITIONIST_2.get());
                output.accept(SCROLL_BANDIT_WAR_HOUND_1.get());
                output.accept(SCROLL_BANDIT_BEASTMASTER_3.get());
                output.accept(SCROLL_BANDIT_CAVALRY_1.get());
                output.accept(SCROLL_BANDIT_MOUNTED_ARCHER_1.get());
                output.accept(SCROLL_BANDIT_SIEGE_ENGINEER_2.get());
                // Desert raider scrolls; most are accepted directly, and only the entries below
                // that call createSpoilerAwareCreativeStack are swapped.
                output.accept(SCROLL_DESERT_RAIDER_SOLDIER.get());
                output.accept(SCROLL_DESERT_RAIDER_SHIELDMAN.get());
                output.accept(SCROLL_DESERT_RAIDER_SPEAR_MAN.get());
                output.accept(SCROLL_DESERT_RAIDER_ARCHER.get());
                output.accept(SCROLL_DESERT_RAIDER_CROSSBOWMAN.get());
                output.accept(SCROLL_DESERT_RAIDER_HANDGONNE_MAN.get());
                output.accept(SCROLL_DESERT_RAIDER_MATCHLOCK_MAN.get());
                output.accept(SCROLL_DESERT_RAIDER_WARRIOR.get());
                output.accept(SCROLL_DESERT_RAIDER_SAND_DANCER.get());
                // The assassin and commander are the first desert raider entries routed through
                // SpoilerProtectionRegistry; the boss, golden cavalry and assassin chief follow
                // further down.
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_ASSASSIN.get()));
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_COMMANDER.get()));
                output.accept(SCROLL_DESERT_RAIDER_1.get());
                output.accept(SCROLL_DESERT_RAIDER_2.get());
                output.accept(SCROLL_DESERT_RAIDER_3.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_LANCER_1.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_LANCER_2.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_LANCER_3.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_ARCHER_1.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_ARCHER_2.get());
                output.accept(SCROLL_DESERT_RAIDER_CAMEL_ARCHER_3.get());
                output.accept(SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY.get());
                output.accept(SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY_3.get());
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_BOSS.get()));
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_GOLDEN_CAVALRY.get()));
                output.accept(createSpoilerAwareCreativeStack(SCROLL_DESERT_RAIDER_ASSASSIN_CHIEF.get()));
                output.accept(SCROLL_DESERT_RAIDER_SIEGE_ENGINEER_2.get());
                // Wood elf scrolls, then the siege engines, which are BaseScrollItems like every
                // unit scroll.
                output.accept(SCROLL_WOOD_ELF_WARRIOR_2.get());
                output.accept(SCROLL_WOOD_ELF_ARCHER_2.get());
                output.accept(SCROLL_WOOD_ELF_SIEGE_ENGINEER_2.get());
                output.accept(FIXED_BALLISTA.get());
                output.accept(LIGHT_CANNON.get());
                output.accept(CANNON.get());
                output.accept(BOMBARD.get());
                output.accept(CULVERIN.get());
                output.accept(GREAT_BOMBARD.get());
                output.accept(MANGONELS.get());
                output.accept(TREBUCHETS.get());
                output.accept(SPRINGALD.get());
                output.accept(RIBAULDEQUIN.get());
                output.accept(BATTERING_RAM.get());
                output.accept(SIEGE_TOWER.get());
                // The castle gate item is followed by the work scrolls and work tools.
                output.accept(UPWARD_CASTLE_GATE.get());
                output.accept(LUMBERJACK_SCROLL.get());
                output.accept(FARMER_SCROLL.get());
                output.accept(BREEDER_SCROLL.get());
                output.accept(MINER_SCROLL.get());
                output.accept(FISHER_SCROLL.get());
                output.accept(PORTER_SCROLL.get());
                output.accept(CRAFTSMAN_SCROLL.get());
                output.accept(TRANSPORT_ORDER.get());
                output.accept(BUILDING_TOOL.get());
                output.accept(ATTRIBUTE_TOOL.get());
                output.accept(LOOT_TABLE_TOOL.get());
                // These holders belong to ModBlocks' own register, so that register must also be
                // attached to the mod bus, or these get() calls fail when the tab is built.
                output.accept(ModBlocks.LUMBER_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.FARMING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.MINING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.BREEDING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.FISHING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.TRANSPORT_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.CRAFTING_WORKSTATION_ITEM.get());
                output.accept(ModBlocks.WAREHOUSE_CONTROL_ITEM.get());
                output.accept(ModBlocks.WAREHOUSE_STORAGE_ITEM.get());
                output.accept(ModBlocks.SUPPLY_POINT_ITEM.get());
                output.accept(ModBlocks.SPAWN_POINT_ITEM.get());
                output.accept(ModBlocks.PLACEHOLDER_BLOCK_ITEM.get());
            })
            .build());

    /**
     * Central factory for every scroll-style entry. The entity type arrives as a supplier and is
     * resolved only inside the item factory, which NeoForge runs during item registration;
     * resolving it during static initialisation would fail because entity holders are not bound
     * yet. The generic T keeps the BaseScrollItem typed to the exact entity class.
     */
    private static <T extends LivingEntity> Supplier<Item> registerScroll(String id, Supplier<EntityType<T>> entityTypeSupplier, int equipmentLevel) {
        // 物品创建时同时登记该兵种的装备等级
        return ITEMS.register(id, () -> {
            // get() needs the entity type to be registered before items; if the holder is unbound
            // this throws and item registration stops at this entry.
            EntityType<T> entityType = entityTypeSupplier.get();
            // Runs once per scroll, so an entity type with several scrolls, such as ARCHER with
            // levels 0, 4, 1, 2 and 3, is passed to registerTier five times in declaration order.
            UnitTierRegistry.registerTier(entityType, equipmentLevel);
            // The same level value reaches both UnitTierRegistry and the item, so the tier
            // recorded for the entity type and the one the scroll holds come from one argument.
            return new BaseScrollItem<>(new Item.Properties().stacksTo(1), entityType, equipmentLevel);
        });
    }

    /**
     * Called only from the tab's displayItems lambda, by which time all six holders are bound. The
     * real item, the generic placeholder and the four scroll placeholders go to
     * SpoilerProtectionRegistry, and whatever stack it returns is what the tab shows.
     */
    private static ItemStack createSpoilerAwareCreativeStack(Item item) {
        return SpoilerProtectionRegistry.createCreativeStack(
                item,
                SPOILER_ITEM_UNKNOWN.get(),
                SPOILER_SCROLL_UNKNOWN_1.get(),
                SPOILER_SCROLL_UNKNOWN_2.get(),
                SPOILER_SCROLL_UNKNOWN_3.get(),
                SPOILER_SCROLL_UNKNOWN_4.get()
        );
    }

    /**
     * Listener for BuildCreativeModeTabContentsEvent, which is posted once for each tab being
     * built; the key check confines the change to the vanilla Ingredients tab, so every other tab
     * passes through unchanged.
     */
    private static void addVanillaCreativeTabEntries(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(CreativeModeTabs.INGREDIENTS)) {
            // Places the fleur-de-lis pattern directly after vanilla's flower banner pattern;
            // PARENT_AND_SEARCH_TABS makes it appear both in the Ingredients tab and in creative
            // search.
            event.insertAfter(new ItemStack(Items.FLOWER_BANNER_PATTERN), new ItemStack(FLEUR_DE_LIS_BANNER_PATTERN.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    /**
     * Must be called once with the mod event bus during mod construction, before registry events
     * fire. Reading ITEMS here also triggers this class's static initialisation, which queues
     * every entry above; DeferredRegister refuses new entries once its registry event has passed.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        // Attaching TABS after ITEMS does not make tab building depend on this call order; the tab
        // reads items through holders when its contents are assembled.
        TABS.register(bus);
        // addListener infers the event type from the method's parameter;
        // BuildCreativeModeTabContentsEvent is posted on this same mod bus.
        bus.addListener(HywItemRegistry::addVanillaCreativeTabEntries);
    }

    /**
     * Builds an EnglishGalleyScrollItem for ENGLISH_GALLEY. Unlike registerScroll, the entity
     * holder is resolved the moment this method runs, so it may be invoked only from inside a
     * registration factory or later, once that entity type is bound.
     */
    private static Item createEnglishGalleyScroll() {
        return new EnglishGalleyScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.ENGLISH_GALLEY.get());
    }

    /**
     * Same eager lookup as the galley helper, here for FRENCH_CARRACK with its dedicated scroll
     * class.
     */
    private static Item createFrenchCarrackScroll() {
        return new FrenchCarrackScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_CARRACK.get());
    }

    /**
     * Same FRENCH_CARRACK entity as createFrenchCarrackScroll, wrapped in the generic
     * DefaultShipScrollItem whose type argument is inferred from the entity type.
     */
    private static Item createFrenchCarrackShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_CARRACK.get());
    }

    /**
     * FrenchGalleassScrollItem for FRENCH_GALLEASS; the holder is resolved when this method is
     * called.
     */
    private static Item createFrenchGalleassScroll() {
        return new FrenchGalleassScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_GALLEASS.get());
    }

    /**
     * Generic DefaultShipScrollItem for the same FRENCH_GALLEASS type.
     */
    private static Item createFrenchGalleassShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_GALLEASS.get());
    }

    /**
     * Dedicated FrenchWarCogScrollItem for FRENCH_WAR_COG.
     */
    private static Item createFrenchWarCogScroll() {
        return new FrenchWarCogScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_WAR_COG.get());
    }

    /**
     * Binds CogScrollItem to FRENCH_WAR_COG, the same entity type createFrenchWarCogScroll uses
     * with a different item class.
     */
    private static Item createCogScroll() {
        return new CogScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_WAR_COG.get());
    }

    /**
     * Dedicated scroll class for FRENCH_TRANSPORT_SHIP; the entity lookup happens on each call.
     */
    private static Item createFrenchTransportShipScroll() {
        return new FrenchTransportShipScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_TRANSPORT_SHIP.get());
    }

    /**
     * Generic default ship scroll for the same FRENCH_TRANSPORT_SHIP type.
     */
    private static Item createFrenchTransportShipDefaultScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_TRANSPORT_SHIP.get());
    }

    /**
     * GalleyScrollItem is a generic item class also used for junks, war junks, transport ships and
     * baochuans below; here it is bound to JAPANESE_ATAKEBUNE.
     */
    private static Item createJapaneseAtakebuneGalleyScroll() {
        return new GalleyScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.JAPANESE_ATAKEBUNE.get());
    }

    /**
     * DefaultShipScrollItem counterpart for JAPANESE_ATAKEBUNE; each Japanese and Chinese ship
     * type below gets one galley-style and one default helper.
     */
    private static Item createJapaneseAtakebuneShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.JAPANESE_ATAKEBUNE.get());
    }

    /**
     * Galley-style scroll for JAPANESE_WAR_JUNK.
     */
    private static Item createJapaneseWarJunkGalleyScroll() {
        return new GalleyScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.JAPANESE_WAR_JUNK.get());
    }

    /**
     * Default ship scroll for JAPANESE_WAR_JUNK.
     */
    private static Item createJapaneseWarJunkShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.JAPANESE_WAR_JUNK.get());
    }

    /**
     * Galley-style scroll for JAPANESE_JUNK.
     */
    private static Item createJapaneseJunkGalleyScroll() {
        return new GalleyScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.JAPANESE_JUNK.get());
    }

    /**
     * Default ship scroll for JAPANESE_JUNK.
     */
    private static Item createJapaneseJunkShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.JAPANESE_JUNK.get());
    }

    /**
     * Galley-style scroll for JAPANESE_TRANSPORT_SHIP.
     */
    private static Item createJapaneseTransportShipGalleyScroll() {
        return new GalleyScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.JAPANESE_TRANSPORT_SHIP.get());
    }

    /**
     * Default ship scroll for JAPANESE_TRANSPORT_SHIP.
     */
    private static Item createJapaneseTransportShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.JAPANESE_TRANSPORT_SHIP.get());
    }

    /**
     * Galley-style scroll for CHINESE_BAOCHUAN; like every helper here it resolves the holder
     * eagerly.
     */
    private static Item createChineseBaochuanGalleyScroll() {
        return new GalleyScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.CHINESE_BAOCHUAN.get());
    }

    /**
     * Default ship scroll for CHINESE_BAOCHUAN.
     */
    private static Item createChineseBaochuanShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.CHINESE_BAOCHUAN.get());
    }

    /**
     * Galley-style scroll for CHINESE_WAR_JUNK.
     */
    private static Item createChineseWarJunkGalleyScroll() {
        return new GalleyScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.CHINESE_WAR_JUNK.get());
    }

    /**
     * Default ship scroll for CHINESE_WAR_JUNK.
     */
    private static Item createChineseWarJunkShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.CHINESE_WAR_JUNK.get());
    }

    /**
     * Galley-style scroll for CHINESE_JUNK.
     */
    private static Item createChineseJunkGalleyScroll() {
        return new GalleyScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.CHINESE_JUNK.get());
    }

    /**
     * Default ship scroll for CHINESE_JUNK.
     */
    private static Item createChineseJunkShipScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.CHINESE_JUNK.get());
    }

    /**
     * Galley-style scroll for CHINESE_TRANSPORT_SHIP; its default counterpart is declared a few
     * methods further down.
     */
    private static Item createChineseTransportShipGalleyScroll() {
        return new GalleyScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.CHINESE_TRANSPORT_SHIP.get());
    }

    /**
     * Default ship scroll for ENGLISH_TRANSPORT_SHIP, as an alternative to the dedicated
     * EnglishTransportShipScrollItem helper below.
     */
    private static Item createEnglishTransportShipDefaultScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.ENGLISH_TRANSPORT_SHIP.get());
    }

    /**
     * Default ship scroll for CHINESE_TRANSPORT_SHIP.
     */
    private static Item createChineseTransportShipDefaultScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.CHINESE_TRANSPORT_SHIP.get());
    }

    /**
     * Default ship scroll for ENGLISH_CARRACK.
     */
    private static Item createEnglishCarrackDefaultScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.ENGLISH_CARRACK.get());
    }

    /**
     * Default ship scroll for ENGLISH_GALLEY, the generic counterpart of
     * createEnglishGalleyScroll.
     */
    private static Item createEnglishGalleyDefaultScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.ENGLISH_GALLEY.get());
    }

    /**
     * Default ship scroll for ENGLISH_HULK.
     */
    private static Item createEnglishHulkDefaultScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.ENGLISH_HULK.get());
    }

    /**
     * Dedicated EnglishCarrackScrollItem for ENGLISH_CARRACK.
     */
    private static Item createEnglishCarrackScroll() {
        return new EnglishCarrackScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.ENGLISH_CARRACK.get());
    }

    /**
     * Dedicated EnglishHulkScrollItem for ENGLISH_HULK.
     */
    private static Item createEnglishHulkScroll() {
        return new EnglishHulkScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.ENGLISH_HULK.get());
    }

    /**
     * Dedicated EnglishTransportShipScrollItem for ENGLISH_TRANSPORT_SHIP.
     */
    private static Item createEnglishTransportShipScroll() {
        return new EnglishTransportShipScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.ENGLISH_TRANSPORT_SHIP.get());
    }

    /**
     * Dedicated FrenchGalleyScrollItem for FRENCH_GALLEY.
     */
    private static Item createFrenchGalleyScroll() {
        return new FrenchGalleyScrollItem(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_GALLEY.get());
    }

    /**
     * Default ship scroll for FRENCH_GALLEY.
     */
    private static Item createFrenchGalleyDefaultScroll() {
        return new DefaultShipScrollItem<>(new Item.Properties().stacksTo(1), HywEntityRegistry.FRENCH_GALLEY.get());
    }

    /**
     * Banner pattern item with default Properties, like the registered fleur-de-lis pattern, so
     * the default stack size applies; the pattern reference comes from HywBannerPatterns.
     */
    private static Item createJapaneseSailMarkingsPattern() {
        return new BannerPatternItem(HywBannerPatterns.JAPANESE_SAIL_MARKINGS_ITEM, new Item.Properties());
    }

    /**
     * Same construction as the Japanese pattern, using the English sail markings reference.
     */
    private static Item createEnglishSailMarkingsPattern() {
        return new BannerPatternItem(HywBannerPatterns.ENGLISH_SAIL_MARKINGS_ITEM, new Item.Properties());
    }

    /**
     * Same construction, using the Chinese sail markings reference.
     */
    private static Item createChineseSailMarkingsPattern() {
        return new BannerPatternItem(HywBannerPatterns.CHINESE_SAIL_MARKINGS_ITEM, new Item.Properties());
    }

    /**
     * Same construction, using the French sail fleur reference.
     */
    private static Item createFrenchSailFleurPattern() {
        return new BannerPatternItem(HywBannerPatterns.FRENCH_SAIL_FLEUR_ITEM, new Item.Properties());
    }

    /**
     * Same construction, using the English sail cross reference.
     */
    private static Item createEnglishSailCrossPattern() {
        return new BannerPatternItem(HywBannerPatterns.ENGLISH_SAIL_CROSS_ITEM, new Item.Properties());
    }

    /**
     * Same LanceItem construction as the four lance fields: stacksTo(1) and nothing else.
     */
    private static Item createLance() {
        return new LanceItem(new Item.Properties().stacksTo(1));
    }

    /**
     * Identical to createLance; each call still yields a new Item instance.
     */
    private static Item createLanceOther() {
        return new LanceItem(new Item.Properties().stacksTo(1));
    }

    /**
     * Same arguments as IRON_PIKE's factory: iron tier, 5, -3.2F and 4.5F.
     */
    private static Item createIronPike() {
        return new PikeItem(Tiers.IRON, 5, -3.2F, 4.5F, new Item.Properties().stacksTo(1));
    }

    /**
     * Vanilla CrossbowItem with durability 465, the value vanilla's own crossbow uses.
     */
    private static Item createCrossbow() {
        return new CrossbowItem(new Item.Properties().durability(465));
    }

    /**
     * Factory for LONGBOW, invoked through the method reference during item registration; it
     * returns a vanilla BowItem with durability 384.
     */
    private static Item createBow() {
        return new BowItem(new Item.Properties().durability(384));
    }

    /**
     * Same values as IRON_SCIMITAR: 5 + 2 + 1 = 8 damage at 4.0 - 2.8 = 1.2 swings per second.
     */
    private static Item createIronScimitar() {
        return new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.IRON, 5, -2.8F)));
    }

    /**
     * Iron sword with 4 and -2.4F: 4 + 2 + 1 = 7 damage at 1.6 swings per second.
     */
    private static Item createIronSickleSword() {
        return new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.IRON, 4, -2.4F)));
    }

    /**
     * Iron sword with 6 and -2.8F: 6 + 2 + 1 = 9 damage at 1.2 swings per second.
     */
    private static Item createIronClassySaber() {
        return new SwordItem(Tiers.IRON, new Item.Properties().stacksTo(1).attributes(SwordItem.createAttributes(Tiers.IRON, 6, -2.8F)));
    }

    /**
     * A plain unstackable Item with no behaviour, built the same way as the priest canes.
     */
    private static Item createPlainItem() {
        return new Item(new Item.Properties().stacksTo(1));
    }

    /**
     * No-argument BeastlordGreataxeItem, so its Properties are chosen inside that class.
     */
    private static Item createBeastlordGreataxe() {
        return new BeastlordGreataxeItem();
    }
}
