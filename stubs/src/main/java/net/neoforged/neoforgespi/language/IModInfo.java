package net.neoforged.neoforgespi.language;

/** Stand-in for NeoForge's description of a loaded mod. */
public interface IModInfo {
    String getModId();

    String getDisplayName();
}
