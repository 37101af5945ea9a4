/*
 * Client-side handling for the attribute tool keeps one of two static selections: a set of
 * non-player living entities in NPC mode, or a block range given by one or two corners in spawn
 * mode. mouse builds the selection from right-clicks, handleKeyPress turns it into an editing
 * screen, and switchMode flips the mode on the held stack and tells the server. Every entry point
 * calls available first, which also wipes the selection when the client level object changes.
 * renderSelection reads the same fields to draw outlines for the current mode.
 */
package minelio.hundred_years_war.client.handler;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.NpcAttributeToolScreen;
import minelio.hundred_years_war.client.screen.SpawnPointAttributeToolScreen;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.item.AttributeToolItem;
import minelio.hundred_years_war.main.network.packets.AttributeToolActionPacket;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public final class AttributeToolClientHandler {
    /**
     * Entity UUIDs in insertion order, so the list handed to the screen follows click order; mouse
     * caps it at 512 entries.
     */
    private static final Set<UUID> SELECTED = new LinkedHashSet<>();
    /**
     * Held weakly so an old level is not kept alive; it is compared by identity with mc.level to
     * detect a level change.
     */
    private static WeakReference<ClientLevel> selectionLevel = new WeakReference<>(null);
    /**
     * Spawn-mode corners. mouse only sets second while first is set and clears second before
     * first, so a non-null second always implies a non-null first.
     */
    private static BlockPos first;
    private static BlockPos second;

    private AttributeToolClientHandler() {
    }

    /**
     * False when there is no player or level, a screen or overlay is open, or the main hand is not
     * the attribute tool; callers then do nothing and input passes on to the game.
     */
    private static boolean available(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.screen != null || mc.getOverlay() != null ||
                !(mc.player.getMainHandItem().getItem() instanceof AttributeToolItem)) {
            return false;
        }
        // Selections belong to one level; reset them when the level changes
        if (selectionLevel.get() != mc.level) {
            SELECTED.clear();
            first = null;
            second = null;
            // Recording the new level makes the reset happen once per change rather than on every
            // call.
            selectionLevel = new WeakReference<>(mc.level);
        }
        return true;
    }

    public static void switchMode(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (!available(mc)) {
            return;
        }
        if (!mc.player.isCreative()) {
            status("error.creative_only");
            return;
        }

        // The flag is written to the local stack at once and sent along; only the SpawnMode tag
        // carries data here, while the other packet fields are a random UUID, an empty list,
        // BlockPos.ZERO and false.
        boolean run = !AttributeToolItem.isSpawnMode(stack);
        AttributeToolItem.setSpawnMode(stack, run);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("SpawnMode", run);
        ClientPacketHandler.sendAttributeToolAction(new AttributeToolActionPacket(
                AttributeToolActionPacket.Action.SET_MODE, UUID.randomUUID(), List.of(), false,
                BlockPos.ZERO, BlockPos.ZERO, tag, false));
        status(run ? "mode.spawn" : "mode.npc");
    }

    /**
     * Returns true to consume the event. Presses of the two tool hotkeys are consumed untouched.
     * Buttons above 2 pass through. Left and middle clicks and all releases are swallowed while
     * the tool is held, and only a right-button press (button 1, action 1) does anything.
     */
    public static boolean mouse(int button, int action) {
        Minecraft mc = Minecraft.getInstance();
        if (button < 0 || !available(mc)) {
            return false;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (HywInputRouter.isActiveEvent(HotKeyManager.getBuildingToolKey(), key, action) ||
                HywInputRouter.isActiveEvent(HotKeyManager.getBuildingToolSwitchKey(), key, action)) {
            return true;
        }
        if (button > 2) {
            return false;
        }
        if (button != 1 || action != 1) {
            return true;
        }
        if (!mc.player.isCreative()) {
            status("error.creative_only");
            return true;
        }
        if (AttributeToolItem.isSpawnMode(mc.player.getMainHandItem())) {
            if (mc.player.isShiftKeyDown()) {
                // Shift steps back one corner: second is cleared before first.
                if (second != null) {
                    second = null;
                } else {
                    first = null;
                }
                return true;
            }
            BlockHitResult hit = TraceHelper.blockRayTraceNonAir(200.0, false);
            if (hit.getType() != HitResult.Type.BLOCK) {
                status("error.target_block");
                return true;
            }
            // Example: with no corners, a click sets first; a second click sets second; a third
            // click starts a new range at the clicked block and clears second.
            if (first != null && second == null) {
                second = hit.getBlockPos().immutable();
            } else {
                first = hit.getBlockPos().immutable();
                second = null;
            }
            return true;
        }
        // In NPC mode, shift-right-click empties the whole selection.
        if (mc.player.isShiftKeyDown()) {
            SELECTED.clear();
            return true;
        }
        LivingEntity entity = pickEntity(mc);
        if (entity == null) {
            status("error.empty");
            return true;
        }
        // Toggle the picked entity in the selection
        if (!SELECTED.remove(entity.getUUID())) {
            // The cap applies only when adding, so removing an entity still works when the set is
            // full; the 513th distinct entity is refused.
            if (SELECTED.size() >= 512) {
                status("error.too_many_targets");
                return true;
            }
            SELECTED.add(entity.getUUID());
        }
        return true;
    }

    /**
     * In spawn mode: two corners open the range screen; one corner opens the single screen only if
     * it holds a spawn point; with no corners the block under the crosshair is tried.
     */
    public static void handleKeyPress(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (!available(mc)) {
            return;
        }
        if (!mc.player.isCreative()) {
            status("error.creative_only");
            return;
        }
        if (AttributeToolItem.isSpawnMode(stack)) {
            if (first != null && second != null) {
                SpawnPointAttributeToolScreen.openRange(first, second);
            } else if (first != null) {
                if (mc.level.getBlockEntity(first) instanceof SpawnPointBlockEntity) {
                    SpawnPointAttributeToolScreen.openSingle(first);
                } else {
                    status("error.second");
                }
            } else {
                BlockHitResult hit = TraceHelper.blockRayTraceNonAir(200.0, false);
                if (hit.getType() == HitResult.Type.BLOCK &&
                        mc.level.getBlockEntity(hit.getBlockPos()) instanceof SpawnPointBlockEntity) {
                    SpawnPointAttributeToolScreen.openSingle(hit.getBlockPos());
                } else {
                    status("error.first");
                }
            }
            return;
        }

        // Fall back to the freecam selection, then to the entity under the crosshair
        List<UUID> ids = new ArrayList<>(SELECTED);
        if (ids.isEmpty()) {
            // Players and non-living entities in the freecam selection are skipped.
            for (var entity : SelectionHandler.getInstance().getSelectedEntities()) {
                if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                    ids.add(entity.getUUID());
                }
            }
            if (ids.isEmpty()) {
                LivingEntity entity = pickEntity(mc);
                if (entity != null) {
                    ids.add(entity.getUUID());
                }
            }
        }
        if (ids.isEmpty()) {
            status("error.empty");
        } else if (ids.size() > 512) {
            status("error.too_many_targets");
        } else {
            NpcAttributeToolScreen.openUnits(ids);
        }
    }

    /**
     * Casts a 200-block ray from the camera and returns the closest non-player living entity it
     * hits in front of the first solid block, or null.
     */
    private static LivingEntity pickEntity(Minecraft mc) {
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 start = camera.getPosition();
        Vec3 end = start.add(Vec3.directionFromRotation(camera.getXRot(), camera.getYRot()).scale(200.0));
        BlockHitResult block = TraceHelper.blockRayTraceSolid(200.0);
        // Seeding the nearest squared distance with the block hit skips entities behind walls;
        // with no block hit it is 40000, the squared reach.
        double nearest = block.getType() == HitResult.Type.BLOCK
                ? start.distanceToSqr(block.getLocation())
                : 200.0 * 200.0;
        LivingEntity result = null;
        // The segment's box, grown by 1, is only a coarse query; each candidate is then clipped
        // against its own pick-radius box.
        for (LivingEntity entity : mc.level.getEntitiesOfClass(
                LivingEntity.class, new AABB(start, end).inflate(1.0),
                e -> !(e instanceof Player) && e.isAlive())) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < nearest) {
                nearest = start.distanceToSqr(hit.get());
                result = entity;
            }
        }
        return result;
    }

    public static void renderSelection(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 camera) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn when the stored level is not the current one, because the selection
        // then belongs to an old level.
        if (mc.player == null || mc.level == null || bufferSource == null || selectionLevel.get() != mc.level ||
                !(mc.player.getMainHandItem().getItem() instanceof AttributeToolItem)) {
            return;
        }
        poseStack.pushPose();
        try {
            // Moves drawing into camera-relative space, so the boxes below can use world
            // coordinates.
            poseStack.translate(-camera.x, -camera.y, -camera.z);
            VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
            boolean run = AttributeToolItem.isSpawnMode(mc.player.getMainHandItem());
            if (run && first != null) {
                LevelRenderer.renderLineBox(poseStack, consumer, new AABB(first).inflate(0.01), 1.0F, 1.0F, 1.0F, 0.9F);
                BlockHitResult target = TraceHelper.blockRayTraceNonAir(200.0, false);
                // With no second corner, the range previews up to the block currently looked at.
                if (second != null || target.getType() == HitResult.Type.BLOCK) {
                    BlockPos end = second != null ? second : target.getBlockPos();
                    // Block coordinates name the minimum corner, so +1 on the max side covers
                    // whole blocks; example: first (0,64,0) and end (2,63,-1) give a box from
                    // (0,63,-1) to (3,65,1).
                    AABB range = new AABB(
                            Math.min(first.getX(), end.getX()),
                            Math.min(first.getY(), end.getY()),
                            Math.min(first.getZ(), end.getZ()),
                            Math.max(first.getX(), end.getX()) + 1.0,
                            Math.max(first.getY(), end.getY()) + 1.0,
                            Math.max(first.getZ(), end.getZ()) + 1.0);
                    LevelRenderer.renderLineBox(poseStack, consumer, range.inflate(0.01), 1.0F, 1.0F, 1.0F, 0.7F);
                }
            } else if (!run && !SELECTED.isEmpty()) {
                // Only entities in the render list get outlines; selected UUIDs of entities not
                // there stay selected but are not drawn.
                for (Entity entity : mc.level.entitiesForRendering()) {
                    if (SELECTED.contains(entity.getUUID())) {
                        LevelRenderer.renderLineBox(poseStack, consumer, entity.getBoundingBox().inflate(0.04),
                                1.0F, 1.0F, 1.0F, 0.9F);
                    }
                }
            }
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            poseStack.popPose();
        }
    }

    /**
     * Shows a translated message over the hotbar, with the key prefixed by the tool's namespace;
     * it assumes a player exists, which every caller has checked.
     */
    private static void status(String key, Object... args) {
        Minecraft.getInstance().player.displayClientMessage(
                Component.translatable("attribute_tool.hundred_years_war." + key, args), true);
    }
}
