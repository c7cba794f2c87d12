package net.minecraft.client.input;

/**
 * Stand-in for Minecraft's key event: the GLFW key code.
 */
public record KeyEvent(int key) {
}
