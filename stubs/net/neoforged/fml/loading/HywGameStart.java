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
import net.minecraft.world.InteractionResult;
import net.minecraft.core.Direction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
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
        // The game's bootstrap, on every side: the vanilla blocks and items are registered before any mod is constructed.
        for (Class<?> vanilla : List.of(net.minecraft.world.level.block.Blocks.class, net.minecraft.world.item.Items.class)) java.lang.invoke.MethodHandles.lookup().ensureInitialized(vanilla);

        // The mod and its @EventBusSubscriber classes, found by scanning the compiled classes.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<ClassNode> annotated = scan();
        for (ClassNode node : annotated) {
            AnnotationNode mod = annotation(node, "Lnet/neoforged/fml/common/Mod;");
            if (mod != null && onSide(value(mod, "dist"), dist) && net.neoforged.fml.ModList.get().isLoaded((String) value(mod, "value"))) { // only the mods present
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
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
            EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent();
            List<Event> events = List.of(keys, screens, layers, renderers, particles, new RegisterColorHandlersEvent.Item(),
                    new RegisterClientReloadListenersEvent(), new ModelEvent.RegisterAdditional());
            events.forEach(modBus::post);
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            modBus.post(setup);
            setup.runEnqueuedWork();
            particles.getSpriteSets().forEach((type, sprites) -> Minecraft.getInstance().particleEngine.register((net.minecraft.core.particles.ParticleType) type, (ParticleEngine.SpriteParticleRegistration) sprites)); // the particle engine takes the providers
            // As on a resource load: bake the layer definitions and build every registered renderer.
            Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
            layers.getLayers().forEach((layer, definition) -> roots.put(layer, definition.get()));
            EntityModelSet models = new EntityModelSet(roots);
            roots.keySet().forEach(models::bakeLayer);
            Minecraft mc = Minecraft.getInstance();
            mc.getEntityRenderDispatcher().createRenderers(renderers.getEntityRenderers(), new EntityRendererProvider.Context(
                    mc.getEntityRenderDispatcher(), mc.getItemRenderer(), new ItemInHandRenderer(), mc.getModelManager(), models, mc.font));
            BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.getItemRenderer(), models, mc.font);
            mc.levelRenderer.blockEntityRenderers.putAll(BlockEntityRenderers.createEntityRenderers(blockContext)); // the level renderer keeps them for the world frames
            renderers.getBlockEntityRenderers().forEach((type, provider) -> mc.levelRenderer.blockEntityRenderers.put(type, provider.create(blockContext)));
            int blockRenderers = mc.levelRenderer.blockEntityRenderers.size();
            say("client: " + keys.getMappings().size() + " key mappings, " + screens.getScreens().size() + " menu screens, " + roots.size()
                    + " model layers baked, " + renderers.getEntityRenderers().size() + " entity and " + blockRenderers
                    + " block entity renderers built, " + particles.getSpriteSets().size() + " particle providers");
        }

        // The server: one flat overworld and one operator player.
        MinecraftServer server = new MinecraftServer(world);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(Level.OVERWORLD, level);
        level.prepareSpawnChunks();
        PacketDistributor.setSink((target, receiver, payload) -> loopback(server, client, handlers, target, receiver, payload));
        server.startServer();
        player = join(server, level, "Player", 4);
        if (client) net.minecraft.client.Minecraft.getInstance().joinIntegratedServer(server); // the client of this single-player game is connected
        if (client) Minecraft.getInstance().level = new net.minecraft.client.multiplayer.ClientLevel(); // the client has joined the overworld
        if (client) Minecraft.getInstance().spawnLocalPlayer(player); // and has its own player there
        reportMixins(client);
        say("server started on " + world.toAbsolutePath().normalize() + "; type /command, tick N or stop");

        CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
        if (client) NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        ServerPlayer host = player;
        for (String line; (line = in.readLine()) != null; ) {
            if (!server.isSingleplayerOwner(player.getGameProfile())) player = host; // an "as NAME" line is over
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            if (line.matches("as \\S+ .+")) { // one input line played by another logged-in player
                ServerPlayer other = server.getPlayerList().getPlayerByName(line.split(" ")[1]);
                if (other == null) { say("as: " + line.split(" ")[1] + " is not logged in"); continue; }
                host = player;
                player = other;
                line = line.substring(line.indexOf(' ', 3) + 1);
            }
            if (line.startsWith("/") && clientCommands.getRoot().getChild(line.substring(1).split(" ")[0]) != null) {
                try { // the client runs its own commands before sending the rest to the server
                    clientCommands.execute(line.substring(1), player.createCommandSourceStack());
                } catch (CommandSyntaxException e) {
                    player.sendSystemMessage(Component.literal(e.getMessage()));
                }
            } else if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            } else if (line.matches("use( -?\\d+ -?\\d+ -?\\d+)?")) {
                use(level, line.substring(3).trim());
            } else if (line.matches("use @.+")) { // right click on the first entity the selector finds
                List<? extends net.minecraft.world.entity.Entity> found = net.minecraft.commands.arguments.selector.EntitySelector.parse(new com.mojang.brigadier.StringReader(line.substring(4))).findEntities(player.createCommandSourceStack());
                say(found.isEmpty() ? "use: no entity" : "use on " + found.get(0).getName().getString() + ": " + (client ? clientUse(found.get(0)) : player.interactOn(found.get(0), InteractionHand.MAIN_HAND)));
            } else if (line.matches("login \\w+")) { // another player joins: not an operator, with its saved data and the login event
                say(server.getPlayerList().getPlayerByName(line.substring(6)) != null ? "login: already logged in" : "logged in " + join(server, level, line.substring(6), 0).getScoreboardName());
            } else if (line.matches("logout \\w+")) { // that player leaves: the logout event, its data saved, out of the level
                ServerPlayer leaving = server.getPlayerList().getPlayerByName(line.substring(7));
                if (leaving == null || server.isSingleplayerOwner(leaving.getGameProfile())) say("logout: no other player " + line.substring(7)); else server.getPlayerList().remove(leaving);
            } else if (line.equals("release")) { // the use key let go: a drawn bow shoots, a raised shield lowers (with a client, on its own player and by its packet on the server's)
                if (client && server.isSingleplayerOwner(player.getGameProfile())) Minecraft.getInstance().gameMode.releaseUsingItem(Minecraft.getInstance().player);
                else player.releaseUsingItem();
            } else if (line.matches("sneak (on|off)")) {
                player.setShiftKeyDown(line.endsWith("on"));
            } else if (client && line.matches("key \\w+( press| release)?")) { // a key of the keyboard by its GLFW name (LEFT_ALT, F4, C): pressed and released, or one of the two
                String[] k = line.split(" ");
                int code = org.lwjgl.glfw.GLFW.class.getField("GLFW_KEY_" + k[1]).getInt(null);
                for (int action : k.length == 3 ? new int[] {k[2].equals("press") ? 1 : 0} : new int[] {1, 0}) Minecraft.getInstance().keyboardHandler.keyPress(Minecraft.getInstance().getWindow().getWindow(), code, 0, action, 0);
            } else if (client && line.matches("mouse -?[\\d.]+ -?[\\d.]+( (left|right|middle)( press| release)?)?")) { // the cursor to window pixel X Y, then a button there: pressed and released, or one of the two
                String[] m = line.split(" ");
                mouse("onMove", Double.parseDouble(m[1]), Double.parseDouble(m[2]));
                if (m.length > 3) for (int action : m.length == 5 ? new int[] {m[4].equals("press") ? 1 : 0} : new int[] {1, 0}) mouse("onPress", List.of("left", "right", "middle").indexOf(m[3]), action, 0);
            } else if (client && line.matches("scroll -?[\\d.]+")) { // the mouse wheel by N notches (up is positive)
                mouse("onScroll", 0.0, Double.parseDouble(line.substring(7)));
            } else if (client && line.matches("turn -?[\\d.]+ -?[\\d.]+")) { // the mouse moved by DX DY pixels (while the game holds the mouse, this turns the view)
                String[] d = line.split(" ");
                mouse("onMove", Minecraft.getInstance().mouseHandler.xpos() + Double.parseDouble(d[1]), Minecraft.getInstance().mouseHandler.ypos() + Double.parseDouble(d[2]));
            } else if (client && line.matches("click (left|right)")) { // the attack (left) or use (right) mouse button pressed and let go in the game window; NeoForge asks the game bus before the game attacks or uses
                boolean left = line.endsWith("left");
                net.minecraft.client.KeyMapping key = left ? Minecraft.getInstance().options.keyAttack : Minecraft.getInstance().options.keyUse;
                mouse("onPress", left ? 0 : 1, 1, 0);
                boolean pressed = key.isDown(); // not when the mouse handler gave the press to the mod
                mouse("onPress", left ? 0 : 1, 0, 0);
                Minecraft.getInstance().gameRenderer.pick(1.0F); // as the game's tick: what the client looks at is picked before the keys are handled
                boolean passed = pressed && !NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(key)).isCanceled();
                say(key.getName() + (passed ? ": passed on to the game" : Minecraft.getInstance().screen != null ? ": to the open screen" : ": taken by the mod"));
                if (passed) say(clientClick(left));
            } else if (line.startsWith("client ")) { // a client screen's action: a static method of the mod's client classes
                clientCall(line.substring(7).split(" "));
            } else if (line.startsWith("packet ")) { // the client's part: a mod packet sent to the server's handler
                sendPacket(line.substring(7).split(" "));
            } else if (line.matches("(shift-)?click \\d+( right)?") && Integer.parseInt(line.split(" ")[1]) >= (client && Minecraft.getInstance().screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> open ? open.getMenu() : player.containerMenu).slots.size()) {
                say(line.split(" ")[0] + ": the open menu has no slot " + line.split(" ")[1]); // as any failed input line: printed, and the run reads on
            } else if (client && line.matches("(shift-)?click \\d+( right)?") && Minecraft.getInstance().screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen) {
                String[] c = line.split(" "); // a slot of the open menu screen clicked, left or right, with shift a quick move: the screen hands it to the client's game mode
                java.lang.reflect.Method clicked = net.minecraft.client.gui.screens.inventory.AbstractContainerScreen.class.getDeclaredMethod("slotClicked", net.minecraft.world.inventory.Slot.class, int.class, int.class, net.minecraft.world.inventory.ClickType.class);
                clicked.setAccessible(true);
                net.minecraft.world.inventory.Slot slot = screen.getMenu().getSlot(Integer.parseInt(c[1]));
                clicked.invoke(screen, slot, slot.index, c.length == 3 ? 1 : 0, c[0].equals("click") ? net.minecraft.world.inventory.ClickType.PICKUP : net.minecraft.world.inventory.ClickType.QUICK_MOVE);
                say(c[0] + ": slot " + slot.index + " holds " + slot.getItem() + ", carried " + screen.getMenu().getCarried());
            } else if (line.matches("shift-click \\d+")) { // a slot of the open menu, shift-clicked: the client's container click (quick move)
                say("shift-click: " + player.containerMenu.quickMoveStack(player, Integer.parseInt(line.substring(12))));
            } else if (line.equals("tooltip")) { // the main-hand item hovered in a screen: its name and the lines the item adds
                List<Component> lines = player.getMainHandItem().getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(level), player, net.minecraft.world.item.TooltipFlag.NORMAL);
                say("tooltip: " + lines.stream().map(Component::getString).collect(Collectors.joining(" | ")));
            } else if (line.equals("inventory")) { // the inventory screen (E): what the player carries, by slot
                say("inventory:" + java.util.stream.IntStream.range(0, player.getInventory().getContainerSize()).filter(i -> !player.getInventory().getItem(i).isEmpty())
                        .mapToObj(i -> " " + i + "=" + player.getInventory().getItem(i).getCount() + " " + BuiltInRegistries.ITEM.getKey(player.getInventory().getItem(i).getItem())).collect(Collectors.joining(",")));
            } else if (line.matches("walk -?[\\d.]+ -?[\\d.]+ -?[\\d.]+")) { // the player walks to x y z (the client's movement packets)
                String[] xyz = line.substring(5).split(" ");
                player.teleportTo(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
            } else if (line.matches("slot [1-9]")) { // the number keys pick the hotbar slot, which reaches the server's handler as the set-carried-item packet
                int slot = line.charAt(5) - '1';
                net.minecraft.client.player.LocalPlayer own = client && server.isSingleplayerOwner(player.getGameProfile()) ? Minecraft.getInstance().player : null;
                if (own != null && own.getInventory().selected != slot && own.getUsedItemHand() == InteractionHand.MAIN_HAND) own.stopUsingItem(); // the client's own use of the item no longer in hand ends, as at its next tick
                if (own != null) own.getInventory().selected = slot; // with a client the key is the client's, which sends the slot
                player.connection.handleSetCarriedItem(slot);
            } else if (line.equals("respawn")) { // the death screen's respawn button: the client asks for a new player (vanilla's PERFORM_RESPAWN)
                if (!player.isDeadOrDying()) { say("respawn: the player is alive"); continue; }
                if (client && server.isSingleplayerOwner(player.getGameProfile()) && Minecraft.getInstance().screen instanceof net.minecraft.client.gui.screens.DeathScreen death) ((net.minecraft.client.gui.components.Button) death.children().get(0)).onPress(); // the client's screen has the button
                else player.connection.player = server.getPlayerList().respawn(player, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
                player = player.connection.player;
                say("respawned at " + player.blockPosition().toShortString());
            } else if (line.matches("tick \\d+")) {
                for (int i = Integer.parseInt(line.substring(5)); i > 0; i--) {
                    server.tickServer(() -> true);
                    if (client) clientTick();
                }
            } else {
                say("unknown input; use /command, slot N, walk x y z, use [x y z | @selector], release, sneak on|off, login NAME, logout NAME, as NAME <input>, packet NAME args, client CLASS.method args, key NAME [press|release], mouse X Y [button [press|release]], scroll N, turn DX DY (--client), [shift-]click N [right], click left|right (--client), shift-click N, inventory, respawn, tick N or stop");
            }
        }
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        say("server stopped");
    }

    /** The client's right click on an entity (as vanilla's use key): interactAt at its position, then interact, through the client's game mode. */
    private static InteractionResult clientUse(net.minecraft.world.entity.Entity target) {
        Minecraft mc = Minecraft.getInstance();
        InteractionResult result = mc.gameMode.interactAt(mc.player, target, new net.minecraft.world.phys.EntityHitResult(target), InteractionHand.MAIN_HAND);
        return result.consumesAction() ? result : mc.gameMode.interact(mc.player, target, InteractionHand.MAIN_HAND);
    }

    /** As the game's attack or use after the click event passed, on what the client looks at: attack the entity; or use on the entity, on the block, else in the air. */
    private static String clientClick(boolean attack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hitResult instanceof net.minecraft.world.phys.EntityHitResult hit && attack) {
            mc.gameMode.attack(mc.player, hit.getEntity());
            return "attack " + hit.getEntity().getName().getString();
        }
        if (attack) return "attack: no entity";
        if (mc.hitResult instanceof net.minecraft.world.phys.EntityHitResult hit && clientUse(hit.getEntity()) instanceof InteractionResult result && result.consumesAction()) {
            return "use on " + hit.getEntity().getName().getString() + ": " + result;
        }
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            InteractionResult result = mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction() || result == InteractionResult.FAIL) return "use on " + hit.getBlockPos().toShortString() + ": " + result;
        }
        return mc.player.getMainHandItem().isEmpty() ? "use: empty hand" : "use in the air: " + mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
    }

    /** As the window's mouse callbacks: MouseHandler's handler for a cursor move, button or wheel event of the game window. */
    private static void mouse(String handler, Object... args) throws Exception {
        Object[] withWindow = Stream.concat(Stream.of(Minecraft.getInstance().getWindow().getWindow()), Arrays.stream(args)).toArray();
        for (java.lang.reflect.Method method : net.minecraft.client.MouseHandler.class.getDeclaredMethods()) {
            if (!method.getName().equals(handler)) continue;
            method.setAccessible(true);
            method.invoke(Minecraft.getInstance().mouseHandler, withWindow);
        }
    }

    /** A player joining under its offline UUID with the given permission level: placed in the level, then logged in (PlayerLoggedInEvent). */
    private static ServerPlayer join(MinecraftServer server, ServerLevel level, String name, int permission) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (server.getPlayerList().getPlayers().isEmpty()) server.setSingleplayerProfile(profile); // the first is the player this launcher plays
        ServerPlayer joined = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        joined.setPermissionLevel(permission);
        level.addNewPlayer(joined);
        server.getPlayerList().placeNewPlayer(joined);
        return joined;
    }

    /** The player's right click with the main-hand item: in the air, or on the top face of the block at x y z. */
    private static void use(ServerLevel level, String at) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (at.isEmpty()) {
            String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); // before the use may consume the stack
            InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
            player.setItemInHand(hand, result.getObject());
            say("use " + item + ": " + result.getResult());
            return;
        }
        String[] xyz = at.split(" ");
        BlockPos pos = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        if (!(player.isShiftKeyDown() && !stack.isEmpty())) { // as the server's game mode: the block's own use comes first
            net.minecraft.world.InteractionResult blockUse = level.getBlockState(pos).useWithoutItem(level, player, hit);
            if (blockUse.consumesAction()) { say("use block " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()) + " at " + pos.toShortString() + ": " + blockUse); return; }
        }
        Vec3 d = hit.getLocation().subtract(player.getEyePosition()); // the player looks at the face it clicks
        player.setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F);
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        player.setYHeadRot(player.getYRot());
        player.yRotO = player.getYRot(); player.xRotO = player.getXRot(); // as the server takes a rotation from the client's move packet
        var item = BuiltInRegistries.ITEM.getKey(stack.getItem()); // before the use may consume the stack
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        say("use " + item + " on " + pos.toShortString() + ": " + result);
        if (result == InteractionResult.PASS) use(level, ""); // as the game's client: an item that passes on the block is then used in the air
    }

    /**
     * Builds main.network.packets.NAME from the words (numbers, true/false, enum names, "x,y,z" for a Vec3, BlockPos or block hit,
     * a UUID, "new" for a fresh UUID, "null", or an @selector for entity UUIDs, a UUID or an entity id) and sends it as the client would.
     */
    private static void sendPacket(String[] words) throws Exception {
        Class<?> type = Class.forName("minelio.hundred_years_war.main.network.packets." + words[0], true, HywLauncher.loader);
        for (java.lang.reflect.Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() != words.length - 1) continue;
            Object[] args = new Object[c.getParameterCount()];
            try {
                for (int i = 0; i < args.length; i++) args[i] = argument(c.getGenericParameterTypes()[i], words[i + 1]);
            } catch (Exception e) {
                continue; // another constructor may take these words
            }
            try {
                Class.forName("minelio.hundred_years_war.main.network.ServerPacketHandler", true, HywLauncher.loader).getMethod("sendToServer", Object.class).invoke(null, c.newInstance(args));
            } catch (java.lang.reflect.InvocationTargetException e) {
                say("packet " + words[0] + " failed: " + e.getCause());
            }
            return;
        }
        say("packet: no constructor of " + words[0] + " takes " + (words.length - 1) + " such arguments");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    /** A parameter of a generic type: a list given as a JSON array ("[...]") holds its element type's values; anything else as its raw class. */
    private static Object argument(java.lang.reflect.Type t, String w) throws Exception {
        if (!(t instanceof java.lang.reflect.ParameterizedType p)) return argument((Class<?>) t, w);
        if (p.getRawType() != List.class || !w.startsWith("[")) return argument((Class<?>) p.getRawType(), w);
        List<Object> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(w).getAsJsonArray()) list.add(argument(p.getActualTypeArguments()[0], e.isJsonPrimitive() ? e.getAsString() : e.toString()));
        return list;
    }

    private static Object argument(Class<?> t, String w) throws Exception {
        if (w.startsWith("@")) {
            List<? extends net.minecraft.world.entity.Entity> found = net.minecraft.commands.arguments.selector.EntitySelector.parse(new com.mojang.brigadier.StringReader(w)).findEntities(player.createCommandSourceStack());
            if (t == List.class) return found.stream().map(net.minecraft.world.entity.Entity::getUUID).collect(Collectors.toList());
            return t == int.class ? found.get(0).getId() : found.get(0).getUUID();
        }
        if (w.equals("null") && !t.isPrimitive()) return null;
        if (t == boolean.class) return switch (w) { case "true" -> true; case "false" -> false; default -> throw new IllegalArgumentException(w); };
        if (t == int.class) return Integer.parseInt(w);
        if (t == float.class || t == Float.class) return Float.parseFloat(w);
        if (t == double.class) return Double.parseDouble(w);
        if (t == String.class) return w;
        if (t == UUID.class) return w.equals("new") ? UUID.randomUUID() : UUID.fromString(w);
        if (t.isEnum()) return Enum.valueOf((Class<Enum>) t, w);
        if (t == ItemStack.class) return w.equals("-") ? ItemStack.EMPTY // an item id, id*count, or - for an empty stack
                : new ItemStack(BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(w.split("\\*")[0])), w.contains("*") ? Integer.parseInt(w.split("\\*")[1]) : 1);
        if (t == long.class) return Long.parseLong(w);
        if (t == net.minecraft.resources.ResourceLocation.class) return net.minecraft.resources.ResourceLocation.parse(w);
        if (w.startsWith("[") && t != List.class && !t.isArray()) { // a record or other form object: a JSON array of its constructor's arguments
            com.google.gson.JsonArray values = JsonParser.parseString(w).getAsJsonArray();
            for (java.lang.reflect.Constructor<?> c : t.getConstructors()) {
                if (c.getParameterCount() != values.size()) continue;
                Object[] args = new Object[values.size()];
                try {
                    for (int i = 0; i < args.length; i++) args[i] = argument(c.getGenericParameterTypes()[i], values.get(i).isJsonPrimitive() ? values.get(i).getAsString() : values.get(i).toString());
                } catch (Exception e) {
                    continue; // another constructor may take these values
                }
                return c.newInstance(args);
            }
        }
        if (t == ItemStack[].class) { String[] e = w.split("\\|", -1); ItemStack[] a = new ItemStack[e.length]; for (int i = 0; i < e.length; i++) a[i] = (ItemStack) argument(ItemStack.class, e[i]); return a; } // stacks joined by |
        double[] v = Arrays.stream(w.split(",", -1)).mapToDouble(Double::parseDouble).toArray();
        Vec3 at = new Vec3(v[0], v[1], v[2]);
        if (t == Vec3.class) return at;
        if (t == BlockPos.class) return BlockPos.containing(at);
        if (t == BlockHitResult.class || t == net.minecraft.world.phys.HitResult.class) return new BlockHitResult(at, Direction.UP, BlockPos.containing(at.add(0, -1.0E-4, 0)), false);
        throw new IllegalArgumentException(t.getName());
    }

    /**
     * Calls client.PKG.CLASS.method(args) as a screen or key handler does; the words are read as for packet, and "$PKG.CLASS.a.b"
     * is a value the client holds (its static CLASS.a, then .b of the result: no-argument methods, fields, or N for the Nth element), e.g. the team id
     * of the last team info reply or a field of the open screen; "$@selector.a.b" starts at an entity. "client $..." alone prints
     * such a value (what the screen shows).
     */
    private static void clientCall(String[] words) throws Exception {
        if (words[0].startsWith("$")) {
            try { say("client " + words[0] + " = " + held(words[0].substring(1).split("\\."))); } catch (Exception e) { say("client " + words[0] + ": " + e); }
            return;
        }
        int dot = words[0].lastIndexOf('.');
        Class<?> owner = Class.forName("minelio.hundred_years_war.client." + words[0].substring(0, dot), true, HywLauncher.loader);
        for (java.lang.reflect.Method method : owner.getMethods()) {
            if (!method.getName().equals(words[0].substring(dot + 1)) || method.getParameterCount() != words.length - 1) continue;
            Object[] args = new Object[words.length - 1];
            try {
                for (int i = 0; i < args.length; i++) args[i] = words[i + 1].startsWith("$") ? held(words[i + 1].substring(1).split("\\.")) : argument(method.getGenericParameterTypes()[i], words[i + 1]);
            } catch (Exception e) {
                continue; // another overload may take these words
            }
            try {
                method.invoke(null, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                say("client " + words[0] + " failed: " + e.getCause());
            }
            return;
        }
        say("client: no " + words[0] + " takes " + (words.length - 1) + " such arguments");
    }

    private static Object held(String[] chain) throws Exception {
        if (chain[0].startsWith("@")) { // an entity the client sees, found by a selector: its (synced) state
            Object value = net.minecraft.commands.arguments.selector.EntitySelector.parse(new com.mojang.brigadier.StringReader(chain[0])).findEntities(player.createCommandSourceStack()).get(0);
            if (FMLEnvironment.dist == Dist.CLIENT) value = Minecraft.getInstance().level.getEntity(((net.minecraft.world.entity.Entity) value).getId()); // the client's copy of it
            for (int i = 1; i < chain.length && value != null; i++) value = member(value.getClass(), value, chain[i]);
            return value;
        }
        for (int k = 1; k < chain.length; k++) {
            String name = String.join(".", Arrays.copyOf(chain, k));
            Class<?> owner = null;
            for (String prefix : List.of("minelio.hundred_years_war.client.", "")) {
                try { owner = Class.forName(prefix + name, true, HywLauncher.loader); break; } catch (ClassNotFoundException e) { /* next */ }
            }
            if (owner == null) continue;
            Object value = member(owner, null, chain[k]);
            for (int i = k + 1; i < chain.length && value != null; i++) value = member(value.getClass(), value, chain[i]);
            return value;
        }
        throw new IllegalArgumentException(String.join(".", chain));
    }

    /** A no-argument method, a field, the Nth element of an Iterable, or name(a;b) for a method taking arguments read as for packet. */
    private static Object member(Class<?> type, Object on, String name) throws Exception {
        if (on instanceof Iterable<?> items && name.matches("\\d+")) return java.util.stream.StreamSupport.stream(items.spliterator(), false).skip(Integer.parseInt(name)).findFirst().orElse(null); // the Nth element
        int open = name.indexOf('(');
        String[] words = open < 0 ? new String[0] : name.substring(open + 1, name.length() - 1).split(";", -1);
        if (open >= 0 && words.length == 1 && words[0].isEmpty()) words = new String[0];
        String bare = open < 0 ? name : name.substring(0, open);
        List<java.lang.reflect.Method> publicMethods = List.of(type.getMethods()); // with the interfaces' default methods
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c == type ? Stream.concat(publicMethods.stream(), Stream.of(c.getDeclaredMethods())).toList() : List.of(c.getDeclaredMethods())) {
                if (!m.getName().equals(bare) || m.getParameterCount() != words.length) continue;
                Object[] args = new Object[words.length];
                try {
                    for (int i = 0; i < args.length; i++) args[i] = argument(m.getParameterTypes()[i], words[i]);
                } catch (Exception e) {
                    continue;
                }
                m.setAccessible(true);
                return m.invoke(on, args);
            }
            if (open < 0) for (java.lang.reflect.Field f : c.getDeclaredFields()) if (f.getName().equals(name)) { f.setAccessible(true); return f.get(on); }
        }
        throw new IllegalArgumentException(name);
    }

    /** A single-player loopback: payloads for the server go to its handler; client-bound ones only when this process plays the client. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void loopback(MinecraftServer server, boolean client, Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> handlers,
                                 PacketDistributor.Target target, Object receiver, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = handlers.get(payload.type());
        boolean toServer = target == PacketDistributor.Target.SERVER;
        if (receiver instanceof ServerPlayer other && !server.isSingleplayerOwner(other.getGameProfile())) return; // another player's client is not here
        if (registration == null || (toServer ? !registration.toServer() : !(client && registration.toClient()))) return;
        IPayloadContext context = new IPayloadContext() {
            @Override public Player player() { return toServer ? player : net.minecraft.client.Minecraft.getInstance().player; } // the receiving side's player
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return reported(server.submit(task), toServer); }
            @Override public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) { return reported(server.submit(task), toServer); }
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

    /** As the host logs a packet's queued work that failed. */
    private static <T> CompletableFuture<T> reported(CompletableFuture<T> work, boolean toServer) {
        work.exceptionally(e -> { say((toServer ? "server" : "client") + "-side work of a packet failed: " + failure(e)); return null; });
        return work;
    }

    /** The client's tick and frame; a failure is printed as the client's crash report would name it, and the run goes on. */
    private static void clientTick() {
        try { Minecraft.getInstance().runTick(); } catch (RuntimeException | LinkageError e) { say("client tick failed: " + failure(e)); }
    }

    private static String failure(Throwable e) {
        while (e.getCause() != null && (e instanceof java.util.concurrent.CompletionException || e instanceof ExceptionInInitializerError)) e = e.getCause();
        return e + Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().startsWith("minelio.")).findFirst().map(f -> " at " + f).orElse("");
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
            List<String> unused = unusedInjectors(node, targets);
            if (!Mixins.getMixinsForClass(mixin).isEmpty() && unused.isEmpty()) applied++; // Mixin records the application on the mixin's own class info
            else if (!Mixins.getMixinsForClass(mixin).isEmpty()) skipped.add(mixin.substring(mixin.lastIndexOf('.') + 1) + ": no target found for " + unused);
            else skipped.add(mixin.substring(mixin.lastIndexOf('.') + 1) + ": " + HywLauncher.SKIPPED.getOrDefault(mixin, "target " + targets + " not in the stand-in, or turned off by the config plugin"));
        }
        say("mixins: " + applied + " of " + listed.size() + " listed applied, " + skipped.size() + " skipped, " + notBuilt.size() + " not in the build");
        skipped.forEach(s -> say("mixin skipped: " + s));
    }

    /** The mixin's injector methods (@Inject, @Redirect, @Modify...) that no method of its transformed targets calls: they found no target. */
    private static List<String> unusedInjectors(ClassNode mixin, List<String> targets) {
        Set<String> called = new java.util.HashSet<>();
        for (String target : targets) {
            byte[] bytes = HywLauncher.MIXED.get(target.replace('/', '.'));
            if (bytes == null) continue;
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            for (org.objectweb.asm.tree.MethodNode method : node.methods) {
                for (org.objectweb.asm.tree.AbstractInsnNode insn : method.instructions) if (insn instanceof org.objectweb.asm.tree.MethodInsnNode call) called.add(call.name);
            }
        }
        List<String> unused = new ArrayList<>();
        for (org.objectweb.asm.tree.MethodNode method : mixin.methods) {
            boolean injector = method.visibleAnnotations != null && method.visibleAnnotations.stream().anyMatch(a -> a.desc.matches("Lorg/spongepowered/asm/mixin/injection/(Inject|Redirect|Modify\\w+);"));
            if (injector && called.stream().noneMatch(name -> name.equals(method.name) || name.endsWith("$" + method.name))) unused.add(method.name);
        }
        return unused;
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
