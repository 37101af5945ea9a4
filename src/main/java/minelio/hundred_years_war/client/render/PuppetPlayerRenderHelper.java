/*
 * Decides which of a player and the puppet body they ride is drawn. A puppet body is hidden unless
 * it is an RTS body; when the owner rides an RTS body, the owner is hidden instead.
 */
package minelio.hundred_years_war.client.render;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

public final class PuppetPlayerRenderHelper {
    
    private PuppetPlayerRenderHelper() {}
    
    /**
     * Returns the ridden puppet only when the passenger is its owner and the body is not an RTS
     * body, which is the case where shouldHide hides the body. Every other case gives null.
     */
    public static BaseCombatEntity travelBody(Entity passenger) {
        if (!(passenger instanceof Player player)) return null;
        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof BaseCombatEntity body)) return null;
        if (!(body instanceof IPuppet)) return null;
        if (!player.getUUID().equals(body.getOwnerUUID())) return null;
        if (body.isPuppetRtsBody()) return null;
        return body;
    }
    
    public static boolean shouldHide(Entity entity) {
        if (entity instanceof BaseCombatEntity body && body instanceof IPuppet) {
            return !body.isPuppetRtsBody();
        }
        if (entity instanceof Player player && player.getVehicle() instanceof IPuppet puppet) {
            return player.getUUID().equals(puppet.getOwnerUUID())
                    && player.getVehicle() instanceof BaseCombatEntity body
                    && body.isPuppetRtsBody();
        }
        return false;
    }
}
