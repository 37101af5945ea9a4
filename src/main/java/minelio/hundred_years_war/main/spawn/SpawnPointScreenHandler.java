/*
 * Provides the slotless menu behind the spawn point screen, holding only the player and the block
 * position. The server builds it with the position directly. On the client the position arrives
 * through the buffer or through the static clientPos handoff, which clientCreate reads once and
 * clears, so setClientBlockPos must come just before the client menu is built or BlockPos.ZERO is
 * used. The block entity is looked up again from the player's level on each call rather than kept.
 */
package minelio.hundred_years_war.main.spawn;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public class SpawnPointScreenHandler extends AbstractContainerMenu {
    /**
     * The method reference resolves to the buffer-taking overload, so the position written by the
     * server is read on the client.
     */
    public static final MenuType<SpawnPointScreenHandler> TYPE = IMenuTypeExtension.create(SpawnPointScreenHandler::clientCreate);

    // Position handed to the next client-side handler creation, then cleared
    private static BlockPos clientPos = null;
    public static void setClientBlockPos(BlockPos pos) { clientPos = pos; }

    private final Player player;
    private final BlockPos blockPos;

    public SpawnPointScreenHandler(int syncId, Inventory playerInventory, Player player, BlockPos pos) {
        super(TYPE, syncId);
        this.player = player;
        this.blockPos = pos;
    }

    public static SpawnPointScreenHandler clientCreate(int syncId, Inventory inv) {
        BlockPos pos = clientPos;
        clientPos = null;
        // Clearing clientPos first means a later creation without a new handoff falls back to
        // BlockPos.ZERO instead of reusing an old position.
        return new SpawnPointScreenHandler(syncId, inv, inv.player, pos != null ? pos : BlockPos.ZERO);
    }

    public static SpawnPointScreenHandler clientCreate(int syncId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // A position in the buffer replaces any earlier handoff.
        if (buf != null) {
            setClientBlockPos(buf.readBlockPos());
        }
        return clientCreate(syncId, inv);
    }

    public SpawnPointBlockEntity getBlockEntity() {
        if (player != null && player.level() != null) {
            BlockEntity blockEntity = player.level().getBlockEntity(blockPos);
            // Returns null once the block entity at the position is gone or is of another type.
            return blockEntity instanceof SpawnPointBlockEntity spawnPoint ? spawnPoint : null;
        }
        return null;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public boolean stillValid(Player player) {
        if (player.isRemoved() || player.level() == null) return false;
        BlockEntity blockEntity = player.level().getBlockEntity(blockPos);
        // The limit of 64.0 is eight blocks squared, measured to the block's center.
        return blockEntity instanceof SpawnPointBlockEntity
                && player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
    }
}
