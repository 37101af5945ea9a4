/*
 * Marker block of the building tool's fill mode: it stands for "air that belongs to the building"
 * in a captured template, and template placement turns it back into air unless placeholders are
 * preserved. It has no model and never collides, so it is never ground or a wall; only creative
 * players and entities holding the building tool or a placeholder block see and target its
 * outline (BuildingMarkerVboRenderer draws the markers). Breaking it is instant and drops nothing.
 */
package minelio.hundred_years_war.main.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.item.BuildingToolItem;

public class PlaceholderBlock extends Block {
    public PlaceholderBlock() {
        super(BlockBehaviour.Properties.of()
                .noCollission()
                .noOcclusion()
                .instabreak()
                .sound(SoundType.WOOL)
                .noLootTable());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shouldDisplay(context) ? Shapes.block() : Shapes.empty();
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    private boolean shouldDisplay(CollisionContext context) {
        if (context instanceof EntityCollisionContext entityContext && entityContext.getEntity() instanceof LivingEntity living) {
            if (living instanceof Player player && player.isCreative()) {
                return true;
            }
            return isMarkerStack(living.getMainHandItem()) || isMarkerStack(living.getOffhandItem());
        }
        return false;
    }

    private boolean isMarkerStack(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(asItem()) || stack.getItem() instanceof BuildingToolItem);
    }
}
