/*
 * Connects the mod's client side to NeoForge. A static block loads client configs and gives the
 * legacy item-stack buffer a registry supplier as soon as the class loads. Mod-bus handlers then
 * register particles, item model properties, block entity renderers, key bindings, a reload
 * listener, item tints and menu screens, and a nested subscriber on the default bus adds client
 * commands. Setup work is queued onto the main thread, and the TACZ compat hooks only start when
 * TACZ, and for animations PlayerAnimator, are present.
 */
package minelio.hundred_years_war.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.HolderLookup;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import minelio.hundred_years_war.client.commands.ClientCommands;
import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.handler.BuildingToolTickHandler;
import minelio.hundred_years_war.client.handler.LootTableToolTickHandler;
import minelio.hundred_years_war.client.particle.BloodSprayParticle;
import minelio.hundred_years_war.client.render.BuildingToolRenderer;
import minelio.hundred_years_war.client.render.GroupPathDebugRenderer;
import minelio.hundred_years_war.client.render.HiddenChunkBarrierRenderer;
import minelio.hundred_years_war.client.render.HiddenChunkDebugRenderer;
import minelio.hundred_years_war.client.render.RoadDebugRenderer;
import minelio.hundred_years_war.client.render.StructureAttemptDebugRenderer;
import minelio.hundred_years_war.client.renderer.CommandStaffTargetRenderer;
import minelio.hundred_years_war.client.renderer.FreecamTargetRenderer;
import minelio.hundred_years_war.client.renderer.LootTableToolRenderer;
import minelio.hundred_years_war.client.renderer.TransportTargetRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.BreedingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.FarmingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.FishingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.LumberWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.MiningWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.SpawnPointRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.SupplyPointRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.WarehouseControlRenderer;
import minelio.hundred_years_war.client.screen.BreedingWorkstationScreen;
import minelio.hundred_years_war.client.screen.CraftingWorkstationInventoryScreen;
import minelio.hundred_years_war.client.screen.CraftingWorkstationScreen;
import minelio.hundred_years_war.client.screen.FarmingWorkstationScreen;
import minelio.hundred_years_war.client.screen.FishingWorkstationScreen;
import minelio.hundred_years_war.client.screen.LumberWorkstationScreen;
import minelio.hundred_years_war.client.screen.MiningWorkstationScreen;
import minelio.hundred_years_war.client.screen.PlayerSupplyScreen;
import minelio.hundred_years_war.client.screen.SpawnPointScreen;
import minelio.hundred_years_war.client.screen.SupplyPointScreen;
import minelio.hundred_years_war.client.screen.TransportOrderScreen;
import minelio.hundred_years_war.client.screen.TransportWorkstationScreen;
import minelio.hundred_years_war.client.screen.WarehouseControlScreen;
import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;
import minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks;
import minelio.hundred_years_war.client.utils.HywTaczNpcAnimationCompat;
import minelio.hundred_years_war.client.utils.HywTaczNpcNativeEffectsCompat;
import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.registry.HywParticleRegistry;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;
import minelio.hundred_years_war.main.supply.SupplyPointScreenHandler;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * Subscribes on the mod bus for the client dist only, so none of these handlers or the static
 * block run on a dedicated server.
 */
