// Stand-in for NeoForge's RegisterTicketControllersEvent: mods register their chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    /**
     * Held only by this event, unlike NeoForge's shared controller map.
     */
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        for (TicketController c : controllers) {
            if (c.id().equals(controller.id())) throw new IllegalArgumentException("Attempted to register two controllers with the same ID " + controller.id());
        }
        controllers.add(controller);
    }
}
