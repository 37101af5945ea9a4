/*
 * Animates an East Asian combat unit by handing each frame to either a role-specific model or a
 * plain humanoid model, both built on the same root part. prepareMobModel forwards to both.
 * setupAnim resets every part and derives arm poses from the item in use. It then lets
 * useProfessionAnimation choose a model, runs that model, and passes the finished pose to
 * EastAsianWeaponPoses. The item transform that returns is kept for getHeldWeaponPose.
 */
package minelio.hundred_years_war.client.models.eastasia;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;

import minelio.hundred_years_war.client.models.ArcherModel;
import minelio.hundred_years_war.client.models.CrossbowmanModel;
import minelio.hundred_years_war.client.models.HandgonneManModel;
import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.models.MatchlockManModel;
import minelio.hundred_years_war.client.models.PriestModel;
import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.client.models.WarriorModel;
import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.item.HandgonneItem;
import minelio.hundred_years_war.main.item.MatchlockItem;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public final class EastAsianUnitModel<T extends BaseCombatEntity> extends HywHumanoidModel<T> {
    private final ModelPart root;
    /**
     * Role-specific model; for GRENADIER and ORDINARY this is the very same instance as ordinary.
     */
    private final HywHumanoidModel<T> profession;
    private final HywHumanoidModel<T> ordinary;
    private final EastAsianUnitAppearance appearance;
    /**
     * Item transform from the most recent setupAnim; null before the first call and whenever
     * EastAsianWeaponPoses.apply finds no held pose.
     */
    private EastAsianWeaponPoses.HeldPose heldWeaponPose;

    public EastAsianWeaponPoses.HeldPose getHeldWeaponPose() {
        return this.heldWeaponPose;
    }

    public EastAsianUnitModel(ModelPart root, EastAsianUnitAppearance appearance) {
        super(root, appearance.slim);
        this.root = root;
        this.appearance = appearance;
        // Always built, since it is the fallback whenever useProfessionAnimation says no, even for
        // roles that have their own model.
        this.ordinary = new HywHumanoidModel<>(root, appearance.slim);
        this.profession = this.createProfession(root, appearance);
    }

    private HywHumanoidModel<T> createProfession(ModelPart root, EastAsianUnitAppearance appearance) {
        return switch (appearance.role) {
            case WARRIOR -> new WarriorModel<>(root, appearance.slim);
            case SPEAR -> new SpearManModel(root, appearance.slim);
            case ARCHER -> new ArcherModel<>(root, appearance.slim);
            case CROSSBOW -> new CrossbowmanModel<>(root, appearance.slim);
            case LANCER -> new MountedLancerRiderModel<>(root, appearance.slim);
            case HANDGONNE -> new HandgonneManModel<>(root, appearance.slim);
            case PRIEST -> new PriestModel<>(root, appearance.slim);
            case MATCHLOCK -> new MatchlockManModel<>(root, appearance.slim);
            // Reuses the fallback instead of making a second plain model; prepareMobModel relies
            // on this identity.
            case GRENADIER, ORDINARY -> this.ordinary;
        };
    }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        this.profession.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        // Skipped when both fields hold one object, so the same model is not prepared twice in a
        // frame.
        if (this.profession != this.ordinary) {
            this.ordinary.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        }
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Later steps add to rotations and offsets (for example zRot += in EastAsianWeaponPoses),
        // so without this reset they would pile up frame after frame.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // The baked staff shows only while the main hand is empty, so it never appears alongside a
        // held item.
        if (this.rightArm.hasChild("baked_staff"))
            this.rightArm.getChild("baked_staff").visible = entity.getMainHandItem().isEmpty();

        this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        this.crouching = entity.isCrouching();
        // Maps the item being used to the matching vanilla arm pose; any use animation not listed
        // gets ITEM.
        if (entity.isUsingItem()) {
            HumanoidModel.ArmPose pose;
            switch (entity.getUseItem().getUseAnimation()) {
                case BLOCK -> pose = HumanoidModel.ArmPose.BLOCK;
                case BOW -> pose = HumanoidModel.ArmPose.BOW_AND_ARROW;
                case CROSSBOW -> pose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                case SPEAR -> pose = HumanoidModel.ArmPose.THROW_SPEAR;
                case SPYGLASS -> pose = HumanoidModel.ArmPose.SPYGLASS;
                case TOOT_HORN -> pose = HumanoidModel.ArmPose.TOOT_HORN;
                case BRUSH -> pose = HumanoidModel.ArmPose.BRUSH;
                default -> pose = HumanoidModel.ArmPose.ITEM;
            }
            var usePose = pose;

            var main = entity.getUsedItemHand() == InteractionHand.MAIN_HAND;
            // Finds the physical arm holding the used item: for a left-handed entity using its off
            // hand, both comparisons are false, so right is true and the right arm gets the pose.
            var right = (entity.getMainArm() == HumanoidArm.RIGHT) == main;
            if (right)
                this.rightArmPose = usePose;
            else
                this.leftArmPose = usePose;
        }

        var animation = this.useProfessionAnimation(entity) ? this.profession : this.ordinary;
        // Hands this model's arm poses and crouching to the chosen model before it animates.
        this.copyPropertiesTo(animation);
        animation.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (this.appearance.slim) {
            this.rightArm.y += .5f;
            this.leftArm.y += .5f;
        }
        // Takes back the chosen model's final arm poses so this model reports what was actually
        // drawn.
        this.rightArmPose = animation.rightArmPose;
        this.leftArmPose = animation.leftArmPose;
        this.heldWeaponPose = EastAsianWeaponPoses.apply(this, entity, this.appearance.pose, limbSwingAmount, ageInTicks);
    }

    /**
     * Falls back to the plain animation during block poses, usingEpicFight, an active attack
     * animation, swimming or gliding. Otherwise each role needs its own weapon in the main hand
     * and, while using an item, that same kind of item, or a shield for spear and lancer; an
     * archer holding a bow but using another item gets the plain animation.
     */
    private boolean useProfessionAnimation(T entity) {
        if (entity.isDefensiveBlockPoseActive() || entity.usingEpicFight() || BetterCombatClientIntegration.hasActiveAttackAnimation(entity) || entity.isSwimming() || entity.isFallFlying() || entity.getSwimAmount(0) > 0)
            return false;
        return switch (this.appearance.role) {
            case WARRIOR -> !entity.isUsingItem();
            case SPEAR -> WeaponTypeHelper.isPikeLikeWeapon(entity.getMainHandItem()) && (!entity.isUsingItem() || WeaponTypeHelper.isShieldLikeItem(entity.getUseItem()));
            case ARCHER -> entity.getMainHandItem().getItem() instanceof BowItem && (!entity.isUsingItem() || entity.getUseItem().getItem() instanceof BowItem);
            case CROSSBOW -> entity.getMainHandItem().getItem() instanceof CrossbowItem && (!entity.isUsingItem() || entity.getUseItem().getItem() instanceof CrossbowItem);
            case LANCER -> !entity.isUsingItem() || WeaponTypeHelper.isShieldLikeItem(entity.getUseItem());
            case HANDGONNE -> entity.getMainHandItem().getItem() instanceof HandgonneItem && (!entity.isUsingItem() || entity.getUseItem().getItem() instanceof HandgonneItem);
            // Priests use their own animation only while the off hand holds something, whatever
            // the main hand holds.
            case PRIEST -> !entity.getOffhandItem().isEmpty();
            case MATCHLOCK -> entity.getMainHandItem().getItem() instanceof MatchlockItem && (!entity.isUsingItem() || entity.getUseItem().getItem() instanceof MatchlockItem);
            case GRENADIER, ORDINARY -> false;
        };
    }
}
