package net.neoforged.bus.api;

/**
 * Stand-in for NeoForge's base event class.
 */
public abstract class Event {
}
