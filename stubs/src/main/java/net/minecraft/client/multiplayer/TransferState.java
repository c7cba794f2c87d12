package net.minecraft.client.multiplayer;

/**
 * Stand-in for Minecraft's server-transfer state (unused here: joins pass null).
 */
public final class TransferState {
}
