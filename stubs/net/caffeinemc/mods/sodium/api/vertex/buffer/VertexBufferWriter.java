// Stand-in for net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter (Sodium): bulk vertex writes; only consumers that implement it accept them.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        return consumer instanceof VertexBufferWriter writer ? writer : null;
    }

    void push(MemoryStack stack, long pointer, int count, VertexFormat format);
}
