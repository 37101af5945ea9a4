// Stand-in for net.minecraft.client.animation.KeyframeAnimations: samples a clip at a time and offsets the model's parts.
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

public class KeyframeAnimations {
    public static void animate(HierarchicalModel<?> model, AnimationDefinition definition, long accumulatedMillis, float scale, Vector3f cache) {
        float seconds = accumulatedMillis / 1000.0F;
        // A looping clip of length zero keeps its unwrapped time in this stub; the game takes the
        // remainder unconditionally, and a float remainder by zero is NaN.
        if (definition.looping() && definition.lengthInSeconds() > 0.0F) seconds %= definition.lengthInSeconds();
        float time = seconds;
        for (Map.Entry<String, List<AnimationChannel>> entry : definition.boneAnimations().entrySet()) {
            model.getAnyDescendantWithName(entry.getKey()).ifPresent(part -> {
                for (AnimationChannel channel : entry.getValue()) {
                    Keyframe[] keys = channel.keyframes();
                    if (keys.length == 0) continue;
                    int current = 0;
                    while (current + 1 < keys.length && keys[current + 1].timestamp() <= time) current++;
                    int next = Math.min(keys.length - 1, current + 1);
                    float span = keys[next].timestamp() - keys[current].timestamp();
                    float alpha = next == current || span <= 0.0F ? 0.0F
                            : AnimationChannel.clampAlpha((time - keys[current].timestamp()) / span);
                    keys[next].interpolation().apply(cache, alpha, keys, current, next, scale);
                    channel.target().apply(part, cache);
                }
            });
        }
    }

    public static Vector3f posVec(float x, float y, float z) {
        return new Vector3f(x, -y, z);
    }

    public static Vector3f degreeVec(float x, float y, float z) {
        return new Vector3f(x * (float) (Math.PI / 180.0), y * (float) (Math.PI / 180.0), z * (float) (Math.PI / 180.0));
    }

}
