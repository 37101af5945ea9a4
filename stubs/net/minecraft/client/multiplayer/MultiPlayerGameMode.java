// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's side of player actions; in this single-player game they reach the integrated server's player at once (a use on a block or in the air plays on the client first), and the local game mode follows the server's.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    /** The interact packet: the server's player interacts with the server's entity of the same id (its own part first, then the held item's). */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        Entity onServer = onServer(player, target);
        return onServer == null ? InteractionResult.PASS : serverPlayer(player).interactOn(onServer, hand);
    }

    /** The interact-at packet: the hit point relative to the server's entity, handed to its interactAt. */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Entity onServer = onServer(player, target);
        return onServer == null ? InteractionResult.PASS : onServer.interactAt(serverPlayer(player), hit.getLocation().subtract(onServer.position()), hand);
    }

    /** The attack packet: the server's player strikes the server's entity of the same id. */
    public void attack(Player player, Entity target) {
        Entity onServer = onServer(player, target);
        if (onServer != null) serverPlayer(player).attack(onServer);
    }

    /** The client plays the click on the block first, then its use-item-on packet makes the server's player play it on the server's level. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = performUseItemOn(player, hand, hit);
        if (serverPlayer(player) != null) performUseItemOn(serverPlayer(player), hand, hit);
        return result;
    }

    /** As each side's game mode: the block's own use first (unless sneaking with an item in hand), then the held item's. */
    private static InteractionResult performUseItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player.isShiftKeyDown() && !stack.isEmpty())) {
            InteractionResult blockUse = player.level().getBlockState(hit.getBlockPos()).useWithoutItem(player.level(), player, hit);
            if (blockUse.consumesAction()) return blockUse;
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** The held item used in the air on the client, then by the server's player (the use-item packet). */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = performUseItem(player, hand);
        if (serverPlayer(player) != null) performUseItem(serverPlayer(player), hand);
        return result;
    }

    private static InteractionResult performUseItem(Player player, InteractionHand hand) {
        InteractionResultHolder<ItemStack> result = player.getItemInHand(hand).use(player.level(), player, hand);
        player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** The use key let go: the player-action packet (release use item) makes the server's player let go of its use, and the client lets go of its own. */
    public void releaseUsingItem(Player player) {
        if (serverPlayer(player) != null) serverPlayer(player).releaseUsingItem();
        player.releaseUsingItem();
    }

    /** The client predicts the click on its menu; the click packet makes the server's player click its menu of the same id. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (containerId != player.containerMenu.containerId) return;
        player.containerMenu.clicked(slotId, button, type, player);
        ServerPlayer serverPlayer = serverPlayer(player);
        if (serverPlayer != null && serverPlayer.containerMenu.containerId == containerId) serverPlayer.containerMenu.clicked(slotId, button, type, serverPlayer);
    }

    /** The server's entity of the client's copy, in the level of the integrated server's player. */
    private Entity onServer(Player player, Entity target) {
        ServerPlayer serverPlayer = serverPlayer(player);
        return serverPlayer == null ? null : serverPlayer.level().getEntity(target.getId());
    }

    /** The integrated server's player behind the client's. */
    public ServerPlayer serverPlayer(Player player) {
        return minecraft.getSingleplayerServer() == null ? null : minecraft.getSingleplayerServer().getPlayerList().getPlayer(player.getUUID());
    }
}
