package minelio.hundred_years_war.main.generation.probe;

public record StructureProbeTask() {
}
