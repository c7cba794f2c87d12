package net.minecraft;

/**
 * Stand-in for Minecraft's SharedConstants: the game version this client and server are.
 */
public final class SharedConstants {
    /**
     * Stand-in for Minecraft's WorldVersion: the version's name, e.g. "1.21.9".
     */
    public record Version(String name) {}

    private static final Version CURRENT = new Version("1.21.9");

    private SharedConstants() {}

    public static Version getCurrentVersion() {
        return CURRENT;
    }
}
