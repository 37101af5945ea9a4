/*
 * Decides, while mixins are being loaded, which of the mod's optional mixins are applied, by
 * checking for other mods and their class files without loading those classes. onLoad runs once
 * and fills the boolean flags. It checks mod ids through the loading mod list or ModList. Failing
 * that, it looks up .class resources or scans their raw bytes for a method name or descriptor.
 * shouldApplyMixin then maps each mixin class name to one flag or a combination of flags, while a
 * few mixins are checked on demand against their target's bytecode, and any mixin matched by no
 * rule is applied.
 */
package minelio.hundred_years_war.main.mixins;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public class HywMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * Each set holds fully qualified mixin class names matched with exact equality, so a renamed
     * or moved mixin must be updated here or it falls through to the default branch and is always
     * applied.
     */
    private static final Set<String> OPTIONAL_EPIC_FIGHT_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.EpicFightAttackAnimationSpeedMixin",
            "minelio.hundred_years_war.main.mixins.EpicFightHumanoidMobPatchHeldItemMixin",
            "minelio.hundred_years_war.main.mixins.EpicFightHumanoidMobPatchMountMixin",
            "minelio.hundred_years_war.main.mixins.EpicFightMobPatchTargetMixin",
            "minelio.hundred_years_war.main.mixins.EpicFightMobPatchReloadListenerMixin",
            "minelio.hundred_years_war.client.mixins.EpicFightPatchedEntityRendererSlimMeshMixin",
            "minelio.hundred_years_war.client.mixins.EpicFightPatchedLivingEntityRendererSlimContextMixin",
            "minelio.hundred_years_war.client.mixins.EpicFightPatchedItemInHandLayerMixin"
    );

    private static final Set<String> OPTIONAL_TACZ_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.TaczLivingEntityAmmoCheckMixin",
            "minelio.hundred_years_war.main.mixins.TaczEntityUtilFriendlyFireMixin",
            "minelio.hundred_years_war.main.mixins.TaczModernKineticGunSoundMixin"
    );

    /**
     * Used twice by onLoad: first as the fallback class for the "shotsfired" id, then as the class
     * whose bytes are scanned for the two event descriptors below.
     */
    private static final String SHOTS_FIRED_MOD_EVENTS_CLASS =
            "net.marblednull.shotsfired.ModEvents";

    private static final String SHOTS_FIRED_GUN_FIRE_MIXIN =
            "minelio.hundred_years_war.main.mixins.ShotsFiredTaczNpcFireBypassMixin";

    private static final String SHOTS_FIRED_GUN_SHOOT_MIXIN =
            "minelio.hundred_years_war.main.mixins.ShotsFiredTaczNpcShootBypassMixin";

    /**
     * A JVM method descriptor for a method taking one GunFireEvent and returning void. Finding
     * this text in the class bytes is what enables ShotsFiredTaczNpcFireBypassMixin.
     */
    private static final String SHOTS_FIRED_GUN_FIRE_EVENT_DESCRIPTOR =
            "(Lcom/tacz/guns/api/event/common/GunFireEvent;)V";

    private static final String SHOTS_FIRED_GUN_SHOOT_EVENT_DESCRIPTOR =
            "(Lcom/tacz/guns/api/event/common/GunShootEvent;)V";

    private static final String GUNDB_GUN_DURABILITY_CLASS =
            "mod.cdv.gdb.GunDurability";

    private static final String GUNDB_GUN_FIRE_MIXIN =
            "minelio.hundred_years_war.main.mixins.GunDbTaczNpcFireBypassMixin";

    private static final String GUNDB_GUN_FIRE_EVENT_DESCRIPTOR =
            "(Lcom/tacz/guns/api/event/common/GunFireEvent;)V";

    private static final Set<String> OPTIONAL_IRONS_SPELLBOOKS_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.IronsProjectileFriendlyFireMixin",
            "minelio.hundred_years_war.main.mixins.IronsSpellDamageSourcesFriendlyFireMixin",
            "minelio.hundred_years_war.main.mixins.IronsShouldHealEntityMixin",
            "minelio.hundred_years_war.main.mixins.IronsSummonRelationOwnerMarkerMixin",
            "minelio.hundred_years_war.main.mixins.IronsGenericHurtByTargetGoalMixin"
    );

    private static final Set<String> OPTIONAL_TACZ_CLIENT_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.GunItemRendererWrapperMixin",
            "minelio.hundred_years_war.client.mixins.BedrockGunModelMixin",
            "minelio.hundred_years_war.client.mixins.EntityBulletRendererMixin",
            "minelio.hundred_years_war.client.mixins.MuzzleFlashRenderMixin"
    );

    private static final Set<String> OPTIONAL_PLAYER_ANIMATOR_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.BaseCombatEntityPlayerAnimationHostMixin",
            "minelio.hundred_years_war.client.mixins.IronMageEntitySpellAnimationMixin",
            "minelio.hundred_years_war.client.mixins.HumanoidModelBetterCombatAnimationMixin",
            "minelio.hundred_years_war.client.mixins.LivingEntityRendererBetterCombatAnimationMixin"
    );

    private static final Set<String> OPTIONAL_MOB_PLAYER_ANIMATOR_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.MobPlayerAnimatorBaseCombatEntityMixin"
    );

    private static final Set<String> OPTIONAL_BETTER_COMBAT_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.BaseCombatEntityBetterCombatAnimationMixin"
    );

    private static final Set<String> OPTIONAL_BETTER_MOB_COMBAT_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.BetterMobCombatBaseCombatEntityBlacklistMixin",
            "minelio.hundred_years_war.main.mixins.BetterMobCombatBaseCombatEntityMobLogicMixin",
            "minelio.hundred_years_war.client.mixins.BetterMobCombatClientBaseCombatEntityMixin"
    );

    private static final Set<String> OPTIONAL_TACZ_PLAYER_ANIMATOR_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.BaseTaczCombatEntityTaczAnimationMixin",
            "minelio.hundred_years_war.client.mixins.HumanoidModelTaczAnimationMixin",
            "minelio.hundred_years_war.client.mixins.InnerThirdPersonManagerMixin"
    );

    private static final Set<String> OPTIONAL_VANILLA_FREECAM_RENDERER_MIXINS = Set.of(
            "minelio.hundred_years_war.client.freecam.mixins.FreecamVanillaLevelRendererMixin"
    );

    private static final Set<String> OPTIONAL_SODIUM_RENDERER_MIXINS = Set.of(
            "minelio.hundred_years_war.client.mixins.HiddenChunkSodiumViewportMixin"
    );

    /**
     * Checked on its own, apart from the broader sodium flag, so the tree-section mixin applies
     * only when this exact class file is found, whatever mod id is installed.
     */
    private static final String SODIUM_TREE_SECTION_COLLECTOR_CLASS =
            "net.caffeinemc.mods.sodium.client.render.chunk.lists.TreeSectionCollector";

    private static final String SODIUM_TREE_SECTION_COLLECTOR_MIXIN =
            "minelio.hundred_years_war.client.mixins.HiddenChunkSodiumTreeSectionCollectorMixin";

    private static final Set<String> MODERNFIX_INCOMPATIBLE_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.ChunkMapFullPromotionPriorityMixin"
    );

    private static final Set<String> BETTER_FPS_RENDER_DISTANCE_INCOMPATIBLE_MIXINS = Set.of(
            "minelio.hundred_years_war.main.mixins.ChunkMapFullStatusTriggerMixin",
            "minelio.hundred_years_war.main.mixins.ChunkMapFullPromotionPriorityMixin",
            "minelio.hundred_years_war.main.mixins.ChunkMapGenerationPriorityMixin"
    );

    /**
     * Only the .class resource is looked up, as with every fallback class here, so naming another
     * mod's mixin class does not load or apply it.
     */
    private static final String MODERNFIX_CHUNK_DEADLOCK_MIXIN_CLASS =
            "org.embeddedt.modernfix.common.mixin.bugfix.chunk_deadlock.ChunkMapLoadMixin";

    /**
     * All flags start false and only onLoad writes them. A shouldApplyMixin call before onLoad
     * would therefore reject every flag-gated mixin and accept every negated one, such as the
     * vanilla freecam renderer mixin.
     */
    private boolean epicFightLoaded;
    private boolean taczLoaded;
    private boolean shotsFiredLoaded;
    private boolean shotsFiredGunFireHandlerLoaded;
    private boolean shotsFiredGunShootHandlerLoaded;
    private boolean gunDbGunFireHandlerLoaded;
    private boolean ironsSpellbooksLoaded;
    private boolean betterCombatLoaded;
    private boolean betterMobCombatLoaded;
    private boolean playerAnimatorLoaded;
    private boolean mobPlayerAnimatorLoaded;
    private boolean sodiumRendererLoaded;
    private boolean sodiumTreeSectionCollectorLoaded;
    private boolean modernFixLoaded;
    private boolean betterFpsRenderDistanceLoaded;

    @Override
    public void onLoad(String mixinPackage) {
        // Each check asks the mod lists for the id first and falls back to a class resource. A mod
        // whose id is not found is therefore still detected if its class is on the path.
        this.epicFightLoaded = isModPresent("epicfight",
                "yesman.epicfight.world.entity.ai.goal.TargetChasingGoal");
        this.taczLoaded = isModPresent("tacz",
                "com.tacz.guns.api.entity.IGunOperator");
        this.shotsFiredLoaded = isModPresentWithoutLoading("shotsfired",
                SHOTS_FIRED_MOD_EVENTS_CLASS);
        // The && short-circuits, so the class bytes are read only when shotsfired was found.
        // Without it, both handler flags stay false and no file is read.
        this.shotsFiredGunFireHandlerLoaded = shotsFiredLoaded
                && isClassResourceContaining(SHOTS_FIRED_MOD_EVENTS_CLASS,
                SHOTS_FIRED_GUN_FIRE_EVENT_DESCRIPTOR);
        this.shotsFiredGunShootHandlerLoaded = shotsFiredLoaded
                && isClassResourceContaining(SHOTS_FIRED_MOD_EVENTS_CLASS,
                SHOTS_FIRED_GUN_SHOOT_EVENT_DESCRIPTOR);
        // Here the mod check and the byte scan share one class, GunDurability, and both must
        // succeed.
        this.gunDbGunFireHandlerLoaded = isModPresentWithoutLoading("gundb",
                GUNDB_GUN_DURABILITY_CLASS)
                && isClassResourceContaining(GUNDB_GUN_DURABILITY_CLASS,
                GUNDB_GUN_FIRE_EVENT_DESCRIPTOR);
        this.ironsSpellbooksLoaded = isModPresent("irons_spellbooks",
                "io.redspace.ironsspellbooks.IronsSpellbooks");
        this.betterCombatLoaded = isModPresent("bettercombat",
                "net.bettercombat.logic.WeaponRegistry");
        this.betterMobCombatLoaded = isModPresentWithoutLoading("bettermobcombat",
                "me.Thelnfamous1.bettermobcombat.BetterMobCombat");
        // No mod id is consulted for this flag; only the class resource decides.
        this.playerAnimatorLoaded = isClassResourcePresent("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
        this.mobPlayerAnimatorLoaded = isModPresentWithoutLoading("mobplayeranimator",
                "me.Thelnfamous1.mobplayeranimator.api.PlayerAnimatorHelper");
        // Any of three RenderSection class paths or either of the two ids is enough. The vanilla
        // freecam mixin uses the negation of this flag and the sodium viewport mixin uses the flag
        // itself, so exactly one of the two is applied.
        this.sodiumRendererLoaded = isClassResourcePresent("me.jellysquid.mods.sodium.client.render.chunk.RenderSection")
                || isClassResourcePresent("net.caffeinemc.mods.sodium.client.render.chunk.RenderSection")
                || isModLoaded("sodium")
                || isModLoaded("embeddium")
                || isClassResourcePresent("org.embeddedt.embeddium.client.render.chunk.RenderSection");
        this.sodiumTreeSectionCollectorLoaded = isClassResourcePresent(SODIUM_TREE_SECTION_COLLECTOR_CLASS);
        this.modernFixLoaded = isModPresentWithoutLoading("modernfix", MODERNFIX_CHUNK_DEADLOCK_MIXIN_CLASS);
        // Any one of five ids sets the flag. There is no class fallback, so a build under another
        // id is not detected.
        this.betterFpsRenderDistanceLoaded = isModLoaded("betterfpsdist")
                || isModLoaded("betterfpsrenderdistance")
                || isModLoaded("better_fps_render_distance")
                || isModLoaded("betterfps_render_distance")
                || isModLoaded("betterrenderdistance");
    }

    /**
     * The fallback class is consulted only when the id is missing. For example, with id "tacz"
     * absent but com/tacz/guns/api/entity/IGunOperator.class on the path, the result is still
     * true.
     */
    private static boolean isModPresent(String modId, String probeClassName) {
        if (isModLoaded(modId)) {
            return true;
        }

        return isClassResourcePresent(probeClassName);
    }

    /**
     * Same two-step check as isModPresent: a mod-id lookup, then a resource lookup that does not
     * define the class.
     */
    private static boolean isModPresentWithoutLoading(String modId, String probeClassName) {
        if (isModLoaded(modId)) {
            return true;
        }

        return isClassResourcePresent(probeClassName);
    }

    /**
     * LoadingModList is queried first and ModList second. Any Throwable from either is swallowed,
     * so a list that is missing or not yet built just counts as absent, and false is returned only
     * when both checks fail or say no.
     */
    private static boolean isModLoaded(String modId) {
        try {
            var loadingModList = LoadingModList.get();
            if (loadingModList != null && loadingModList.getModFileById(modId) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isClassResourcePresent(String className) {
        // For "a.b.C" this gives "a/b/C.class", the path under which a class loader or mod file
        // stores the class.
        String resourceName = className.replace('.', '/') + ".class";

        try {
            // getResource only locates the file and does not define the class, so this check
            // cannot trigger class loading.
            if (HywMixinConfigPlugin.class.getClassLoader().getResource(resourceName) != null) {
                return true;
            }

            // Mod files that this loader cannot see are searched through LoadingModList. The same
            // fallback runs if the loader lookup throws.
            return isLoadingModResourcePresent(resourceName);
        } catch (Throwable ignored) {
            return isLoadingModResourcePresent(resourceName);
        }
    }

    private static boolean isLoadingModResourcePresent(String resourceName) {
        try {
            var loadingModList = LoadingModList.get();
            if (loadingModList == null) {
                return false;
            }

            // The returned path is also checked for existence before true is returned; any error
            // yields false.
            var resourcePath = loadingModList.findResource(resourceName);
            return resourcePath != null && java.nio.file.Files.exists(resourcePath);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Scans the raw class bytes for the needle without loading the class.
    private static boolean isClassResourceContaining(String className, String needle) {
        String resourceName = className.replace('.', '/') + ".class";

        try (InputStream inputStream = HywMixinConfigPlugin.class.getClassLoader().getResourceAsStream(resourceName)) {
            // A null stream means this loader cannot see the class, so the mod-list copy is
            // scanned instead. try-with-resources skips close for a null resource.
            if (inputStream == null) {
                return isLoadingModResourceContaining(resourceName, needle);
            }

            // ISO_8859_1 maps every byte to exactly one char and cannot fail on binary data. An
            // ASCII needle such as a method name or descriptor therefore matches exactly where
            // those bytes appear in the class file.
            String classBytes = new String(inputStream.readAllBytes(), StandardCharsets.ISO_8859_1);
            return classBytes.contains(needle);
        } catch (Throwable ignored) {
            // A read failure also falls back to the mod-list scan, which itself returns false on
            // any further error.
            return isLoadingModResourceContaining(resourceName, needle);
        }
    }

    /**
     * Same lookup as isLoadingModResourcePresent, but it reads the whole file and applies the same
     * byte-to-char substring test.
     */
    private static boolean isLoadingModResourceContaining(String resourceName, String needle) {
        try {
            var loadingModList = LoadingModList.get();
            if (loadingModList == null) {
                return false;
            }

            var resourcePath = loadingModList.findResource(resourceName);
            if (resourcePath == null || !java.nio.file.Files.exists(resourcePath)) {
                return false;
            }

            String classBytes = new String(java.nio.file.Files.readAllBytes(resourcePath), StandardCharsets.ISO_8859_1);
            return classBytes.contains(needle);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null makes Mixin use the refmap named in the config file.
        return null;
    }

    // Looks for a static void doRender(int, int, MuzzleFlash, long[, Object]) on the target class.
    private static boolean hasMuzzleFlashRenderSignature(String targetClassName, boolean buffered) {
        // The class node comes from Mixin's bytecode provider, which reads class bytes rather than
        // loading the class. Any exception, such as an unreadable target, makes the method return
        // false.
        try {
            org.objectweb.asm.tree.ClassNode target = MixinService.getService()
                    .getBytecodeProvider()
                    .getClassNode(targetClassName);

            for (org.objectweb.asm.tree.MethodNode method : target.methods) {
                if (!"doRender".equals(method.name) || (method.access & org.objectweb.asm.Opcodes.ACC_STATIC) == 0) {
                    continue;
                }

                org.objectweb.asm.Type[] args = org.objectweb.asm.Type.getArgumentTypes(method.desc);
                // buffered selects the overload: true requires five parameters and false requires
                // four, so the two calls in shouldApplyMixin test different methods.
                if (args.length != (buffered ? 5 : 4)) {
                    continue;
                }

                // For example, static void doRender(int, int, MuzzleFlash, long, X) passes only
                // the buffered check, provided X is a class type; an array or primitive fifth
                // argument fails it.
                if (args[0].equals(org.objectweb.asm.Type.INT_TYPE)
                        && args[1].equals(org.objectweb.asm.Type.INT_TYPE)
                        && args[2].getDescriptor().equals("Lcom/tacz/guns/client/resource/pojo/display/gun/MuzzleFlash;")
                        && args[3].equals(org.objectweb.asm.Type.LONG_TYPE)
                        && (!buffered || args[4].getSort() == org.objectweb.asm.Type.OBJECT)
                        && org.objectweb.asm.Type.getReturnType(method.desc).equals(org.objectweb.asm.Type.VOID_TYPE)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // These endsWith tests run before the set lookups and match the simple name in any
        // package. MuzzleFlashRenderMixin is also in OPTIONAL_TACZ_CLIENT_MIXINS, but it is always
        // decided here.
        if (mixinClassName.endsWith(".MuzzleFlashRenderBufferedMixin")) {
            return taczLoaded && hasMuzzleFlashRenderSignature(targetClassName, true);
        }

        if (mixinClassName.endsWith(".MuzzleFlashRenderMixin")) {
            // The unbuffered mixin is refused when the buffered overload exists, so with both
            // overloads present only MuzzleFlashRenderBufferedMixin applies, and with taczLoaded
            // false neither applies.
            return taczLoaded
                    && hasMuzzleFlashRenderSignature(targetClassName, false)
                    && !hasMuzzleFlashRenderSignature(targetClassName, true);
        }

        if (mixinClassName.endsWith(".LithiumNavyShapeMixin")) {
            // Checked on every call instead of being cached in onLoad. An absent class also gives
            // false, because both the loader and the mod-list scans come up empty.
            return isClassResourceContaining(
                    "net.caffeinemc.mods.lithium.common.entity.LithiumEntityCollisions",
                    "getEntityWorldBorderCollisionIterable"
            );
        }

        if (mixinClassName.endsWith(".LithiumCastleGateCollisionMixin")
                || mixinClassName.endsWith(".LithiumNavyCollisionMixin")) {
            // Both mixins inject into getEntitiesForCollision, so they apply only when that method
            // name appears in WorldHelper's bytes.
            return isClassResourceContaining(
                    "net.caffeinemc.mods.lithium.common.world.WorldHelper",
                    "getEntitiesForCollision"
            );
        }

        if (OPTIONAL_EPIC_FIGHT_MIXINS.contains(mixinClassName)) {
            return epicFightLoaded;
        }

        if (OPTIONAL_TACZ_MIXINS.contains(mixinClassName)) {
            return taczLoaded;
        }

        // These three require TaCZ as well as the scanned handler; a handler flag on its own is
        // not enough.
        if (SHOTS_FIRED_GUN_FIRE_MIXIN.equals(mixinClassName)) {
            return taczLoaded && shotsFiredGunFireHandlerLoaded;
        }

        if (SHOTS_FIRED_GUN_SHOOT_MIXIN.equals(mixinClassName)) {
            return taczLoaded && shotsFiredGunShootHandlerLoaded;
        }

        if (GUNDB_GUN_FIRE_MIXIN.equals(mixinClassName)) {
            return taczLoaded && gunDbGunFireHandlerLoaded;
        }

        if (OPTIONAL_IRONS_SPELLBOOKS_MIXINS.contains(mixinClassName)) {
            return ironsSpellbooksLoaded;
        }

        if (OPTIONAL_TACZ_CLIENT_MIXINS.contains(mixinClassName)) {
            return taczLoaded;
        }

        if (OPTIONAL_PLAYER_ANIMATOR_MIXINS.contains(mixinClassName)) {
            return playerAnimatorLoaded;
        }

        if (OPTIONAL_MOB_PLAYER_ANIMATOR_MIXINS.contains(mixinClassName)) {
            return mobPlayerAnimatorLoaded;
        }

        // Also requires playerAnimatorLoaded, so better combat alone does not enable this mixin.
        if (OPTIONAL_BETTER_COMBAT_MIXINS.contains(mixinClassName)) {
            return betterCombatLoaded && playerAnimatorLoaded;
        }

        if (OPTIONAL_BETTER_MOB_COMBAT_MIXINS.contains(mixinClassName)) {
            return betterMobCombatLoaded;
        }

        if (OPTIONAL_TACZ_PLAYER_ANIMATOR_MIXINS.contains(mixinClassName)) {
            return taczLoaded && playerAnimatorLoaded;
        }

        if (OPTIONAL_VANILLA_FREECAM_RENDERER_MIXINS.contains(mixinClassName)) {
            return !sodiumRendererLoaded;
        }

        if (OPTIONAL_SODIUM_RENDERER_MIXINS.contains(mixinClassName)) {
            return sodiumRendererLoaded;
        }

        if (SODIUM_TREE_SECTION_COLLECTOR_MIXIN.equals(mixinClassName)) {
            return sodiumTreeSectionCollectorLoaded;
        }

        // ChunkMapFullPromotionPriorityMixin is also in
        // BETTER_FPS_RENDER_DISTANCE_INCOMPATIBLE_MIXINS, but this check returns first, so only
        // modernFixLoaded decides that mixin.
        if (MODERNFIX_INCOMPATIBLE_MIXINS.contains(mixinClassName)) {
            return !modernFixLoaded;
        }

        if (BETTER_FPS_RENDER_DISTANCE_INCOMPATIBLE_MIXINS.contains(mixinClassName)) {
            return !betterFpsRenderDistanceLoaded;
        }

        // Every mixin not matched above, including those that are not optional, is applied
        // unconditionally.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null means the plugin adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