@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD, value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class HundredYearsWarClient {

    static {
        // Runs at class load, before any handler here fires, so item-stack decoding can find
        // client registries from the start; the supplier may still return null (see
        // getClientRegistryAccess).
        LegacyItemStackBuffer.setClientRegistryAccessSupplier(HundredYearsWarClient::getClientRegistryAccess);
        HywFreecamConfig.init();
        ClientModConfig.load();
        ClientSpoilerUnlocks.load();
        EntitySkinPackClientConfig.init();
        EntitySkinPermissionClientManager.initialize();
    }

    /**
     * Registers one sprite set per blood size, for the three sizes 0, 1 and 2.
     */
    @SubscribeEvent
    public static void onRegisterBloodParticles(RegisterParticleProvidersEvent event) {
        for (int i = 0; i < 3; i++) {
            // The lambda can't capture the changing loop variable, so each pass copies it into its
            // own final size; the provider for blood(2) gets size 2.
            final int size = i;
            event.registerSpriteSet(HywParticleRegistry.blood(size),
                    (SpriteSet sprites) -> new BloodSprayParticle.Provider(sprites, size));
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers this block to the main thread after parallel setup, since item
        // property and renderer registries are not meant to be written from loader worker threads.
        event.enqueueWork(() -> {
            // 长弓拉弓动作属性：pull（拉弦进度）+ pulling（是否正在拉弓）
            net.minecraft.client.renderer.item.ItemProperties.register(
                    HywItemRegistry.LONGBOW.get(),
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("pull"),
                    (stack, level, entity, seed) -> {
                        // No entity (for example a stack drawn in a GUI) or an entity using a
                        // different stack gives 0, so only the stack actually being drawn shows a
                        // pull.
                        if (entity == null || entity.getUseItem() != stack) return 0.0F;
                        int duration = stack.getUseDuration(entity);
                        int remaining = entity.getUseItemRemainingTicks();
                        // Ticks spent drawing over 20: if duration minus remaining is 10 ticks the
                        // value is 0.5, and at 20 ticks it reaches 1.0; it is not capped, so
                        // longer draws go above 1.
                        return (float) (duration - remaining) / 20.0F;
                    });
            // Separate from pull so models can switch to the drawing pose as soon as use begins,
            // even while pull is still near 0.
            net.minecraft.client.renderer.item.ItemProperties.register(
                    HywItemRegistry.LONGBOW.get(),
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("pulling"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                            && entity.getUseItem() == stack ? 1.0F : 0.0F);

            // 盾牌格挡动作属性：blocking（是否正在举盾），大盾另有 deployed（是否已架设）
            net.minecraft.client.renderer.item.ItemProperties.register(
                    HywItemRegistry.DESERT_ROUND_SHIELD.get(),
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("blocking"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                            && entity.getUseItem() == stack ? 1.0F : 0.0F);
            // Same blocking rule as the other shields: 1 only while this exact stack is the item
            // in use.
            net.minecraft.client.renderer.item.ItemProperties.register(
                    HywItemRegistry.PAVISE_SHIELD.get(),
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("blocking"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                            && entity.getUseItem() == stack ? 1.0F : 0.0F);
            // Ignores the stack and entity and reads one shared value from PaviseItemRenderer, so
            // every pavise stack drawn at that moment gets the same deployed state.
            net.minecraft.client.renderer.item.ItemProperties.register(
                    HywItemRegistry.PAVISE_SHIELD.get(),
                    net.minecraft.resources.ResourceLocation.parse("hundred_years_war:deployed"),
                    (stack, level, entity, seed) -> minelio.hundred_years_war.client.render.PaviseItemRenderer.deployedProperty());
            net.minecraft.client.renderer.item.ItemProperties.register(
                    HywItemRegistry.BOUCHED_SHIELD.get(),
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("blocking"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                            && entity.getUseItem() == stack ? 1.0F : 0.0F);
            net.minecraft.client.renderer.item.ItemProperties.register(
                    HywItemRegistry.HEATER_SHIELD.get(),
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("blocking"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                            && entity.getUseItem() == stack ? 1.0F : 0.0F);

            // Each block entity type gets its renderer factory here; without an entry the type
            // would draw no custom renderer.
            BlockEntityRenderers.register(ModBlockEntities.LUMBER_WORKSTATION.get(), LumberWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.FARMING_WORKSTATION.get(), FarmingWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.MINING_WORKSTATION_BLOCK_ENTITY.get(), MiningWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.BREEDING_WORKSTATION_BLOCK_ENTITY.get(), BreedingWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.FISHING_WORKSTATION_BLOCK_ENTITY.get(), FishingWorkstationRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.WAREHOUSE_CONTROL.get(), WarehouseControlRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SUPPLY_POINT.get(), SupplyPointRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SPAWN_POINT.get(), SpawnPointRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.PAVISE.get(), minelio.hundred_years_war.client.renderer.blockentity.PaviseRenderer::new);

            // 注册命令轮盘客户端事件处理器
            CommandWheelHandler.init();

            // 初始化模板管理器客户端功能
            TemplateManager.getInstance().initializeClient();

            // 触发渲染器类加载
            CommandStaffTargetRenderer.class.getName();
            // Class literals name these renderers here; getName itself does not run any static
            // initializer.
            FreecamTargetRenderer.class.getName();
            LootTableToolRenderer.class.getName();
            TransportTargetRenderer.class.getName();

            // 注册 TACZ NPC 客户端兼容
            if (TaczIntegration.isModLoaded()) {
                // Guarded so TACZ-related client hooks are only set up when that mod is loaded.
                HywTaczNpcNativeEffectsCompat.init();
            }

            // PlayerAnimator 存在时注册 TACZ NPC 动画兼容
            if (TaczIntegration.isModLoaded() && isClassPresent("dev.kosmx.playerAnim.impl.IAnimatedPlayer")) {
                HywTaczNpcAnimationCompat.init();
            }

            // 初始化建筑工具与战利品表工具客户端逻辑
            BuildingToolTickHandler.register();
            // Registration order here follows the order the hooks are listed; each register call
            // only adds its own client hooks.
            LootTableToolTickHandler.register();
            BuildingToolRenderer.register();

            // 道路调试可视化
            RoadDebugRenderer.register();

            // 结构尝试调试可视化
            StructureAttemptDebugRenderer.register();

            // 小队路径调试可视化
            GroupPathDebugRenderer.register();

            // 建筑暗藏调试可视化
            HiddenChunkDebugRenderer.register();

            // 暗藏块屏障渲染
            HiddenChunkBarrierRenderer.register();
        });
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Hands every binding from ModBindings to the event, so a new key only needs adding there
        // to appear in the controls menu.
        ModBindings.forEach(event::register);
    }

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast turns the lambda into a ResourceManagerReloadListener, whose single method runs
        // after each resource reload, including the first load.
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) manager -> {
            // On resource reload, drop cached skin textures, ship textures and entity meshes
            // so they are rebuilt from the new resources.
            minelio.hundred_years_war.client.render.skin.EntitySkinTextureManager.invalidateAll();
            minelio.hundred_years_war.client.renderer.navy.ShipAppearanceTextures.clear();
            minelio.hundred_years_war.client.render.mesh.CachedEntityMesh.invalidateAll();
            // Same TACZ guard as in setup, so the fallback sound cache is only touched when the
            // compat was started.
            if (minelio.hundred_years_war.main.utils.TaczIntegration.isModLoaded()) {
                HywTaczNpcNativeEffectsCompat.clearReloadFallbackSoundCache();
            }
        });
    }

    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        // Tint layer 0 takes the stack's dye colour, falling back to 0xFFA06540 when undyed; any
        // higher layer returns -1 (0xFFFFFFFF), an opaque white multiplier that leaves its texture
        // unchanged.
        event.register(
                (stack, tintIndex) -> tintIndex > 0 ? -1 : net.minecraft.world.item.component.DyedItemColor.getOrDefault(stack, 0xFFA06540),
                HywItemRegistry.LEATHER_CAMEL_ARMOR.get());
    }

    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Maps each menu type to its screen constructor, so when the server opens a menu of that
        // type the client builds the matching screen; a type left out here would have no screen.
        event.register(LumberWorkstationScreenHandler.TYPE, LumberWorkstationScreen::new);
        event.register(FarmingWorkstationScreenHandler.TYPE, FarmingWorkstationScreen::new);
        event.register(MiningWorkstationScreenHandler.TYPE, MiningWorkstationScreen::new);
        event.register(BreedingWorkstationScreenHandler.TYPE, BreedingWorkstationScreen::new);
        event.register(FishingWorkstationScreenHandler.TYPE, FishingWorkstationScreen::new);
        event.register(TransportWorkstationScreenHandler.TYPE, TransportWorkstationScreen::new);
        event.register(TransportOrderScreenHandler.TYPE, TransportOrderScreen::new);
        event.register(CraftingWorkstationScreenHandler.TYPE, CraftingWorkstationScreen::new);
        event.register(CraftingWorkstationInventoryScreenHandler.TYPE, CraftingWorkstationInventoryScreen::new);
        event.register(WarehouseControlScreenHandler.TYPE, WarehouseControlScreen::new);
        event.register(SupplyPointScreenHandler.TYPE, SupplyPointScreen::new);
        event.register(PlayerSupplyScreenHandler.TYPE, PlayerSupplyScreen::new);
        event.register(SpawnPointScreenHandler.TYPE, SpawnPointScreen::new);
    }

    /**
     * No bus given, so this nested subscriber sits on the default game bus, where client command
     * registration is fired; the outer class is mod-bus only.
     */
    @EventBusSubscriber(modid = "hundred_years_war", value = net.neoforged.api.distmarker.Dist.CLIENT)
    public static final class ForgeClientCommandEvents {
        private ForgeClientCommandEvents() {
        }

        @SubscribeEvent
        public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            // Gets the dispatcher fresh on every event, so commands are added each time the client
            // rebuilds its command tree.
            ClientCommands.register(event.getDispatcher());
        }

        @SubscribeEvent
        public static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
            ClientSessionLifecycle.clear();
        }
    }

    /**
     * Loads the class with initialize set to false, so no static code in it runs; catching
     * Throwable makes linkage errors as well as a missing class return false.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className, false, HundredYearsWarClient.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null off the client thread so decoding never reads client state from another thread.
     * On the main thread it prefers the level's registries, falls back to the connection's while
     * no level exists yet, and returns null when there is neither, as in the main menu.
     */
    private static HolderLookup.Provider getClientRegistryAccess() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            return null;
        }
        if (minecraft.level != null) {
            return minecraft.level.registryAccess();
        }
        if (minecraft.getConnection() != null) {
            return minecraft.getConnection().registryAccess();
        }
        return null;
    }
}
