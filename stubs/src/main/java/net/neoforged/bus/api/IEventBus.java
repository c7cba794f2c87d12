package net.neoforged.bus.api;

import java.util.function.Consumer;

/**
 * Stand-in for NeoForge's event bus interface.
 */
public interface IEventBus {
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> T post(T event);
}
