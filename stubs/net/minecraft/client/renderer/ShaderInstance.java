// Stand-in for net.minecraft.client.renderer.ShaderInstance: a core shader read from assets (shaders/core/<name>.json and the vertex and fragment programs it names); fails when one is absent; nothing is compiled.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();

    public ShaderInstance(ResourceManager resources, String name, VertexFormat vertexFormat) throws IOException {
        ResourceLocation location = ResourceLocation.parse(name);
        JsonObject json;
        try (Reader reader = resources.openAsReader(location.withPath("shaders/core/" + location.getPath() + ".json"))) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        readProgram(resources, json.get("vertex").getAsString() + ".vsh");
        readProgram(resources, json.get("fragment").getAsString() + ".fsh");
    }

    private static void readProgram(ResourceManager resources, String name) throws IOException {
        ResourceLocation program = ResourceLocation.parse(name);
        try (InputStream stream = resources.open(program.withPath("shaders/core/" + program.getPath()))) {
            stream.readAllBytes();
        }
    }

    public AbstractUniform safeGetUniform(String uniformName) {
        // Always the shared dummy here; the game returns the named uniform and falls back to a
        // dummy only when the shader lacks it.
        return DUMMY_UNIFORM;
    }

    @Override
    public void close() {
    }
}
