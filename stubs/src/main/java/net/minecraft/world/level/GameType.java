package net.minecraft.world.level;

/**
 * Stand-in for Minecraft's game modes.
 */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
