package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's GuiGraphics: nothing reaches a real display; it records each string
 * drawn in a frame, leaving out what falls wholly outside the current scissor area. Fills draw nothing.
 */
public class GuiGraphics {
    /**
     * A string as drawn: its left edge, top and plain text (§ codes removed).
     */
    public record Text(int x, int y, String text) {}

    public final List<Text> texts = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    private boolean clipped(int y1, int y2) {
        int[] s = scissors.peek();
        // Only the vertical bounds are checked, so a string beside the scissor area is still
        // recorded. The game clips on both axes.
        return s != null && (y2 <= s[1] || y1 >= s[3]);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null && !clipped(y, y + font.lineHeight)) texts.add(new Text(x, y, Font.strip(text)));
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        // The new area replaces the outer one instead of being intersected with it. The game
        // intersects nested scissors.
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        // With no scissor pushed, this does nothing. The game's scissor stack throws on underflow.
        scissors.poll();
    }
}
