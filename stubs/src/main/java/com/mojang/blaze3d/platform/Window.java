package com.mojang.blaze3d.platform;

/**
 * Stand-in for Minecraft's game window: a fixed size in pixels and a GUI scale.
 */
public class Window {
    private final int screenWidth;
    private final int screenHeight;
    private final int guiScale;

    public Window(int screenWidth, int screenHeight, int guiScale) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    public int getScreenWidth() { return screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    /**
     * Truncates, whereas Minecraft rounds a partial scaled pixel up.
     */
    public int getGuiScaledWidth() { return screenWidth / guiScale; }

    public int getGuiScaledHeight() { return screenHeight / guiScale; }

    public double getGuiScale() { return guiScale; }
}
