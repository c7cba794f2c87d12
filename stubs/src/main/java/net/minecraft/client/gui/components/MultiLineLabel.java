package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's MultiLineLabel: text wrapped at spaces (and at line breaks) to a width.
 */
public class MultiLineLabel {
    public enum Align { CENTER }

    private final Font font;
    private final List<String> lines;

    private MultiLineLabel(Font font, List<String> lines) {
        this.font = font;
        this.lines = lines;
    }

    public static MultiLineLabel create(Font font, Component text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // getString drops any styling, and a word wider than maxWidth overflows on its own line,
        // while Minecraft's label keeps styles and breaks such words.
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && font.width(next) > maxWidth) {
                    lines.add(line);
                    line = word;
                } else {
                    line = next;
                }
            }
            lines.add(line);
        }
        return new MultiLineLabel(font, lines);
    }

    public void render(GuiGraphics graphics, Align align, int x, int y, int lineHeight, boolean shadow, int color) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            graphics.drawString(font, line, x - font.width(line) / 2, y + i * lineHeight, color, shadow);
        }
    }
}
