// Stand-in for net.minecraft.world.item.Items: the vanilla items the mod uses, registered under minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Unlike Minecraft's Items, carrots, potatoes, beetroots and the four fish carry no food
 * component. Carrots, potatoes and the barrel are plain items that place no block. The fishing rod
 * and spyglass are plain items, and the pickaxe and hoe are plain DiggerItems. The axes, pickaxe
 * and hoe carry no attack attributes, and the flower banner pattern has no pattern tag.
 */
public class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item OAK_LOG = log("oak_log", Blocks.OAK_LOG);
    public static final Item SPRUCE_LOG = log("spruce_log", Blocks.SPRUCE_LOG);
    public static final Item BIRCH_LOG = log("birch_log", Blocks.BIRCH_LOG);
    public static final Item JUNGLE_LOG = log("jungle_log", Blocks.JUNGLE_LOG);
    public static final Item ACACIA_LOG = log("acacia_log", Blocks.ACACIA_LOG);
    public static final Item CHERRY_LOG = log("cherry_log", Blocks.CHERRY_LOG);
    public static final Item DARK_OAK_LOG = log("dark_oak_log", Blocks.DARK_OAK_LOG);
    public static final Item MANGROVE_LOG = log("mangrove_log", Blocks.MANGROVE_LOG);
    public static final Item CRIMSON_STEM = log("crimson_stem", Blocks.CRIMSON_STEM);
    public static final Item WARPED_STEM = log("warped_stem", Blocks.WARPED_STEM);
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F)))).tagged(ItemTags.SWORDS);
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F)))).tagged(ItemTags.SWORDS);
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE, new Item.Properties().fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F)))).tagged(ItemTags.SWORDS);
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON, new Item.Properties())).tagged(ItemTags.AXES);
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(Tiers.DIAMOND, new Item.Properties())).tagged(ItemTags.AXES);
    public static final Item STONE_AXE = register("stone_axe", new AxeItem(Tiers.STONE, new Item.Properties())).tagged(ItemTags.AXES);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new DiggerItem(Tiers.IRON, new Item.Properties())).tagged(ItemTags.PICKAXES);
    public static final Item IRON_HOE = register("iron_hoe", new DiggerItem(Tiers.IRON, new Item.Properties())).tagged(ItemTags.HOES);
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties()));
    public static final Item POTATO = register("potato", new Item(new Item.Properties()));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build()))); // a food for supply
    public static final Item COD = register("cod", new Item(new Item.Properties()));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties()));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties()));
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().stacksTo(1).durability(465)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, 55);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, 80);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, 75);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, 65);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, 165);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, 240);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, 225);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, 195);
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorMaterials.IRON, ArmorItem.Type.HELMET, 165);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, 240);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, 225);
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorMaterials.IRON, ArmorItem.Type.BOOTS, 195);
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item FLOWER_BANNER_PATTERN = register("flower_banner_pattern", new BannerPatternItem(null, new Item.Properties().stacksTo(1)));
    public static final Item WHITE_BANNER = register("white_banner", new BannerItem(DyeColor.WHITE, new Item.Properties().stacksTo(16)));
    public static final Item ORANGE_BANNER = register("orange_banner", new BannerItem(DyeColor.ORANGE, new Item.Properties().stacksTo(16)));
    public static final Item MAGENTA_BANNER = register("magenta_banner", new BannerItem(DyeColor.MAGENTA, new Item.Properties().stacksTo(16)));
    public static final Item LIGHT_BLUE_BANNER = register("light_blue_banner", new BannerItem(DyeColor.LIGHT_BLUE, new Item.Properties().stacksTo(16)));
    public static final Item YELLOW_BANNER = register("yellow_banner", new BannerItem(DyeColor.YELLOW, new Item.Properties().stacksTo(16)));
    public static final Item LIME_BANNER = register("lime_banner", new BannerItem(DyeColor.LIME, new Item.Properties().stacksTo(16)));
    public static final Item PINK_BANNER = register("pink_banner", new BannerItem(DyeColor.PINK, new Item.Properties().stacksTo(16)));
    public static final Item GRAY_BANNER = register("gray_banner", new BannerItem(DyeColor.GRAY, new Item.Properties().stacksTo(16)));
    public static final Item LIGHT_GRAY_BANNER = register("light_gray_banner", new BannerItem(DyeColor.LIGHT_GRAY, new Item.Properties().stacksTo(16)));
    public static final Item CYAN_BANNER = register("cyan_banner", new BannerItem(DyeColor.CYAN, new Item.Properties().stacksTo(16)));
    public static final Item PURPLE_BANNER = register("purple_banner", new BannerItem(DyeColor.PURPLE, new Item.Properties().stacksTo(16)));
    public static final Item BLUE_BANNER = register("blue_banner", new BannerItem(DyeColor.BLUE, new Item.Properties().stacksTo(16)));
    public static final Item BROWN_BANNER = register("brown_banner", new BannerItem(DyeColor.BROWN, new Item.Properties().stacksTo(16)));
    public static final Item GREEN_BANNER = register("green_banner", new BannerItem(DyeColor.GREEN, new Item.Properties().stacksTo(16)));
    public static final Item RED_BANNER = register("red_banner", new BannerItem(DyeColor.RED, new Item.Properties().stacksTo(16)));
    public static final Item BLACK_BANNER = register("black_banner", new BannerItem(DyeColor.BLACK, new Item.Properties().stacksTo(16)));
    public static final Item BARREL = register("barrel", new Item(new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(net.minecraft.world.level.block.Blocks.CHEST, new Item.Properties()));

    private static Item log(String id, Block block) { return register(id, new BlockItem(block, new Item.Properties())); }

    private static Item armor(String id, net.minecraft.core.Holder<ArmorMaterial> material, ArmorItem.Type type, int durability) {
        return register(id, new ArmorItem(material, type, new Item.Properties().durability(durability)));
    }

    private static Item register(String id, Item item) {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
        return item;
    }
}
