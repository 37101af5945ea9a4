/*
 * Lets a creative player or one with permission level 2 pair a French and an English envoy into a
 * new campaign with two clicks from one stack. bind does the work on the server. The first valid
 * click stores the envoy's UUID, the clicking player, the dimension and the side in the stack's
 * custom data. A second click on the opposite envoy reads that selection back, finds the first
 * envoy again, registers the pair with the campaigns held by ArmyManager and wipes the selection.
 * Sneaking on an NPC, or sneak-using the item in the air, wipes the selection instead.
 */
package minelio.hundred_years_war.main.item;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.NpcFaction;

/** Operator-only tool that binds a French and an English envoy into a campaign. */
public final class CampaignSetupItem extends Item
{
    /**
     * Entity tags that mark the two envoys; side also requires the matching faction owner, so a
     * tag alone is not enough.
     */
    private static final String FRENCH = "hyw_red_palace_french_envoy";
    private static final String ENGLISH = "hyw_red_palace_english_envoy";
    /**
     * Key of the compound in the stack's custom data that holds a pending first selection.
     */
    private static final String SELECTION = "HywCampaignSelection";

    public CampaignSetupItem()
    {
        super(new Properties().stacksTo(1));
    }

    /**
     * Always true here, so every check on it in bind and use passes, and isFoil gives the item a
     * constant glint.
     */
    public boolean isBinder()
    {
        return true;
    }

    @Override
    public boolean isFoil(ItemStack stack)
    {
        return this.isBinder();
    }

    /**
     * Every message key is prefixed with campaign.hundred_years_war.setup., so callers pass only
     * the last part, such as "bound".
     */
    private static Component text(String key, Object... args)
    {
        return Component.translatable("campaign.hundred_years_war.setup." + key, args);
    }

    private static void message(Player player, String key, Object... args)
    {
        player.displayClientMessage(text(key, args), true);
    }

    /**
     * Returns a copy of the stack's custom data, or an empty tag when there is none, so edits take
     * effect only once written back with the two-argument overload.
     */
    private static CompoundTag data(ItemStack stack)
    {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void data(ItemStack stack, CompoundTag tag)
    {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static void clear(ItemStack stack)
    {
        // Only the selection key is removed; any other custom data on the stack is written back
        // unchanged.
        var tag = data(stack);
        tag.remove(SELECTION);
        data(stack, tag);
    }

    /** 0 for the French envoy, 1 for the English envoy, -1 otherwise. */
    private static int side(BaseCombatEntity npc)
    {
        // Both the tag and the owner UUID must match: a French-tagged envoy owned by England
        // returns -1. The values 0 and 1 let bind find the opposite side as 1 - side.
        if (npc.getTags().contains(FRENCH) && NpcFaction.FRANCE.uuid().equals(npc.getOwnerUUID()))
            return 0;
        if (npc.getTags().contains(ENGLISH) && NpcFaction.ENGLAND.uuid().equals(npc.getOwnerUUID()))
            return 1;
        return -1;
    }

    public InteractionResult bind(Player player, BaseCombatEntity npc, InteractionHand hand)
    {
        if (!this.isBinder())
            return InteractionResult.PASS;
        // The client only reports success; every state change and message happens on the server.
        if (player.level().isClientSide())
            return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer))
            return InteractionResult.FAIL;
        // Creative mode or permission level 2 is enough; any other player is told so and refused.
        if (!player.isCreative() && !player.hasPermissions(2))
        {
            message(player, "permission");
            return InteractionResult.FAIL;
        }
        // 64.0 is a squared distance, so the envoy must be within 8 blocks, as well as alive and
        // in line of sight.
        if (!npc.isAlive() || player.distanceToSqr(npc) > 64.0 || !player.hasLineOfSight(npc))
            return InteractionResult.FAIL;

        ItemStack stack = player.getItemInHand(hand);
        // Sneak-clicking cancels a pending selection even on an NPC that is not an envoy, because
        // this runs before side is checked.
        if (player.isShiftKeyDown())
        {
            clear(stack);
            message(player, "cleared");
            return InteractionResult.CONSUME;
        }

        int currentSide = side(npc);
        if (currentSide < 0)
        {
            message(player, "wrong_npc");
            return InteractionResult.FAIL;
        }
        var tag = data(stack);
        var selected = tag.getCompound(SELECTION);
        // Only the player who made a selection can complete it; a selection stored by someone else
        // falls through and is replaced by a fresh one below.
        if (selected.hasUUID("Npc") && selected.hasUUID("Player") && selected.getUUID("Player").equals(player.getUUID()))
        {
            // Clicking the same side again, including the same envoy, is refused and the selection
            // is kept.
            if (selected.getInt("Side") == currentSide)
            {
                message(player, "opposite");
                return InteractionResult.FAIL;
            }
            // The dimension must match because the stored UUID is looked up only in the clicked
            // envoy's level.
            if (!selected.getString("Dimension").equals(npc.level().dimension().location().toString()))
            {
                message(player, "dimension");
                return InteractionResult.FAIL;
            }
            var first = ((ServerLevel) npc.level()).getEntity(selected.getUUID("Npc"));
            // If the first envoy is gone, dead, or no longer passes side as the opposite envoy,
            // the stale selection is dropped so the next click starts over.
            if (!(first instanceof BaseCombatEntity other) || !other.isAlive() || side(other) != 1 - currentSide)
            {
                clear(stack);
                message(player, "missing");
                return InteractionResult.FAIL;
            }
            // Campaign ids are "test_" plus a random UUID with its dashes removed, 37 characters
            // in all.
            String id = "test_" + UUID.randomUUID().toString().replace("-", "");
            try
            {
                // The French envoy is always passed first. Example: the stored envoy is French
                // (side 0) and the English one is clicked now (side 1), so other goes first and
                // npc second. If create throws IllegalArgumentException, the selection is kept for
                // a retry.
                ArmyManager.get(serverPlayer.server).campaigns.create(id,
                        currentSide == 0 ? npc : other,
                        currentSide == 1 ? npc : other);
            }
            catch (IllegalArgumentException exception)
            {
                message(player, "invalid");
                return InteractionResult.FAIL;
            }
            clear(stack);
            message(player, "bound", id);
            return InteractionResult.CONSUME;
        }

        // With no usable selection, the clicked envoy becomes the first pick and replaces any
        // earlier one.
        selected = new CompoundTag();
        selected.putUUID("Npc", npc.getUUID());
        selected.putUUID("Player", player.getUUID());
        selected.putString("Dimension", npc.level().dimension().location().toString());
        selected.putInt("Side", currentSide);
        tag.put(SELECTION, selected);
        data(stack, tag);
        message(player, "selected");
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.getItemInHand(hand);
        // Sneak-use in the air is a second way to cancel; the client skips the change, and
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        if (this.isBinder() && player.isShiftKeyDown())
        {
            if (!level.isClientSide())
            {
                clear(stack);
                message(player, "cleared");
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag)
    {
        // The hint is added to every stack, whether or not a selection is pending.
        lines.add(text("binder_hint"));
    }
}
