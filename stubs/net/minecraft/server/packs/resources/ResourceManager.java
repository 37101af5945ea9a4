// Stand-in for net.minecraft.server.packs.resources.ResourceManager: looks resources up by id; the stand-in reads them from the class path.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream open(ResourceLocation location) throws IOException { return getResourceOrThrow(location).open(); }

    default BufferedReader openAsReader(ResourceLocation location) throws IOException { return getResourceOrThrow(location).openAsReader(); }

    /** Resources under root/namespace/path on the class path: root "assets" for client resources, "data" for server data. */
    static ResourceManager fromClasspath(String root, ClassLoader loader) {
        return location -> {
            String name = root + "/" + location.getNamespace() + "/" + location.getPath();
            URL url = loader.getResource(name);
            return url == null ? Optional.empty() : Optional.of(new Resource(root, url::openStream));
        };
    }

    /** A manager with no resources. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> getResource(ResourceLocation location) { return Optional.empty(); }
    }
}
