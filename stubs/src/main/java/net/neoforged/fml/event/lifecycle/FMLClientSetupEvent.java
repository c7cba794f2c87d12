package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Stand-in for NeoForge's client setup event, posted on the mod bus once the client has started.
 */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
