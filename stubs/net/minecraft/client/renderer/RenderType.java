// Stand-in for net.minecraft.client.renderer.RenderType: a named draw state (vertex format + mode); the factories memoise per texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * bufferSize, affectsCrumbling and sortOnUpload are dropped here, unlike the game, which keeps
     * them for buffer sizing, the breaking overlay and translucent sorting.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        // Types from these factories carry a composite state whose shards are all null, so no
        // texture or shader is ever bound, unlike the game's types.
        return CACHE.computeIfAbsent(key, k -> create(k, format, mode, 1536, true, false, CompositeState.builder().createCompositeState(true)));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return cached("entity_cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return cached("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityCutoutNoCullZOffset(ResourceLocation texture) {
        return cached("entity_cutout_no_cull_z_offset", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return cached("entity_translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityNoOutline(ResourceLocation texture) {
        return cached("entity_no_outline", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return cached("item_entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return cached("armor_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType outline(ResourceLocation texture) {
        // The outline and text types have no texture coordinates (nor lightmap, for text) here,
        // unlike the game's formats.
        return cached("outline", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return cached("text", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType lines() {
        // The game's lines type uses POSITION_COLOR_NORMAL; this format has no normal element.
        return cached("lines", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.LINES, null);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state::setup, state::clear);
        }
    }

    protected static final class CompositeState {
        private final RenderStateShard[] shards;

        private CompositeState(RenderStateShard[] shards) {
            this.shards = shards;
        }

        void setup() {
            for (RenderStateShard shard : shards) if (shard != null) shard.setupRenderState();
        }

        void clear() {
            for (RenderStateShard shard : shards) if (shard != null) shard.clearRenderState();
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private ShaderStateShard shader;
            private TransparencyStateShard transparency;
            private CullStateShard cull;
            private DepthTestStateShard depthTest;
            private WriteMaskStateShard writeMask;
            private OutputStateShard output;

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                shader = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                transparency = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                cull = state;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                depthTest = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                writeMask = state;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard state) {
                output = state;
                return this;
            }

            /**
             * The outline flag is ignored; unset shards stay null and are skipped, whereas the
             * game's builder starts each shard from a default and has more kinds, such as texture,
             * lightmap and overlay.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(new RenderStateShard[] {shader, transparency, cull, depthTest, writeMask, output});
            }
        }
    }
}
