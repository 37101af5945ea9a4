// Stand-in for net.minecraft.world.level.pathfinder.NodeEvaluator: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
    // ---- appended by the entity helper: vanilla flags PathNavigation uses ----
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;
    protected boolean canWalkOverFences;
    public void setCanPassDoors(boolean value) { canPassDoors = value; }
    public void setCanOpenDoors(boolean value) { canOpenDoors = value; }
    public void setCanFloat(boolean value) { canFloat = value; }
    public void setCanWalkOverFences(boolean value) { canWalkOverFences = value; }
    public boolean canPassDoors() { return canPassDoors; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canFloat() { return canFloat; }
    public boolean canWalkOverFences() { return canWalkOverFences; }
}
