// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture: a GPU texture handle (ids are counted, nothing is uploaded).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Ids come from a counter, not OpenGL; bind only assigns one and binds nothing.
 */
public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) id = NEXT_ID.getAndIncrement();
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public abstract void load(ResourceManager manager) throws IOException;

    public void bind() {
        getId();
    }

    @Override
    public void close() {
    }
}
