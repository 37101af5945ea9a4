/*
 * Chooses an army owner's banner: an owner resolving to France or England gets fixed faction
 * heraldry, otherwise a null owner gets the default banner and any other owner gets their banner
 * saved in the level data.
 */
package minelio.hundred_years_war.main.banner;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.utils.NpcFaction;

public final class ArmyBannerHelper {
  private ArmyBannerHelper() {
  }

  public static ItemStack createBanner(ServerLevel level, UUID ownerUuid) {
    NpcFaction npcFaction = NpcFaction.byUUID(ownerUuid);
    if (npcFaction == NpcFaction.FRANCE || npcFaction == NpcFaction.ENGLAND) {
      return UnitHeraldry.createBanner(level, npcFaction == NpcFaction.FRANCE);
    }

    if (ownerUuid == null) {
      return PlayerBannerHelper.createDefaultBanner();
    }
    return PlayerBannerData.get(level).getBanner(ownerUuid);
  }
}
