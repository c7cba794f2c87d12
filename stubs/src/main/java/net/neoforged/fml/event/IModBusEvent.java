package net.neoforged.fml.event;

/**
 * Stand-in for NeoForge's marker of events posted on a mod's own bus.
 */
public interface IModBusEvent {
}
