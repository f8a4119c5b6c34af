// Stand-in for NeoForge 21.1 (client): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Mod bus. Keeps the listeners; the host runs each one's onResourceManagerReload with
 * Minecraft.getInstance().getResourceManager() when it reloads client resources.
 */
public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners in the order registered; for the host. */
    public List<ResourceManagerReloadListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
