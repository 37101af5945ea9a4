package minelio.hundred_years_war.main.generation;

public class StructurePosition {
}
