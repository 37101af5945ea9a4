// Stand-in for net.neoforged.neoforge.client.event.ModelEvent: model loading events; RegisterAdditional asks for extra models to load.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {}

    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ModelResourceLocation> models = new LinkedHashSet<>();

        /**
         * Only adds to this stub's set; NeoForge passes the registered models on to model loading.
         */
        public void register(ModelResourceLocation model) { models.add(model); }

    }
}
