/*
 * A memento that unlocks recruitment content (bandits, necromancy, desert raiders, their
 * assassins): using it records its unlock key for the player in RecruitmentUnlockData, which the
 * recruitment tables check ("unlock:" requirements and the desert raider gate). The memento is
 * used up by a new unlock, unless the player is in creative mode; one whose content is already
 * unlocked is kept and only says so.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.recruitment.RecruitmentUnlockData;

public class RecruitmentMementoItem extends Item {
    private final String unlockKey;

    public RecruitmentMementoItem(Properties properties, String unlockKey) {
        super(properties);
        this.unlockKey = unlockKey;
    }

    public String getUnlockKey() {
        return unlockKey;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.success(stack);
        }
        if (!RecruitmentUnlockData.get(serverPlayer.serverLevel()).unlock(serverPlayer.getUUID(), unlockKey)) {
            serverPlayer.displayClientMessage(Component.translatable("message.hundred_years_war.memento.already_unlocked",
                    Component.translatable("recruitment.hundred_years_war.unlock." + unlockKey)).withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        serverPlayer.displayClientMessage(Component.translatable("message.hundred_years_war.memento.unlocked",
                Component.translatable("recruitment.hundred_years_war.unlock." + unlockKey)).withStyle(ChatFormatting.GOLD), false);
        stack.consume(1, serverPlayer);
        return InteractionResultHolder.consume(stack);
    }
}
