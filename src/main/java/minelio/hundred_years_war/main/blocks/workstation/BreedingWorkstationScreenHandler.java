/*
 * Menu of the breeding workstation: its 27-slot store above the player inventory. The server builds it
 * around the block entity; on the client, clientCreate reads the position the open request wrote
 * (or the one handed over by setClientBlockPos just before) and looks the block entity up there.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public class BreedingWorkstationScreenHandler extends WorkstationScreenHandler<BreedingWorkstationBlockEntity> {
    public static final MenuType<BreedingWorkstationScreenHandler> TYPE = IMenuTypeExtension.create(BreedingWorkstationScreenHandler::clientCreate);

    // Position handed to the next client-side handler creation, then cleared
    private static BlockPos clientPos = null;
    public static void setClientBlockPos(BlockPos pos) { clientPos = pos; }

    public BreedingWorkstationScreenHandler(int syncId, Inventory playerInventory, BreedingWorkstationBlockEntity blockEntity) {
        this(syncId, playerInventory, blockEntity, blockEntity.getBlockPos());
    }

    private BreedingWorkstationScreenHandler(int syncId, Inventory playerInventory, BreedingWorkstationBlockEntity blockEntity, BlockPos pos) {
        super(TYPE, syncId, playerInventory, blockEntity, pos);
    }

    public static BreedingWorkstationScreenHandler clientCreate(int syncId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // A position in the buffer replaces any earlier handoff.
        if (buf != null) {
            setClientBlockPos(buf.readBlockPos());
        }
        BlockPos pos = clientPos != null ? clientPos : BlockPos.ZERO;
        clientPos = null;
        BreedingWorkstationBlockEntity blockEntity = inv.player.level().getBlockEntity(pos) instanceof BreedingWorkstationBlockEntity found ? found : null;
        return new BreedingWorkstationScreenHandler(syncId, inv, blockEntity, pos);
    }
}
