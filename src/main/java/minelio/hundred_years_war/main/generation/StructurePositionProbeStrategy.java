package minelio.hundred_years_war.main.generation;

public final class StructurePositionProbeStrategy {
}
