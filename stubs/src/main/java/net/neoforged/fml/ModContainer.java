package net.neoforged.fml;

/**
 * Stand-in for NeoForge's ModContainer: what the loader hands the mod's constructor (nothing here reads from it).
 */
public class ModContainer {
}
