// Stand-in for net.minecraft.client.renderer.ShaderInstance: a core shader read from assets (shaders/core/<name>.json); fails when the file is absent.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();

    public ShaderInstance(ResourceManager resources, String name, VertexFormat vertexFormat) throws IOException {
        ResourceLocation location = ResourceLocation.parse(name);
        ResourceLocation file = location.withPath("shaders/core/" + location.getPath() + ".json");
        try (InputStream stream = resources.getResourceOrThrow(file).open()) {
            stream.read();
        }
    }

    public AbstractUniform safeGetUniform(String uniformName) {
        return DUMMY_UNIFORM;
    }

    @Override
    public void close() {
    }
}
