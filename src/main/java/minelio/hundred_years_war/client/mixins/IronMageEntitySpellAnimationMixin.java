/*
 * Answers a mage's cast sync on the client with its cast animation: a sync that says it is casting
 * starts the synced spell's start animation, one that says the cast ended plays its finish
 * animation (or lets the start animation run on, or stops it), both through
 * HywIronSpellNpcAnimationCompat on the layer the unit holds as an animated entity.
 */
package minelio.hundred_years_war.client.mixins;

import org.spongepowered.asm.mixin.Mixin;

import minelio.hundred_years_war.client.utils.HywIronSpellNpcAnimationCompat;
import minelio.hundred_years_war.client.utils.IronSpellVisualSyncAnimationBridge;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

@Mixin(IronMageEntity.class)
public abstract class IronMageEntitySpellAnimationMixin implements IronSpellVisualSyncAnimationBridge {
    @Override
    public void hyw$onIronSpellVisualSyncUpdated(String source) {
        IronMageEntity mage = (IronMageEntity) (Object) this;
        if (mage.isClientCasting()) {
            HywIronSpellNpcAnimationCompat.playCastStart(mage, mage.getClientSpellId());
        } else {
            HywIronSpellNpcAnimationCompat.playCastFinish(mage, mage.getClientSpellId());
        }
    }
}
