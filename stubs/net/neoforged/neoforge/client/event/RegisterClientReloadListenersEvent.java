// Stand-in for net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: collects listeners run when client resources reload.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    /**
     * Only keeps the listener in a list; NeoForge registers it with the client resource manager,
     * so it runs on each reload.
     */
    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }

}
