/*
 * Item stacks on the mod's own packets. Packets are encoded into plain heap buffers, not the
 * registry-aware buffers vanilla uses, so a stack is written as its saved NBT (after a presence
 * flag) and read back by parsing that NBT with registry access. Registry access comes from the
 * client supplier installed by HundredYearsWarClient when it yields one (it does so only on the
 * client thread), otherwise from the running server; with neither, encoding fails loudly.
 */
package minelio.hundred_years_war.main.network;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.utils.ServerManager;

public final class LegacyItemStackBuffer {
    private static volatile Supplier<HolderLookup.Provider> clientRegistryAccessSupplier;

    private LegacyItemStackBuffer() {
    }

    public static void setClientRegistryAccessSupplier(Supplier<HolderLookup.Provider> supplier) {
        clientRegistryAccessSupplier = supplier;
    }

    /**
     * The client's registries when the client supplier has them, else the running server's.
     */
    public static HolderLookup.Provider registryAccess() {
        Supplier<HolderLookup.Provider> supplier = clientRegistryAccessSupplier;
        if (supplier != null) {
            HolderLookup.Provider provider = supplier.get();
            if (provider != null) {
                return provider;
            }
        }
        MinecraftServer server = ServerManager.getServer();
        if (server != null) {
            return server.registryAccess();
        }
        throw new IllegalStateException("No registry access available to encode or decode an item stack");
    }

    /**
     * A null or empty stack is a single false; anything else is true followed by the stack's NBT.
     */
    public static void writeItem(FriendlyByteBuf buf, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            buf.writeBoolean(false);
            return;
        }
        buf.writeBoolean(true);
        buf.writeNbt(stack.saveOptional(registryAccess()));
    }

    public static ItemStack readItem(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) {
            return ItemStack.EMPTY;
        }
        CompoundTag tag = buf.readNbt();
        if (tag == null) {
            return ItemStack.EMPTY;
        }
        return ItemStack.parseOptional(registryAccess(), tag);
    }
}
