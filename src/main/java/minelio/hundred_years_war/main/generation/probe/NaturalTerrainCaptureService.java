package minelio.hundred_years_war.main.generation.probe;

public final class NaturalTerrainCaptureService {
}
