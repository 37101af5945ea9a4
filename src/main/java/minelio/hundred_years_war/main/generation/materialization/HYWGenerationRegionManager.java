package minelio.hundred_years_war.main.generation.materialization;

public class HYWGenerationRegionManager extends net.minecraft.world.level.saveddata.SavedData {
}
