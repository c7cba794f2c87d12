package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's Font: every character is 6 px wide and 9 px high; § formatting codes take no room.
 */
public class Font {
    public final int lineHeight = 9;

    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.?", "");
    }

    public int width(String text) {
        String plain = strip(text);
        return 6 * plain.codePointCount(0, plain.length());
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
