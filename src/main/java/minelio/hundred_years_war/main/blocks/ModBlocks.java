/*
 * Declares the mod's blocks and their block items through two deferred registers sharing the
 * hundred_years_war namespace, pairing most blocks with an item under the same id. Item suppliers
 * call the block's get() lazily, which works because blocks are registered before items. register
 * attaches both deferred registers to the mod event bus, and without that call none of these
 * entries exists.
 */
package minelio.hundred_years_war.main.blocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.blocks.pavise.PaviseBlock;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlock;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseStorageBlock;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstation;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstation;
import minelio.hundred_years_war.main.item.TransportWorkstationItem;
import minelio.hundred_years_war.main.spawn.SpawnPointBlock;
import minelio.hundred_years_war.main.supply.SupplyPointBlock;

public class ModBlocks {
    /**
     * Blocks register, initialized first so every BLOCKS.register below has a target.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "hundred_years_war");
    /**
     * Wooden pavise: strength 2.0 sets both hardness and blast resistance, and noOcclusion keeps
     * it from culling neighboring faces or blocking light like a full cube.
     */
    public static final Supplier<Block> PAVISE = BLOCKS.register("pavise",
            () -> new PaviseBlock(BlockBehaviour.Properties.of().sound(SoundType.WOOD).strength(2.0F).noOcclusion())
    );
    /**
     * Static fields initialize in textual order, so ITEMS must stay above the first ITEMS.register
     * call; moving it lower would leave it null there and throw during class initialization.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "hundred_years_war");
    /**
     * Workstations share stone sound, stone map color and strength 0.5, so they break quickly.
     */
    public static final Supplier<Block> LUMBER_WORKSTATION = BLOCKS.register("lumber_workstation",
            () -> new LumberWorkstation(BlockBehaviour.Properties.of().sound(SoundType.STONE).mapColor(MapColor.STONE).strength(0.5F))
    );
    /**
     * Plain BlockItem with default properties, so it stacks to the default maximum and places
     * LUMBER_WORKSTATION.
     */
    public static final Supplier<Item> LUMBER_WORKSTATION_ITEM = ITEMS.register("lumber_workstation",
            () -> new BlockItem(LUMBER_WORKSTATION.get(), new Item.Properties())
    );
    public static final Supplier<Block> FARMING_WORKSTATION = BLOCKS.register("farming_workstation",
            () -> new FarmingWorkstation(BlockBehaviour.Properties.of().sound(SoundType.STONE).mapColor(MapColor.STONE).strength(0.5F))
    );
    public static final Supplier<Item> FARMING_WORKSTATION_ITEM = ITEMS.register("farming_workstation",
            () -> new BlockItem(FARMING_WORKSTATION.get(), new Item.Properties())
    );
    public static final Supplier<Block> MINING_WORKSTATION = BLOCKS.register("mining_workstation",
            () -> new MiningWorkstation(BlockBehaviour.Properties.of().sound(SoundType.STONE).mapColor(MapColor.STONE).strength(0.5F))
    );
    public static final Supplier<Item> MINING_WORKSTATION_ITEM = ITEMS.register("mining_workstation",
            () -> new BlockItem(MINING_WORKSTATION.get(), new Item.Properties())
    );
    public static final Supplier<Block> BREEDING_WORKSTATION = BLOCKS.register("breeding_workstation",
            () -> new BreedingWorkstation(BlockBehaviour.Properties.of().sound(SoundType.STONE).mapColor(MapColor.STONE).strength(0.5F))
    );
    public static final Supplier<Item> BREEDING_WORKSTATION_ITEM = ITEMS.register("breeding_workstation",
            () -> new BlockItem(BREEDING_WORKSTATION.get(), new Item.Properties())
    );
    public static final Supplier<Block> FISHING_WORKSTATION = BLOCKS.register("fishing_workstation",
            () -> new FishingWorkstation(BlockBehaviour.Properties.of().sound(SoundType.STONE).mapColor(MapColor.STONE).strength(0.5F))
    );
    public static final Supplier<Item> FISHING_WORKSTATION_ITEM = ITEMS.register("fishing_workstation",
            () -> new BlockItem(FISHING_WORKSTATION.get(), new Item.Properties())
    );
    public static final Supplier<Block> TRANSPORT_WORKSTATION = BLOCKS.register("transport_workstation",
            () -> new TransportWorkstation(BlockBehaviour.Properties.of().sound(SoundType.STONE).mapColor(MapColor.STONE).strength(0.5F))
    );
    /**
     * The transport workstation uses its own item class and stacks to 1, unlike the other
     * workstation items.
     */
    public static final Supplier<Item> TRANSPORT_WORKSTATION_ITEM = ITEMS.register("transport_workstation",
            () -> new TransportWorkstationItem(TRANSPORT_WORKSTATION.get(), new Item.Properties().stacksTo(1))
    );
    public static final Supplier<Block> CRAFTING_WORKSTATION = BLOCKS.register("crafting_workstation",
            () -> new CraftingWorkstation(BlockBehaviour.Properties.of().sound(SoundType.STONE).mapColor(MapColor.STONE).strength(0.5F))
    );
    public static final Supplier<Item> CRAFTING_WORKSTATION_ITEM = ITEMS.register("crafting_workstation",
            () -> new BlockItem(CRAFTING_WORKSTATION.get(), new Item.Properties())
    );
    /**
     * The warehouse control block uses the same stone properties as the workstations.
     */
    public static final Supplier<Block> WAREHOUSE_CONTROL = BLOCKS.register("warehouse_control",
            () -> new WarehouseControlBlock(BlockBehaviour.Properties.of().sound(SoundType.STONE).mapColor(MapColor.STONE).strength(0.5F))
    );
    public static final Supplier<Item> WAREHOUSE_CONTROL_ITEM = ITEMS.register("warehouse_control",
            () -> new BlockItem(WAREHOUSE_CONTROL.get(), new Item.Properties())
    );
    /**
     * Warehouse storage differs from the control block only in wood sound and wood map color.
     */
    public static final Supplier<Block> WAREHOUSE_STORAGE = BLOCKS.register("warehouse_storage",
            () -> new WarehouseStorageBlock(BlockBehaviour.Properties.of().sound(SoundType.WOOD).mapColor(MapColor.WOOD).strength(0.5F))
    );
    public static final Supplier<Item> WAREHOUSE_STORAGE_ITEM = ITEMS.register("warehouse_storage",
            () -> new BlockItem(WAREHOUSE_STORAGE.get(), new Item.Properties())
    );
    /**
     * Supply point, spawn point and placeholder pass a constructor reference, so their block
     * properties come from those classes' own no-argument constructors.
     */
    public static final Supplier<Block> SUPPLY_POINT = BLOCKS.register("supply_point",
            SupplyPointBlock::new
    );
    public static final Supplier<Item> SUPPLY_POINT_ITEM = ITEMS.register("supply_point",
            () -> new BlockItem(SUPPLY_POINT.get(), new Item.Properties())
    );
    public static final Supplier<Block> SPAWN_POINT = BLOCKS.register("spawn_point",
            SpawnPointBlock::new
    );
    public static final Supplier<Item> SPAWN_POINT_ITEM = ITEMS.register("spawn_point",
            () -> new BlockItem(SPAWN_POINT.get(), new Item.Properties())
    );
    /**
     * The placeholder block has its own BlockItem, so it can exist as an item stack like the rest.
     */
    public static final Supplier<Block> PLACEHOLDER_BLOCK = BLOCKS.register("placeholder_block",
            PlaceholderBlock::new
    );
    public static final Supplier<Item> PLACEHOLDER_BLOCK_ITEM = ITEMS.register("placeholder_block",
            () -> new BlockItem(PLACEHOLDER_BLOCK.get(), new Item.Properties())
    );
    /**
     * Call once with the mod event bus during construction; both registers are attached here so
     * blocks and their items are created together.
     */
    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);
    }
}
