// Stand-in for dev.kosmx.playerAnim.api.layered.AnimationStack (PlayerAnimator): an entity's animation layers by priority; a higher layer transforms what the lower ones give.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationStack implements IAnimation {
    private final List<Map.Entry<Integer, IAnimation>> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(Map.entry(priority, layer));
        layers.sort(Comparator.comparing(Map.Entry::getKey));
    }

    @Override
    public void tick() {
        for (Map.Entry<Integer, IAnimation> layer : layers) layer.getValue().tick();
    }

    @Override
    public boolean isActive() {
        return layers.stream().anyMatch(layer -> layer.getValue().isActive());
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        for (Map.Entry<Integer, IAnimation> layer : layers) {
            if (layer.getValue().isActive()) value0 = layer.getValue().get3DTransform(modelName, type, tickDelta, value0);
        }
        return value0;
    }

    @Override
    public void setupAnim(float tickDelta) {
        for (Map.Entry<Integer, IAnimation> layer : layers) layer.getValue().setupAnim(tickDelta);
    }
}
