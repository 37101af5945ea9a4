/*
 * Registers a block entity type for each of the mod's stateful blocks through one deferred
 * register, binding every type to the block held in ModBlocks. The builder lambdas run only when
 * the registry event fires, after blocks are registered, so the ModBlocks get() calls inside them
 * resolve; calling these suppliers earlier would fail. register must be called with the mod event
 * bus, otherwise none of these types ever exists.
 */
package minelio.hundred_years_war.main.blocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.blocks.pavise.PaviseBlockEntity;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseStorageBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

/**
 * Holds only static registry state; nothing here creates instances.
 */
public class ModBlockEntities {
   /**
    * Registry ids are the strings passed to register, not the field names, so
    * MINING_WORKSTATION_BLOCK_ENTITY is saved as mining_workstation; changing an id leaves block
    * entities saved under the old id with no type to load into.
    */
   public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hundred_years_war");
   /**
    * Builder.of lists the blocks this type is valid on, here only the pavise; build(null) means no
    * data fixer type is attached.
    */
   public static final Supplier<BlockEntityType<PaviseBlockEntity>> PAVISE = BLOCK_ENTITIES.register("pavise",
           () -> BlockEntityType.Builder.of(PaviseBlockEntity::new, ModBlocks.PAVISE.get()).build(null)
   );
   public static final Supplier<BlockEntityType<LumberWorkstationBlockEntity>> LUMBER_WORKSTATION = BLOCK_ENTITIES.register("lumber_workstation",
           () -> BlockEntityType.Builder.of(LumberWorkstationBlockEntity::new, ModBlocks.LUMBER_WORKSTATION.get()).build(null)
   );
   public static final Supplier<BlockEntityType<FarmingWorkstationBlockEntity>> FARMING_WORKSTATION = BLOCK_ENTITIES.register("farming_workstation",
           () -> BlockEntityType.Builder.of(FarmingWorkstationBlockEntity::new, ModBlocks.FARMING_WORKSTATION.get()).build(null)
   );
   public static final Supplier<BlockEntityType<MiningWorkstationBlockEntity>> MINING_WORKSTATION_BLOCK_ENTITY = BLOCK_ENTITIES.register("mining_workstation",
           () -> BlockEntityType.Builder.of(MiningWorkstationBlockEntity::new, ModBlocks.MINING_WORKSTATION.get()).build(null)
   );
   public static final Supplier<BlockEntityType<BreedingWorkstationBlockEntity>> BREEDING_WORKSTATION_BLOCK_ENTITY = BLOCK_ENTITIES.register("breeding_workstation",
           () -> BlockEntityType.Builder.of(BreedingWorkstationBlockEntity::new, ModBlocks.BREEDING_WORKSTATION.get()).build(null)
   );
   public static final Supplier<BlockEntityType<FishingWorkstationBlockEntity>> FISHING_WORKSTATION_BLOCK_ENTITY = BLOCK_ENTITIES.register("fishing_workstation",
           () -> BlockEntityType.Builder.of(FishingWorkstationBlockEntity::new, ModBlocks.FISHING_WORKSTATION.get()).build(null)
   );
   /**
    * Each type pairs one constructor reference with one block; a new entry follows the same
    * pattern and needs its block already registered in ModBlocks.
    */
   public static final Supplier<BlockEntityType<TransportWorkstationBlockEntity>> TRANSPORT_WORKSTATION = BLOCK_ENTITIES.register("transport_workstation",
           () -> BlockEntityType.Builder.of(TransportWorkstationBlockEntity::new, ModBlocks.TRANSPORT_WORKSTATION.get()).build(null)
   );
   public static final Supplier<BlockEntityType<CraftingWorkstationBlockEntity>> CRAFTING_WORKSTATION = BLOCK_ENTITIES.register("crafting_workstation",
           () -> BlockEntityType.Builder.of(CraftingWorkstationBlockEntity::new, ModBlocks.CRAFTING_WORKSTATION.get()).build(null)
   );
   public static final Supplier<BlockEntityType<WarehouseControlBlockEntity>> WAREHOUSE_CONTROL = BLOCK_ENTITIES.register("warehouse_control",
           () -> BlockEntityType.Builder.of(WarehouseControlBlockEntity::new, ModBlocks.WAREHOUSE_CONTROL.get()).build(null)
   );
   public static final Supplier<BlockEntityType<WarehouseStorageBlockEntity>> WAREHOUSE_STORAGE = BLOCK_ENTITIES.register("warehouse_storage",
           () -> BlockEntityType.Builder.of(WarehouseStorageBlockEntity::new, ModBlocks.WAREHOUSE_STORAGE.get()).build(null)
   );
   /**
    * Types for blocks outside the blocks package still go through this register, so all block
    * entity types share the hundred_years_war namespace.
    */
   public static final Supplier<BlockEntityType<SupplyPointBlockEntity>> SUPPLY_POINT = BLOCK_ENTITIES.register("supply_point",
           () -> BlockEntityType.Builder.of(SupplyPointBlockEntity::new, ModBlocks.SUPPLY_POINT.get()).build(null)
   );
   public static final Supplier<BlockEntityType<SpawnPointBlockEntity>> SPAWN_POINT = BLOCK_ENTITIES.register("spawn_point",
           () -> BlockEntityType.Builder.of(SpawnPointBlockEntity::new, ModBlocks.SPAWN_POINT.get()).build(null)
   );

   /**
    * Hands the deferred register to the bus so its entries are created during registration; call
    * it once, during mod construction, before the registry event fires.
    */
   public static void register(IEventBus eventBus) {
       BLOCK_ENTITIES.register(eventBus);
   }
}
