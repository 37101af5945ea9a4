package minelio.hundred_years_war.main.generation.materialization;

public enum RegionPhase {
}
