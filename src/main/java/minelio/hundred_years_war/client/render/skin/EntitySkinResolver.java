/*
 * Decides the texture, arm width and armour visibility a unit is drawn with. The choices are
 * taken in order: a preview skin set by a skin screen (only while that screen draws its preview),
 * the unit's own custom skin, a skin-pack entry the owner assigned to the unit, the active skin
 * packs' pooled choice, and finally the built-in texture the renderer asked for. A relative path is
 * a path under hundred_years_war:textures/entity/. The custom skin and the assigned entry replace
 * only the unit's catalog texture (the assigned entry also its other forms, through the pack), so
 * a second form such as a packed siege cart keeps its own texture.
 */
package minelio.hundred_years_war.client.render.skin;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;

public final class EntitySkinResolver {
    private EntitySkinResolver() {
    }

    /**
     * The catalog's default texture for the unit's type, equipment level and skin index, after
     * any skin override.
     */
    public static ResourceLocation resolveCatalogTexture(Entity entity) {
        String path = entity instanceof BaseCombatEntity combatEntity ? EntitySkinCatalog.getDefaultTextureRelativePath(combatEntity) : "";
        return resolveTexture(entity, path);
    }

    public static ResourceLocation resolveTexture(Entity entity, String relativePath) {
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return EntitySkinCatalog.toBuiltInResourceLocation(relativePath);
        }
        EntitySkinPreviewManager.PreviewSkinState preview = activePreview(combatEntity);
        if (preview != null) {
            if (!preview.useDefaultTexture()) {
                ResourceLocation texture = textureForSkinId(preview.skinId(), combatEntity);
                if (texture != null) {
                    return texture;
                }
            }
            return EntitySkinPackClientManager.resolveRequiredDefaultTexture(combatEntity, relativePath);
        }
        boolean catalogTarget = isCatalogTarget(combatEntity, relativePath);
        if (catalogTarget && combatEntity.hasCustomSkin()) {
            ResourceLocation texture = textureForSkinId(combatEntity.getCustomSkinId(), combatEntity);
            if (texture != null) {
                return texture;
            }
        }
        EntitySkinPackCatalog.SkinPackEntry assigned = assignedEntry(combatEntity, relativePath);
        if (assigned != null) {
            return EntitySkinPackClientManager.resolveEntryTexture(combatEntity, assigned);
        }
        return EntitySkinPackClientManager.resolvePooledTexture(combatEntity, relativePath);
    }

    public static boolean resolveSlimModel(Entity entity, BooleanSupplier defaultSlim) {
        if (!(entity instanceof BaseCombatEntity combatEntity) || !EntitySkinCatalog.supportsSlimModel(combatEntity)) {
            return defaultSlim.getAsBoolean();
        }
        EntitySkinPreviewManager.PreviewSkinState preview = activePreview(combatEntity);
        if (preview != null) {
            return preview.slimModel();
        }
        if (combatEntity.hasCustomSkin()) {
            return combatEntity.isCustomSkinSlim();
        }
        String catalogPath = EntitySkinCatalog.getDefaultTextureRelativePath(combatEntity);
        EntitySkinPackCatalog.SkinPackEntry entry = assignedEntry(combatEntity, catalogPath);
        if (entry == null) {
            entry = EntitySkinPackClientManager.selectPooledEntry(combatEntity, catalogPath);
        }
        if (entry != null) {
            return EntitySkinPackClientManager.resolveEntrySlimModel(combatEntity, entry, defaultSlim.getAsBoolean());
        }
        return defaultSlim.getAsBoolean();
    }

    /**
     * Whether the unit's skin asks for its armour to be hidden; the armour layer then decides per
     * viewer whether to honour it.
     */
    public static boolean shouldHideArmor(Entity entity) {
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return false;
        }
        EntitySkinPreviewManager.PreviewSkinState preview = activePreview(combatEntity);
        if (preview != null) {
            return preview.hideArmor();
        }
        if (combatEntity.hasCustomSkin()) {
            return combatEntity.isCustomSkinHideArmor();
        }
        String catalogPath = EntitySkinCatalog.getDefaultTextureRelativePath(combatEntity);
        EntitySkinPackCatalog.SkinPackEntry entry = assignedEntry(combatEntity, catalogPath);
        if (entry == null) {
            entry = EntitySkinPackClientManager.selectPooledEntry(combatEntity, catalogPath);
        }
        return entry != null
                ? EntitySkinPackClientManager.resolveEntryHideArmor(entry)
                : EntitySkinPackClientManager.resolveRequiredDefaultHideArmor(catalogPath);
    }

    private static EntitySkinPreviewManager.PreviewSkinState activePreview(BaseCombatEntity entity) {
        return RenderingEntityTracker.isPreviewRendering() ? EntitySkinPreviewManager.getPreviewSkin(entity.getId()) : null;
    }

    private static boolean isCatalogTarget(BaseCombatEntity entity, String relativePath) {
        String target = EntitySkinCatalog.normalizeRelativePath(relativePath);
        String catalog = EntitySkinCatalog.normalizeRelativePath(EntitySkinCatalog.getDefaultTextureRelativePath(entity));
        return target == null || target.isEmpty() || Objects.equals(target, catalog);
    }

    /**
     * The pack entry the owner assigned, mapped onto the requested form; null when none is set,
     * the entry is unknown or not active for this client, or the pack has no entry for the form.
     */
    private static EntitySkinPackCatalog.SkinPackEntry assignedEntry(BaseCombatEntity entity, String relativePath) {
        String assignedPath = entity.getAssignedPackSkinId();
        if (assignedPath == null || assignedPath.isEmpty()) {
            return null;
        }
        EntitySkinPackCatalog.SkinPackEntry entry = EntitySkinPackCatalog.getEntry(assignedPath);
        if (entry == null || !EntitySkinPackClientManager.isEntryActive(entry)) {
            return null;
        }
        return EntitySkinPackClientManager.resolveEntryForTarget(entity, entry, relativePath);
    }

    private static ResourceLocation textureForSkinId(String skinId, BaseCombatEntity entity) {
        String id = EntitySkinCatalog.migrateLegacySkinId(skinId);
        EntitySkinCatalog.ParsedSkinId parsed = EntitySkinCatalog.parseSkinId(id).orElse(null);
        if (parsed == null) {
            return null;
        }
        ResourceLocation dynamic = EntitySkinTextureManager.resolveTexture(id, entity);
        if (dynamic != null) {
            return dynamic;
        }
        return parsed.source() == EntitySkinCatalog.SkinSource.BUILTIN
                ? EntitySkinCatalog.toBuiltInResourceLocation(parsed.relativePath())
                : null;
    }
}
