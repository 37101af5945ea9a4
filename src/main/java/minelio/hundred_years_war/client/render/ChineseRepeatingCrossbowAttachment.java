/*
 * Supplies the baked models and pose transforms for drawing a repeating crossbow's receiver, two
 * levers and grip as separate pieces. A renderer first calls getModel for a part and, if it gets a
 * model back, calls applyPose on the current PoseStack before drawing it. Both levers share one
 * model and differ only in their sideways offset. Each part is placed around the centre of the
 * item's unit cube.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChineseRepeatingCrossbowAttachment {
    /**
     * Standalone model ids for the receiver, lever and grip; getModel maps each Part onto one of
     * these.
     */
    private static final ModelResourceLocation MODEL_ID =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                    "hundred_years_war", "item/chinese_repeating_crossbow_mechanism"));
    private static final ModelResourceLocation LEVER_MODEL_ID =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                    "hundred_years_war", "item/chinese_repeating_crossbow_lever"));
    private static final ModelResourceLocation GRIP_MODEL_ID =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                    "hundred_years_war", "item/chinese_repeating_crossbow_grip"));

    public enum Part {
        RECEIVER,
        LEFT_LEVER,
        RIGHT_LEVER,
        GRIP
    }

    @SubscribeEvent
    public static void register(ModelEvent.RegisterAdditional event) {
    }

    private ChineseRepeatingCrossbowAttachment() {}

    /**
     * Returns null rather than the manager's missing-model placeholder, so a caller can skip a
     * part whose model was not loaded.
     */
    public static BakedModel getModel(Part part) {
        ModelManager modelManager = Minecraft.getInstance().getModelManager();
        ModelResourceLocation modelId = switch (part) {
            case RECEIVER -> MODEL_ID;
            case LEFT_LEVER, RIGHT_LEVER -> LEVER_MODEL_ID;
            case GRIP -> GRIP_MODEL_ID;
        };
        BakedModel model = modelManager.getModel(modelId);
        return model == modelManager.getMissingModel() ? null : model;
    }

    /**
     * Applies the part's transform onto whatever is already on the stack; callers should push and
     * pop around it so the offsets do not leak into later draws.
     */
    public static void applyPose(PoseStack poseStack, Part part) {
        if (part == Part.GRIP) {
            // 绕模型中心沿 item Z 轴旋转 -45°。
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.mulPose(Axis.ZP.rotationDegrees(-45.0F));
            poseStack.translate(-0.5, -0.5, -0.5);
            return;
        }
        // Receiver and levers share one placement formula and differ only in their constants; side
        // is zero for the receiver.
        boolean receiver = part == Part.RECEIVER;
        double side = switch (part) {
            case LEFT_LEVER -> -1.25;
            case RIGHT_LEVER -> 1.25;
            default -> 0.0;
        };
        // 偏移量以 1/16 方块为单位，沿与 item X/Y 轴成 45° 的方向分解。
        double item90SideTrim = side / Math.sqrt(2.0);
        double barrelUnits = receiver ? 1.25 : 5.563961030678929 / Math.sqrt(2.0);
        double heightUnits = receiver ? 1.1 : 1.3142135623730944;
        // The receiver (side 0, barrel 1.25, height 1.1) lands at x = 0.578125, y = 0.421875 and z
        // = 0.56875. A left lever's -1.25 side becomes about -0.884 units, pulling both x and y
        // down.
        double x = 0.5 + (barrelUnits + item90SideTrim) / 16.0;
        double y = 0.5 + (-barrelUnits + item90SideTrim) / 16.0;
        double z = 0.5 + heightUnits / 16.0;
        poseStack.translate(x, y, z);
        // Vertices see these steps in reverse order: centred by the last translate, then turned
        // 90° about X, 45° about Y and -45° about Z, then moved to (x, y, z).
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45));
        poseStack.mulPose(Axis.YP.rotationDegrees(45));
        poseStack.mulPose(Axis.XP.rotationDegrees(90));
        poseStack.translate(-0.5, -0.5, -0.5);
    }
}
