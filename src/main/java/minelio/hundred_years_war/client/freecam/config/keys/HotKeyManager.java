/*
 * Defines the client-side hotkeys for the unit-command and building controls and holds a handful
 * of static mode flags that input code reads and flips. The key mappings are built once when the
 * class loads and handed to NeoForge through registerKeyMappings during startup, so they show up
 * in the controls screen under the "hyw.commands" category. After that, other code reads them
 * through the getters. The mode flags and currentActive are plain static fields shared across the
 * client. Team-color, patrol, siege and build modes are flipped by toggle methods that also post a
 * green or red on/off message above the hotbar. Queue mode is not read from a stored flag; it
 * follows whether its key is physically held.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class HotKeyManager {
    /**
     * Created lazily by getInstance. Every field and method here is static, so the instance
     * carries no state of its own.
     */
    private static HotKeyManager instance;

    /**
     * Each mapping takes a translation key, an input type (MOUSE or KEYSYM), a GLFW button or key
     * code as its default, and the category shared by all of them. Some defaults repeat: A, D, V
     * and the middle mouse button each start on more than one mapping, and this class does nothing
     * to tell them apart.
     */
    private static final KeyMapping cameraControlKey = new HywKeyMapping("key.hyw.cameraControl", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "hyw.commands");
    private static final KeyMapping attackCommandKey = new HywKeyMapping("key.hyw.attackCommand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "hyw.commands");
    private static final KeyMapping queueModeCommandKey = new HywKeyMapping("key.hyw.queueModeCommand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "hyw.commands");
    private static final KeyMapping selectCommandKey = new HywKeyMapping("key.hyw.selectCommand", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "hyw.commands");
    private static final KeyMapping moveCommandKey = new HywKeyMapping("key.hyw.moveCommand", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "hyw.commands");
    private static final KeyMapping formationToggleKey = new HywKeyMapping("key.hyw.formationToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, "hyw.commands");
    private static final KeyMapping formationFacingKey = new HywKeyMapping("key.hyw.formationFacing", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, "hyw.commands");
    private static final KeyMapping teamColorToggleKey = new HywKeyMapping("key.hyw.teamColorToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, "hyw.commands");
    private static final KeyMapping rotateTemplateKey = new HywKeyMapping("key.hyw.rotateTemplate", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "hyw.commands");
    private static final KeyMapping holdCommandKey = new HywKeyMapping("key.hyw.holdToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "hyw.commands");
    private static final KeyMapping patrolToggleKey = new HywKeyMapping("key.hyw.patrolToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, "hyw.commands");
    private static final KeyMapping cancelCommandKey = new HywKeyMapping("key.hyw.cancelCommand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "hyw.commands");

    private static final KeyMapping shieldModeToggleKey = new HywKeyMapping("key.hyw.shieldModeToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "hyw.commands");
    private static final KeyMapping archerAttackModeToggleKey = new HywKeyMapping("key.hyw.archerAttackModeToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "hyw.commands");
    private static final KeyMapping combatFormToggleKey = new HywKeyMapping("key.hyw.combatFormToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "hyw.commands");

    /**
     * The three navy mappings are null. Their getters return null and registerKeyMappings leaves
     * them out, so a caller must check for null before using them.
     */
    private static final KeyMapping navyConnectKey = null;
    private static final KeyMapping navyDisconnectKey = null;
    private static final KeyMapping navySailToggleKey = null;
    private static final KeyMapping ctrlModeKey = new HywKeyMapping("key.hyw.ctrlModeCommand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, "hyw.commands");
    
    private static final KeyMapping siegeModeToggleKey = new HywKeyMapping("key.hyw.siegeModeToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "hyw.commands");
    private static final KeyMapping horseModeToggleKey = new HywKeyMapping("key.hyw.horseToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "hyw.commands");
    private static final KeyMapping dismountKey = new HywKeyMapping("key.hyw.dismount", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, "hyw.commands");
    private static final KeyMapping bombardPositionKey = new HywKeyMapping("key.hyw.bombardPosition", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "hyw.commands");
    private static final KeyMapping commandWheelKey = new HywKeyMapping("key.hyw.commandWheel", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, "hyw.commands");
    private static final KeyMapping unloadPassengersKey = new HywKeyMapping("key.hyw.unloadPassengers", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "hyw.commands");
    /**
     * Transport action, bombard position, building tool and loot table tool all start on V.
     * Rebinding one in the controls screen leaves the others on V.
     */
    private static final KeyMapping transportActionKey = new HywKeyMapping("key.hundred_years_war.transport_action", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "hyw.commands");
    private static final KeyMapping summonRelationToggleKey = new HywKeyMapping("key.hyw.summonRelationToggle", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "hyw.commands");

    private static final KeyMapping selectAllUnitsKey = new HywKeyMapping("key.hyw.selectAllUnits", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "hyw.commands");

    private static final KeyMapping buildingToolKey = new HywKeyMapping("key.hundred_years_war.building_tool", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V,"hyw.commands");
    
    private static final KeyMapping buildingToolSwitchKey = new HywKeyMapping("key.hundred_years_war.building_tool_switch", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE,"hyw.commands");
    
    private static final KeyMapping lootTableToolKey = new HywKeyMapping("key.hundred_years_war.loot_table_tool", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V,"hyw.commands");

    private static final KeyMapping buildModeToggleKey = new HywKeyMapping("key.hyw.buildModeToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, "hyw.commands");

    private static final KeyMapping buildingDestroyKey = new HywKeyMapping("key.hyw.buildingDestroy", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "hyw.commands");
    private static final KeyMapping buildingDemolishKey = new HywKeyMapping("key.hyw.buildingDemolish", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "hyw.commands");
    
    private static final KeyMapping buildingRepairKey = new HywKeyMapping("key.hyw.buildingRepair", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "hyw.commands");
    private static final KeyMapping rtsKeyHintsToggleKey = new HywKeyMapping("key.hyw.rtsKeyHintsToggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, "hyw.commands");


    /**
     * Names whatever command is currently active, with the empty string meaning none. setQueueMode
     * resets it to empty when queue mode turns off.
     */
    private static String currentActive = "";
    /**
     * Used only by setQueueMode to spot a true-to-false change. isQueueMode and getQueueMode
     * ignore it and read the key instead.
     */
    private static boolean queueMode = false;
    /**
     * Set only through setCtrlMode and read through isCtrlMode. Nothing in this class ties it to
     * ctrlModeKey being held.
     */
    private static boolean ctrlMode = false;
    /**
     * This flag and the three below start off on each client launch and are not saved anywhere by
     * this class.
     */
    private static boolean teamColorMode = false;
    private static boolean patrolMode = false;
    private static boolean siegeMode = false;
    private static boolean buildMode = false;

    /**
     * Registers every non-null mapping with NeoForge. Mappings not registered here would not be
     * listed in the controls screen or have their bindings saved. The navy fields are skipped
     * because they are null. A new mapping needs both a field and a line here.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(cameraControlKey);
        event.register(attackCommandKey);
        event.register(queueModeCommandKey);
        event.register(selectCommandKey);
        event.register(moveCommandKey);
        event.register(formationToggleKey);
        event.register(formationFacingKey);
        event.register(teamColorToggleKey);
        event.register(rotateTemplateKey);
        event.register(holdCommandKey);
        event.register(patrolToggleKey);
        event.register(cancelCommandKey);
        event.register(shieldModeToggleKey);
        event.register(archerAttackModeToggleKey);
        event.register(combatFormToggleKey);
        event.register(ctrlModeKey);
        event.register(siegeModeToggleKey);
        event.register(horseModeToggleKey);
        event.register(dismountKey);
        event.register(bombardPositionKey);
        event.register(commandWheelKey);
        event.register(unloadPassengersKey);
        event.register(transportActionKey);
        event.register(summonRelationToggleKey);
        event.register(selectAllUnitsKey);
        event.register(buildingToolKey);
        event.register(buildingToolSwitchKey);
        event.register(lootTableToolKey);
        event.register(buildModeToggleKey);
        event.register(buildingDestroyKey);
        event.register(buildingDemolishKey);
        event.register(buildingRepairKey);
        event.register(rtsKeyHintsToggleKey);
    }

    /**
     * Synchronized, so two threads calling at once still get the same instance.
     */
    public static synchronized HotKeyManager getInstance() {
        if (instance == null) {
            instance = new HotKeyManager();
        }
        return instance;
    }

    public static String getCurrentActive() {
        return currentActive;
    }

    /**
     * Accepts any string, including null. Callers that compare against "" should keep to the empty
     * string for "none".
     */
    public static void setCurrentActive(String currentActive) {
        HotKeyManager.currentActive = currentActive;
    }

    /**
     * Answers from HywInputRouter.isPhysicalDown on the queue key, so the result reflects the key
     * being held right now and not the queueMode field.
     */
    public static boolean isQueueMode() {
        return HywInputRouter.isPhysicalDown(queueModeCommandKey);
    }

    /**
     * Clears currentActive only on a real switch from on to off. Example: if queueMode is true and
     * false is passed, currentActive becomes "" and the flag becomes false. If the flag was
     * already false, or true is passed, currentActive is left alone.
     */
    public static void setQueueMode(boolean queueMode) {
        if (HotKeyManager.queueMode && !queueMode) {
            setCurrentActive("");
        }
        HotKeyManager.queueMode = queueMode;
    }

    public static void setCtrlMode(boolean ctrlMode) {
        HotKeyManager.ctrlMode = ctrlMode;
    }

    /**
     * Same as isQueueMode; it reads the key, not the stored flag.
     */
    public static boolean getQueueMode() {
        return isQueueMode();
    }

    public static boolean getTeamColorMode() {
        return teamColorMode;
    }

    /**
     * Flips the flag, then posts "msg.hyw.teamColorMode" followed by the true or false text, in
     * green when on and red when off. The true flag passed to displayClientMessage puts it in the
     * action bar instead of chat. A player must exist: the assert is checked only when assertions
     * are enabled, and otherwise a null player throws at the next line after the flag has already
     * flipped.
     */
    public static void toggleTeamColorMode() {
        teamColorMode = !teamColorMode;
        MutableComponent message = Component.translatable("msg.hyw.teamColorMode")
                .append(Component.translatable(teamColorMode ? "msg.hyw.true" : "msg.hyw.false")
                        .withStyle(teamColorMode ? ChatFormatting.GREEN : ChatFormatting.RED));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

    /**
     * Works like toggleTeamColorMode, with patrolMode and the "msg.hyw.patrolMode" label. The same
     * rule holds that a player must exist.
     */
    public static void togglePatrolMode() {
        patrolMode = !patrolMode;
        MutableComponent message = Component.translatable("msg.hyw.patrolMode")
                .append(Component.translatable(patrolMode ? "msg.hyw.true" : "msg.hyw.false")
                        .withStyle(patrolMode ? ChatFormatting.GREEN : ChatFormatting.RED));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

    /**
     * Works like toggleTeamColorMode, with siegeMode and the "msg.hyw.siegeMode" label. The same
     * rule holds that a player must exist.
     */
    public static void toggleSiegeMode() {
        siegeMode = !siegeMode;
        MutableComponent message = Component.translatable("msg.hyw.siegeMode")
                .append(Component.translatable(siegeMode ? "msg.hyw.true" : "msg.hyw.false")
                        .withStyle(siegeMode ? ChatFormatting.GREEN : ChatFormatting.RED));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

    /**
     * Works like toggleTeamColorMode, with buildMode and the "msg.hyw.buildMode" label. Use
     * setBuildMode to change the flag without a message.
     */
    public static void toggleBuildMode() {
        buildMode = !buildMode;
        MutableComponent message = Component.translatable("msg.hyw.buildMode")
                .append(Component.translatable(buildMode ? "msg.hyw.true" : "msg.hyw.false")
                        .withStyle(buildMode ? ChatFormatting.GREEN : ChatFormatting.RED));
        assert Minecraft.getInstance().player != null;
        Minecraft.getInstance().player.displayClientMessage(message, true);
    }

    /**
     * The getters return the shared mapping objects themselves, so a caller that changes a
     * mapping's binding or state changes it for every other reader too.
     */
    public static KeyMapping getCameraControlKey() {
        return cameraControlKey;
    }

    public static KeyMapping getAttackCommandKey() {
        return attackCommandKey;
    }

    public static KeyMapping getQueueModeCommandKey() {
        return queueModeCommandKey;
    }

    public static KeyMapping getSelectCommandKey() {
        return selectCommandKey;
    }

    public static KeyMapping getMoveCommandKey() {
        return moveCommandKey;
    }

    public static KeyMapping getFormationToggleKey() {
        return formationToggleKey;
    }

    public static KeyMapping getFormationFacingKey() {
        return formationFacingKey;
    }

    public static KeyMapping getTeamColorToggleKey() {
        return teamColorToggleKey;
    }

    public static KeyMapping getRotateTemplateKey() {
        return rotateTemplateKey;
    }

    public static KeyMapping getHoldCommandKey() {
        return holdCommandKey;
    }

    public static KeyMapping getPatrolToggleKey() {
        return patrolToggleKey;
    }

    public static KeyMapping getCancelCommandKey() {
        return cancelCommandKey;
    }

    public static KeyMapping getShieldModeToggleKey() {
        return shieldModeToggleKey;
    }

    public static KeyMapping getArcherAttackModeToggleKey() {
        return archerAttackModeToggleKey;
    }

    public static KeyMapping getCombatFormToggleKey() {
        return combatFormToggleKey;
    }

    /**
     * This getter and the two navy getters after it always return null.
     */
    public static KeyMapping getNavySailToggleKey() {
        return navySailToggleKey;
    }

    public static KeyMapping getNavyConnectKey() {
        return navyConnectKey;
    }

    public static KeyMapping getNavyDisconnectKey() {
        return navyDisconnectKey;
    }

    public static KeyMapping getCtrlModeKey() {
        return ctrlModeKey;
    }

    /**
     * Read-only views of the static flags, updated only by the toggle and set methods above.
     */
    public static boolean isPatrolMode() {
        return patrolMode;
    }

    public static boolean isCtrlMode() {
        return ctrlMode;
    }

    public static KeyMapping getSiegeModeToggleKey() {
        return siegeModeToggleKey;
    }

    public static KeyMapping getHorseModeToggleKey() {
        return horseModeToggleKey;
    }

    public static KeyMapping getDismountKey() {
        return dismountKey;
    }

    public static boolean isSiegeMode() {
        return siegeMode;
    }

    public static KeyMapping getBombardPositionKey() {
        return bombardPositionKey;
    }

    public static KeyMapping getCommandWheelKey() {
        return commandWheelKey;
    }

    public static KeyMapping getUnloadPassengersKey() {
        return unloadPassengersKey;
    }

    public static KeyMapping getTransportActionKey() {
        return transportActionKey;
    }

    public static KeyMapping getSummonRelationToggleKey() {
        return summonRelationToggleKey;
    }

    public static KeyMapping getSelectAllUnitsKey() {
        return selectAllUnitsKey;
    }

    public static KeyMapping getBuildingToolKey() {
        return buildingToolKey;
    }

    public static KeyMapping getBuildingToolSwitchKey() {
        return buildingToolSwitchKey;
    }

    public static KeyMapping getLootTableToolKey() {
        return lootTableToolKey;
    }

    public static KeyMapping getBuildModeToggleKey() {
        return buildModeToggleKey;
    }

    public static KeyMapping getBuildingDestroyKey() {
        return buildingDestroyKey;
    }

    public static KeyMapping getBuildingDemolishKey() {
        return buildingDemolishKey;
    }

    public static KeyMapping getBuildingRepairKey() {
        return buildingRepairKey;
    }

    public static KeyMapping getRtsKeyHintsToggleKey() {
        return rtsKeyHintsToggleKey;
    }

    public static boolean isBuildModeEnabled() {
        return buildMode;
    }

    /**
     * Sets the flag directly, with no action-bar message and no player needed, unlike
     * toggleBuildMode. Calling it with the current value changes nothing.
     */
    public static void setBuildMode(boolean buildMode) {
        HotKeyManager.buildMode = buildMode;
    }
}
