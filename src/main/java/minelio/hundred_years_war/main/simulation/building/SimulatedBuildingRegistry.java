package minelio.hundred_years_war.main.simulation.building;

public class SimulatedBuildingRegistry extends net.minecraft.world.level.saveddata.SavedData {
}
