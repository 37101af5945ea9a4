/*
 * Caches rigid model geometry in static GPU vertex buffers and draws each one with a dedicated
 * entity shader, falling back to ordinary rendering whenever that path cannot be used. A renderer
 * opens a Scope through begin, which decides whether the cached path is allowed for this entity
 * and pushes itself as the active scope. available, flush, dynamicConsumer and bodyType all read
 * that active scope, so they are meant to be called while a scope is open. Each instance bakes its
 * geometry once per generation in prepare, and draw then feeds pose, light, overlay and tint to
 * the shader as uniforms. invalidateAll releases every buffer and the shader on the render thread
 * and bumps the generation, so every mesh re-bakes on its next prepare.
 */
package minelio.hundred_years_war.client.render.mesh;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.render.ShaderPackCompat;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/** Caches rigid-model geometry in static VBOs and draws them with a dedicated entity shader. */
public final class CachedEntityMesh {
    /**
     * Every uploaded buffer, kept so invalidateAll can close them all at once.
     */
    private static final List<VertexBuffer> BUFFERS = new ArrayList<>();
    private static ShaderInstance shader;
    /**
     * Set after a failed shader load so getShader does not retry on every frame; only
     * invalidateAll clears it.
     */
    private static boolean shaderFailed;
    private static boolean reportedUpload;
    /**
     * Compared with each instance's uploadedGeneration; invalidateAll increments it to force every
     * mesh to upload again.
     */
    private static int generation;
    /**
     * Top of a stack of nested scopes, linked through Scope.previous.
     */
    private static Scope active;

    private final Consumer<VertexConsumer> bake;
    private VertexBuffer buffer;
    /**
     * Starts at -1, which differs from the starting generation of 0, so the first prepare always
     * bakes.
     */
    private int uploadedGeneration = -1;

    public CachedEntityMesh(Consumer<VertexConsumer> bake) {
        this.bake = bake;
    }

    /**
     * Pushes a scope even when the cached path is disabled; the scope then has null buffers, so
     * available returns false, and close still restores the previous scope. Callers must close the
     * returned scope, as CachedMobRenderer does with try-with-resources.
     */
    public static Scope begin(LivingEntity entity, MultiBufferSource buffers, ResourceLocation texture, RenderType type) {
        Minecraft mc = Minecraft.getInstance();
        // The identity check admits only the client's main buffer source, because the cached path
        // flushes that source and draws at once. The render type must be one of the two cutout
        // types for this texture, since draw reuses that type's render state.
        boolean enabled = !Boolean.getBoolean("hyw.disableEntityVbo")
                && buffers == mc.renderBuffers().bufferSource()
                && !entity.isInvisible()
                && !mc.shouldEntityAppearGlowing(entity)
                && !StealthRenderHelper.shouldRenderTranslucent(entity)
                && !RenderingEntityTracker.isPreviewRendering()
                && !ShaderPackCompat.isShaderPackInUse()
                && !SableEntityRotationCompat.isInSableSubLevel(entity)
                && (type == RenderType.entityCutoutNoCull(texture) || type == RenderType.entityCutout(texture));
        // The cast only happens when enabled is true, and then the identity check above has
        // already matched the main BufferSource.
        Scope scope = new Scope(active, enabled ? (MultiBufferSource.BufferSource) buffers : null, type);
        active = scope;
        return scope;
    }

    /** Only direct buffer builders inside an enabled scope, with a loaded shader, may use the cached path. */
    public static boolean available(VertexConsumer consumer) {
        // Exact class comparison, so subclasses and wrapping consumers are rejected and render the
        // normal way.
        boolean direct = consumer.getClass() == BufferBuilder.class
                || consumer.getClass().getName().equals("me.jellysquid.mods.sodium.client.render.vertex.buffer.SodiumBufferBuilder");
        return active != null && active.buffers != null && direct && getShader() != null;
    }

    /**
     * Loads the shader lazily on first use. After a failure it returns null until invalidateAll
     * resets shaderFailed.
     */
    private static ShaderInstance getShader() {
        if (shader == null && !shaderFailed) {
            try {
                shader = new ShaderInstance(Minecraft.getInstance().getResourceManager(),
                        "hyw_rigid_entity", DefaultVertexFormat.NEW_ENTITY);
            } catch (IOException | RuntimeException exception) {
                shaderFailed = true;
                LogUtils.getLogger().warn("HYW cached entity shader unavailable; using ordinary entity rendering", exception);
            }
        }
        return shader;
    }

