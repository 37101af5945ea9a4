/*
 * Gives French and English units their faction heraldry. createBanner builds the faction banner,
 * and apply copies that banner's base color and pattern layers onto a unit's shield, first
 * swapping a plain vanilla shield for a mod shield item.
 */
package minelio.hundred_years_war.main.banner;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

import minelio.hundred_years_war.main.entity.entities.english.EnglishUnit;
import minelio.hundred_years_war.main.entity.entities.french.FrenchUnit;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class UnitHeraldry {
  private UnitHeraldry() {
  }

  /**
   * A true flag gives a blue banner with a yellow fleur-de-lis; false gives a white banner with a
   * red straight cross.
   */
  public static ItemStack createBanner(Level level, boolean french) {
    return PlayerBannerHelper.createBanner(
      level.registryAccess(),
      french ? DyeColor.BLUE : DyeColor.WHITE,
      List.of(new PlayerBannerHelper.BannerLayer(
        (french ? HywBannerPatterns.FLEUR_DE_LIS : BannerPatterns.STRAIGHT_CROSS).location(),
        french ? DyeColor.YELLOW : DyeColor.RED
      ))
    );
  }

  /**
   * Callers must keep the return value: a vanilla shield comes back as a new stack, while any
   * other shield item is changed in place and returned.
   */
  public static ItemStack apply(LivingEntity entity, ItemStack stack) {
    boolean french = entity instanceof FrenchUnit;
    if ((!french && !(entity instanceof EnglishUnit)) || !(stack.getItem() instanceof ShieldItem)) {
      return stack;
    }

    if (stack.is(Items.SHIELD)) {
      Item replacement = french && entity instanceof MountedLancerRiderEntity
        ? HywItemRegistry.BOUCHED_SHIELD.get()
        : HywItemRegistry.HEATER_SHIELD.get();
      // transmuteCopy switches the item while carrying over the stack's count and components.
      stack = stack.transmuteCopy(replacement);
    }

    // A shield that already has a base color or any pattern layer keeps its design untouched.
    boolean alreadyHeraldic = stack.has(DataComponents.BASE_COLOR)
      || !stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY).layers().isEmpty();
    if (alreadyHeraldic) {
      return stack;
    }

    ItemStack banner = UnitHeraldry.createBanner(entity.level(), french);
    stack.set(DataComponents.BASE_COLOR, PlayerBannerHelper.getBaseColor(banner));
    stack.set(
      DataComponents.BANNER_PATTERNS,
      banner.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY)
    );
    return stack;
  }
}
