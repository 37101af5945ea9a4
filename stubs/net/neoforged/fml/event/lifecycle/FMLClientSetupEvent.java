// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: client setup; work handed to enqueueWork runs when the loader calls runEnqueuedWork.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(() -> {
            try { runnable.run(); future.complete(null); }
            catch (Throwable t) { future.completeExceptionally(t); }
        });
        return future;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        work.add(() -> {
            try { future.complete(supplier.get()); }
            catch (Throwable t) { future.completeExceptionally(t); }
        });
        return future;
    }

    /** Runs the queued work in order, as the loader does after every listener has seen the event. */
    public void runEnqueuedWork() {
        List<Runnable> queued = new ArrayList<>(work);
        work.clear();
        queued.forEach(Runnable::run);
    }
}
