// Stand-in for io.redspace.ironsspellbooks.api.spells.AbstractSpell (Iron's Spells 'n Spellbooks): a spell, read for its cast animations and name.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractSpell {
    public abstract AnimationHolder getCastStartAnimation();

    public abstract AnimationHolder getCastFinishAnimation();

    /** The spell's translated name; the player only decides whether an unlearned spell is hidden. */
    public abstract MutableComponent getDisplayName(Player player);
}
