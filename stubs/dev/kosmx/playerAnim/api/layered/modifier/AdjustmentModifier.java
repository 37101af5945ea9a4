// Stand-in for dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier (PlayerAnimator): adds per-part rotation/offset adjustments.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.Optional;
import java.util.function.Function;

public class AdjustmentModifier extends AbstractModifier {
    private final Function<String, Optional<PartModifier>> source;

    public AdjustmentModifier(Function<String, Optional<PartModifier>> source) {
        this.source = source;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Vec3f value = super.get3DTransform(modelName, type, tickDelta, value0);
        Optional<PartModifier> modifier = source.apply(modelName);
        if (modifier.isEmpty()) return value;
        return switch (type) {
            case POSITION -> value.add(modifier.get().offset());
            case ROTATION -> value.add(modifier.get().rotation());
            default -> value;
        };
    }

    public record PartModifier(Vec3f rotation, Vec3f offset) {
    }
}
