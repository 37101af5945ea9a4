/*
 * Hooks entity rendering so that a highlight is drawn just before each entity's pose is popped,
 * while the pushed pose for that entity is still on the stack. Each call passes a chain of guards
 * (free camera off, a local player exists, the entity is alive, the main hand holds a command
 * staff). It then refreshes the shared staff handler from the player and asks whether this entity
 * is in the commanded team or is the current attack target. Team members get an indicator, galleys
 * also get a relation-coloured footprint, and the attack target gets a red footprint.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.client.render.EntityFootprintRenderer;
import minelio.hundred_years_war.client.render.TeamIndicatorRenderer;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.item.CommandStaffItem;

/**
 * 指挥权杖实体渲染Mixin
 * 手持指挥权杖时（非自由相机模式）为指挥队伍实体和攻击目标绘制高亮
 */
@Mixin(EntityRenderDispatcher.class)
public class CommandStaffEntityRenderMixin {

    /**
     * 在每个实体渲染的 popPose 之前检查是否需要绘制方框
     */
    @Inject(
            method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", shift = At.Shift.BEFORE)
    )
    private <E extends Entity> void onRender(E entity, double x, double y, double z, float yaw, float tickDelta,
                                              PoseStack poseStack, MultiBufferSource multiBufferSource, int light, CallbackInfo ci) {
        // 如果处于自由相机模式，不显示包围盒
        if (Freecam.isEnabled()) {
            // Returning here also skips the staff check, so no highlight appears at all in free
            // camera.
            return;
        }

        Player player = Minecraft.getInstance().player;
        if (player == null || entity == null || !entity.isAlive()) {
            return;
        }

        // 检查玩家主手是否持有指挥权杖
        ItemStack mainHand = player.getMainHandItem();
        // Any other main-hand item, or an offhand staff, draws nothing.
        if (mainHand.isEmpty() || !(mainHand.getItem() instanceof CommandStaffItem)) {
            return;
        }

        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        // Runs for every rendered entity each frame, so the team and target queries below always
        // see state taken from the player's current staff.
        handler.updateCurrentCommandStaff(player);

        // 绘制指挥队伍实体高亮
        if (handler.isEntityInTeam(entity)) {
            renderTeamEntityBox(entity, poseStack, multiBufferSource, tickDelta);
        }

        // 绘制攻击目标实体包围盒（仅高亮显示）
        Entity attackTarget = handler.getAttackTargetEntity();
        // The two checks are independent, so an entity that is both a team member and the target
        // gets both highlights.
        if (attackTarget != null && entity.equals(attackTarget)) {
            renderAttackTargetBox(entity, poseStack, multiBufferSource, tickDelta);
        }
    }

    /**
     * 渲染指挥队伍实体
     * 所有队伍实体：队伍指示器
     * 战船实体：额外绘制足迹
     */
    @Unique
    private void renderTeamEntityBox(Entity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, float partialTick) {
        // 绘制队伍指示器
        TeamIndicatorRenderer.render(entity, poseStack, multiBufferSource, true);

        // 仅对战船实体额外绘制足迹
        if (entity instanceof AbstractGalleyEntity) {
            var helper = ClientRelationHelper.getInstance();
            // Elements 0 to 2 are passed on as red, green and blue, so the returned array must
            // hold at least three values.
            float[] color = helper.getRelationColor(entity);
            VertexConsumer lineConsumer = multiBufferSource.getBuffer(RenderType.lines());
            EntityFootprintRenderer.render(entity, poseStack, lineConsumer, partialTick, 0.08, color[0], color[1], color[2]);
        }
    }

    /**
     * 渲染攻击目标实体包围盒（只渲染高亮线框）
     */
    @Unique
    private void renderAttackTargetBox(Entity entity, PoseStack poseStack, MultiBufferSource multiBufferSource, float partialTick) {
        // 红色线框高亮
        VertexConsumer lineConsumer = multiBufferSource.getBuffer(RenderType.lines());
        // The colour is fixed red here, unlike team footprints, which follow the relation colour.
        EntityFootprintRenderer.render(entity, poseStack, lineConsumer, partialTick, 0.13, 1.0f, 0.0f, 0.0f);
    }
}
