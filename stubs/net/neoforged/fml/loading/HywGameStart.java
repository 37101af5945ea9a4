// Stand-in for what NeoForge's mod loader and the Minecraft server do at start: finds and constructs the mod, fires the registration events, runs a server with one operator player and reads commands from standard input. Runs inside HywLauncher's class loader.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixins;

public final class HywGameStart {
    private static final String MODID = "hundred_years_war";
    private static ServerPlayer player;

    private HywGameStart() {}

    public static void run(String[] args) throws Exception {
        List<String> argList = List.of(args);
        boolean client = argList.contains("--client");
        int w = argList.indexOf("--world");
        Path world = Path.of(w >= 0 && w + 1 < args.length ? args[w + 1] : "run/world");
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.dist = dist;

        // The mod and its @EventBusSubscriber classes, found by scanning the compiled classes.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<ClassNode> annotated = scan();
        for (ClassNode node : annotated) {
            AnnotationNode mod = annotation(node, "Lnet/neoforged/fml/common/Mod;");
            if (mod != null && onSide(value(mod, "dist"), dist)) {
                say("constructing mod " + value(mod, "value") + " (" + node.name.replace('/', '.') + ")");
                load(node).getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        int subscribers = 0;
        for (ClassNode node : annotated) {
            AnnotationNode sub = annotation(node, "Lnet/neoforged/fml/common/EventBusSubscriber;");
            if (sub == null || !onSide(value(sub, "value"), dist)) continue;
            Object bus = value(sub, "bus");
            (bus != null && ((String[]) bus)[1].equals("MOD") ? modBus : NeoForge.EVENT_BUS).register(load(node));
            subscribers++;
        }
        say(subscribers + " @EventBusSubscriber classes registered (" + dist + ")");

        // Registration and the other mod-bus events.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry.key(), registry));
        say("registered: " + BuiltInRegistries.REGISTRY.stream()
                .map(r -> r.key().location() + "=" + r.keySet().stream().filter(id -> id.getNamespace().equals(MODID)).count())
                .filter(s -> !s.endsWith("=0")).collect(Collectors.joining(", ")));
        EntityAttributeCreationEvent creation = new EntityAttributeCreationEvent();
        modBus.post(creation);
        EntityAttributeModificationEvent modification = new EntityAttributeModificationEvent(creation.getAttributes());
        modBus.post(modification);
        modification.build().forEach(DefaultAttributes::put);
        RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
        modBus.post(payloads);
        Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> handlers = new HashMap<>();
        payloads.getRegistrars().forEach(r -> handlers.putAll(r.getRegistrations()));
        for (var entry : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            modBus.post(new BuildCreativeModeTabContentsEvent(entry.getValue(), entry.getKey(), new ArrayList<>()));
        }
        if (client) {
            List<Event> events = List.of(new RegisterKeyMappingsEvent(), new RegisterMenuScreensEvent(),
                    new EntityRenderersEvent.RegisterLayerDefinitions(), new EntityRenderersEvent.RegisterRenderers(),
                    new RegisterParticleProvidersEvent(), new RegisterColorHandlersEvent.Item(),
                    new RegisterClientReloadListenersEvent(), new ModelEvent.RegisterAdditional());
            events.forEach(modBus::post);
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            modBus.post(setup);
            setup.runEnqueuedWork();
        }

        // The server: one flat overworld and one operator player.
        MinecraftServer server = new MinecraftServer(world);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(Level.OVERWORLD, level);
        level.prepareSpawnChunks();
        PacketDistributor.setSink((target, receiver, payload) -> loopback(server, client, handlers, target, payload));
        server.startServer();
        String name = "Player";
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name), ClientInformation.createDefault());
        player.setPermissionLevel(4);
        level.addNewPlayer(player);
        server.getPlayerList().placeNewPlayer(player);
        reportMixins(client);
        say("server started on " + world.toAbsolutePath().normalize() + "; type /command, tick N or stop");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            } else if (line.matches("use( -?\\d+ -?\\d+ -?\\d+)?")) {
                use(level, line.substring(3).trim());
            } else if (line.matches("slot [1-9]")) {
                player.getInventory().selected = line.charAt(5) - '1'; // the number keys pick the hotbar slot
            } else if (line.matches("tick \\d+")) {
                for (int i = Integer.parseInt(line.substring(5)); i > 0; i--) server.tickServer(() -> true);
            } else {
                say("unknown input; use /command, slot N, use [x y z], tick N or stop");
            }
        }
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        say("server stopped");
    }

    /** The player's right click with the main-hand item: in the air, or on the top face of the block at x y z. */
    private static void use(ServerLevel level, String at) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (at.isEmpty()) {
            InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
            player.setItemInHand(hand, result.getObject());
            say("use " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ": " + result.getResult());
            return;
        }
        String[] xyz = at.split(" ");
        BlockPos pos = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        say("use " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " on " + pos.toShortString() + ": " + stack.useOn(new UseOnContext(player, hand, hit)));
    }

    /** A single-player loopback: payloads for the server go to its handler; client-bound ones only when this process plays the client. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void loopback(MinecraftServer server, boolean client, Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> handlers,
                                 PacketDistributor.Target target, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = handlers.get(payload.type());
        boolean toServer = target == PacketDistributor.Target.SERVER;
        if (registration == null || (toServer ? !registration.toServer() : !(client && registration.toClient()))) return;
        IPayloadContext context = new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return server.submit(task); }
            @Override public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) { return server.submit(task); }
            @Override public void reply(CustomPacketPayload reply) {
                if (toServer) PacketDistributor.sendToPlayer(player, reply); else PacketDistributor.sendToServer(reply);
            }
        };
        try {
            ((IPayloadHandler) registration.handler()).handle(payload, context);
        } catch (RuntimeException e) {
            if (toServer) throw e;
            say("client-side handling of " + payload.type().id() + " failed: " + e); // the stand-in has no client world
        }
    }

    /** Loads every mixin target and prints how many of the listed mixins applied and which were skipped. */
    private static void reportMixins(boolean client) throws Exception {
        Set<String> listed = new TreeSet<>();
        for (String configName : HywLauncher.mixinConfigs()) {
            try (InputStream in = HywLauncher.loader.getResourceAsStream(configName)) {
                JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                String pkg = config.get("package").getAsString() + ".";
                for (String key : client ? List.of("mixins", "client") : List.of("mixins", "server")) {
                    if (config.has(key)) for (JsonElement e : config.getAsJsonArray(key)) listed.add(pkg + e.getAsString());
                }
            }
        }
        int applied = 0;
        List<String> notBuilt = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (String mixin : listed) {
            ClassNode node = new ClassNode();
            try (InputStream in = HywLauncher.loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
                if (in == null) { notBuilt.add(mixin); continue; }
                new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
            }
            AnnotationNode annotation = annotation(node, "Lorg/spongepowered/asm/mixin/Mixin;");
            List<String> targets = new ArrayList<>();
            if (value(annotation, "value") instanceof List<?> types) types.forEach(t -> targets.add(((Type) t).getClassName()));
            if (value(annotation, "targets") instanceof List<?> names) names.forEach(t -> targets.add((String) t));
            for (String target : targets) {
                try {
                    Class.forName(target, false, HywLauncher.loader); // loading the target applies its mixins
                } catch (Throwable t) {
                    // a class of another mod: absent here
                }
            }
            if (!Mixins.getMixinsForClass(mixin).isEmpty()) applied++; // Mixin records the application on the mixin's own class info
            else skipped.add(mixin.substring(mixin.lastIndexOf('.') + 1) + ": " + HywLauncher.SKIPPED.getOrDefault(mixin, "target " + targets + " not in the stand-in, or turned off by the config plugin"));
        }
        say("mixins: " + applied + " of " + listed.size() + " listed applied, " + skipped.size() + " skipped, " + notBuilt.size() + " not in the build");
        skipped.forEach(s -> say("mixin skipped: " + s));
    }

    /** Classes of the compiled mod (and stand-ins) carrying @Mod or @EventBusSubscriber, read with ASM without loading them. */
    private static List<ClassNode> scan() throws Exception {
        Path root = Path.of(HywLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<ClassNode> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (annotation(node, "Lnet/neoforged/fml/common/Mod;") != null || annotation(node, "Lnet/neoforged/fml/common/EventBusSubscriber;") != null) found.add(node);
            }
        }
        return found;
    }

    private static AnnotationNode annotation(ClassNode node, String desc) {
        for (List<AnnotationNode> list : Arrays.asList(node.visibleAnnotations, node.invisibleAnnotations)) {
            if (list != null) for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        if (annotation != null && annotation.values != null) for (int i = 0; i < annotation.values.size(); i += 2) if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        return null;
    }

    /** An absent Dist[] means both sides. */
    private static boolean onSide(Object dists, Dist dist) {
        return dists == null || ((List<?>) dists).stream().anyMatch(d -> ((String[]) d)[1].equals(dist.name()));
    }

    private static Class<?> load(ClassNode node) throws ClassNotFoundException {
        return Class.forName(node.name.replace('/', '.'), true, HywLauncher.loader);
    }

    private static void say(String message) { System.out.println("[start] " + message); }
}
