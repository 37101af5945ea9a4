package minelio.hundred_years_war.main.generation.group;

public final class StructureGroupJournal {
}
