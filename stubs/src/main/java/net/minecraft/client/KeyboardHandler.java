package net.minecraft.client;

/**
 * Stand-in for Minecraft's keyboard handler: the clipboard (kept in memory).
 */
public class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
