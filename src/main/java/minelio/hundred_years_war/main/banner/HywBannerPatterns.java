/*
 * Holds registry keys for the mod's custom banner patterns, plus matching tag keys. The keys are
 * only identifiers, so each pattern must also exist in the banner pattern registry, and each tag
 * must be defined, before a lookup by them finds anything.
 */
package minelio.hundred_years_war.main.banner;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BannerPattern;

public final class HywBannerPatterns {
  /**
   * Fleur-de-lis pattern id; UnitHeraldry uses its location as the charge on the French banner.
   */
  public static final ResourceKey<BannerPattern> FLEUR_DE_LIS = ResourceKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:fleur_de_lis")
  );

  /**
   * Tag under the vanilla pattern_item/ path, the form a banner pattern item uses to name the
   * patterns it unlocks in a loom; the same pairing of pattern key and item tag repeats for each
   * sail pattern below.
   */
  public static final TagKey<BannerPattern> FLEUR_DE_LIS_ITEM = TagKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:pattern_item/fleur_de_lis")
  );

  /**
   * ResourceLocation.parse throws on an id with invalid characters, and since these are static
   * fields such an error would surface when this class is first initialized.
   */
  public static final ResourceKey<BannerPattern> ENGLISH_SAIL_CROSS = ResourceKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:english_sail_cross")
  );
  public static final ResourceKey<BannerPattern> FRENCH_SAIL_FLEUR = ResourceKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:french_sail_fleur")
  );
  public static final ResourceKey<BannerPattern> CHINESE_SAIL_MARKINGS = ResourceKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:chinese_sail_markings")
  );
  public static final ResourceKey<BannerPattern> ENGLISH_SAIL_MARKINGS = ResourceKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:english_sail_markings")
  );
  public static final ResourceKey<BannerPattern> JAPANESE_SAIL_MARKINGS = ResourceKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:japanese_sail_markings")
  );

  public static final TagKey<BannerPattern> ENGLISH_SAIL_CROSS_ITEM = TagKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:pattern_item/english_sail_cross")
  );
  public static final TagKey<BannerPattern> FRENCH_SAIL_FLEUR_ITEM = TagKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:pattern_item/french_sail_fleur")
  );
  public static final TagKey<BannerPattern> CHINESE_SAIL_MARKINGS_ITEM = TagKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:pattern_item/chinese_sail_markings")
  );
  public static final TagKey<BannerPattern> ENGLISH_SAIL_MARKINGS_ITEM = TagKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:pattern_item/english_sail_markings")
  );
  public static final TagKey<BannerPattern> JAPANESE_SAIL_MARKINGS_ITEM = TagKey.create(
    Registries.BANNER_PATTERN,
    ResourceLocation.parse("hundred_years_war:pattern_item/japanese_sail_markings")
  );

  /**
   * Private constructor, since the class only carries constants.
   */
  private HywBannerPatterns() {
  }
}
