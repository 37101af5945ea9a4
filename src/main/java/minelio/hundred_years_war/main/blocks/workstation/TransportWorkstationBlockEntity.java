/*
 * Transport (logistics) workstation: a 27-slot store and the route list of the transport orders
 * bound to it. Each triggerWork, run when the porter works at the block, carries out the next
 * route in turn: goods from the store that match the route's filter (any goods for an empty
 * filter) go into the container at the route's target, at most the route's amount per run (0 =
 * as many as fit). Targets further than 64 blocks away, unloaded or without a container are
 * skipped. Routes are saved as "TransportData"; TransportDataUpdatePacket replaces them.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.data.TransportData;

public class TransportWorkstationBlockEntity extends WorkstationBlockEntity {
    private static final double MAX_ROUTE_DISTANCE_SQ = 64.0 * 64.0;

    private TransportData transportData = new TransportData();
    private int nextRoute;

    public TransportWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRANSPORT_WORKSTATION.get(), pos, state, 0);
    }

    @Override protected int maxSideRange() { return 0; }
    @Override protected int maxForwardRange() { return 0; }
    @Override protected int bottomOffset() { return 0; }
    @Override protected int topOffset() { return 0; }

    public TransportData getTransportData() {
        return transportData;
    }

    public void setTransportData(TransportData transportData) {
        this.transportData = transportData == null ? new TransportData() : transportData;
        nextRoute = 0;
        sync();
    }

    @Override
    public void triggerWork() {
        if (level == null || level.isClientSide) {
            return;
        }
        List<TransportData.Route> routes = transportData.getRoutes();
        if (routes.isEmpty()) {
            return;
        }
        TransportData.Route route = routes.get(Math.floorMod(nextRoute, routes.size()));
        nextRoute = (nextRoute + 1) % routes.size();
        setChanged();
        BlockPos target = route.target();
        if (target.equals(getBlockPos()) || target.distSqr(getBlockPos()) > MAX_ROUTE_DISTANCE_SQ || !level.isLoaded(target)) {
            return;
        }
        BlockEntity targetEntity = level.getBlockEntity(target);
        if (!(targetEntity instanceof Container container)) {
            return;
        }
        int budget = route.amount() > 0 ? route.amount() : Integer.MAX_VALUE;
        for (int i = 0; i < items.size() && budget > 0; i++) {
            ItemStack stored = items.get(i);
            if (stored.isEmpty() || (!route.filter().isEmpty() && !ItemStack.isSameItemSameComponents(stored, route.filter()))) {
                continue;
            }
            ItemStack moving = stored.copyWithCount(Math.min(stored.getCount(), budget));
            int before = moving.getCount();
            ItemStack rest = insertInto(container, moving);
            int moved = before - rest.getCount();
            if (moved > 0) {
                stored.shrink(moved);
                budget -= moved;
                setChanged();
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("TransportData", transportData.serializeNBT(registries));
        tag.putInt("NextRoute", nextRoute);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        transportData = new TransportData();
        transportData.deserializeNBT(registries, tag.getCompound("TransportData"));
        nextRoute = tag.getInt("NextRoute");
    }
}
