package minelio.hundred_years_war.main.simulation.building;

public record SimulatedBuildingPlacement() {
}