    /**
     * Bakes at most once per generation. When the bake writes no vertices, build yields null,
     * buffer stays null and draw does nothing. If the upload throws, the new buffer is closed and
     * uploadedGeneration is left unchanged, so the next call tries again.
     */
    public void prepare() {
        if (uploadedGeneration == generation)
            return;
        // The builder's memory only has to outlive the upload; try-with-resources frees it
        // afterwards.
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(4096)) {
            BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.NEW_ENTITY);
            bake.accept(builder);
            MeshData data = builder.build();
            buffer = null;
            if (data != null) {
                VertexBuffer created = new VertexBuffer(VertexBuffer.Usage.STATIC);
                // upload writes into the bound buffer, so it is bound here and unbound in the
                // finally block.
                created.bind();
                try {
                    created.upload(data);
                    buffer = created;
                    BUFFERS.add(created);
                    if (!reportedUpload) {
                        reportedUpload = true;
                        LogUtils.getLogger().info("HYW rigid entity VBO: first cached mesh uploaded");
                    }
                } catch (RuntimeException exception) {
                    created.close();
                    throw exception;
                } finally {
                    VertexBuffer.unbind();
                }
            }
        }
        uploadedGeneration = generation;
    }

    /**
     * Ends the active source's batch so vertices already queued are drawn before the cached
     * meshes. It must only run after available has returned true, because a disabled scope has
     * null buffers.
     */
    public static void flush() {
        active.buffers.endBatch();
    }

    /**
     * Applies the type's render state, sets the per-draw uniforms and draws. The finally block
     * always unbinds, clears the state and restores the caller's shader.
     */
    public void draw(PoseStack pose, RenderType type, int light, int overlay, float red, float green, float blue, float alpha) {
        if (buffer == null)
            return;
        ShaderInstance previous = RenderSystem.getShader();
        type.setupRenderState();
        try {
            // Uses the shader field directly, so it relies on available having loaded it first.
            shader.safeGetUniform("HywModelMat").set(pose.last().pose());
            shader.safeGetUniform("HywNormalMat").set(pose.last().normal());
            // Packed light carries block light in the low 16 bits and sky light in the high 16.
            // For example, 0x00F000F0 becomes (240, 240).
            shader.safeGetUniform("HywLight").set(light & 0xFFFF, light >>> 16);
            shader.safeGetUniform("HywOverlay").set(overlay & 0xFFFF, overlay >>> 16);
            shader.safeGetUniform("HywTint").set(red, green, blue, alpha);
            buffer.bind();
            buffer.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.unbind();
            type.clearRenderState();
            RenderSystem.setShader(() -> previous);
        }
    }

    /**
     * Returns a consumer from the active scope's source for geometry that is not drawn through the
     * cache.
     */
    public static VertexConsumer dynamicConsumer(RenderType type) {
        return active.buffers.getBuffer(type);
    }

    public static RenderType bodyType() {
        return active.type;
    }

    /**
     * GL objects must be released on the render thread, so the release is either run directly
     * there or queued for that thread.
     */
    public static void invalidateAll() {
        Runnable release = () -> {
            BUFFERS.forEach(VertexBuffer::close);
            BUFFERS.clear();
            if (shader != null)
                shader.close();
            shader = null;
            shaderFailed = false;
            reportedUpload = false;
            generation++;
        };
        if (RenderSystem.isOnRenderThread())
            release.run();
        else
            RenderSystem.recordRenderCall(release::run);
    }

    /**
     * Restores the previous active scope when closed, so scopes must close in reverse order of
     * begin.
     */
    public static final class Scope implements AutoCloseable {
        private final Scope previous;
        private final MultiBufferSource.BufferSource buffers;
        private final RenderType type;

        private Scope(Scope previous, MultiBufferSource.BufferSource buffers, RenderType type) {
            this.previous = previous;
            this.buffers = buffers;
            this.type = type;
        }

        @Override
        public void close() {
            active = previous;
        }
    }
}
