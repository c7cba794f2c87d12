/*
 * Sets a colour's alpha byte to full and keeps only the low 24 RGB bits of the input, so any high
 * bits given are dropped.
 */
package org.braretec.tunnelyrefab.ui;

/**
 * Colour helpers for drawing text and fills.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * The RGB colour with full alpha (0xRRGGBB → 0xFFRRGGBB), as text drawing needs.
     */
    public static int opaque(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }
}
