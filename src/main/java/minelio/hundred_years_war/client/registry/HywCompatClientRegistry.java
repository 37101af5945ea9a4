/*
 * Gives the client a renderer for each optional entity type that HywCompatRegistry exposes. When
 * NeoForge raises its renderer-registration event, the single handler asks the registry for each
 * type. It pairs every type that is not null with its renderer constructor and skips the rest.
 * Adding a new compat entity needs one more guarded pair here.
 */
package minelio.hundred_years_war.client.registry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import minelio.hundred_years_war.client.renderer.BanditMageRenderer;
import minelio.hundred_years_war.client.renderer.HywSkeletonMageRenderer;
import minelio.hundred_years_war.client.renderer.HywWitherSkeletonMageRenderer;
import minelio.hundred_years_war.client.renderer.IronMageRenderer;
import minelio.hundred_years_war.client.renderer.TaczCtRenderer;
import minelio.hundred_years_war.client.renderer.TaczMercenaryRenderer;
import minelio.hundred_years_war.client.renderer.TaczSecurityGuardRenderer;
import minelio.hundred_years_war.client.renderer.TaczTRenderer;
import minelio.hundred_years_war.client.renderer.WoodElfMageRenderer;
import minelio.hundred_years_war.main.registry.HywCompatRegistry;

/**
 * Subscribes the static handler to the mod event bus only on the client distribution, so a
 * dedicated server never runs this registration.
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HywCompatClientRegistry {

    /**
     * No instances are made; only the static event handler is used.
     */
    private HywCompatClientRegistry() {
    }

    /**
     * Renderer factories are passed as constructor references, so each renderer is built later by
     * the event, not here.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each getter is called twice, so the guard only holds if it returns the same value both
        // times. For example, if getIronMageEntityType returns null, IronMageRenderer is never
        // registered and the remaining types still go through.
        if (HywCompatRegistry.getIronMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getIronMageEntityType(), IronMageRenderer::new);
        }
        if (HywCompatRegistry.getHywSkeletonMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getHywSkeletonMageEntityType(), HywSkeletonMageRenderer::new);
        }
        if (HywCompatRegistry.getHywWitherSkeletonMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getHywWitherSkeletonMageEntityType(), HywWitherSkeletonMageRenderer::new);
        }
        if (HywCompatRegistry.getBanditMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getBanditMageEntityType(), BanditMageRenderer::new);
        }
        if (HywCompatRegistry.getWoodElfMageEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getWoodElfMageEntityType(), WoodElfMageRenderer::new);
        }
        // The Tacz types follow the same null guard, each checked on its own, so any subset of
        // them may be absent.
        if (HywCompatRegistry.getTaczSecurityGuardEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getTaczSecurityGuardEntityType(), TaczSecurityGuardRenderer::new);
        }
        if (HywCompatRegistry.getTaczMercenaryEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getTaczMercenaryEntityType(), TaczMercenaryRenderer::new);
        }
        if (HywCompatRegistry.getTaczCtEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getTaczCtEntityType(), TaczCtRenderer::new);
        }
        if (HywCompatRegistry.getTaczTEntityType() != null) {
            event.registerEntityRenderer(HywCompatRegistry.getTaczTEntityType(), TaczTRenderer::new);
        }
    }
}
