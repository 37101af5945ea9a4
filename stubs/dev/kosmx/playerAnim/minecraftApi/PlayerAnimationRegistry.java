// Stand-in for dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry (PlayerAnimator): the animations that mods ship under assets/<namespace>/player_animations/*.json (animation name → length in seconds, loop, bones' rotation keyframes in degrees), read from the class path on the first look-up in a namespace.
package dev.kosmx.playerAnim.minecraftApi;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import net.minecraft.resources.ResourceLocation;

public class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, KeyframeAnimation> ANIMATIONS = new HashMap<>();
    private static final Set<String> LOADED = new HashSet<>();

    public static synchronized IPlayable getAnimation(ResourceLocation id) {
        // A namespace is read once, at its first look-up, and never again; PlayerAnimator instead
        // fills its registry through Minecraft's resource manager on each resource reload.
        if (LOADED.add(id.getNamespace())) load(id.getNamespace());
        return ANIMATIONS.get(id);
    }

    private static void load(String namespace) {
        try {
            for (URL folder : Collections.list(PlayerAnimationRegistry.class.getClassLoader().getResources("assets/" + namespace + "/player_animations"))) {
                // Only class-path folders unpacked on disk are read here, so animations packed
                // inside a jar are skipped.
                if (!"file".equals(folder.getProtocol())) continue;
                try (Stream<Path> files = Files.list(Path.of(folder.toURI()))) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            for (Map.Entry<String, JsonElement> animation : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations").entrySet()) {
                                ANIMATIONS.put(ResourceLocation.fromNamespaceAndPath(namespace, animation.getKey()), read(animation.getValue().getAsJsonObject()));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("player animations of " + namespace, e);
        }
    }

    private static KeyframeAnimation read(JsonObject animation) {
        int length = Math.round(animation.get("animation_length").getAsFloat() * 20.0F);
        Map<String, NavigableMap<Integer, Vec3f>> rotations = new HashMap<>();
        JsonObject bones = animation.has("bones") ? animation.getAsJsonObject("bones") : new JsonObject();
        for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
            NavigableMap<Integer, Vec3f> frames = new TreeMap<>();
            // Only rotation keyframes are kept; position and scale channels and keyframe easing
            // are dropped, though PlayerAnimator's loader reads them.
            for (Map.Entry<String, JsonElement> frame : bone.getValue().getAsJsonObject().getAsJsonObject("rotation").entrySet()) {
                JsonArray degrees = frame.getValue().getAsJsonArray();
                frames.put(Math.round(Float.parseFloat(frame.getKey()) * 20.0F), new Vec3f(degrees.get(0).getAsFloat(), degrees.get(1).getAsFloat(), degrees.get(2).getAsFloat()).scale((float) Math.PI / 180.0F));
            }
            rotations.put(bone.getKey(), frames);
        }
        boolean loop = animation.has("loop") && animation.get("loop").getAsBoolean();
        return new KeyframeAnimation(0, length, length, loop, 0, rotations);
    }
}
