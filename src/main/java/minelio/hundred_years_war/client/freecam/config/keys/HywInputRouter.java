/*
 * Routes input events for the mod's own key mappings. Several mod hotkeys start on the same key
 * (A, D, V and the middle button each serve more than one), and the vanilla key map keeps only one
 * mapping per key, so the router decides which owned mapping an event belongs to from what the
 * player is doing: the item in the main hand, build mode, the ctrl modifier and freecam. It also
 * keeps the physical up/down state of every key and button it has seen and a click queue per
 * owned mapping, read through consumeClick. Mouse events reach it from MouseHandlerMixin, keyboard
 * events from the game bus key event. The use and attack keys go to the sneak interactions first.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.utils.EquipmentReplacementClientHelper;
import minelio.hundred_years_war.main.item.AttributeToolItem;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.item.LootTableToolItem;
import minelio.hundred_years_war.main.item.TransportOrderItem;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class HywInputRouter {
    /**
     * Registration order; earlier mappings win a tie between mappings that are equally live.
     */
    private static final List<KeyMapping> OWNED = new CopyOnWriteArrayList<>();
    private static final Set<InputConstants.Key> PHYSICAL_DOWN = ConcurrentHashMap.newKeySet();
    /**
     * The mapping that took the last press of each key, so the matching release goes to the same
     * mapping even if the context changed while the key was held.
     */
    private static final Map<InputConstants.Key, KeyMapping> PRESS_OWNER = new ConcurrentHashMap<>();
    private static final Map<KeyMapping, Integer> CLICKS = new ConcurrentHashMap<>();

    private HywInputRouter() {
    }

    public static void register(KeyMapping mapping) {
        if (mapping != null && !OWNED.contains(mapping)) {
            OWNED.add(mapping);
        }
    }

    /**
     * Drops the mapping's queued clicks and any press it still owns.
     */
    public static void clear(KeyMapping mapping) {
        CLICKS.remove(mapping);
        PRESS_OWNER.values().removeIf(owner -> owner == mapping);
    }

    public static void trackPhysicalEvent(InputConstants.Key key, int action) {
        if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
            PHYSICAL_DOWN.add(key);
        } else if (action == GLFW.GLFW_RELEASE) {
            PHYSICAL_DOWN.remove(key);
        }
    }

    public static boolean isPhysicalDown(KeyMapping mapping) {
        return mapping != null && PHYSICAL_DOWN.contains(mapping.getKey());
    }

    /**
     * Hands a raw event to the owned mapping it belongs to. A press queues one click on that
     * mapping, but only while gameplay input is live (no screen or overlay). A non-null
     * forcedOwner takes the event whatever else is bound to the key. Returns true when an owned
     * mapping took the event.
     */
    public static boolean routeOwnedEvent(InputConstants.Key key, int action, int mods, boolean gameplayLive, KeyMapping forcedOwner) {
        if (action == GLFW.GLFW_RELEASE) {
            return PRESS_OWNER.containsKey(key);
        }
        KeyMapping owner = forcedOwner != null ? forcedOwner : resolveOwner(key);
        if (owner == null) {
            // A press nobody owns drops the owner of the key's last press, so its release is not
            // credited to that mapping.
            if (action == GLFW.GLFW_PRESS) {
                PRESS_OWNER.remove(key);
            }
            return false;
        }
        if (action == GLFW.GLFW_PRESS) {
            PRESS_OWNER.put(key, owner);
            if (gameplayLive) {
                CLICKS.merge(owner, 1, Integer::sum);
            }
        }
        return true;
    }

    /**
     * True when the event is on the mapping's key and the mapping owns it: a release belongs to
     * whichever mapping took the press, any other action to the mapping live right now.
     */
    public static boolean isActiveEvent(KeyMapping mapping, InputConstants.Key key, int action) {
        if (mapping == null || key == null || !key.equals(mapping.getKey())) {
            return false;
        }
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping pressOwner = PRESS_OWNER.get(key);
            return pressOwner == null ? resolveOwner(key) == mapping : pressOwner == mapping;
        }
        return resolveOwner(key) == mapping;
    }

    public static boolean consumeClick(KeyMapping mapping) {
        if (mapping == null) {
            return false;
        }
        Integer count = CLICKS.get(mapping);
        if (count == null || count <= 0) {
            return false;
        }
        if (count == 1) {
            CLICKS.remove(mapping);
        } else {
            CLICKS.put(mapping, count - 1);
        }
        return true;
    }

    /**
     * The keyboard half of the routing; mouse buttons come through MouseHandlerMixin.
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        InputConstants.Key key = InputConstants.getKey(event.getKey(), event.getScanCode());
        trackPhysicalEvent(key, event.getAction());
        Minecraft minecraft = Minecraft.getInstance();
        routeOwnedEvent(key, event.getAction(), event.getModifiers(),
                minecraft.screen == null && minecraft.getOverlay() == null, null);
    }

    /**
     * The use and attack keys go to the sneak interactions on a managed unit, horse or camel first; a click they
     * took goes no further.
     */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.isUseItem() ? EquipmentReplacementClientHelper.tryHandleShiftUse(minecraft)
                : event.isAttack() && EquipmentReplacementClientHelper.tryHandleShiftAttack(minecraft)) {
            event.setCanceled(true);
        }
    }

    /**
     * Among the owned mappings bound to the key, the one whose context is most specific wins:
     * an item in hand first, then build mode, then the ctrl modifier, then everything else.
     */
    private static KeyMapping resolveOwner(InputConstants.Key key) {
        KeyMapping best = null;
        int bestScore = -1;
        for (KeyMapping mapping : OWNED) {
            if (!key.equals(mapping.getKey())) {
                continue;
            }
            int score = contextScore(mapping);
            if (score > bestScore) {
                best = mapping;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * -1 means the mapping is not live at all, so it can never own the event. Mappings without a
     * context rule score 0 and still own keys nobody else shares.
     */
    private static int contextScore(KeyMapping mapping) {
        Minecraft minecraft = Minecraft.getInstance();
        Item held = minecraft.player == null ? null : minecraft.player.getMainHandItem().getItem();
        boolean buildingTool = held instanceof BuildingToolItem || held instanceof AttributeToolItem;
        if (mapping == HotKeyManager.getBuildingToolKey() || mapping == HotKeyManager.getBuildingToolSwitchKey()) {
            return buildingTool ? 3 : -1;
        }
        if (mapping == HotKeyManager.getLootTableToolKey()) {
            return held instanceof LootTableToolItem ? 3 : -1;
        }
        if (mapping == HotKeyManager.getTransportActionKey()) {
            return held instanceof TransportOrderItem ? 3 : -1;
        }
        if (mapping == HotKeyManager.getSummonRelationToggleKey()) {
            return held instanceof BaseScrollItem ? 3 : -1;
        }
        if (mapping == HotKeyManager.getRotateTemplateKey()) {
            return held instanceof BuildingToolItem ? 3 : -1;
        }
        boolean buildMode = Freecam.isEnabled() && HotKeyManager.isBuildModeEnabled();
        if (mapping == HotKeyManager.getBuildingDestroyKey() || mapping == HotKeyManager.getBuildingDemolishKey()
                || mapping == HotKeyManager.getBuildingRepairKey()) {
            return buildMode ? 2 : -1;
        }
        if (mapping == HotKeyManager.getUnloadPassengersKey() || mapping == HotKeyManager.getBombardPositionKey()) {
            return buildMode ? -1 : 0;
        }
        boolean ctrl = isPhysicalDown(HotKeyManager.getCtrlModeKey());
        if (mapping == HotKeyManager.getSelectAllUnitsKey()) {
            return ctrl ? 1 : -1;
        }
        if (mapping == HotKeyManager.getAttackCommandKey()) {
            return ctrl ? -1 : 0;
        }
        return 0;
    }
}
