package minelio.hundred_years_war.main.template;

public final class TerrainFootprintSmoother {
}
