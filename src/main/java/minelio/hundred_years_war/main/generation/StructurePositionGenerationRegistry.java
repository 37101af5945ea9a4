package minelio.hundred_years_war.main.generation;

public class StructurePositionGenerationRegistry extends net.minecraft.world.level.saveddata.SavedData {
}
