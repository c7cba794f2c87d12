package net.minecraft.client.input;

/**
 * Stand-in for Minecraft's mouse button event: where the click was (GUI coordinates) and which button (0 = left).
 */
public record MouseButtonEvent(double x, double y, int button) {
}
