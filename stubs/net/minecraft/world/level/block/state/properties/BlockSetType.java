// Stand-in for net.minecraft.world.level.block.state.properties.BlockSetType: a wood or metal set (whether its doors open by hand).
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand, boolean canOpenByWindCharge, boolean canButtonBeActivatedByArrows) {
    public static final BlockSetType IRON = new BlockSetType("iron", false, false, false);
    public static final BlockSetType OAK = new BlockSetType("oak", true, true, true);
}
