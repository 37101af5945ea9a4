/*
 * Keeps the client's record of which players are possessing a unit, as received in NBT tags. Each
 * record is turned into a proxy combat entity, a humanoid model wrapped as a player model, a
 * texture and a banner item, all ready to render. receive replaces or drops a player's record and
 * clears the derived caches, so appearanceEntity and modelAppearance rebuild them lazily on the
 * next query. All four maps are static, keyed by player UUID, and cleared together by clear.
 */
package minelio.hundred_years_war.client.army;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.models.ArmyPossessionPlayerModel;
import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.client.renderer.french.FrenchCombinationHumanoidRenderer;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class ArmyPossessionClient {
    /**
     * The stored copy of the last full update for each player is the source of truth: having an
     * entry here is what isPossessing reports.
     */
    private static final Map<UUID, CompoundTag> APPEARANCES = new HashMap<>();
    /**
     * PROXIES and MODELS are caches derived from APPEARANCES and are dropped for a player whenever
     * a full update for that player arrives.
     */
    private static final Map<UUID, BaseCombatEntity> PROXIES = new HashMap<>();
    private static final Map<UUID, ItemStack> BANNERS = new HashMap<>();
    private static final Map<UUID, ModelAppearance> MODELS = new HashMap<>();

    private ArmyPossessionClient() {}

    static void receive(CompoundTag tag) {
        if (!tag.hasUUID("Player")) return;
        UUID playerId = tag.getUUID("Player");
        // A banner-only update refreshes just the banner, and only when it names the same unit as
        // the stored appearance; one for another unit, or for a player with no appearance, is
        // ignored and no other cache is touched.
        if (tag.getBoolean("BannerOnly")) {
            CompoundTag appearance = APPEARANCES.get(playerId);
            // Stored appearances always hold a Unit UUID, because the put below only happens when
            // the tag has one.
            if (appearance != null && appearance.getUUID("Unit").equals(tag.getUUID("Unit"))) {
                readBanner(playerId, tag);
            }
            return;
        }
        if (tag.hasUUID("Unit")) {
            readBanner(playerId, tag);
        } else {
            BANNERS.remove(playerId);
        }
        // The tag is copied so that the stored record does not share the caller's tag object.
        if (tag.hasUUID("Unit")) APPEARANCES.put(playerId, tag.copy());
        else APPEARANCES.remove(playerId);
        // Dropping both caches makes the next render rebuild the proxy and model from the new tag
        // instead of reusing ones built from the old tag.
        PROXIES.remove(playerId);
        MODELS.remove(playerId);
        Minecraft client = Minecraft.getInstance();
        // Only for the local player: freecam is scheduled to switch off on the next tick and any
        // open screen is closed.
        if (client.player != null && playerId.equals(client.player.getUUID())) {
            Freecam.disableNextTick();
            client.setScreen(null);
        }
    }

    private static void readBanner(UUID playerId, CompoundTag tag) {
        // With no level there is no registry access, so the banner entry is left as it was, either
        // the previous banner or absent.
        if (Minecraft.getInstance().level == null) return;
        BANNERS.put(playerId, ItemStack.parseOptional(
                Minecraft.getInstance().level.registryAccess(), tag.getCompound("Banner")));
    }

    /**
     * Returns ItemStack.EMPTY rather than null when no banner is known.
     */
    public static ItemStack banner(UUID playerId) {
        return BANNERS.getOrDefault(playerId, ItemStack.EMPTY);
    }

    public static boolean isPossessing(UUID playerId) {
        return APPEARANCES.containsKey(playerId);
    }

    public static ResourceLocation texture(AbstractClientPlayer player) {
        ModelAppearance appearance = modelAppearance(player);
        return appearance == null ? null : appearance.texture();
    }

    public static boolean slim(AbstractClientPlayer player) {
        ModelAppearance appearance = modelAppearance(player);
        return appearance != null && appearance.source() instanceof HywHumanoidModel<?> model && model.isSlim();
    }

    /**
     * Picks the model the proxy's renderer would use: the appearance model for the two custom
     * humanoid renderers, or the renderer's main model otherwise. Only humanoid models are
     * accepted. A cached entry is returned only when both the model instance and the texture
     * match.
     */
    public static ModelAppearance modelAppearance(AbstractClientPlayer player) {
        BaseCombatEntity proxy = appearanceEntity(player);
        if (proxy == null) return null;
        EntityRenderer<? super BaseCombatEntity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(proxy);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) return null;
        Object selected = renderer instanceof HywHumanoidRenderer hyw
                ? hyw.getAppearanceModel(proxy)
                : renderer instanceof FrenchCombinationHumanoidRenderer french
                ? french.getAppearanceModel(proxy)
                : livingRenderer.getModel();
        if (!(selected instanceof HumanoidModel<?> model)) return null;
        ResourceLocation texture = renderer.getTextureLocation(proxy);
        ModelAppearance cached = MODELS.get(player.getUUID());
        if (cached != null && cached.source() == model && cached.texture().equals(texture)) return cached;
        boolean slim = model instanceof HywHumanoidModel<?> hyw && hyw.isSlim();
        // When only the texture changed, the existing wrapper model is reused and only the record
        // is rebuilt; a new source model instance forces a new wrapper.
        ArmyPossessionPlayerModel playerModel = cached != null && cached.source() == model
                ? cached.model() : new ArmyPossessionPlayerModel(model, slim);
        ModelAppearance created = new ModelAppearance(model, playerModel, texture, livingRenderer);
        MODELS.put(player.getUUID(), created);
        return created;
    }

    /**
     * Armor counts as visible when the player is not possessing or the flag is absent; only an
     * explicit false hides it.
     */
    public static boolean intrinsicArmorVisible(AbstractClientPlayer player) {
        CompoundTag appearance = APPEARANCES.get(player.getUUID());
        return appearance == null || !appearance.contains("IntrinsicArmorVisible")
                || appearance.getBoolean("IntrinsicArmorVisible");
    }

    /**
     * Lazily builds the proxy entity from the stored tag. The cache is valid only while the proxy
     * belongs to the same level object as the player, so changing level recreates it.
     */
    public static BaseCombatEntity appearanceEntity(AbstractClientPlayer player) {
        CompoundTag tag = APPEARANCES.get(player.getUUID());
        if (tag == null) return null;
        BaseCombatEntity cached = PROXIES.get(player.getUUID());
        if (cached != null && cached.level() == player.level()) return cached;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Type"));
        // An unparsable Type yields null, and so does a type whose created entity is not a
        // BaseCombatEntity; neither result is cached, so the work is retried on each call.
        if (id == null) return null;
        Entity entity = ((EntityType<?>) BuiltInRegistries.ENTITY_TYPE.get(id)).create(player.level());
        if (!(entity instanceof BaseCombatEntity proxy)) return null;
        CompoundTag skin = tag.getCompound("Skin");
        // The proxy takes the unit's UUID and is owned by the possessing player.
        proxy.setUUID(tag.getUUID("Unit"));
        proxy.setOwnerUUID(player.getUUID());
        proxy.setEquipmentLevel(tag.getInt("EquipmentTier"));
        // Skin index is at least 1, so a missing or zero Skin value becomes 1.
        proxy.setCurrentSkinIndex(Math.max(1, skin.getInt("Skin")));
        proxy.setCustomSkinId(skin.getString("CustomSkinId"));
        proxy.setCustomSkinSlim(skin.getBoolean("CustomSkinSlim"));
        // The hide-armor setting is applied when SkinHideArmorInitialized is true, or when that
        // key is absent but CustomSkinHideArmor is present. Otherwise the proxy keeps its own
        // default.
        if (skin.contains("SkinHideArmorInitialized") ? skin.getBoolean("SkinHideArmorInitialized")
                : skin.contains("CustomSkinHideArmor")) {
            proxy.setCustomSkinHideArmor(skin.getBoolean("CustomSkinHideArmor"));
        }
        proxy.setAssignedPackSkinId(skin.getString("AssignedPackSkinId"));
        PROXIES.put(player.getUUID(), proxy);
        return proxy;
    }

    static void clear() {
        APPEARANCES.clear();
        PROXIES.clear();
        BANNERS.clear();
        MODELS.clear();
    }

    /**
     * source is compared by identity in modelAppearance to decide whether the wrapper in model can
     * be reused.
     */
    public record ModelAppearance(
            HumanoidModel<?> source,
            ArmyPossessionPlayerModel model,
            ResourceLocation texture,
            LivingEntityRenderer<?, ?> renderer) {
    }
}
