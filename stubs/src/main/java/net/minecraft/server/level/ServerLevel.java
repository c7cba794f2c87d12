package net.minecraft.server.level;

/**
 * Stand-in for Minecraft's server-side world: it is never the client side.
 */
public class ServerLevel {
    public boolean isClientSide() {
        return false;
    }
}
