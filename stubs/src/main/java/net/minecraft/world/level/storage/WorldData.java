package net.minecraft.world.level.storage;

/**
 * Stand-in for Minecraft's world settings: only whether commands (cheats) are allowed.
 */
public class WorldData {
    private final boolean allowCommands;

    public WorldData(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    public boolean isAllowCommands() {
        return allowCommands;
    }
}
