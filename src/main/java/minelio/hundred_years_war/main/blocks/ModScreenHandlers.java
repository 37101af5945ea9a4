/*
 * Registers the mod's menu types through one deferred register in the hundred_years_war namespace.
 * Each screen handler owns its MenuType as a static TYPE field built with
 * IMenuTypeExtension.create; the suppliers here only hand those existing objects to the registry,
 * so the client's RegisterMenuScreens bindings and the server's openMenu calls meet the same
 * instances. register must be called with the mod event bus, otherwise no menu type is known to
 * the registry and opening any of these screens fails.
 */
package minelio.hundred_years_war.main.blocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;
import minelio.hundred_years_war.main.supply.SupplyPointScreenHandler;

public class ModScreenHandlers {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "hundred_years_war");

    /**
     * Menu ids follow the block ids where a block opens the menu; the item and player menus get
     * their own names.
     */
    public static final Supplier<MenuType<LumberWorkstationScreenHandler>> LUMBER_WORKSTATION =
            MENUS.register("lumber_workstation", () -> LumberWorkstationScreenHandler.TYPE);
    public static final Supplier<MenuType<FarmingWorkstationScreenHandler>> FARMING_WORKSTATION =
            MENUS.register("farming_workstation", () -> FarmingWorkstationScreenHandler.TYPE);
    public static final Supplier<MenuType<MiningWorkstationScreenHandler>> MINING_WORKSTATION =
            MENUS.register("mining_workstation", () -> MiningWorkstationScreenHandler.TYPE);
    public static final Supplier<MenuType<BreedingWorkstationScreenHandler>> BREEDING_WORKSTATION =
            MENUS.register("breeding_workstation", () -> BreedingWorkstationScreenHandler.TYPE);
    public static final Supplier<MenuType<FishingWorkstationScreenHandler>> FISHING_WORKSTATION =
            MENUS.register("fishing_workstation", () -> FishingWorkstationScreenHandler.TYPE);
    public static final Supplier<MenuType<TransportWorkstationScreenHandler>> TRANSPORT_WORKSTATION =
            MENUS.register("transport_workstation", () -> TransportWorkstationScreenHandler.TYPE);
    public static final Supplier<MenuType<TransportOrderScreenHandler>> TRANSPORT_ORDER =
            MENUS.register("transport_order", () -> TransportOrderScreenHandler.TYPE);
    public static final Supplier<MenuType<CraftingWorkstationScreenHandler>> CRAFTING_WORKSTATION =
            MENUS.register("crafting_workstation", () -> CraftingWorkstationScreenHandler.TYPE);
    public static final Supplier<MenuType<CraftingWorkstationInventoryScreenHandler>> CRAFTING_WORKSTATION_INVENTORY =
            MENUS.register("crafting_workstation_inventory", () -> CraftingWorkstationInventoryScreenHandler.TYPE);
    public static final Supplier<MenuType<WarehouseControlScreenHandler>> WAREHOUSE_CONTROL =
            MENUS.register("warehouse_control", () -> WarehouseControlScreenHandler.TYPE);
    public static final Supplier<MenuType<SupplyPointScreenHandler>> SUPPLY_POINT =
            MENUS.register("supply_point", () -> SupplyPointScreenHandler.TYPE);
    public static final Supplier<MenuType<PlayerSupplyScreenHandler>> PLAYER_SUPPLY =
            MENUS.register("player_supply", () -> PlayerSupplyScreenHandler.TYPE);
    public static final Supplier<MenuType<SpawnPointScreenHandler>> SPAWN_POINT =
            MENUS.register("spawn_point", () -> SpawnPointScreenHandler.TYPE);

    /**
     * Call once with the mod event bus during construction, next to the block and block entity
     * registers.
     */
    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
